/*
 * Resolves a chip number read at a terminal into a canteen user. If GlobalSetting.isFlipCode is
 * on, the number may be reordered first; its last eight characters are then matched against CipKod
 * among currently valid users. UserDao loads the full User by id, and the shared UserController
 * refreshes its credit and monthly consumption. The result is a CanteenUserDetails with a fixed
 * password and a lock state taken from CipStav.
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
 * Vyhledává zadaného usera v databázi - podle čísla čipu.
 */
public class TerminalUserDetailsService extends JdbcDaoSupport implements UserDetailsService {
    private static final Log LOGGER = LogFactory.getLog(TerminalUserDetailsService.class);

    /**
     * Shared controller; a successful lookup replaces its current user.
     */
    @Autowired
    private UserController userController;

    @Autowired
    private GlobalSetting globalSetting;

    @Autowired
    private UserDao userDao;

    /**
     * Vyhledává zadaného usera v databázi. Vrací CanteenUserDetails.
     * @param sChipNumber
     * @return UserDetails
     * @throws UsernameNotFoundException
     */
    @Override
    public UserDetails loadUserByUsername(String sChipNumber) throws UsernameNotFoundException, DataAccessException {
        // Holds the form of the number actually used, both in the query and as the returned
        // username.
        String dChipNumber;
        try {
            // With flipping on, a null input makes length() throw; the catch turns that into a
            // UsernameNotFoundException.
            if (globalSetting.isFlipCode()) {
                // u desetimístného kódu se za prvními dvěma znaky obrátí pořadí dvojic znaků
                if (sChipNumber.length() == 10) {
                    // Worked example: AB12345678 becomes AB + 78 + 56 + 34 + 12 = AB78563412, and
                    // RIGHT(?,8) then compares 78563412 with CipKod.
                    dChipNumber = sChipNumber.substring(0, 2)
                            + sChipNumber.substring(8, 10)
                            + sChipNumber.substring(6, 8)
                            + sChipNumber.substring(4, 6)
                            + sChipNumber.substring(2, 4);
                } else {
                    // Inputs of any other length are used as given, even with flipping on.
                    dChipNumber = sChipNumber;
                }
            } else {
                dChipNumber = sChipNumber;
            }
            
            // CipKod se porovnává s posledními 8 znaky čísla čipu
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
                    + "WHERE CipKod = RIGHT(?,8) "
                    + "AND tstravnici.platnostOd <= CURDATE() "
                    + "AND (tstravnici.platnostDo >= CURDATE() OR tstravnici.platnostDo = '0000-00-00' OR tstravnici.platnostDo IS null)", new Object [] {dChipNumber}
            );
            // A matched row always has a chip row, because the WHERE clause needs a CipKod. A
            // shorter input such as 1234 is compared whole, since RIGHT returns the entire string.
            // Only the first match is used.
            if (list != null && list.next()) {
                // The full User is loaded by id; a miss in UserDao is caught below.
                User user = userDao.getUserById(list.getInt("Stravnik_Id"));
                Date now = Calendar.getInstance().getTime();
                // The controller gets the user before the two argument-less refresh calls, whose
                // results are written back onto it.
                userController.setUser(user);
                user.setZustatekKreditu(this.getUserController().actualizeZustatekKreditu());
                user.setMesicniSpotreba(this.getUserController().actualizeMesicniSpotreba());
                Date validFrom = list.getDate("platnostOd");
                Date validUntil = list.getDate("platnostDo");
                // Example: platnostOd today 00:00 is not after now, and platnostDo today equals
                // today's midnight, so both pass; platnostDo yesterday fails.
                boolean validUser = false;
                if (validFrom != null) {
                    if (validFrom.compareTo(now) <= 0) {
                        if (validUntil == null || (validUntil.compareTo(DateUtils.truncate(now, Calendar.DATE)) >= 0)) {
                            validUser = true;
                        }
                    }
                }
                boolean nonLockedUser = false;
                // Only CipStav 0 leaves the account unlocked; any other value sets
                // accountNonLocked to false.
                if (list.getInt("CipStav") == 0) {
                    nonLockedUser = true;
                }
                List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
                // The username is the transformed number, not the raw input, and the password is
                // the fixed string chipLogin.
                CanteenUserDetails canteenUser = new CanteenUserDetails(
                        dChipNumber,
                        "chipLogin",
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
            this.logger.error(e);
            // The error message quotes the raw input, while the not-found message below quotes the
            // transformed number.
            throw new UsernameNotFoundException("Vyskytla se chyba při hledání uživatele: " + sChipNumber);
        }
        // Reached only when no row matched; dChipNumber is assigned on every path that gets here.
        throw new UsernameNotFoundException("Nebyl nalezen uživatel s čipem: " + dChipNumber);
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
     * Getter pro GlobalSettings.
     * @return GlobalSetting
     */
    public GlobalSetting getGlobalSetting() {
        return globalSetting;
    }

    /**
     * Setter pro GlobalSettings.
     * @param globalSetting
     */
    public void setGlobalSetting(GlobalSetting globalSetting) {
        this.globalSetting = globalSetting;
    }
}
