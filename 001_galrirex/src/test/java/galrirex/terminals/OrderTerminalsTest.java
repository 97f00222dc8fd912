/*
 * Builds order terminals through Router from the rtr_terminals rows of instance 2001 and exercises
 * them with card and key frames. The tests check return codes, display lines, beeps and
 * tobjednavky counts. setUp gives diner 2001 a credit of 300, six priced meals, one forbidden meal
 * and menus for next week and for today. send resets the terminal before each frame, so a test
 * that relies on an earlier choice relies on what nullData keeps.
 */
package galrirex.terminals;

import static galrirex.terminals.TestData.*;
import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import galrirex.comm.GlobalSetting;
import galrirex.database.DBManager;
import galrirex.database.Router;

/**
 * Objednavaci terminaly sestavene Routerem z rtr_terminals, pres doAction se syrovym ramcem.
 * Klasicke terminaly objednavaji na pristi tyden (den d = dnes + d - dnesni den + 7).
 */
public class OrderTerminalsTest {

    /**
     * Place used by the terminal rows, the menus and the price list.
     */
    private static final int PLACE = 2001;
    private static final String CHIP = "20010001";
    /**
     * One terminal per rtr_terminals row of instance 2001, as returned by Router in setUp.
     */
    private List<TerminalCommonInterface> terminals;

    @Before
    public void setUp() {
        clean(2000, 2999);
        for (String d : new String[]{"rtr_terminals WHERE ID", "rtr_buttons WHERE terminal_id", "tcenik WHERE Chod_Id",
            "tzasji WHERE Stravnik_Id", "tplatby WHERE Stravnik_Id", "tdruhplatby WHERE DruhPlatby_Id"}) {
            DB.update("DELETE FROM " + d + " BETWEEN 2000 AND 2999");
        }
        diner(2001, CHIP, 0);
        DB.update("INSERT INTO tdruhplatby VALUES (2001, 1)");
        DB.update("INSERT INTO tplatby VALUES (2001, 2001, 300)");
        // chod: symbol, cislo chodu, cena (Sd bez ceniku, M mimo konfiguraci)
        Object[][] chody = {{2001, "O", 1, 40}, {2002, "O", 2, 40}, {2003, "S", 1, 40}, {2004, "V", 1, 40},
            {2005, "So", 1, 1000}, {2006, "M", 1, 40}};
        // Each meal gets a group ID equal to its meal ID and the same price in both price columns;
        // meal 2005 at 1000 exceeds the credit of 300.
        for (Object[] c : chody) {
            DB.update("INSERT INTO tchody (Chod_Id, ChodTxt, CisloChodu, SymbolTerminalu, SkupChodu_Id, ZobrazitChod) VALUES (?, ?, ?, ?, ?, 1)",
                    c[0], "Jidlo " + c[0], c[2], c[1], c[0]);
            DB.update("INSERT INTO tcenik VALUES (?, 2001, '2000-01-01', NULL, ?, ?, 1, 99)", c[0], c[3], c[3]);
        }
        // Diner 2001 may not take meal 2004, the evening meal offered on Thursday.
        DB.update("INSERT INTO tzasji VALUES (2001, 2004)");
        // pristi tyden: Ut obed 1 a 2, St neschvaleny obed, Ct zakazana vecere, Pa drahy zakusek, So obed
        menu(2001, day(2), 1); menu(2002, day(2), 1); menu(2001, day(3), 0); menu(2004, day(4), 1);
        menu(2005, day(5), 1); menu(2001, day(6), 1);
        menu(2001, 0, 1); menu(2003, 0, 1); menu(2006, 0, 1);   // dnes pro klavesy jidel
        Object[][] rows = {{2002, 2, null}, {2022, 22, null}, {2023, 23, null}, {2024, 24, "S,O,V,Sd,So"}, {2025, 25, "S,Sd,O,So,V"},
            {2005, 5, null}, {2006, 6, null}, {2007, 7, null}, {2004, 4, null}};
        for (Object[] r : rows) {
            // Adress and Type share one number, so terminal(type) finds the row and frames reach
            // that address. Configuration is null except for types 24 and 25, which list the same
            // symbols in different orders.
            DB.update("INSERT INTO rtr_terminals VALUES (?, 2001, ?, ?, 0, 1, ?, ?)", r[0], r[1], r[1], PLACE, r[2]);
        }
        terminals = new Router(CTX.getBean(DBManager.class), 2001, 20, "-1").getTerminalAdresses();
    }

    private static void menu(int chod, int dayOffset, int schvaleno) {
        DB.update("INSERT INTO jidlo VALUES (?, CURDATE() + INTERVAL ? DAY, ?, 0, ?)", PLACE, dayOffset, chod, schvaleno);
    }

    /** Den d (Po = 1) pristiho tydne jako posun od dneska. */
    private static int day(int d) {
        // (DAY_OF_WEEK + 5) % 7 turns Calendar's Sunday-first count into Monday = 0, then adding 7
        // moves to next week. On a Wednesday (4 gives 2), Tuesday d = 2 is 2 - 2 - 1 + 7 = 6 days
        // ahead. On a Sunday, Monday is 1 day ahead.
        return d - (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 - 1 + 7;
    }

    private TerminalCommonInterface terminal(int type) {
        for (TerminalCommonInterface t : terminals) {
            // Each type occurs once in the rows, so the first match is the terminal; a missing
            // type fails the test.
            if (t.getType() == type) {
                return wire(t);
            }
        }
        throw new AssertionError("typ " + type);
    }

    /** Jeden ramec jako v MainPort (nullData pred nim, aby displej zustal ke kontrole). */
    private static int send(TerminalCommonInterface t, String reader, String data) {
        t.nullData();
        return t.doAction(frame(t.getAdress(), reader, data));
    }

    private static String line(TerminalCommonInterface t, int i) {
        // Drops the first character, the line number prefix, and keeps the padding; an unset line
        // throws NullPointerException here.
        return t.getDisplay().getEXPosition(i).substring(1);
    }

    private static int orders(int chod, int dayOffset) {
        // Counts only orders with Platne >= 0 for one meal on one date; after a cancel the count
        // must drop to 0.
        return DB.queryForInt("SELECT COUNT(*) FROM tobjednavky WHERE Stravnik_Id = 2001 AND Chod_Id = ? "
                + "AND Datum = CURDATE() + INTERVAL ? DAY AND Platne >= 0", chod, dayOffset);
    }

    @Test
    public void classicalLoginWeekFilterOrderAndCancel() {
        TerminalCommonInterface t = terminal(2);
        assertEquals(1, send(t, "81", CHIP));
        assertEquals("T2001 Jan", line(t, 8).trim());
        assertTrue(line(t, 3), line(t, 3).endsWith("  300 Kč"));

        send(t, "01", "0f");                                    // tyden: pristi
        Calendar po = Calendar.getInstance();
        po.add(Calendar.DAY_OF_YEAR, day(1));
        String monday = new SimpleDateFormat("dd.MM").format(po.getTime());
        assertTrue(line(t, 7), line(t, 7).startsWith("Týd. " + monday + "-"));

        send(t, "01", "2c");                                    // filtr obedy
        assertEquals("Obedy", line(t, 8).trim());
        // Under the lunch filter, "1b" orders meal number 2 on Tuesday, and the credit drops by
        // its price of 40 from 300 to 260.
        assertEquals(1, send(t, "01", "1b"));                   // Ut, chod 2
        assertEquals(1, orders(2002, day(2)));
        assertEquals("Objednáno", line(t, 8).trim());
        assertEquals("Po   -  Čt   -  ", line(t, 1));
        assertEquals("Út   2  Pá   -  ", line(t, 2));
        assertTrue(line(t, 3).endsWith("  260 Kč"));

        // "02" cancels the Tuesday order and the credit returns to 300.
        assertEquals(1, send(t, "01", "02"));                   // zrusit Ut
        assertEquals(0, orders(2002, day(2)));
        assertEquals("Zrušeno", line(t, 8).trim());
        assertTrue(line(t, 3).endsWith("  300 Kč"));

        send(t, "01", "2b");                                    // filtr snidane: v Ut neni
        // With the breakfast filter, no Tuesday breakfast is on the menu, so "0b" refuses with 0
        // and writes nothing.
        assertEquals(0, send(t, "01", "0b"));
        assertEquals(0, orders(2001, day(2)));
        send(t, "01", "2a");                                    // vse: obed 1 (Sd bez ceniku vynechan)
        assertEquals(1, send(t, "01", "0b"));
        assertEquals(1, orders(2001, day(2)));
        assertEquals("Út - 1--Pá - ---", line(t, 2));
        assertEquals(0, send(t, "01", "1b"));                   // druhy obed tehoz dne
        assertEquals("Již objednáno", line(t, 8).trim());
    }

    @Test
    public void classicalRefusals() {
        TerminalCommonInterface t = terminal(2);
        assertEquals(0, send(t, "01", "0b"));                   // bez karty
        assertEquals("Přiložte kartu", line(t, 8).trim());
        send(t, "81", CHIP);
        send(t, "01", "0f");
        // Wednesday's lunch is unapproved, Thursday's evening meal is forbidden for this diner,
        // and Friday's meal costs 1000 against a credit of 300. Each key returns 0 with beep 'F'.
        String[][] cases = {{"0c", "Není jídelníček"}, {"0d", "Zakázané jídlo"}, {"0e", "Nízký kredit"}};
        for (String[] c : cases) {
            assertEquals(c[0], 0, send(t, "01", c[0]));
            assertEquals(c[1], line(t, 8).trim());
            assertEquals('F', t.getMealBeep());
        }
        assertEquals(1, send(t, "01", "77"));                   // neznama klavesa nic neopakuje
        assertEquals('1', t.getMealBeep());
        assertNull(t.getDisplay().getEXPosition(8));
        // None of the refused keys wrote an order.
        assertEquals(0, DB.queryForInt("SELECT COUNT(*) FROM tobjednavky WHERE Stravnik_Id = 2001"));
    }

    @Test
    public void bonapAndAlternativeMaskColumnKeys() {
        // Type 24 uses "1e" for the week and "0a" to cancel Tuesday, unlike the classical type 2.
        TerminalCommonInterface t = terminal(24);
        assertEquals(1, send(t, "81", CHIP));
        assertTrue(line(t, 3).endsWith("  300 Kč"));
        assertEquals("T2001 Jan", line(t, 8).trim());
        send(t, "01", "1e");                                    // tyden
        assertEquals(1, send(t, "01", "0b"));                   // Ut, obed 1
        assertEquals(1, send(t, "01", "77"));
        assertEquals('1', t.getMealBeep());
        assertEquals(1, orders(2001, day(2)));
        send(t, "01", "0a");                                    // zrusit Ut
        assertEquals(0, orders(2001, day(2)));
        send(t, "01", "1d");
        assertEquals("Vše", line(t, 8).trim());

        t = terminal(22);                                       // stejna maska po sloupcich
        send(t, "81", CHIP);
        send(t, "01", "1e");
        assertEquals(1, send(t, "01", "0b"));
        assertEquals(1, orders(2001, day(2)));
        assertEquals(1, send(t, "01", "0a"));
        assertEquals(0, orders(2001, day(2)));
    }

    @Test
    public void mealsSaturdayKeyOnlyWithWeekends() {
        TerminalCommonInterface t = terminal(23);
        GlobalSetting gs = CTX.getBean(GlobalSetting.class);
        // The Saturday order is written straight into the table, not through the terminal.
        TestData.order(2001, PLACE, 2001, day(6), 1, 0);
        send(t, "81", CHIP);
        send(t, "01", "0f");
        assertEquals(1, send(t, "01", "0b"));
        // With weekends off, key "06" returns 1 with beep '1' but changes nothing, neither the
        // Saturday order nor Tuesday.
        assertEquals(1, send(t, "01", "06"));                   // bez vikendu nic, ani Ut znovu
        assertEquals('1', t.getMealBeep());
        assertEquals(1, orders(2001, day(6)));
        try {
            // With weekends on, the same key cancels the Saturday order; finally restores the
            // shared GlobalSetting bean so that other tests see weekends off.
            gs.setWeekends(true);
            assertEquals(1, send(t, "01", "06"));
            assertEquals(0, orders(2001, day(6)));
        } finally {
            gs.setWeekends(false);
        }
    }

    @Test
    public void specialFilterLastsUntilNextCard() {
        TerminalCommonInterface t = terminal(25);
        // Monday gets both a lunch and a breakfast, so the active filter decides which one "0a"
        // orders.
        menu(2001, day(1), 1);                                  // Po: obed a snidane
        menu(2003, day(1), 1);
        send(t, "81", CHIP);
        send(t, "01", "0f");
        // Each "2e" steps to the next special filter, first Svaciny and then Zakusky.
        send(t, "01", "2e");
        assertEquals("Svaciny", line(t, 8).trim());
        send(t, "01", "2e");
        assertEquals("Zakusky", line(t, 8).trim());
        send(t, "01", "2c");
        // Under the lunch filter "0a" orders only the Monday lunch, not the breakfast.
        assertEquals(1, send(t, "01", "0a"));
        assertEquals(1, orders(2001, day(1)));
        assertEquals(0, orders(2003, day(1)));
        send(t, "81", CHIP);                                    // nova karta: vse
        send(t, "01", "0f");
        // After the new card the filter is back to all, and "0a" now orders the Monday breakfast.
        send(t, "01", "0a");
        assertEquals(1, orders(2003, day(1)));
    }

    @Test
    public void specialRule10LimitsCancelByWeekday() {
        TerminalCommonInterface t = terminal(25);
        send(t, "81", CHIP);
        send(t, "01", "0f");
        assertEquals(1, send(t, "01", "0b"));
        // The rule is set after the order, so it affects only the cancel; the new card read picks
        // it up.
        DB.update("UPDATE tstravnicistat SET specialniPravidlo = 10 WHERE Stravnik_Id = 2001");
        send(t, "81", CHIP);
        send(t, "01", "0f");
        send(t, "01", "02");                                    // s pravidlem 10 se obed rusi jen v patek
        boolean friday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
        // On a Friday the cancel goes through even with rule 10; on other days the order stays.
        assertEquals(friday ? 0 : 1, orders(2001, day(2)));
        DB.update("UPDATE tstravnicistat SET specialniPravidlo = 0 WHERE Stravnik_Id = 2001");
        send(t, "81", CHIP);
        send(t, "01", "0f");
        send(t, "01", "02");
        // With rule 0 the same cancel always goes through.
        assertEquals(0, orders(2001, day(2)));
    }

    @Test
    public void mealKeyTerminals() {
        TerminalCommonInterface t5 = terminal(5), t6 = terminal(6), t7 = terminal(7), t4 = terminal(4);
        // Each pair is {terminal ID, meal}, bound to key code 17, which is the hex key "11" sent
        // below; terminal 2004 gets meal 2006.
        int[][] buttons = {{2005, 2001}, {2006, 2001}, {2007, 2003}, {2004, 2006}};
        for (int[] b : buttons) {
            DB.update("INSERT INTO rtr_buttons VALUES (?, 17, ?)", b[0], b[1]);
        }
        assertEquals(0, send(t5, "81", CHIP));                  // bez zvoleneho jidla
        assertEquals("Zvolte jídlo", line(t5, 2).trim());
        assertEquals(1, send(t5, "01", "11"));
        assertEquals("Jidlo 2001", line(t5, 2).trim());
        assertEquals(1, send(t5, "81", CHIP));                  // vyber plati dal
        assertEquals(1, orders(2001, 0));
        assertEquals("Jidlo 2001", line(t5, 2).trim());
        assertEquals(0, send(t5, "81", CHIP));                  // typ 5: druhy kus ne
        assertEquals("Již objednáno", line(t5, 2).trim());
        // Type 6 allows a second piece of the same meal on the same day, so the count reaches 2.
        send(t6, "01", "11");
        assertEquals(1, send(t6, "81", CHIP));                  // typ 6: druhy kus ano
        assertEquals(2, orders(2001, 0));

        send(t7, "01", "11");
        // Type 7 becomes printable only after its order returns 1, and nullData clears it again.
        assertFalse(t7.isPrinteable());
        assertEquals(1, send(t7, "81", CHIP));
        assertTrue(t7.isPrinteable());
        t7.nullData();
        assertFalse(t7.isPrinteable());

        send(t4, "01", "11");
        assertEquals(1, send(t4, "81", CHIP));                  // minutka: objednano a vydano
        assertEquals(1, DB.queryForInt("SELECT VydanoKusu FROM tobjednavky WHERE Stravnik_Id = 2001 AND Chod_Id = 2006"));
    }
}
