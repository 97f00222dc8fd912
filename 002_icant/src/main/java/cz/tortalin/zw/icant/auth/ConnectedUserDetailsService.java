/*
 * Resolves a canteen user from an evidence number (EvCis) rather than a login name. The query
 * finds a currently valid row by EvCis and also reads the chip state from tcipy. UserDao then
 * loads the full User by id, and the shared UserController refreshes its credit and monthly
 * consumption. The result is a CanteenUserDetails whose username is the evidence number, whose
 * password is a fixed text and whose lock flag follows the chip state.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.UserController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

import galrirex.comm.GlobalSetting;
import galrirex.user.User;

/**
 * Vyhledává zadaného usera v databázi - podle evidenčního čísla.
 */
public class ConnectedUserDetailsService extends JdbcDaoSupport implements UserDetailsService {
    private static final Log LOGGER = LogFactory.getLog(ConnectedUserDetailsService.class);

    /**
     * Shared controller; each successful lookup replaces its current user.
     */
    @Autowired
    private UserController userController;

    @Autowired
    private GlobalSetting globalSetting;

    @Autowired
    private UserDao userDao;

    /**
     * Vyhledává zadaného usera v databázi. Vrací CanteenUserDetails.
     * @param evidenceNumber
     * @return CanteenUserDetails
     * @throws UsernameNotFoundException
     */
    @Override
    public UserDetails loadUserByUsername(String evidenceNumber) throws UsernameNotFoundException, DataAccessException {
        try {
            // tcipy is left-joined through cip_Id, so a user with no linked chip still matches,
            // with CipStav read as NULL.
            SqlRowSet list = this.getJdbcTemplate().queryForRowSet(
                    "SELECT *, "
                    + "tstravnici.hromadny, "
                    + "tstravnici.limitKr, "
                    + "tkategorie.velikostPorce, "
                    + "tstravnici.Kategorie_ID, "
                    + "tstravnici.SimulaceKr, "
                    + "vydejnaTxt,  "
                    + "StravnikGSM, "
                    + "`StravnikEMail`, "
                    + "DefVlastChodu_id, "
                    + "FixVyd, "
                    + "CipStav, "
                    + "CipKod "
                    + "FROM tstravnicistat "
                    + "LEFT JOIN tstravnici ON tstravnicistat.stravnik_Id=tstravnici.stravnik_Id "
                    + "LEFT JOIN tcipy ON tstravnici.cip_Id=tcipy.cip_Id "
                    + "LEFT JOIN tvydejny ON tstravnicistat.defaultVydejna=tvydejny.vydejna_id "
                    + "LEFT JOIN tkategorie ON tstravnici.Kategorie_ID = tkategorie.kategorie_id "
                    + "WHERE EvCis = ? "
                    + "AND tstravnici.platnostOd <= CURDATE() "
                    + "AND (tstravnici.platnostDo >= CURDATE() OR tstravnici.platnostDo = '0000-00-00' OR tstravnici.platnostDo IS null)",
                    new Object [] {evidenceNumber}
            );
            // Only the first row matching the evidence number is used.
            if (list != null && list.next()) {
                // The complete User is loaded by id; a UsernameNotFoundException from UserDao is
                // caught below and reported as a lookup error.
                User user = userDao.getUserById(list.getInt("Stravnik_Id"));
                Date now = Calendar.getInstance().getTime();
                // The user is set on the controller before the two refresh calls, which take no
                // arguments; their results are stored on the user.
                userController.setUser(user);
                user.setZustatekKreditu(this.getUserController().actualizeZustatekKreditu());
                user.setMesicniSpotreba(this.getUserController().actualizeMesicniSpotreba());
                Date validFrom = list.getDate("platnostOd");
                Date validUntil = list.getDate("platnostDo");
                // platnostOd must be set and not after now, and platnostDo must be null or not
                // before today. The result becomes accountNonExpired.
                boolean validUser = false;
                // Example: platnostOd yesterday and platnostDo today pass, since today's date
                // compares as 0 against today's midnight; platnostDo yesterday fails.
                if (validFrom != null) {
                    if (validFrom.compareTo(now) <= 0) {
                        if (validUntil == null || (validUntil.compareTo(DateUtils.truncate(now, Calendar.DATE)) >= 0)) {
                            validUser = true;
                        }
                    }
                }
                boolean nonLockedUser = false;
                // getInt returns 0 for SQL NULL, so a user without a chip row counts as
                // non-locked, just like CipStav 0. Any other value locks the account.
                if (list.getInt("CipStav") == 0) {
                    nonLockedUser = true;
                }
                List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
                // The password is the fixed string connectedLogin, not a database value. enabled
                // and credentialsNonExpired are always true.
                CanteenUserDetails canteenUser = new CanteenUserDetails(
                        evidenceNumber,
                        "connectedLogin",
                        true,
                        validUser,
                        true,
                        nonLockedUser,
                        authorities
                );
                canteenUser.setUser(user);
                return canteenUser;
            }
        } catch (Exception e) {
            // Any failure in the query, loading or refresh is logged and rethrown as
            // UsernameNotFoundException naming the evidence number.
            this.logger.error(e);
            throw new UsernameNotFoundException("Vyskytla se chyba při hledání uživatele s čipem: " + evidenceNumber);
        }
        // Reached only when the query returned no row.
        throw new UsernameNotFoundException("Nebyl nalezen uživatel s čipem: " + evidenceNumber);
    }

    /**
     * Getter pro UserController
     * @return UserController
     */
    public UserController getUserController() {
        return userController;
    }

    /**
     * Setter pro UserController
     * @param userController
     */
    public void setUserController(UserController userController) {
        this.userController = userController;
    }

    /**
     * Getter pro GlobalSettings
     * @return GlobalSetting
     */
    public GlobalSetting getGlobalSetting() {
        return globalSetting;
    }

    /**
     * Setter pro GlobalSettings
     * @param globalSetting
     */
    public void setGlobalSetting(GlobalSetting globalSetting) {
        this.globalSetting = globalSetting;
    }

}
