/*
 * Tests UserControllerImpl against a live MariaDB reached through the db.url, db.user and
 * db.password system properties, covering ordering, adding and removing portions, refused orders,
 * the exchange (burza), and password and contact settings. Before each test, setUp rebuilds the
 * fixture and binds the data source in JNDI. Each test logs in through prihlas, then calls
 * controller methods and checks the results both through the controller and directly in
 * tobjednavky through kusu.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.test.util.ReflectionTestUtils;

import cz.tortalin.zw.icant.auth.CanteenUserDetailsService;
import cz.tortalin.zw.icant.auth.UserDao;

/**
 * Objednávky, burza, heslo a nastavení přes UserControllerImpl nad MariaDB; data v rozsahu 5000-5999.
 * Diner 5001 (h5a/heslo) a 5002 (h5b/heslo), po 100 Kč; zítra jídelníček chodů 5001-5004 (cena 40,
 * 5004 za 1000), 5002 má 5001 zakázaný, chod 5003 má uzávěrku den předem o půlnoci.
 */
public class UserControllerImplTest {

    /**
     * Used both to seed the fixture and to check the database directly, without going through the
     * controller.
     */
    private JdbcTemplate jdbc;
    private CanteenUserDetailsService login;
    /**
     * Tomorrow's date as the database computes it, from the same CURDATE() that the jidlo insert
     * uses, so orders always hit the seeded menu day.
     */
    private String zitra;

    @Before
    public void setUp() throws Exception {
        DriverManagerDataSource ds = new DriverManagerDataSource(System.getProperty("db.url"),
                System.getProperty("db.user"), System.getProperty("db.password"));
        // Activates a fresh JNDI context each time, so any code that looks up
        // java:comp/env/jdbc/CustomersDB gets this data source.
        SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/jdbc/CustomersDB", ds);
        jdbc = new JdbcTemplate(ds);
        // tburza is cleared first because its rows are found through tobjednavky; deleting the
        // orders first would leave those exchange rows unreachable. The inserts then seed the menu
        // for tomorrow by copying chods 5001-5004 into jidlo, give each diner 100 through tplatby,
        // and give 5002 the tzasji row.
        jdbc.batchUpdate(new String[] {
            "DELETE FROM tburza WHERE Objednavka_Id IN (SELECT Objednavka_Id FROM tobjednavky WHERE Stravnik_Id BETWEEN 5000 AND 5999)",
            "DELETE FROM tobjednavky WHERE Stravnik_Id BETWEEN 5000 AND 5999",
            "DELETE FROM tstravnici WHERE Stravnik_Id BETWEEN 5000 AND 5999",
            "DELETE FROM tstravnicistat WHERE Stravnik_Id BETWEEN 5000 AND 5999",
            "DELETE FROM tplatby WHERE Stravnik_Id BETWEEN 5000 AND 5999",
            "DELETE FROM tzasji WHERE Stravnik_Id BETWEEN 5000 AND 5999",
            "DELETE FROM tdruhplatby WHERE DruhPlatby_Id BETWEEN 5000 AND 5999",
            "DELETE FROM tvydejny WHERE Vydejna_Id BETWEEN 5000 AND 5999",
            "DELETE FROM tkategorie WHERE Kategorie_Id BETWEEN 5000 AND 5999",
            "DELETE FROM tchody WHERE Chod_Id BETWEEN 5000 AND 5999",
            "DELETE FROM tcenik WHERE Chod_Id BETWEEN 5000 AND 5999",
            "DELETE FROM tlimitobj WHERE Chod_Id BETWEEN 5000 AND 5999",
            "DELETE FROM jidlo WHERE Id_misto BETWEEN 5000 AND 5999",
            "INSERT INTO tvydejny VALUES (5001, 'Vydejna 5')",
            "INSERT INTO tkategorie VALUES (5001, 1, 1)",
            "INSERT INTO tchody (Chod_Id, ChodTxt, CisloChodu, SymbolTerminalu, ZobrazitChod) VALUES (5001, 'Obed 1', 1, 'O', 1), "
                + "(5002, 'Obed 2', 2, 'O', 1), (5003, 'Vecere', 1, 'V', 1), (5004, 'Snidane', 1, 'S', 1)",
            "INSERT INTO tcenik VALUES (5001, 5001, '2020-01-01', NULL, 40, 40, 0, 9), (5002, 5001, '2020-01-01', NULL, 40, 40, 0, 9), "
                + "(5003, 5001, '2020-01-01', NULL, 40, 40, 0, 9), (5004, 5001, '2020-01-01', NULL, 1000, 1000, 0, 9)",
            "INSERT INTO jidlo SELECT 5001, DATE_ADD(CURDATE(), INTERVAL 1 DAY), Chod_Id, 0, 1 FROM tchody WHERE Chod_Id BETWEEN 5001 AND 5004",
            "INSERT INTO tlimitobj VALUES (5003, 0, 1, '00:00:00', 0, 1)",
            "INSERT INTO tstravnici (Stravnik_Id, PlatnostOd, Kategorie_Id, EvCis, SimulaceKr, limitKr) VALUES "
                + "(5001, '2020-01-01', 5001, 'E5001', 0, 0), (5002, '2020-01-01', 5001, 'E5002', 0, 0)",
            "INSERT INTO tstravnicistat (Stravnik_Id, defaultVydejna, StravnikJmeno, StravnikPrijmeni, StravnikLoginName, StravnikPassword, locale) "
                + "VALUES (5001, 5001, 'Ana', 'Hpet', 'h5a', 'heslo', 'cs'), (5002, 5001, 'Bob', 'Hpet', 'h5b', 'heslo', 'cs')",
            "INSERT INTO tdruhplatby VALUES (5001, 1)",
            "INSERT INTO tplatby VALUES (5001, 5001, 100), (5002, 5001, 100)",
            "INSERT INTO tzasji VALUES (5002, 5001)"});
        zitra = jdbc.queryForObject("SELECT DATE_ADD(CURDATE(), INTERVAL 1 DAY)", String.class);
        login = new CanteenUserDetailsService();
        login.setDataSource(ds);
        UserDao userDao = new UserDao();
        userDao.setDataSource(ds);
        // Sets the field named userDao by reflection, so renaming that field breaks every test at
        // setUp.
        ReflectionTestUtils.setField(login, "userDao", userDao);
    }

    /** Přihlášení jako v aplikaci: CanteenUserDetailsService předá strávníka do controlleru. */
    private UserControllerImpl prihlas(String jmeno) {
        // A new controller for every login keeps a test's users apart. In burza, a still holds h5a
        // after b is logged in.
        UserControllerImpl uc = new UserControllerImpl();
        // The controller must be set before loadUserByUsername, because loading is what fills it
        // with the diner.
        login.setUserController(uc);
        login.loadUserByUsername(jmeno);
        return uc;
    }

    private int kusu(int stravnik) {
        // SUM over no rows is NULL, so IFNULL makes "no order" read as 0. Rows with negative
        // Platne are left out, so a cancelled order counts as zero portions.
        return jdbc.queryForObject("SELECT IFNULL(SUM(Kusu), 0) FROM tobjednavky WHERE Stravnik_Id = ? AND Platne >= 0", Integer.class, stravnik);
    }

    @Test
    public void objednavkaSnizujeKredit() throws Exception {
        UserControllerImpl uc = prihlas("h5a");
        // This variant of the call is expected to succeed while leaving no portion counted by
        // kusu.
        assertTrue(uc.makeOrder("5001", zitra, -1, false));
        assertEquals(0, kusu(5001));
        assertTrue(uc.makeOrder("5001", zitra));
        assertEquals(1, kusu(5001));
        // 100 of credit minus one portion at 40 leaves 60.
        assertEquals(60.0, uc.getUser().getZustatekKreditu(), 0.01);
        assertEquals(60.0, uc.getZustatekKreditu(5001), 0.01);
        // objednávka na zítřek se do zůstatku k dnešku nepočítá
        assertEquals(100.0, uc.getZustatekKreditu(new java.util.Date()), 0.01);
        assertTrue(uc.hasTypeOrdered(5001, zitra, UserController.BY_ID_CHOD));
        assertEquals(40.0, uc.getCenaChodu("5001", 5001, UserController.BY_ID_CHOD), 0.01);
    }

    @Test
    public void pridaniUbraniZruseni() {
        UserControllerImpl uc = prihlas("h5a");
        // Two portions cost 2 × 40 = 80, leaving 20 of the 100.
        assertTrue(uc.makeOrder(5001, zitra));
        assertTrue(uc.plusOrder(5001, zitra));
        assertEquals(2, kusu(5001));
        assertEquals(20.0, uc.getUser().getZustatekKreditu(), 0.01);
        // A third portion would need 40 with only 20 left, so it is refused and the reason is kept
        // in getZprava.
        assertFalse(uc.plusOrder(5001, zitra));
        assertEquals("Nedostatečný kredit", uc.getZprava());
        assertTrue(uc.minusOrder(5001, zitra));
        assertEquals(1, kusu(5001));
        // Cancelling keeps the row but makes it invalid: kusu drops to 0, hasNeplatneOrder turns
        // true and the full 100 comes back.
        assertTrue(uc.deleteOrder(5001, zitra));
        assertEquals(0, kusu(5001));
        assertTrue(uc.hasNeplatneOrder(5001, zitra));
        assertEquals(100.0, uc.getUser().getZustatekKreditu(), 0.01);
    }

    @Test
    public void odmitnuteObjednavky() {
        UserControllerImpl uc = prihlas("h5b");
        // Each case is refused for one reason only. Chod 5003 is past its tlimitobj deadline; 5004
        // costs 1000 against 100 of credit; 5001 is barred for diner 5002 by tzasji; 5002 two days
        // ahead has no jidlo row.
        String[][] pripady = {
            {"5003", zitra, "Po uzávěrce objednávek"},
            {"5004", zitra, "Nedostatečný kredit"},
            {"5001", zitra, "Zakázané jídlo"},
            {"5002", jdbc.queryForObject("SELECT DATE_ADD(CURDATE(), INTERVAL 2 DAY)", String.class), "Není vypsán jídelníček"}};
        for (String[] p : pripady) {
            assertFalse(p[0], uc.makeOrder(p[0], p[1]));
            assertEquals(p[2], uc.getZprava());
        }
        // Succeeding with chod 5002 for tomorrow shows that the refusals above came from their
        // specific conditions, not from a general failure for this diner.
        assertTrue(uc.makeOrder("5002", zitra));
        assertEquals(1, kusu(5002));
    }

    @Test
    public void burza() {
        UserControllerImpl a = prihlas("h5a");
        assertTrue(a.makeOrder("5002", zitra));
        // Nothing is offered on the exchange yet, so taking from it fails.
        assertFalse(a.getBurza("5002", zitra, 5001, UserController.BY_ID_CHOD));
        assertTrue(a.plusBurza("5002", zitra));
        // h5a has only one portion of 5002, and it is already offered, so a second offer is
        // refused.
        assertFalse(a.plusBurza("5002", zitra));
        UserControllerImpl b = prihlas("h5b");
        // Taking the offer moves the order: h5a's count goes to 0 and h5b's to 1. h5b pays 40 (100
        // − 40 = 60), and h5a is back at 100.
        assertTrue(b.getBurza("5002", zitra, 5001, UserController.BY_ID_CHOD));
        assertEquals(0, kusu(5001));
        assertEquals(1, kusu(5002));
        assertEquals(60.0, b.getUser().getZustatekKreditu(), 0.01);
        assertEquals(100.0, a.getZustatekKreditu(5001), 0.01);
        // The single offered portion is gone, so a second take fails.
        assertFalse(b.getBurza("5002", zitra, 5001, UserController.BY_ID_CHOD));
    }

    @Test
    public void zmenaHeslaANastaveni() {
        UserControllerImpl uc = prihlas("h5a");
        // The order of the cases matters. The two failures leave the password as "heslo", which
        // the third case needs as its current password.
        String[][] pripady = {{"spatne", "nove", "nove", "Chybné současné heslo"}, {"heslo", "nove", "jine", "Nová hesla se neshodují"},
            {"heslo", "nove", "nove", "Heslo změněno"}};
        for (String[] p : pripady) {
            uc.getUser().setPasswordcurrent(p[0]);
            uc.getUser().setPassword(p[1]);
            uc.getUser().setPasswordsecond(p[2]);
            assertEquals(p[3], uc.passwordSaveSetting());
        }
        // Loading again through the login service reads the stored password, showing that the
        // change reached tstravnicistat.
        assertEquals("nove", login.loadUserByUsername("h5a").getPassword());
        uc.getUser().setEmail("h5a@example.org");
        uc.getUser().setMobil("777000555");
        uc.userSaveSettingAction();
        // The email and mobile number end up in StravnikEMail and StravnikGSM of the diner's row.
        assertEquals("h5a@example.org 777000555", jdbc.queryForObject(
                "SELECT CONCAT(StravnikEMail, ' ', StravnikGSM) FROM tstravnicistat WHERE Stravnik_Id = 5001", String.class));
    }
}
