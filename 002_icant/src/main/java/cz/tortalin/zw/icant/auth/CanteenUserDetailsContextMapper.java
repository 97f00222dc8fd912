/*
 * Turns a login name that LDAP has already accepted into a Spring Security user backed by the
 * canteen database. mapUserFromContext finds a currently valid row by the column named in
 * ldapColumn and loads the full galrirex User by its id through UserDao. It then has the shared
 * UserController refresh the user's credit balance and monthly consumption, and wraps both in a
 * CanteenUserDetails. Mapping details back into the directory is not supported.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.UserController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

import galrirex.user.User;

/**
 * Vyhledává uživatele přihlášeného přes LDAP v databázi.
 * 
 */
public class CanteenUserDetailsContextMapper extends JdbcDaoSupport implements UserDetailsContextMapper {

    /**
     * Shared controller; each successful lookup hands it the found user, replacing whatever it
     * held before.
     */
    @Autowired
    private UserController userController;
    @Autowired
    private UserDao userDao;

    /**
     * Database column compared with the LDAP login name; it is spliced into the WHERE clause as
     * text, while the name itself is bound as a parameter.
     */
    private String ldapColumn;

    /**
     * Vyhledává zadaného usera v databázi podle sloupce ldapColumn.
     * @param username
     * @return UserDetails
     * @throws UsernameNotFoundException
     */
    @Override
    public UserDetails mapUserFromContext(DirContextOperations dco, String username, Collection<? extends GrantedAuthority> clctn) {
        try {
            // The fallback is written back into the field, so the warning appears once per
            // instance unless the setter clears the column again.
            if (ldapColumn == null || ldapColumn.length() == 0) {
                logger.warn("Nezadán sloupec pro LDAP propojení, používám StravnikLoginName");
                ldapColumn = "StravnikLoginName";
            }
            // Only rows whose tstravnici validity window covers today are returned, with a NULL or
            // zero-date platnostDo treated as open-ended. The LDAP context and the LDAP
            // authorities passed in are not read.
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
                    + "WHERE " + ldapColumn + "= ? "
                    + "AND tstravnici.platnostOd <= CURDATE() AND (tstravnici.platnostDo >= CURDATE() OR tstravnici.platnostDo = '0000-00-00' OR tstravnici.platnostDo IS null)",
                    new Object[]{username}
            );
            // Only the first matching row is used if several share the same value in ldapColumn.
            if (list != null && list.next()) {
                // The full User is loaded again by id; if UserDao finds no row, its
                // UsernameNotFoundException is caught below and reported as a lookup error.
                User user = userDao.getUserById(list.getInt("Stravnik_Id"));
                Date now = Calendar.getInstance().getTime();
                // The user is given to the controller first; the two refresh calls that follow
                // take no arguments, and their results are stored back on the same user.
                userController.setUser(user);
                user.setZustatekKreditu(getUserController().actualizeZustatekKreditu());
                user.setMesicniSpotreba(getUserController().actualizeMesicniSpotreba());
                Date validFrom = list.getDate("platnostOd");
                Date validUntil = list.getDate("platnostDo");
                boolean validUser = false;
                // The date rule is checked again in Java: platnostOd is compared with the current
                // instant and platnostDo with today's midnight. So a platnostDo of today 00:00
                // compares as 0 and still passes. The result sets only accountNonExpired.
                if (validFrom != null) {
                    if (validFrom.compareTo(now) <= 0) {
                        if (validUntil == null || (validUntil.compareTo(DateUtils.truncate(now, Calendar.DATE)) >= 0)) {
                            validUser = true;
                        }
                    }
                }
                // No roles are granted, so the list stays empty.
                List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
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
            // Any failure in the query, the loading or the refresh steps is logged and becomes a
            // UsernameNotFoundException with the error message.
            this.logger.error(e);
            throw new UsernameNotFoundException("Vyskytla se chyba při hledání uživatele: " + username);
        }
        // Reached only when the query returned no row.
        throw new UsernameNotFoundException("Nebyl nalezen uživatel se jménem: " + username);
    }

    /**
     * Not implemented.
     */
    @Override
    public void mapUserToContext(UserDetails ud, DirContextAdapter dca) {
        // Always throws, whatever is passed in.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Getter pro UserController.
     * @return UserController
     */
    public UserController getUserController() {
        return userController;
    }

    /**
     * Setter pro UserController.
     * @param userController
     */
    public void setUserController(UserController userController) {
        this.userController = userController;
    }

    /**
     * Getter pro LDAP sloupec (username).
     * @return ldapColumn
     */
    public String getLdapColumn() {
        return ldapColumn;
    }

    /**
     * Setter pro LDAP sloupec (username).
     * @param ldapColumn
     */
    public void setLdapColumn(String ldapColumn) {
        this.ldapColumn = ldapColumn;
    }
}
