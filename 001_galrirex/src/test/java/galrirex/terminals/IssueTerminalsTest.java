/*
 * Drives issue and info terminals with raw frames from TestData.frame and checks return codes,
 * display lines, segment, beep and tobjednavky rows. setUp rebuilds diners 1001-1006, each
 * standing for one outcome: orderable, already issued, ordered at another place, no order, blocked
 * chip, and an order at place 1003, whose issue window never opens. read calls nullData before
 * every frame, so each frame starts from a reset terminal.
 */
package galrirex.terminals;

import static galrirex.terminals.TestData.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import galrirex.util.StringConvertor;

/**
 * Vydejni a informacni terminaly pres doAction se syrovym ramcem.
 */
public class IssueTerminalsTest {

    /**
     * Every frame goes to this address; a frame for ADR + 1 must be rejected with -1.
     */
    private static final int ADR = 0x21;

    @Before
    public void setUp() {
        clean(1000, 1499);
        DB.update("DELETE FROM jidlo WHERE Id_misto BETWEEN 1000 AND 1499");
        meal(1001, 3, "Oběd 1", 1001, "00:00:00", "23:59:59");   // vydejna 1001 cely den
        // The window from 23:59:59 to 00:00:00 is empty, so the time-limited info terminal at
        // place 1003 never finds diner 1006's order.
        meal(1001, 3, "Oběd 1", 1003, "23:59:59", "00:00:00");   // vydejna 1003 mimo okno vydeje
        // Diner 1001 has orders for today and tomorrow, so both the same-day and next-day print
        // terminals find one; diner 1002's order is already issued (last argument 1).
        diner(1001, "H1000001", 0); order(1001, 1001, 1001, 0, 1, 0); order(1001, 1001, 1001, 1, 1, 0);
        diner(1002, "H1000002", 0); order(1002, 1001, 1001, 0, 1, 1);
        diner(1003, "H1000003", 0); order(1003, 1002, 1001, 0, 1, 0);
        diner(1004, "H1000004", 0);
        diner(1005, "H1000005", 1); order(1005, 1001, 1001, 0, 1, 0);
        diner(1006, "H1000006", 0); order(1006, 1003, 1001, 0, 1, 0);
    }

    private static int read(TerminalCommonInterface t, String reader, String data) {
        t.nullData();
        return t.doAction(frame(ADR, reader, data));
    }

    private static String line(TerminalCommonInterface t, int i) {
        String s = t.getDisplay().getEXPosition(i);
        // Trimming drops the padding to 16 characters, and an unset line stays null.
        return s == null ? null : s.trim();
    }

    @Test
    public void vydejStatusesCountsAndFrames() {
        // Place 1001 issues the meal all day, so diner 1001's order is issued here.
        TerminalVydej t = wire(new TerminalVydej(ADR, 1, true, 1001, 1001, 20, "-1"));
        assertEquals(1, read(t, "81", "H1000001"));             // vydat
        assertEquals("2Oběd 1", line(t, 2));
        assertEquals(3, t.getSegment());
        // The issue is written to the database: VydanoKusu of today's order goes from 0 to 1.
        assertEquals(1, (int) DB.queryForObject("SELECT VydanoKusu FROM tobjednavky WHERE Stravnik_Id = 1001 AND Datum = CURDATE()", Integer.class));

        assertEquals(0, read(t, "81", "H1000002"));             // uz vydano: jmeno jidla na radku 1
        assertEquals("1Oběd 1", line(t, 1));
        assertEquals("2Už vydáno", line(t, 2));
        assertEquals(0x0F, t.getSegment());
        assertEquals('F', t.getMealBeep());

        assertEquals(0, read(t, "81", "H1000003"));
        assertEquals("2Jiný terminál", line(t, 2));
        assertEquals(0, read(t, "81", "H1000004"));
        assertEquals("2NEOBJEDNÁNO", line(t, 2));
        // An unknown chip and a blocked chip look the same on the terminal, and neither leaves a
        // user set.
        for (String refused : new String[]{"H1999999", "H1000005"}) {  // neznamy a zablokovany cip
            assertEquals(0, read(t, "81", refused));
            assertNull(t.getUser());
            assertEquals("2Neplatný čip", line(t, 2));
        }

        // A foreign address or an unknown reader code returns -1, while a lone 0x04 byte means
        // nothing new and returns 0.
        assertEquals(-1, t.doAction(frame(ADR + 1, "81", "H1000001")));   // cizi adresa
        assertEquals(-1, t.doAction(frame(ADR, "55", "H1000001")));        // neznama ctecka
        assertEquals(0, t.doAction(new byte[]{0x04}));                     // nic noveho

        assertEquals(-2, read(t, "01", "1d"));                  // klavesa: pocty dnesnich jidel
        String counts = "";
        for (int i = 1; i <= 8; i++) {
            counts += line(t, i) + "|";
        }
        // Counts meals ordered today across the whole table; with more than 8 the line for meal
        // 1001 may not fit, so the check accepts that case.
        int meals = DB.queryForObject("SELECT COUNT(DISTINCT Chod_Id) FROM tobjednavky WHERE Datum = CURDATE() AND Platne >= 0", Integer.class);
        assertTrue(counts, counts.contains("Z1001 5/2/3|") || meals > 8);
        assertEquals('0', t.getMealBeep());
    }

    @Test
    public void privateTypesWriteLine3() {
        TerminalCommonInterface[] terminals = {
            new TerminalVydejPrivate(ADR, 12, true, 1001, 1001, 20, "-1"),
            new TerminalInformacniPrivate(ADR, 32, true, 1001, 1001, 20, "-1"),
            new TerminalInformacniNoLimitPrivate(ADR, 311, true, 1001, 1001, 20, "-1")};
        for (TerminalCommonInterface t : terminals) {
            wire(t);
            assertEquals(0, read(t, "81", "H1000004"));
            assertTrue(line(t, 3), line(t, 3).startsWith("3" + StringConvertor.addWhiteSpacesTo14("NEOBJEDNÁNO") + (char) 0 + '0'));
            assertNull(line(t, 1));
            assertNull(line(t, 2));
            assertEquals(0, read(t, "81", "H1999999"));
            assertTrue(line(t, 3).startsWith("3Neplatný čip"));
        }
    }

    @Test
    public void printableOnlyAfterIssue() {
        // Adds an approved menu row for tomorrow at place 1001, used by the next-day print
        // terminal.
        DB.update("INSERT INTO jidlo (Id_misto, Datum, cid, schvaleno) VALUES (1001, CURDATE() + INTERVAL 1 DAY, 1001, 1)");
        TerminalCommonInterface[] terminals = {
            new TerminalVydejPrint(ADR, 11, true, 1001, 1001, 20, "-1"),
            new TerminalVydejPrintNextDay(ADR, 14, true, 1001, 1001, 20, "-1")};
        for (TerminalCommonInterface t : terminals) {
            wire(t);
            assertEquals(0, read(t, "81", "H1000004"));
            assertFalse(t.isPrinteable());
            assertEquals(1, read(t, "81", "H1000001"));
            assertTrue(t.isPrinteable());
            t.nullData();
            assertFalse(t.isPrinteable());
        }
        // Each of the two terminals issued one piece, today's and tomorrow's, so the sum is 2.
        assertEquals(2, (int) DB.queryForObject("SELECT SUM(VydanoKusu) FROM tobjednavky WHERE Stravnik_Id = 1001", Integer.class));
    }

    @Test
    public void informacniReadAfterRefusalStartsClean() {
        TerminalCommonInterface[] terminals = {
            new TerminalInformacni(ADR, 3, true, 1001, 1001, 20, "-1"),
            new TerminalInformacniNoLimit(ADR, 31, true, 1001, 1001, 20, "-1")};
        for (TerminalCommonInterface t : terminals) {
            wire(t);
            assertEquals(1, read(t, "81", "H1000001"));
            char beep = t.getMealBeep();
            // Beep and segment of a clean successful read are kept to compare against the reads
            // that follow each refusal.
            byte segment = t.getSegment();
            // neznamy cip (pipnuti F), uz vydano (segment 15); dalsi cteni jako prvni
            for (String chip : new String[]{"H1999999", "H1000002"}) {
                assertEquals(0, read(t, "81", chip));
                assertTrue(t.getMealBeep() == 'F' || t.getSegment() == 0x0F);
                // A refusal must not leave beep 'F' or segment 0x0F behind for the next successful
                // read.
                assertEquals(1, read(t, "81", "H1000001"));
                assertEquals(beep, t.getMealBeep());
                assertEquals(segment, t.getSegment());
            }
        }
    }

    @Test
    public void ordersListedOnlyForDinerValidToday() {
        diner(1007, "H1000007", 0); order(1007, 1001, 1001, 0, 1, 0);
        DB.update("UPDATE tstravnici SET PlatnostOd = CURDATE() + INTERVAL 1 DAY WHERE Stravnik_Id = 1007");
        TerminalBaseDao dao = CTX.getBean(TerminalBaseDao.class);
        // Both list queries return diner 1001's single order. Diner 1007 also has an order, but
        // PlatnostOd tomorrow leaves both of that diner's lists empty.
        assertEquals(1, dao.getSeznamObjednavekForUser(1001, 1001).size());
        assertEquals(1, dao.getSeznamObjednavekForUserTimeLimited(1001, 1001).size());
        assertTrue(dao.getSeznamObjednavekForUser(1001, 1007).isEmpty());
        assertTrue(dao.getSeznamObjednavekForUserTimeLimited(1001, 1007).isEmpty());
    }

    @Test
    public void informacniKeepsToIssueWindowNoLimitDoesNot() {
        TerminalInformacni inf = wire(new TerminalInformacni(ADR, 3, true, 1003, 1001, 20, "-1"));
        // At place 1003 the time-limited info terminal shows NEOBJEDNÁNO for diner 1006 because
        // the issue window is empty.
        assertEquals(0, read(inf, "81", "H1000006"));
        assertEquals("2NEOBJEDNÁNO", line(inf, 2));

        TerminalInformacniNoLimit noLimit = wire(new TerminalInformacniNoLimit(ADR, 31, true, 1003, 1001, 20, "-1"));
        assertEquals(1, read(noLimit, "81", "H1000006"));
        assertEquals("1" + "T1006 Jan", line(noLimit, 1));
        assertEquals("2Oběd 1", line(noLimit, 2));
        assertEquals(0, (int) DB.queryForObject("SELECT VydanoKusu FROM tobjednavky WHERE Stravnik_Id = 1006", Integer.class));
    }
}
