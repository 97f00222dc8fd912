/*
 * Reads diner and order data for the terminals through the JdbcTemplate inherited from
 * JdbcDaoSupport, so a data source or template must be set on the bean before any method is
 * called. Each method builds one SQL query and returns its result directly, with no state of its
 * own. The only state shared between calls is the template: getSeznamObjednavekForUser switches it
 * to case-insensitive result maps, and that setting stays in force for every later query run on
 * the same template. Each order query counts only rows with platne >= 0.
 */
package galrirex.terminals;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class TerminalBaseDao extends JdbcDaoSupport {

    private static final Logger LOGGER = Logger.getLogger(TerminalBaseDao.class);

    /**
     * Looks up the chip code of a diner who is valid today: platnostOd is today or earlier, and
     * platnostDo is today or later, the zero date, or null. queryForObject throws if the query
     * returns no row or more than one row, so a diner who is unknown or not valid today ends in an
     * exception rather than a null.
     */
    public String getChipCodeByUserEvidenceNumber(Integer evidenceNumber) {
        String sql= "select CipKod from tstravnici left join tcipy on tstravnici.cip_id = tcipy.cip_id "
                + "WHERE tstravnici.platnostOd <= CURDATE() "
                + "AND (tstravnici.platnostDo >= CURDATE() OR  tstravnici.platnostDo = '0000-00-00' OR tstravnici.platnostDo IS null) "
                + "AND tstravnici.stravnik_id = " + evidenceNumber;

            return getJdbcTemplate().queryForObject(sql, String.class);

    }

    /**
     * Finds the order id for one diner, place, meal and date. The date is formatted as yyyy-MM-dd
     * in the JVM's default time zone. queryForInt throws when no row matches, and returns 0 when
     * the value is SQL null.
     */
    public int getObjednavkaIdByUserDateMeal(int vydejnaId, int stravnikId, int mealId, Date date) {
        DateFormat formatter;


        String sql = "";

        formatter = new SimpleDateFormat("yyyy-MM-dd");

        sql = "select objednavka_id from tobjednavky WHERE Stravnik_Id = " + stravnikId + " "
                + "AND Vydejna_Id = " + vydejnaId + " "
                + "AND chod_id = " + mealId + " "
                + "AND Datum = '" + formatter.format(date) + "' AND platne >= 0";

        return getJdbcTemplate().queryForInt(sql);

    }

    /**
     * Summarises the given date with one map per chod_id, because of the group by. Each map holds
     * the pieces ordered, issued and not yet issued; for example, kusu 10 and vydanokusu 7 give
     * pocetNevydanych 3. Because tchody is joined with a left join, a meal missing from tchody
     * still appears, with null text.
     */
    public List getCountObjednavkyForDate(Date datum) {
        DateFormat formatter;

        formatter = new SimpleDateFormat("yyyy-MM-dd");
        return getJdbcTemplate().queryForList("select tchody.ZkratkaChodu, " +
                "tchody.ChodTxt ChodTxt, " +
                "sum(kusu) as pocetObjednavek, " +
                "sum(vydanokusu) as pocetVydanych, " +
                "sum(kusu) - sum(vydanokusu) as pocetNevydanych " +
                " from tobjednavky left join tchody on tobjednavky.chod_id = tchody.chod_id where datum = '" + formatter.format(datum) + "' AND platne >= 0 group by tobjednavky.chod_id");

    }

    public List getSeznamObjednavekForUser(int vydejnaId, int stravnikId) {
        Object[] args = new Object[2];
        args[0] = vydejnaId;
        args[1] = stravnikId;

        // aby se vysledky nevraceli jako malymipismeny
        this.getJdbcTemplate().setResultsMapCaseInsensitive(true);
        // The placeholders are bound in order, place first and then diner. A template row whose
        // id_kategorie is 0 matches every category. Rows come back one per meal, highest priority
        // first, then by latest issue time; for example, a meal with priority 2 is listed before a
        // meal with priority 1.
        return getJdbcTemplate()
                .queryForList("select tobjednavky.objednavka_id, tobjednavky.stravnik_id, tchody.cislochodu, tchody.chodTxt, "
                        + "tchody.ZkratkaChodu, tkategorie.velikostPorce, "
                        + "tstravnici.kategorie_id, tobjednavky.datum,TSab.priority,tobjednavky.kusu,tobjednavky.vydanokusu, tobjednavky.chod_id,tobjednavky.VydejPosledniCas,vydejod,vydejdo "
                        + "from tobjednavky "
                        + "JOIN rtr_sablony TSab ON (tobjednavky.chod_id = TSab.variant and tobjednavky.vydejna_id = TSab.id_misto) "
                        + "LEFT JOIN tstravnici ON ((TSab.id_kategorie = 0) or (TSab.id_kategorie = tstravnici.kategorie_id)) "
                        + "LEFT JOIN tchody ON tobjednavky.Chod_Id = tchody.Chod_Id "
                        + "LEFT JOIN tkategorie ON tstravnici.kategorie_id = tkategorie.kategorie_id "
                        + "where tobjednavky.vydejna_id = ? and tobjednavky.stravnik_id = ? "
                        + "and tobjednavky.datum = CURDATE() and (curdate() >= tstravnici.platnostod and (curdate() <= tstravnici.platnostdo "
                        + "or tstravnici.platnostdo = '00-00-00' or tstravnici.platnostdo is null)) and tobjednavky.stravnik_id = tstravnici.stravnik_id "
                        + "and tobjednavky.platne >= 0 group by tobjednavky.chod_id "
                        + "ORDER BY priority desc, VydejPosledniCas DESC", args);

    }

    // funkce, ktera bude vracet objednavky vytvorene pro stravnika,
    // ktery ma nastavena vydejni casy v sablone a aktualni cas spada do tohoto casoveho rozmezi
    public List getSeznamObjednavekForUserTimeLimited(int vydejnaId, int stravnikId) {
        Object[] args = new Object[2];
        args[0] = vydejnaId;
        args[1] = stravnikId;
        // The query adds a time window from the template's vydejod and vydejdo. BETWEEN includes
        // both ends, so a window such as 22:00 to 02:00, where the start is later than the end,
        // matches no time.
        return getJdbcTemplate()
                .queryForList("select tobjednavky.objednavka_id, tobjednavky.stravnik_id, tchody.cislochodu, tchody.chodTxt, "
                        + "tchody.ZkratkaChodu, tkategorie.velikostPorce, "
                        + "tstravnici.kategorie_id, tobjednavky.datum,TSab.priority,tobjednavky.kusu,tobjednavky.vydanokusu, tobjednavky.chod_id,tobjednavky.VydejPosledniCas,vydejod,vydejdo "
                        + "from tobjednavky "
                        + "JOIN rtr_sablony TSab ON (tobjednavky.chod_id = TSab.variant and tobjednavky.vydejna_id = TSab.id_misto) "
                        + "LEFT JOIN tstravnici ON ((TSab.id_kategorie = 0) or (TSab.id_kategorie = tstravnici.kategorie_id)) "
                        + "LEFT JOIN tchody ON tobjednavky.Chod_Id = tchody.Chod_Id "
                        + "LEFT JOIN tkategorie ON tstravnici.kategorie_id = tkategorie.kategorie_id "
                        + "where tobjednavky.vydejna_id = ? and tobjednavky.stravnik_id = ? "
                        + "and tobjednavky.datum = CURDATE() "
                        // podminka, ktera rika ze aktualni cas musi spadat do intervalu vydejni casy, ktere jsou v sablone
                        + "and curtime() between time(TSab.vydejod) and time(TSab.vydejdo) "
                        + "and (curdate() >= tstravnici.platnostod and (curdate() <= tstravnici.platnostdo "
                        + "or tstravnici.platnostdo = '00-00-00' or tstravnici.platnostdo is null)) and tobjednavky.stravnik_id = tstravnici.stravnik_id "
                        + "and tobjednavky.platne >= 0 group by tobjednavky.chod_id "
                        + "ORDER BY priority desc, VydejPosledniCas DESC", args);

    }
}
