/*
 * Mutable result of one order lookup, reused across card reads through its setters. The
 * constructor fills only status and orderNumber, so mealName starts null. A reused instance keeps
 * the previous meal name unless it is overwritten.
 */
package galrirex.termutils;

/**
 * Vysledek hledani objednavky pro jedno cteni karty. Terminal drzi jednu instanci a pouziva ji
 * opakovane.
 * Status: -99 systemova chyba, -3 objednano na jine vydejne, -2 uz vydano, -1 neobjednano,
 * cokoli jineho (i 0) = vydat objednavku orderNumber.
 */
public class MealOrder {

    private int status;
    private int orderNumber;        // tobjednavky.Objednavka_Id
    private String mealName;        // tchody.ChodTxt

    public MealOrder(int status, int orderNumber) {
        this.status = status;
        this.orderNumber = orderNumber;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getMealName() {
        return mealName;
    }

    public void setMealName(String mealName) {
        this.mealName = mealName;
    }
}
