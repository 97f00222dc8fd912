/*
 * Holds one canteen's name, street and town, set once in the constructor and exposed only through
 * getters.
 */
package cz.tortalin.zw.icant.db;

/**
 * Jídelna (provozovna) z tabulky dodavatel.
 */
public class Jidelna {

    private String nazev;
    private String ulice;
    private String obec;

    public Jidelna(String nazev, String ulice, String obec) {
        this.nazev = nazev;
        this.ulice = ulice;
        this.obec = obec;
    }

    public String getNazev() {
        return nazev;
    }

    public String getUlice() {
        return ulice;
    }

    public String getObec() {
        return obec;
    }
}
