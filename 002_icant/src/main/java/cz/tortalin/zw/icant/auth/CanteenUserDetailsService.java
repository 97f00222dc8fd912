/*
 * Loads a canteen user for login by StravnikLoginName. The query accepts only a currently valid
 * row with a non-empty login and password. UserDao then fills in the full galrirex User by id, and
 * the shared UserController refreshes its credit balance and monthly consumption. The result is a
 * CanteenUserDetails carrying the stored password, with the galrirex User attached.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.UserController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

import galrirex.user.User;

/**
 * Vyhledává zadaného usera v databázi. Vrací CanteenUserDetails.
 */
public class CanteenUserDetailsService extends JdbcDaoSupport implements UserDetailsService {
    
    /**
     * Shared controller; every successful lookup replaces its current user as a side effect.
     */
    @Autowired
    private UserController userController;
    @Autowired
    private UserDao userDao;

    /**
     * Vyhledává zadaného usera v databázi. Vrací CanteenUserDetails.
     * @param username
     * @return CanteenUserDetails
     * @throws UsernameNotFoundException
     */
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException {
        try {
            // Rows with an empty login name or an empty password never match. The validity window
            // must cover today, and a NULL or zero-date platnostDo counts as open-ended.
            SqlRowSet list = this.getJdbcTemplate().queryForRowSet(
                "SELECT *, "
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
                + "WHERE StravnikLoginName=? "
                + "AND StravnikLoginName<>'' "
                + "AND StravnikPassword<>'' "
                + "AND tstravnici.platnostOd <= CURDATE() "
                + "AND (tstravnici.platnostDo >= CURDATE() OR tstravnici.platnostDo = '0000-00-00' OR tstravnici.platnostDo IS null)",
                new Object [] {username}
            );
            // If several rows share the login name, only the first is used.
            if (list != null && list.next()) {
                // The id from the matched row is used to load the complete User; a miss in UserDao
                // lands in the catch below.
                User user = userDao.getUserById(list.getInt("Stravnik_Id"));
                Date now = Calendar.getInstance().getTime();
                // The controller must receive the user before the two argument-less refresh calls,
                // whose values are written back onto it.
                userController.setUser(user);
                user.setZustatekKreditu(getUserController().actualizeZustatekKreditu());
                user.setMesicniSpotreba(getUserController().actualizeMesicniSpotreba());
                Date validFrom = list.getDate("platnostOd");
                Date validUntil = list.getDate("platnostDo");
                boolean validUser = false;
                // Example: platnostOd yesterday with platnostDo NULL gives true; platnostDo
                // yesterday gives false, because it precedes today's midnight.
                if (validFrom != null) {
                    if (validFrom.compareTo(now) <= 0) {
                        if (validUntil == null || (validUntil.compareTo(DateUtils.truncate(now, Calendar.DATE)) >= 0)) {
                            validUser = true;
                        }
                    }
                }
                // The user gets no granted authorities.
                List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
                // enabled, credentialsNonExpired and accountNonLocked are fixed to true; only
                // accountNonExpired depends on the validity dates.
                CanteenUserDetails canteenUser = new CanteenUserDetails(
                    username,
                    list.getString("StravnikPassword"),
                    true,
                    validUser,
                    true,
                    true,
                    authorities
                );
                canteenUser.setUser(user);
                return canteenUser;
            }
        } catch (Exception e) {
            // Any exception, including one from UserDao or the controller, is logged and rethrown
            // as UsernameNotFoundException.
            this.logger.error(e);
            throw new UsernameNotFoundException("Vyskytla se chyba při hledání uživatele: " + username);
        }
        // Reached only when no row matched.
        throw new UsernameNotFoundException("Nebyl nalezen uživatel se jménem: " + username);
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
}
