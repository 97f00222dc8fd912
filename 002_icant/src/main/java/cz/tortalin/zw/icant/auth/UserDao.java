/*
 * Reads one canteen user by id into a galrirex User; the login services call it once they have
 * found the id. The query joins the statistics, person, dispensing-point and category tables and
 * keeps only a row whose validity window covers today. Columns are then copied onto the User one
 * by one.
 */
package cz.tortalin.zw.icant.auth;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

import galrirex.user.User;

/**
 * Uses the JdbcTemplate from JdbcDaoSupport, so a DataSource or template must be set before the
 * first call.
 */
public class UserDao extends JdbcDaoSupport {
    private static final Log LOGGER = LogFactory.getLog(UserDao.class);

    /**
     * Throws UsernameNotFoundException when no row exists, including when the person exists but
     * the validity dates do not cover today.
     */
    public User getUserById(int userId) {
        SqlRowSet list = this.getJdbcTemplate().queryForRowSet(
                "SELECT *, "
                        + "tstravnici.ZpusobPlatbyMenu_Id, "
                        + "tstravnici.hromadny, "
                        + "tstravnici.evCis, "
                        + "tstravnici.limitKr, "
                        + "tkategorie.velikostPorce, "
                        + "tstravnici.Kategorie_ID, "
                        + "tstravnici.SimulaceKr, "
                        + "vydejnaTxt,  "
                        + "StravnikGSM, "
                        + "`StravnikEMail`, "
                        + "DefVlastChodu_id, "
                        + "FixVyd FROM tstravnicistat "
                        + "LEFT JOIN tstravnici ON tstravnicistat.stravnik_Id=tstravnici.stravnik_Id "
                        + "LEFT JOIN tvydejny ON tstravnicistat.defaultVydejna=tvydejny.vydejna_id "
                        + "LEFT JOIN tkategorie ON tstravnici.Kategorie_ID = tkategorie.kategorie_id "
                        + "WHERE tstravnicistat.stravnik_id=? "
                        + "AND tstravnici.platnostOd <= CURDATE() "
                        + "AND (tstravnici.platnostDo >= CURDATE() OR tstravnici.platnostDo = '0000-00-00' OR tstravnici.platnostDo IS null)",
                new Object[]{userId}
        );

        // Only the first row is read.
        if (list != null && list.next()) {
            User user = new User();
            Date now = Calendar.getInstance().getTime();

            user.setFirstName(list.getString("StravnikJmeno"));
            user.setLastName(list.getString("StravnikPrijmeni"));
            user.setId(list.getInt("Stravnik_Id"));
            // Columns from the left-joined tables can be NULL: getInt then gives 0, getBoolean
            // false and getString null. For example, a missing category yields velikostPorce 0.
            user.setVydejna(list.getInt("defaultVydejna"));
            user.setKategorie(list.getInt("Kategorie_ID"));
            user.setKontrolovatKredit(list.getBoolean("SimulaceKr"));
            user.setLogin(list.getString("StravnikLoginName"));
            user.setPassword(list.getString("StravnikPassword"));
            user.setEmail(list.getString("StravnikEMail"));
            user.setMobil(list.getString("StravnikGSM"));
            user.setMaxKredit(list.getDouble("limitKr"));
            user.setHromadny(list.getBoolean("hromadny"));
            // Stamps the object with its load time in milliseconds.
            user.setTimeStamp(now.getTime());
            user.setVydejnaName(list.getString("VydejnaTxt"));
            user.setSaveVydejna(list.getBoolean("saveVydejna"));
            user.setVlastnostChodu(list.getInt("DefVlastChodu_id"));
            user.setFixVydejna(list.getBoolean("FixVyd"));
            user.setVelikostPorce(list.getInt("velikostPorce"));
            user.setSpecialniPravidlo(list.getInt("specialniPravidlo"));
            user.setEvidenceNumber(list.getString("evCis"));
            user.setInkasoMin(list.getBigDecimal("inkMin"));
            user.setInkasoMax(list.getBigDecimal("inkMax"));
            // True only when ZpusobPlatbyMenu_Id equals 11; a NULL reads as 0 and gives false.
            user.setInkaso(list.getInt("ZpusobPlatbyMenu_Id") == 11);
            // The Locale constructor throws NullPointerException on a null locale column, so such
            // a row fails here, and the calling services report it as a lookup error.
            user.setLocale(new Locale(list.getString("locale")));
            LOGGER.info("Načten uživatel: " + user.getLastName() + " " + user.getFirstName() + " UsrId: " + user.getId());
            return user;
        } else {
            throw new UsernameNotFoundException("Nebyl nalezen uživatel s id: " + userId);
        }
    }
}
