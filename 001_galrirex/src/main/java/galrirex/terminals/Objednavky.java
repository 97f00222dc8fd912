/*
 * Shared helpers for ordering terminals: objednej checks one order against a fixed sequence of
 * rules and inserts it, zrus cancels an order, and nastav and vynuluj set up and reset terminal
 * state. All of them work on the given TerminalBaseButton and report through its tempDisplayText,
 * which setInformationDisplay later puts on the display.
 */
package galrirex.terminals;

import java.sql.Timestamp;

import galrirex.termutils.Display;

/**
 * Zapis a zruseni objednavky pro objednavaci terminaly (TerminalClassical, TerminalObjednavka).
 * Pravidla objednavky beze zmeny z TerminalBaseButton, ceny a kredit z JdbcSelectDao.
 */
final class Objednavky
{
    /**
     * Zdroj objednavky (tobjednavky.ZdrojObj_Id) pro terminal; 8 je zdroj, ktery se do dotaci nepocita.
     */
    static final int ZDROJ_TERMINAL = 1;

    /* Den objednavky: dnes + interval. */
    private static final String DEN = "DATE_ADD(CURDATE(), INTERVAL ? DAY)";

    /*
     * Jeden kus; cenova hladina (KusuC1 / KusuC2) podle ceny, kterou terminal spocital: Cena1 = dotovany kus.
     */
    private static final String INSERT = "INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Chod_Id, Datum, Platne, Kusu, "
            + "KusuC1, KusuC2, VydanoKusu, VydejPosledniCas, ZdrojObj_Id) "
            + "SELECT ?, ?, Chod_Id, " + DEN + ", 0, 1, IF(Cena1VcetneDPH = ?, 1, 0), IF(Cena1VcetneDPH = ?, 0, 1), ?, ?, ? "
            + "FROM tcenik WHERE Chod_Id = ? AND Kategorie_Id = ? AND PlatnostCenyOd <= " + DEN + " "
            + "AND (PlatnostCenyDo >= " + DEN + " OR PlatnostCenyDo IS NULL) ORDER BY PlatnostCenyOd DESC LIMIT 1";

    private Objednavky()
    {
    }

    /**
     * Zkontroluje a zapise objednavku jednoho kusu jidla na den dnes + interval. Text vysledku
     * nastavi do tempDisplayText terminalu.
     * @param dalsiKus - povolit dalsi kus, kdyz uz stravnik ma objednany tento druh jidla
     * @param vydat - kus se rovnou vydava (minutka)
     * @return 1 objednano, 0 odmitnuto, -1 systemova chyba
     */
    static int objednej(TerminalBaseButton t, int interval, int meal, boolean dalsiKus, boolean vydat)
    {
        int jidelnicek = t.isSpecifiedJidelnicek(interval, meal);
        int max = t.getMaxMesses(interval, meal);
        String odmitnuti = null;
        // A -99 from either lookup ends with a system error before any rule is checked, even for a
        // past day.
        if (jidelnicek == -99 || max == -99)
        {
            t.setTempDisplayText("Syst. chyba");
            return -1;
        }
        // The first failing check gives the message; e.g. a sold-out meal on a day without a menu
        // reports the missing menu.
        if (interval < 0)
        {
            odmitnuti = "Den již minul";
        }
        else if (jidelnicek != 1)
        {
            odmitnuti = "Není jídelníček";
        }
        else if (t.isMealForUserForbidden(meal))
        {
            odmitnuti = "Zakázané jídlo";
        }
        else if (!dalsiKus && t.hasUserTypeOrdered(interval, meal))
        {
            odmitnuti = "Již objednáno";
        }
        else if (max > 0 && t.getOrderedMessesCount(interval, meal) >= max)
        {
            odmitnuti = "Vyprodáno";
        }
        else if (t.checkCredit(1, interval, meal) != 1)
        {
            odmitnuti = "Nízký kredit";
        }
        if (odmitnuti != null)
        {
            t.setTempDisplayText(odmitnuti);
            log(t, "odmitnuto ChID:" + meal + " " + odmitnuti);
            return 0;
        }

        // The SQL compares this price with Cena1VcetneDPH: an equal price counts the piece at
        // level 1, any other price at level 2.
        double cena = t.sumMealPrice(1, interval, meal);
        int zapsano = t.getSelectDao().getJdbcTemplate().update(INSERT, t.getUser().getId(), t.getPlaceID(), interval,
                cena, cena, vydat ? 1 : 0, vydat ? new Timestamp(System.currentTimeMillis()) : null, ZDROJ_TERMINAL,
                meal, t.getUser().getKategorie(), interval, interval);
        // A count other than one, such as zero rows because no valid price was found, is reported
        // as a system error.
        if (zapsano != 1)
        {
            t.setTempDisplayText("Syst. chyba");
            return -1;
        }
        log(t, "objednano ChID:" + meal + " na den +" + interval);
        t.setTempDisplayText("Objednáno");
        return 1;
    }

    /**
     * Zrusi (Platne = -1) objednavku stravnika.
     */
    static void zrus(TerminalBaseButton t, int objednavkaId)
    {
        // The diner condition limits cancelling to the logged-in diner's own order; the updated
        // row count is not checked, so the log line is written even when nothing changed.
        t.getSelectDao().getJdbcTemplate().update("UPDATE tobjednavky SET Platne = -1 WHERE Objednavka_Id = ? AND Stravnik_Id = ?",
                objednavkaId, t.getUser().getId());
        log(t, "zrusena ObjId:" + objednavkaId);
    }

    /**
     * Spolecna cast konstruktoru objednavacich terminalu.
     */
    static void nastav(TerminalBaseButton t, int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol)
    {
        t.setHasAnswer(false);
        t.adress = adr;
        t.type = type;
        t.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
        t.placeID = placeID;
        t.terminal_id = id;
        t.resetLockedTerminalAfter = ra;
        t.setMealBeep('1');
        t.setDisplay(new Display());
        t.setVolume(vol);
    }

    /**
     * Vynuluje data jednoho ramce (stravnika ne).
     */
    static void vynuluj(TerminalBaseButton t)
    {
        // Any failure here, such as a missing display, is logged and swallowed so that resetting
        // cannot break the poll loop.
        try
        {
            t.setHasAnswer(false);
            t.setChipCode(null);
            t.setStrReader(null);
            t.setTempDisplayText(null);
            t.setMealBeep('1');
            t.getDisplay().nullDisplay();
        }
        catch (Exception e)
        {
            TerminalBase.LOGGER.fatal("!!!!! Chyba nulovani dat terminalu !!!!!");
        }
    }

    private static void log(TerminalBaseButton t, String text)
    {
        TerminalBase.LOGGER.info(t.getTerminalID() + " *Objednavka* StrID: " + t.getUser().getId() + " || " + text);
    }
}
