/*
 * Drives the attendance, three access, Strip2Chip and Pevi terminals through doAction with chip
 * reads framed by TestData.frame. Each test then checks the return code, the text at display
 * position 2 and the rows written. Every terminal goes through TestData.wire, which injects its
 * dependencies and calls init. The tests rely on the diners that setUp creates: 1501 with chip
 * state 0 and 1502 with chip state 1.
 */
package galrirex.terminals;

import static galrirex.terminals.TestData.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Dochazka, Pevi, pristupove terminaly a Strip2Chip pres doAction.
 */
public class OtherTerminalsTest {

    private static final int ADR = 0x22;

    @Before
    public void setUp() {
        // Removes rows with ids 1500 to 1599 first, so the inserts below and the counts in the
        // tests see only this test's data.
        clean(1500, 1599);
        diner(1501, "H1000501", 0);
        diner(1502, "H1000502", 1);
    }

    private static int read(TerminalCommonInterface t, String data) {
        // The frame uses reader "81". For "H1000501" it is the ASCII text 2281H1000501 followed by
        // EOT, because ADR 0x22 is written as two hex digits.
        t.nullData();
        return t.doAction(frame(ADR, "81", data));
    }

    private static String line2(TerminalCommonInterface t) {
        // Expected texts begin with the digit 2, which is part of the returned position text.
        return t.getDisplay().getEXPosition(2).trim();
    }

    private static int attendance() {
        return DB.queryForObject("SELECT COUNT(*) FROM rtr_dochazka WHERE Stravnik_Id = 1501", Integer.class);
    }

    @Test
    public void dochazkaRecordsTime() {
        TerminalDochazkaMarkTime t = wire(new TerminalDochazkaMarkTime(ADR, 100, true, 1501, 1501, 20, "-1"));
        assertEquals(1, read(t, "H1000501"));
        assertTrue(line2(t), line2(t).matches("2Čas \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(1, attendance());
        assertEquals(1, (int) DB.queryForObject("SELECT COUNT(*) FROM rtr_dochazka WHERE Stravnik_Id = 1501 "
                + "AND terminal_id = 1501 AND Cas > NOW() - INTERVAL 1 MINUTE", Integer.class));
        // An unknown chip returns 0 and writes no attendance row, so the count below stays 1.
        assertEquals(0, read(t, "H1999999"));
        assertEquals("2Neplatný čip", line2(t));
        assertEquals(1, attendance());
    }

    @Test
    public void accessTerminalsAdmitOnlyValidChips() {
        TerminalCommonInterface[] terminals = {
            new TerminalOrbisPristupAreal(ADR, 1050, true, 1501, 0, 1501, 20, "-1"),
            new TerminalOrbisPristupOrganizatori(ADR, 1051, true, 1501, 0, 1501, 20, "-1"),
            new TerminalOrbisPristupKlub(ADR, 1052, true, 1501, 0, 1501, 20, "-1")};
        for (TerminalCommonInterface t : terminals) {
            wire(t);
            assertEquals(1, read(t, "H1000501"));
            assertEquals("2Vstup povolen", line2(t));
            // Diner 1502's chip has CipStav 1 and is refused. The beep check that follows applies
            // to this refusal.
            assertEquals(0, read(t, "H1000502"));
            assertEquals("2Neplatný čip", line2(t));
            assertEquals('F', t.getMealBeep());
        }
    }

    @Test
    public void strip2ChipTurnsEvidenceNumberIntoChip() {
        TerminalOrbisStrip2Chip t = wire(new TerminalOrbisStrip2Chip(ADR, 1053, true, 1501, 0, 1501, 20, "-1"));
        assertEquals(1, read(t, "1501"));
        assertEquals(1501, t.getUser().getId());
        assertEquals("2Vstup povolen", line2(t));
        // Diner 1599 has no rows after clean, and "x15" is not a number, so both reads are
        // refused.
        for (String refused : new String[]{"1599", "x15"}) {
            assertEquals(0, read(t, refused));
            assertEquals("2Neplatný čip", line2(t));
        }
    }

    @Test
    public void peviShowsOrderLikeInformationTerminal() {
        // A course with its template for place 1501 and a valid order of one unissued piece for
        // today give the terminal an order to show.
        meal(1501, 2, "Večeře", 1501, "23:59:59", "00:00:00");
        order(1501, 1501, 1501, 0, 1, 0);
        TerminalPevi t = wire(new TerminalPevi(ADR, 1024, true, 1501, 0, 1501, 20, "-1"));
        assertEquals(1, read(t, "H1000501"));
        assertEquals("2Večeře", line2(t));
        assertEquals(0, read(t, "H1999999"));
    }
}
