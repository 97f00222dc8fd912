/*
 * Carries out the logged-in diner's web actions: ordering, adding and removing pieces, cancelling,
 * offering pieces on the exchange (tburza), taking others' offers, and credit, password and
 * settings queries. Every action runs through spust. spust opens one JNDI connection, passes it to
 * a Krok together with a JdbcTemplate that cannot close it, and closes it afterwards. It turns any
 * caught failure into a false result with an error message. Each Krok checks its rules in a fixed
 * order and reports the first refusal through zprava. Any change to pieces is followed by prepocti
 * so that price levels and the stored balance follow. The user field must be set before any action
 * runs.
 */
package cz.tortalin.zw.icant.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import cz.tortalin.zw.icant.functions.Donation;

import galrirex.comm.OrderLimit;
import galrirex.terminals.JdbcSelectDao;
import galrirex.user.User;

/**
 * Controller přihlášeného strávníka (session bean "userController"). Spojení bere z JNDI
 * java:comp/env/jdbc/CustomersDB jako ostatní třídy, takže jde použít i mimo Spring (mailové úlohy).
 */
public class UserControllerImpl implements UserController {
    /** Logger. */
    private static final Log LOGGER = LogFactory.getLog(UserControllerImpl.class);

    private User user;

    public UserControllerImpl() {
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * DataSource z JNDI java:comp/env/jdbc/CustomersDB.
     */
    protected DataSource getDataSource() throws NamingException {
        Context init_con = new InitialContext();
        Context cntx = (Context) init_con.lookup("java:comp/env");
        // Each call creates a fresh InitialContext and does a new lookup. The java:comp/env
        // subcontext is closed once the DataSource has been fetched.
        try {
            return (DataSource) cntx.lookup("jdbc/CustomersDB");
        } finally {
            cntx.close();
        }
    }

    /**
     * Dotazy na kredit a spotřebu strávníka (JdbcSelectDao z galrirexu) nad DataSource z JNDI.
     */
    protected JdbcSelectDao getSelectDao() throws NamingException {
        // Builds a new JdbcSelectDao each time, so every credit, price or consumption lookup
        // repeats the JNDI lookup.
        JdbcSelectDao selectDao = new JdbcSelectDao();
        selectDao.setDataSource(getDataSource());
        return selectDao;
    }

    /**
     * Zůstatek kreditu strávníka (platby + uzávěrka - objednávky ceněné po KusuC1/KusuC2).
     */
    public double getZustatekKreditu(int idStr) {
        try {
            // A NamingException yields 0, and callers such as maKredit compare that 0 like any
            // real balance.
            return getSelectDao().getCredit(idStr, true);
        } catch( NamingException namE ) {
            LOGGER.error("Chyba pri zjistovani kreditu", namE);
            return 0;
        }
    }

    /**
     * Zůstatek kreditu přihlášeného strávníka, uloží ho i do usera.
     */
    public double actualizeZustatekKreditu() {
        // Overwrites the cached balance on user; prepocti depends on this after each change.
        user.setZustatekKreditu(getZustatekKreditu(user.getId()));
        return user.getZustatekKreditu();
    }

    /**
     * Spotřeba přihlášeného strávníka v tomto měsíci, uloží ji i do usera.
     */
    public double actualizeMesicniSpotreba() {
        try {
            user.setMesicniSpotreba(getSelectDao().getMesicniSpotreba(user.getId()));
        } catch( NamingException namE ) {
            // After a lookup failure the value already on user is returned unchanged.
            LOGGER.error("Chyba pri zjistovani mesicni spotreby", namE);
        }
        return user.getMesicniSpotreba();
    }

    /** tobjednavky.ZdrojObj_Id objednávky z webu. */
    public static final int ZDROJ_WEB = 2;
    /** ZdrojObj_Id hromadné objednávky; JdbcSelectDao.getCredit ji do kreditu nepočítá. */
    public static final int ZDROJ_HROMADNA = 8;

    /**
     * SQL fragment that needs the tstravnici alias TS. A diner row is valid today when it starts
     * no later than today and its end is today or later, NULL, or MySQL's zero date.
     */
    private static final String PLATNY_STRAVNIK = "TS.PlatnostOd <= CURDATE() "
            + "AND (TS.PlatnostDo >= CURDATE() OR TS.PlatnostDo IS NULL OR TS.PlatnostDo = '0000-00-00')";

    /** Poslední zpráva pro strávníka (objednáno / důvod odmítnutí). */
    private String zprava;

    public String getZprava() {
        return zprava;
    }

    /** Krok nad jedním spojením z JNDI. */
    private interface Krok {
        /**
         * The returned boolean becomes spust's result. The checked exceptions declared here are
         * among those spust catches and turns into an error message.
         */
        boolean proved(Connection con, JdbcTemplate jdbc) throws NamingException, SQLException, ParseException;
    }

    /**
     * Wraps the connection in a SingleConnectionDataSource with suppressClose true, so
     * JdbcTemplate calls leave it open; only the finally block closes it. Nested actions, such as
     * deleteOrder called from minusOrder or hasTypeOrdered called from makeOrder, open a second
     * connection while this one is still open.
     */
    private boolean spust(String popis, Krok krok) {
        Connection con = null;
        try {
            con = getDataSource().getConnection();
            return krok.proved(con, new JdbcTemplate(new SingleConnectionDataSource(con, true)));
        } catch( NamingException | SQLException | ParseException | DataAccessException | NumberFormatException e ) {
            LOGGER.error(popis, e);
            return zprava(popis + ": chyba", false);
        } finally {
            if( con != null ) {
                try {
                    con.close();
                } catch( SQLException ignore ) { }
            }
        }
    }

    /**
     * Stores the text and logs it with the user id, so user must be set. It adds a global JSF
     * message only when a FacesContext exists, which lets the method work outside a request. It
     * returns vysledek so that a check can end with return zprava(...).
     */
    private boolean zprava(String text, boolean vysledek) {
        zprava = text;
        LOGGER.info("UsrId: " + user.getId() + " " + text);
        FacesContext fc = FacesContext.getCurrentInstance();
        if( fc != null ) {
            fc.addMessage(null, new FacesMessage(text));
        }
        return vysledek;
    }

    /**
     * Accepts a Number, or any value whose trimmed text is an integer: " 12 " gives 12. Other text
     * throws NumberFormatException, which spust catches.
     */
    private static int cislo(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString().trim());
    }

    private static String den(Object datum) {
        // A Date, including java.sql.Date, is formatted as yyyy-MM-dd. Any other value is taken as
        // that text already and trimmed.
        return datum instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) datum) : datum.toString().trim();
    }

    private static int idChodu(JdbcTemplate jdbc, Object id, int typObj) {
        // With BY_ID_OBJEDNAVKA the id is an order id and its Chod_Id is read; for an unknown
        // order queryForObject throws a DataAccessException, which spust catches. Any other typObj
        // treats the id as a chod id.
        if( typObj == BY_ID_OBJEDNAVKA ) {
            return jdbc.queryForObject("SELECT Chod_Id FROM tobjednavky WHERE Objednavka_Id = ?", Integer.class, cislo(id));
        }
        return cislo(id);
    }

    /** Platná objednávka strávníka na chod a den (Objednavka_Id, Kusu, VydanoKusu, Vydejna_Id), nebo null. */
    private static Map<String, Object> objednavka(JdbcTemplate jdbc, int stravnik, int chod, String den) {
        // Only rows with Platne >= 0 count, so cancelled orders (Platne -1) are invisible here. If
        // several rows match, the first one returned is used.
        List<Map<String, Object>> l = jdbc.queryForList("SELECT Objednavka_Id, Kusu, VydanoKusu, Vydejna_Id FROM tobjednavky "
                + "WHERE Stravnik_Id = ? AND Chod_Id = ? AND Datum = ? AND Platne >= 0", stravnik, chod, den);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Po uzávěrce objednávek chodu na den; bez řádku v tlimitobj lze objednávat do konce dne. */
    private boolean poUzaverce(Connection con, int chod, String den) throws NamingException, SQLException, ParseException {
        // The day is parsed at local midnight. With no limit row the deadline is that midnight
        // plus 86400000 - 1 ms, which is 23:59:59.999 of the same day. With a limit row,
        // OrderLimit.getLastTimeOrder sets the deadline.
        Date datum = new SimpleDateFormat("yyyy-MM-dd").parse(den);
        OrderLimit limit = getLimit(String.valueOf(chod), user.getId(), BY_ID_CHOD, con);
        Date uzaverka = limit != null ? limit.getLastTimeOrder(datum) : new Date(datum.getTime() + 86400000L - 1);
        // Compares against the current time, so the same call can pass now and fail a minute
        // later.
        return new Date().after(uzaverka);
    }

    /** Další kus chodu by překročil jidel_max jídelníčku (chod i jeho skupina na výdejně). */
    private static boolean vyprodano(JdbcTemplate jdbc, int vydejna, int chod, String den) {
        List<Integer> max = jdbc.queryForList("SELECT jidel_max FROM jidlo WHERE Id_misto = ? AND Datum = ? AND cid = ?",
                Integer.class, vydejna, den, chod);
        // A missing jidlo row, a NULL jidel_max or a non-positive jidel_max means there is no cap.
        if( max.isEmpty() || max.get(0) == null || max.get(0) <= 0 ) {
            return false;
        }
        // Counts valid pieces at this vydejna on that day for the chod itself or for any chod
        // sharing its SkupChodu_Id. A NULL group matches no extra chod under SQL comparison rules.
        // Example: jidel_max 30 with 30 pieces ordered gives true, so the next piece is refused.
        return jdbc.queryForObject("SELECT IFNULL(SUM(Kusu), 0) FROM tobjednavky JOIN tchody ON tobjednavky.Chod_Id = tchody.Chod_Id "
                + "WHERE (tobjednavky.Chod_Id = ? OR tchody.SkupChodu_Id = (SELECT SkupChodu_Id FROM tchody WHERE Chod_Id = ?)) "
                + "AND Datum = ? AND Platne >= 0 AND Vydejna_Id = ?", Integer.class, chod, chod, den, vydejna) >= max.get(0);
    }

    /** Kredit pokryje další kus (pravidlo TerminalBaseButton.checkCredit). */
    private boolean maKredit(int chod, String den) throws NamingException, ParseException {
        double cena = getSelectDao().getMealPriceByChod(new SimpleDateFormat("yyyy-MM-dd").parse(den), user.getId(), chod, 1);
        // Example: price 50 and maxKredit 100. With isKontrolovatKredit the balance must be at
        // least 50; without it, at least 150.
        double prah = user.isKontrolovatKredit() ? cena : cena + user.getMaxKredit();
        return getZustatekKreditu(user.getId()) >= prah;
    }

    /** Nová objednávka jednoho kusu přihlášeného strávníka; cenové hladiny doplní prepocti. */
    private void vloz(JdbcTemplate jdbc, Object vydejna, int chod, String den, int zdroj) {
        // Inserts one valid piece with KusuC1 and KusuC2 set to 0. The balance query multiplies
        // those columns, so the piece costs nothing there until prepocti runs.
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Chod_Id, Datum, Platne, Kusu, KusuC1, KusuC2, VydanoKusu, ZdrojObj_Id) "
                + "VALUES (?, ?, ?, ?, 0, 1, 0, 0, 0, ?)", user.getId(), vydejna, chod, den, zdroj);
    }

    /** Kusy dne znovu rozdělí na cenové hladiny a obnoví kredit. */
    private void prepocti(int stravnik, String den) throws NamingException, SQLException {
        // Must follow every change to Kusu; the balance is then refreshed from the rewritten rows.
        new Donation().rewritePrices(stravnik, den);
        actualizeZustatekKreditu();
    }

    public boolean makeOrder(Object chody, Object datum) {
        // A negative typ makes makeOrder pick the source with getTypObjednavky.
        return makeOrder(chody, datum, -1);
    }

    public boolean makeOrder(Object chody, Object datum, int typ) {
        return makeOrder(chody, datum, typ, true);
    }

    /**
     * Objedná jeden kus chodu na den. typ je ZdrojObj_Id, záporný = getTypObjednavky strávníka.
     * writeToDB false jen zkontroluje pravidla.
     */
    public boolean makeOrder(final Object chody, final Object datum, final int typ, final boolean writeToDB) {
        // Checks run in this order, and the first failure ends the call with its message:
        // deadline, published menu at the user's vydejna, forbidden meal in tzasji, same kind
        // already ordered, sold out, credit. Because the deadline comes first, a late request
        // reports the deadline even when another rule would also refuse.
        return spust("Objednávka", new Krok() {
            public boolean proved(Connection con, JdbcTemplate jdbc) throws NamingException, SQLException, ParseException {
                int chod = cislo(chody);
                String den = den(datum);
                if( poUzaverce(con, chod, den) ) {
                    return zprava("Po uzávěrce objednávek", false);
                }
                if( jdbc.queryForObject("SELECT COUNT(*) FROM jidlo JOIN tchody ON jidlo.cid = tchody.Chod_Id WHERE Id_misto = ? "
                        + "AND Datum = ? AND cid = ? AND ZobrazitChod = 1 AND schvaleno = 1", Integer.class, user.getVydejna(), den, chod) == 0 ) {
                    return zprava("Není vypsán jídelníček", false);
                }
                if( jdbc.queryForObject("SELECT COUNT(*) FROM tzasji WHERE Stravnik_Id = ? AND Chod_Id = ?", Integer.class, user.getId(), chod) > 0 ) {
                    return zprava("Zakázané jídlo", false);
                }
                // hasTypeOrdered runs through its own spust on a second connection. If it fails it
                // returns false and overwrites zprava, and ordering continues. A chod shares its
                // own SymbolTerminalu, so this check also stops a second order of the same chod.
                if( hasTypeOrdered(chod, den, BY_ID_CHOD) ) {
                    return zprava("Tento druh jídla je již objednán", false);
                }
                if( vyprodano(jdbc, user.getVydejna(), chod, den) ) {
                    return zprava("Vyprodáno", false);
                }
                if( !maKredit(chod, den) ) {
                    return zprava("Nedostatečný kredit", false);
                }
                // All checks have passed but nothing is written. zprava keeps its previous text.
                if( !writeToDB ) {
                    return true;
                }
                // A negative typ is resolved to an order source on this same connection.
                vloz(jdbc, user.getVydejna(), chod, den, typ < 0 ? getTypObjednavky(user.getId(), con) : typ);
                prepocti(user.getId(), den);
                return zprava("Objednáno", true);
            }
        });
    }

    /** Ubere kus objednávky; poslední kus objednávku zruší. */
    public boolean minusOrder(final Object chody, final Object datum) {
        return spust("Ubrání kusu", new Krok() {
            public boolean proved(Connection con, JdbcTemplate jdbc) throws NamingException, SQLException, ParseException {
                Map<String, Object> obj = objednavka(jdbc, user.getId(), cislo(chody), den(datum));
                // A missing order, or one with a single piece, goes to deleteOrder. deleteOrder
                // opens its own connection, checks the deadline itself and answers "Chod není
                // objednán" when there is no order.
                if( obj == null || ((Number) obj.get("Kusu")).intValue() <= 1 ) {
                    return deleteOrder(chody, datum);
                }
                if( poUzaverce(con, cislo(chody), den(datum)) ) {
                    return zprava("Po uzávěrce objednávek", false);
                }
                // Kusu is at least 2 here, so at least 1 piece remains.
                jdbc.update("UPDATE tobjednavky SET Kusu = Kusu - 1 WHERE Objednavka_Id = ?", obj.get("Objednavka_Id"));
                prepocti(user.getId(), den(datum));
                return zprava("Kus ubrán", true);
            }
        });
    }

    /** Přidá kus k objednávce (ne u strávníka s jedním kusem na chod). */
    public boolean plusOrder(final Object chody, final Object datum) {
        return spust("Přidání kusu", new Krok() {
            public boolean proved(Connection con, JdbcTemplate jdbc) throws NamingException, SQLException, ParseException {
                int chod = cislo(chody);
                String den = den(datum);
                Map<String, Object> obj = objednavka(jdbc, user.getId(), chod, den);
                if( obj == null ) {
                    return zprava("Chod není objednán", false);
                }
                if( poUzaverce(con, chod, den) ) {
                    return zprava("Po uzávěrce objednávek", false);
                }
                // The one-piece rule is checked after the deadline, so a late request reports the
                // deadline instead.
                if( user.isOnlyOneMessPerMeal() ) {
                    return zprava("Lze objednat jen jeden kus", false);
                }
                if( vyprodano(jdbc, user.getVydejna(), chod, den) ) {
                    return zprava("Vyprodáno", false);
                }
                if( !maKredit(chod, den) ) {
                    return zprava("Nedostatečný kredit", false);
                }
                jdbc.update("UPDATE tobjednavky SET Kusu = Kusu + 1 WHERE Objednavka_Id = ?", obj.get("Objednavka_Id"));
                prepocti(user.getId(), den);
                return zprava("Kus přidán", true);
            }
        });
    }

    /** Vezme z burzy jeden svůj nabídnutý kus. */
    public boolean minusBurza(final Object chody, final Object datum) {
        return spust("Burza", new Krok() {
            public boolean proved(Connection con, JdbcTemplate jdbc) {
                Map<String, Object> obj = objednavka(jdbc, user.getId(), cislo(chody), den(datum));
                // The Kusu > 0 condition makes the update count the test: 0 rows changed means
                // nothing was on offer. This path never takes Kusu below 0.
                if( obj == null || jdbc.update("UPDATE tburza SET Kusu = Kusu - 1 WHERE Objednavka_Id = ? AND Kusu > 0", obj.get("Objednavka_Id")) == 0 ) {
                    return zprava("Na burze není žádný kus", false);
                }
                // Drops the offer row once its count reaches 0, so emptied offers do not remain in
                // tburza.
                jdbc.update("DELETE FROM tburza WHERE Objednavka_Id = ? AND Kusu <= 0", obj.get("Objednavka_Id"));
                return zprava("Kus stažen z burzy", true);
            }
        });
    }

    /** Nabídne jeden nevydaný kus své objednávky na burze. */
    public boolean plusBurza(final Object chody, final Object datum) {
        return spust("Burza", new Krok() {
            public boolean proved(Connection con, JdbcTemplate jdbc) {
                Map<String, Object> obj = objednavka(jdbc, user.getId(), cislo(chody), den(datum));
                if( obj == null ) {
                    return zprava("Chod není objednán", false);
                }
                // Free pieces are the ordered pieces minus the issued ones minus those already
                // offered. Example: Kusu 3, VydanoKusu 1 and 1 on offer give 1, so one more may be
                // offered; a second attempt then gives 0 and is refused.
                int volnych = ((Number) obj.get("Kusu")).intValue() - ((Number) obj.get("VydanoKusu")).intValue()
                        - jdbc.queryForObject("SELECT IFNULL(SUM(Kusu), 0) FROM tburza WHERE Objednavka_Id = ?", Integer.class, obj.get("Objednavka_Id"));
                if( volnych <= 0 ) {
                    return zprava("Žádný další kus nelze nabídnout", false);
                }
                // Creates the offer row with 1 piece. When the insert hits an existing key, it
                // adds 1 to that row's Kusu instead.
                jdbc.update("INSERT INTO tburza (Objednavka_Id, Kusu) VALUES (?, 1) ON DUPLICATE KEY UPDATE Kusu = Kusu + 1", obj.get("Objednavka_Id"));
                return zprava("Kus nabídnut na burze", true);
            }
        });
    }

    /**
     * Převezme z burzy kus, který nabízí strávník stravnik; chody je podle typ (BY_ID_CHOD /
     * BY_ID_OBJEDNAVKA) chod nebo jeho objednávka.
     */
    public boolean getBurza(final Object chody, final Object datum, final Object stravnik, final Object typ) {
        // Steps: resolve the chod, find the seller's valid order, refuse the user's own offer,
        // check for a forbidden meal and for credit, then move one offered piece from the seller's
        // order to the buyer's.
        return spust("Převzetí z burzy", new Krok() {
            public boolean proved(Connection con, JdbcTemplate jdbc) throws NamingException, SQLException, ParseException {
                int chod = idChodu(jdbc, chody, cislo(typ));
                String den = den(datum);
                Map<String, Object> obj = objednavka(jdbc, cislo(stravnik), chod, den);
                // A seller without a valid order and the user themself both get the same answer as
                // an empty offer.
                if( obj == null || cislo(stravnik) == user.getId() ) {
                    return zprava("Kus není na burze", false);
                }
                if( jdbc.queryForObject("SELECT COUNT(*) FROM tzasji WHERE Stravnik_Id = ? AND Chod_Id = ?", Integer.class, user.getId(), chod) > 0 ) {
                    return zprava("Zakázané jídlo", false);
                }
                if( !maKredit(chod, den) ) {
                    return zprava("Nedostatečný kredit", false);
                }
                Object id = obj.get("Objednavka_Id");
                // The guarded decrement decides availability: 0 rows changed means the offer count
                // was already 0.
                if( jdbc.update("UPDATE tburza SET Kusu = Kusu - 1 WHERE Objednavka_Id = ? AND Kusu > 0", id) == 0 ) {
                    return zprava("Kus není na burze", false);
                }
                jdbc.update("DELETE FROM tburza WHERE Objednavka_Id = ? AND Kusu <= 0", id);
                // MySQL evaluates single-table SET items left to right, so the IF sees the
                // decremented Kusu. An order that drops from 1 to 0 pieces is cancelled with
                // Platne -1.
                jdbc.update("UPDATE tobjednavky SET Kusu = Kusu - 1, Platne = IF(Kusu = 0, -1, Platne) WHERE Objednavka_Id = ?", id);
                Map<String, Object> moje = objednavka(jdbc, user.getId(), chod, den);
                // The piece joins the buyer's existing valid order. Otherwise it becomes a new
                // order at the seller's Vydejna_Id, not the user's.
                if( moje != null ) {
                    jdbc.update("UPDATE tobjednavky SET Kusu = Kusu + 1 WHERE Objednavka_Id = ?", moje.get("Objednavka_Id"));
                } else {
                    vloz(jdbc, obj.get("Vydejna_Id"), chod, den, getTypObjednavky(user.getId(), con));
                }
                // Both diners' days are repriced: the seller's directly here, and the buyer's
                // through prepocti, which also refreshes the user's balance.
                new Donation().rewritePrices(cislo(stravnik), den);
                prepocti(user.getId(), den);
                return zprava("Převzato z burzy", true);
            }
        });
    }

    /** Zruší objednávku chodu na den (Platne = -1) i s její nabídkou na burze. */
    public boolean deleteOrder(final Object chody, final Object datum) {
        return spust("Zrušení objednávky", new Krok() {
            public boolean proved(Connection con, JdbcTemplate jdbc) throws NamingException, SQLException, ParseException {
                Map<String, Object> obj = objednavka(jdbc, user.getId(), cislo(chody), den(datum));
                if( obj == null ) {
                    return zprava("Chod není objednán", false);
                }
                if( poUzaverce(con, cislo(chody), den(datum)) ) {
                    return zprava("Po uzávěrce objednávek", false);
                }
                // The row is kept with Platne -1, so queries filtering Platne >= 0 skip it while
                // hasNeplatneOrder can still find it. Its exchange offer is deleted in the next
                // step.
                jdbc.update("UPDATE tobjednavky SET Platne = -1 WHERE Objednavka_Id = ?", obj.get("Objednavka_Id"));
                jdbc.update("DELETE FROM tburza WHERE Objednavka_Id = ?", obj.get("Objednavka_Id"));
                prepocti(user.getId(), den(datum));
                return zprava("Objednávka zrušena", true);
            }
        });
    }

    /** Objedná na den chod čísla druhJidla (CisloChodu) u každého druhu jídla vypsaného jídelníčku. */
    public boolean makeAllDayOrder(final Object druhJidla, final Object datum) {
        // The list is filled inside the Krok and read after spust has closed the connection. A
        // failed query leaves it empty.
        List<Integer> chody = new ArrayList<Integer>();
        spust("Objednávka celého dne", new Krok() {
            public boolean proved(Connection con, JdbcTemplate jdbc) {
                chody.addAll(jdbc.queryForList("SELECT cid FROM jidlo JOIN tchody ON jidlo.cid = tchody.Chod_Id WHERE Id_misto = ? AND Datum = ? "
                        + "AND CisloChodu = ? AND ZobrazitChod = 1 AND schvaleno = 1", Integer.class, user.getVydejna(), den(datum), cislo(druhJidla)));
                return true;
            }
        });
        // An empty list returns false. &= does not short-circuit, so every found chod is tried
        // even after a refusal, and the result is true only if all succeed. Example: with two
        // chody where the first is refused for credit and the second is ordered, the result is
        // false, one order is written and zprava holds the last message.
        boolean vse = !chody.isEmpty();
        for( Integer chod : chody ) {
            vse &= makeOrder(chod, datum);
        }
        return vse;
    }

    /** Má strávník na den platnou objednávku stejného druhu jídla (SymbolTerminalu) jako chod? */
    public boolean hasTypeOrdered(final Object chod, final Object datum, final Object typ) {
        return spust("Kontrola objednávky", new Krok() {
            public boolean proved(Connection con, JdbcTemplate jdbc) {
                // typ tells idChodu whether chod is a chod id or an order id. The query compares
                // the SymbolTerminalu of that day's valid orders with the SymbolTerminalu of the
                // resolved chod.
                return jdbc.queryForObject("SELECT COUNT(*) FROM tobjednavky JOIN tchody ON tobjednavky.Chod_Id = tchody.Chod_Id "
                        + "WHERE Stravnik_Id = ? AND Datum = ? AND Platne >= 0 "
                        + "AND SymbolTerminalu = (SELECT SymbolTerminalu FROM tchody WHERE Chod_Id = ?)", Integer.class,
                        user.getId(), den(datum), idChodu(jdbc, chod, cislo(typ))) > 0;
            }
        });
    }

    /** ZdrojObj_Id objednávek strávníka: hromadný strávník ZDROJ_HROMADNA, jinak ZDROJ_WEB. */
    public int getTypObjednavky(int idStr, Connection con) throws NamingException, SQLException {
        // Reads the hromadny flag of the diner row valid today. No valid row, or a 0 or NULL flag,
        // gives ZDROJ_WEB; a flag of 1 gives ZDROJ_HROMADNA (8), which the balance query leaves
        // out.
        List<Boolean> hromadny = new JdbcTemplate(new SingleConnectionDataSource(con, true)).queryForList(
                "SELECT IFNULL(hromadny, 0) FROM tstravnici TS WHERE Stravnik_Id = ? AND " + PLATNY_STRAVNIK, Boolean.class, idStr);
        return !hromadny.isEmpty() && hromadny.get(0) ? ZDROJ_HROMADNA : ZDROJ_WEB;
    }

    /** Má strávník na den zrušenou objednávku chodu? */
    public boolean hasNeplatneOrder(final Object chod, final Object datum) {
        return spust("Kontrola objednávky", new Krok() {
            public boolean proved(Connection con, JdbcTemplate jdbc) {
                return jdbc.queryForObject("SELECT COUNT(*) FROM tobjednavky WHERE Stravnik_Id = ? AND Chod_Id = ? AND Datum = ? AND Platne < 0",
                        Integer.class, user.getId(), cislo(chod), den(datum)) > 0;
            }
        });
    }

    /**
     * Uzávěrka objednávek chodu (typ je id podle typObj: BY_ID_CHOD / BY_ID_OBJEDNAVKA) pro kategorii
     * strávníka idStr z tlimitobj; null, když uzávěrka není nastavena.
     */
    public OrderLimit getLimit(String typ, int idStr, int typObj, Connection con) throws NamingException, SQLException {
        JdbcTemplate jdbc = new JdbcTemplate(new SingleConnectionDataSource(con, true));
        // Kategorie_Id 0 rows apply to every category. Sorting by Kategorie_Id descending and
        // keeping one row prefers the row for the diner's own category over the 0 row when that id
        // is positive. Rows with a NULL Cas are ignored; if none remain, poUzaverce falls back to
        // the end of the day.
        List<OrderLimit> limity = jdbc.query("SELECT L.Dnu, L.Cas, L.Absolutne, L.SoNe FROM tlimitobj L "
                + "JOIN tstravnici TS ON (L.Kategorie_Id = 0 OR L.Kategorie_Id = TS.Kategorie_Id) "
                + "WHERE L.Chod_Id = ? AND TS.Stravnik_Id = ? AND L.Cas IS NOT NULL AND " + PLATNY_STRAVNIK
                + " ORDER BY L.Kategorie_Id DESC LIMIT 1", new RowMapper<OrderLimit>() {
                    public OrderLimit mapRow(ResultSet rs, int i) throws SQLException {
                        return new OrderLimit(rs.getInt("Dnu"), rs.getTime("Cas"), rs.getBoolean("Absolutne"), rs.getBoolean("SoNe"));
                    }
                }, idChodu(jdbc, typ, typObj), idStr);
        return limity.isEmpty() ? null : limity.get(0);
    }

    public double getCenaChodu(String typ, int idStr, int typObj) throws NamingException, SQLException {
        // Takes a connection straight from the DataSource and closes it in finally. Failures reach
        // the caller instead of going through spust.
        Connection con = getDataSource().getConnection();
        try {
            return getCenaChodu(typ, idStr, typObj, con);
        } finally {
            con.close();
        }
    }

    /**
     * Cena kusu pro strávníka idStr: typObj BY_ID_CHOD = další kus chodu typ dnes, BY_ID_OBJEDNAVKA =
     * kus objednávky typ v jejím dni.
     */
    public double getCenaChodu(String typ, int idStr, int typObj, Connection con) throws NamingException, SQLException {
        // For an order id, the price is taken for that order's date with a last argument of 0. For
        // a chod id, it is taken for today with a last argument of 1.
        if( typObj == BY_ID_OBJEDNAVKA ) {
            Date datum = new JdbcTemplate(new SingleConnectionDataSource(con, true)).queryForObject(
                    "SELECT Datum FROM tobjednavky WHERE Objednavka_Id = ?", Date.class, cislo(typ));
            return getSelectDao().getMealPriceByObjednavka(datum, idStr, cislo(typ), 0);
        }
        return getSelectDao().getMealPriceByChod(new Date(), idStr, cislo(typ), 1);
    }

    /** Zůstatek přihlášeného strávníka po objednávkách do dne datum. */
    public double getZustatekKreditu(Date datum) {
        // A null from means there is no lower date bound.
        return getZustatekKreditu(user.getId(), null, datum);
    }

    /**
     * Platby + poslední uzávěrka - objednávky (KusuC1/KusuC2 jako JdbcSelectDao.getCredit) ze dnů
     * from až kDatu; null = bez meze.
     */
    public double getZustatekKreditu(final int idStr, final Date from, final Date kDatu) {
        // Sums payments whose payment kind has DruhPlatbyKonto > 0 and adds the latest closing
        // balance dated up to today. It then subtracts KusuC1 times Cena1 plus KusuC2 times Cena2
        // for valid orders, using the diner row and price row valid on each order's date. Example:
        // payments 500, a closing balance of 100 and one order with KusuC1 2 at 60 give 480.
        final double[] zustatek = new double[1];
        spust("Zůstatek kreditu", new Krok() {
            public boolean proved(Connection con, JdbcTemplate jdbc) {
                // The literal 8 is ZDROJ_HROMADNA. A null bound makes IFNULL(?, TObj.Datum)
                // compare the date with itself, so that condition always holds.
                zustatek[0] = jdbc.queryForObject("SELECT IFNULL((SELECT SUM(TPL.Castka) FROM tplatby TPL "
                        + "JOIN tdruhplatby TDP ON TPL.DruhPlatby_Id = TDP.DruhPlatby_Id WHERE TPL.Stravnik_Id = ? AND TDP.DruhPlatbyKonto > 0), 0) "
                        + "+ IFNULL((SELECT ZustatekKontaUz FROM tuzaverka WHERE Stravnik_Id = ? AND DatumUzaverky <= CURDATE() "
                        + "ORDER BY DatumUzaverky DESC LIMIT 1), 0) "
                        + "- IFNULL((SELECT SUM(IFNULL(TObj.KusuC1, 0) * TCen.Cena1VcetneDPH + IFNULL(TObj.KusuC2, 0) * TCen.Cena2VcetneDPH) "
                        + "FROM tobjednavky TObj JOIN tstravnici TS ON TS.Stravnik_Id = TObj.Stravnik_Id AND TS.PlatnostOd <= TObj.Datum "
                        + "AND (TS.PlatnostDo >= TObj.Datum OR TS.PlatnostDo IS NULL OR TS.PlatnostDo = '0000-00-00') "
                        + "JOIN tcenik TCen ON TCen.Chod_Id = TObj.Chod_Id AND TCen.Kategorie_Id = TS.Kategorie_Id AND TCen.PlatnostCenyOd <= TObj.Datum "
                        + "AND (TCen.PlatnostCenyDo >= TObj.Datum OR TCen.PlatnostCenyDo IS NULL) "
                        + "WHERE TObj.Stravnik_Id = ? AND TObj.Platne >= 0 AND TObj.ZdrojObj_Id <> 8 "
                        + "AND TObj.Datum >= IFNULL(?, TObj.Datum) AND TObj.Datum <= IFNULL(?, TObj.Datum)), 0)", Double.class,
                        idStr, idStr, idStr, from == null ? null : den(from), kDatu == null ? null : den(kDatu));
                return true;
            }
        });
        // If spust fails, the array keeps its initial 0.
        return zustatek[0];
    }

    /**
     * Returns the tvydejny name, or null when no row exists or the lookup fails.
     */
    public String getVydejnaName(final Object idVydejny) {
        final String[] nazev = new String[1];
        spust("Název výdejny", new Krok() {
            public boolean proved(Connection con, JdbcTemplate jdbc) {
                List<String> l = jdbc.queryForList("SELECT VydejnaTxt FROM tvydejny WHERE Vydejna_Id = ?", String.class, cislo(idVydejny));
                nazev[0] = l.isEmpty() ? null : l.get(0);
                return true;
            }
        });
        return nazev[0];
    }

    /** Poslední den se schváleným jídelníčkem na výdejně strávníka (dokud lze objednávat), nebo null. */
    public Date getLastOrderDate() {
        final Date[] datum = new Date[1];
        spust("Poslední den objednávek", new Krok() {
            public boolean proved(Connection con, JdbcTemplate jdbc) {
                // MAX over no rows gives SQL NULL, so the result is null when no approved menu
                // exists; on failure it also stays null.
                datum[0] = jdbc.queryForObject("SELECT MAX(Datum) FROM jidlo WHERE Id_misto = ? AND schvaleno = 1", Date.class, user.getVydejna());
                return true;
            }
        });
        return datum[0];
    }

    /**
     * Změní heslo: passwordcurrent musí být uložené heslo, password a passwordsecond shodné a
     * neprázdné. Vrací text výsledku.
     */
    public String passwordSaveSetting() {
        // The stored password must equal getPasswordcurrent exactly, and the new one must be
        // non-empty and equal to getPasswordsecond.
        spust("Změna hesla", new Krok() {
            public boolean proved(Connection con, JdbcTemplate jdbc) {
                List<String> ulozene = jdbc.queryForList("SELECT StravnikPassword FROM tstravnicistat WHERE Stravnik_Id = ?", String.class, user.getId());
                if( ulozene.isEmpty() || !ulozene.get(0).equals(user.getPasswordcurrent()) ) {
                    return zprava("Chybné současné heslo", false);
                }
                if( user.getPassword() == null || user.getPassword().length() == 0 || !user.getPassword().equals(user.getPasswordsecond()) ) {
                    return zprava("Nová hesla se neshodují", false);
                }
                jdbc.update("UPDATE tstravnicistat SET StravnikPassword = ? WHERE Stravnik_Id = ?", user.getPassword(), user.getId());
                return zprava("Heslo změněno", true);
            }
        });
        // The current and repeated entries are cleared whatever the outcome; getPassword stays on
        // user. The returned message is the one just set, which is "Změna hesla: chyba" after a
        // failure.
        user.setPasswordcurrent(null);
        user.setPasswordsecond(null);
        return zprava;
    }

    /**
     * Returning null keeps JSF on the current view.
     */
    public String passwordSaveSettingAction() {
        passwordSaveSetting();
        return null;
    }

    /** Uloží nastavení se sloupci v tstravnicistat: e-mail, mobil, výdejnu (není-li pevná) a její ukládání. */
    public String userSaveSettingAction() {
        spust("Uložení nastavení", new Krok() {
            public boolean proved(Connection con, JdbcTemplate jdbc) {
                // The IF keeps the stored defaultVydejna when FixVyd is 1; otherwise
                // defaultVydejna is set to the user's chosen vydejna.
                jdbc.update("UPDATE tstravnicistat SET StravnikEMail = ?, StravnikGSM = ?, saveVydejna = ?, "
                        + "defaultVydejna = IF(IFNULL(FixVyd, 0) = 1, defaultVydejna, ?) WHERE Stravnik_Id = ?",
                        user.getEmail(), user.getMobil(), user.isSaveVydejna(), user.getVydejna(), user.getId());
                // Refreshes the cached name through a second connection, which getVydejnaName
                // opens while this one is still open.
                user.setVydejnaName(getVydejnaName(user.getVydejna()));
                return zprava("Nastavení uloženo", true);
            }
        });
        return null;
    }

    public String service_prepocetDotaciAction() {
        return new ServiceController().prepocetDotaciAction();
    }

    /** Počet dní od dneška k prvnímu dni s vypsaným jídelníčkem na výdejně strávníka ("0", když žádný není). */
    public String getInitialDateIncrement() {
        final String[] dnu = {"0"};
        spust("První den objednávek", new Krok() {
            public boolean proved(Connection con, JdbcTemplate jdbc) {
                // DATEDIFF of MIN is NULL when no approved day lies ahead, which gives "0"; a
                // failure also leaves "0". Example: a first approved day two days away gives "2".
                // ObjednavkyModel.getDny parses this string with Integer.parseInt to shift its
                // start date.
                Integer d = jdbc.queryForObject("SELECT DATEDIFF(MIN(Datum), CURDATE()) FROM jidlo WHERE Id_misto = ? AND Datum >= CURDATE() "
                        + "AND schvaleno = 1", Integer.class, user.getVydejna());
                dnu[0] = d == null ? "0" : d.toString();
                return true;
            }
        });
        return dnu[0];
    }
}
