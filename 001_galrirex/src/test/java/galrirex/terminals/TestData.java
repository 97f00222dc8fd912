package galrirex.terminals;

import java.nio.charset.Charset;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import galrirex.comm.GlobalSetting;
import galrirex.database.DBManager;

/**
 * Radky testu terminalu (stravnici, cipy, chody, sablony, objednavky) v rozsahu id jednoho
 * testu a terminaly propojene jako v MainPort.
 */
public class TestData {

    public static final ApplicationContext CTX = new ClassPathXmlApplicationContext("beans.xml");
    public static final JdbcTemplate DB = new JdbcTemplate(CTX.getBean(DataSource.class));

    /** Smaze radky s id from..to (objednavky podle stravnika, sablony podle mista). */
    public static void clean(int from, int to) {
        String[] deletes = {"tobjednavky WHERE Stravnik_Id", "tstravnici WHERE Stravnik_Id", "tstravnicistat WHERE Stravnik_Id",
            "tcipy WHERE Cip_Id", "tchody WHERE Chod_Id", "rtr_sablony WHERE id_misto", "jidlo WHERE Id_misto",
            "rtr_dochazka WHERE Stravnik_Id"};
        for (String d : deletes) {
            DB.update("DELETE FROM " + d + " BETWEEN ? AND ?", from, to);
        }
    }

    /** Stravnik id s cipem id (kod chip, stav cipStav), platny od vcerejska bez konce. */
    public static void diner(int id, String chip, int cipStav) {
        DB.update("INSERT INTO tcipy (Cip_Id, CipKod, CipStav) VALUES (?, ?, ?)", id, chip, cipStav);
        DB.update("INSERT INTO tstravnici (Stravnik_Id, PlatnostOd, PlatnostDo, Kategorie_Id, Cip_Id) "
                + "VALUES (?, CURDATE() - INTERVAL 1 DAY, NULL, ?, ?)", id, id, id);
        DB.update("INSERT INTO tstravnicistat (Stravnik_Id, StravnikJmeno, StravnikPrijmeni, locale) VALUES (?, 'Jan', ?, 'cs')", id, "T" + id);
    }

    /** Chod a jeho sablona na miste place s oknem vydeje od-do (cas). */
    public static void meal(int chod, int cislo, String text, int place, String from, String to) {
        DB.update("INSERT IGNORE INTO tchody (Chod_Id, ChodTxt, ZkratkaChodu, CisloChodu, ZobrazitChod) VALUES (?, ?, ?, ?, 1)",
                chod, text, "Z" + chod, cislo);
        DB.update("INSERT INTO rtr_sablony (id_misto, variant, id_kategorie, priority, vydejod, vydejdo) "
                + "VALUES (?, ?, 0, 1, CONCAT('2000-01-01 ', ?), CONCAT('2000-01-01 ', ?))", place, chod, from, to);
    }

    /** Platna objednavka na dnesek + dayOffset. */
    public static void order(int stravnik, int place, int chod, int dayOffset, int kusu, int vydano) {
        DB.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Chod_Id, Datum, Platne, Kusu, VydanoKusu) "
                + "VALUES (?, ?, ?, CURDATE() + INTERVAL ? DAY, 0, ?, ?)", stravnik, place, chod, dayOffset, kusu, vydano);
    }

    /** Preda terminalu DBManager, GlobalSetting a kontext jako MainPort a zavola init(). */
    public static <T extends TerminalCommonInterface> T wire(T terminal) {
        terminal.setDBManager(CTX.getBean(DBManager.class));
        terminal.setGlobalSetting(CTX.getBean(GlobalSetting.class));
        terminal.setApplicationContext(CTX);
        terminal.init();
        return terminal;
    }

    /** Odpoved terminalu: AA RR data 0x04. */
    public static byte[] frame(int adr, String reader, String data) {
        return (String.format("%02X", adr) + reader + data + "\u0004").getBytes(Charset.forName("US-ASCII"));
    }
}
