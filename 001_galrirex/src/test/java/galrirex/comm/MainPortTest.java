package galrirex.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import galrirex.database.DBManager;
import galrirex.terminals.TerminalCommonInterface;

/**
 * Frames through MainPort and terminals of rtr_terminals; a stream pair stands in for the port.
 */
public class MainPortTest {

    private static final String CP = "Windows-1250";
    private ClassPathXmlApplicationContext context;
    private Statement stm;

    @Before
    public void setUp() throws SQLException {
        context = new ClassPathXmlApplicationContext("classpath:beans.xml");
        stm = context.getBean(DBManager.class).getStatement();
        stm.executeUpdate("DELETE FROM rtr_terminals WHERE ID BETWEEN 3900 AND 3999");
        stm.executeUpdate("DELETE FROM tobjednavky WHERE Stravnik_Id BETWEEN 3900 AND 3999");
        stm.executeUpdate("DELETE FROM tstravnici WHERE Stravnik_Id BETWEEN 3900 AND 3999");
        stm.executeUpdate("DELETE FROM tstravnicistat WHERE Stravnik_Id BETWEEN 3900 AND 3999");
        stm.executeUpdate("DELETE FROM tcipy WHERE Cip_Id BETWEEN 3900 AND 3999");
        stm.executeUpdate("DELETE FROM tchody WHERE Chod_Id BETWEEN 3900 AND 3999");
        stm.executeUpdate("DELETE FROM rtr_sablony WHERE id_misto BETWEEN 3900 AND 3999");
        stm.executeUpdate("DELETE FROM jidlo WHERE Id_misto BETWEEN 3900 AND 3999");
    }

    private MainPort port(int instance, int printer) {
        return new MainPort(null, new ServerConfiguration(0, 0, 0, 0, 0, 0, printer, 0, 64, "-", instance,
                3600000L, (byte) 0), "5", false, context, false, true);
    }

    private void terminal(int id, int type) throws SQLException {
        stm.executeUpdate("INSERT INTO rtr_terminals (ID, instanceNumber, Adress, Type, Mode, hasGraphicalDisplay,"
                + " place_id) VALUES (" + id + ", " + id + ", 5, " + type + ", 0, 1, 3901)");
    }

    @Test
    public void unknownChipIsRefusedThenTerminalIsLockedAndPolledAgain() throws Exception {
        terminal(3901, 1);
        MainPort port = port(3901, 0);
        List<TerminalCommonInterface> terminals = port.initTerminals();
        assertEquals(1, terminals.size());
        TerminalCommonInterface terminal = terminals.get(0);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        port.setStreams(new ByteArrayInputStream("0581H3NOCHIP\u0004\u0004".getBytes(CP)), out);
        port.pollTerminal(terminal);
        String sent = out.toString(CP);
        // version and volume once, the clock, the poll, then the refusal: display, segment, beep
        assertTrue(sent, sent.startsWith("R05" + MainPort.VERSION + "\u0004V055\u0004T05"));
        int poll = sent.indexOf("P05\u0004");
        assertTrue(sent, poll > 0 && sent.indexOf("\u0004D05", poll) > poll);
        assertTrue(sent, sent.matches("(?s).*\u0004S05[0-9A-F]{2}\u0004B05.[0-9A-F]{2}\u0004"));
        assertTrue(terminal.getLock());

        // locked: not polled until resetAfter (0) cycles have passed
        out.reset();
        port.pollTerminal(terminal);
        port.pollTerminal(terminal);
        assertEquals(0, out.size());
        assertFalse(terminal.getLock());
        // a lone 0x04 is "nothing new": only the poll, no second version, volume or clock
        port.pollTerminal(terminal);
        assertEquals("P05\u0004", out.toString(CP));
    }

    @Test
    public void printableIssueWritesTheTicket() throws Exception {
        stm.executeUpdate("INSERT INTO tcipy (Cip_Id, CipKod, CipStav) VALUES (3901, '39010001', 0)");
        stm.executeUpdate("INSERT INTO tstravnici (Stravnik_Id, PlatnostOd, Kategorie_Id, Cip_Id)"
                + " VALUES (3901, '2020-01-01', 1, 3901)");
        stm.executeUpdate("INSERT INTO tstravnicistat (Stravnik_Id, StravnikJmeno, StravnikPrijmeni)"
                + " VALUES (3901, 'Jan', 'Tester')");
        stm.executeUpdate("INSERT INTO tchody (Chod_Id, ChodTxt, CisloChodu, ZobrazitChod) VALUES (3901, 'Guláš', 2, 1)");
        stm.executeUpdate("INSERT INTO rtr_sablony (id_misto, variant, id_kategorie, priority, vydejod, vydejdo)"
                + " VALUES (3901, 3901, 0, 1, '2000-01-01 00:00:00', '2000-01-01 23:59:59')");
        stm.executeUpdate("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Chod_Id, Datum, Platne, Kusu, VydanoKusu)"
                + " VALUES (3901, 3901, 3901, CURDATE(), 0, 1, 0), (3901, 3901, 3901, CURDATE() + INTERVAL 1 DAY, 0, 1, 0)");
        stm.executeUpdate("INSERT INTO jidlo (Id_misto, Datum, cid, schvaleno) VALUES (3901, CURDATE() + INTERVAL 1 DAY, 3901, 1)");
        terminal(3902, 11);
        terminal(3903, 1);
        terminal(3904, 14);
        File printer = File.createTempFile("printer", ".txt");
        printer.deleteOnExit();
        System.setProperty("galrirex.printerDevice", printer.getPath());
        // {instance, printer}: a terminal that does not print, printing off in conf.xml, then a ticket of today and of tomorrow
        int[][] cases = {{3903, 1}, {3902, 0}, {3902, 1}, {3904, 1}};
        for (int[] c : cases) {
            MainPort port = port(c[0], c[1]);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            port.setStreams(new ByteArrayInputStream("058139010001\u0004".getBytes(CP)), out);
            port.pollTerminal(port.initTerminals().get(0));
            assertTrue(out.toString(CP), out.toString(CP).contains("D052Guláš"));
            assertEquals(c[0] == 3903 || c[1] == 0, printer.length() == 0);
            stm.executeUpdate("UPDATE tobjednavky SET VydanoKusu = 0 WHERE Stravnik_Id = 3901");
        }
        String ticket = new String(Files.readAllBytes(printer.toPath()), CP);
        assertTrue(ticket, ticket.contains("Tester Jan") && ticket.contains("Guláš"));
        assertTrue(ticket, ticket.startsWith("VýdejníTiskDnes ") && ticket.contains("\n\n\nVýdejníTisk "));
    }
}
