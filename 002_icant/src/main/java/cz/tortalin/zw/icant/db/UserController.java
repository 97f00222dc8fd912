/*
 * Contract for per-user meal operations: placing, changing and cancelling orders and burza entries
 * by course and date, reading prices and limits, and computing and refreshing the credit balance.
 * Most parameters are typed Object, so the compiler does not check what callers pass.
 */
package cz.tortalin.zw.icant.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import javax.naming.NamingException;

import galrirex.comm.OrderLimit;
import galrirex.user.User;

public interface UserController {
    
    public static final int BY_ID_CHOD = 1;
    public static final int BY_ID_OBJEDNAVKA = 2;
    
    User getUser();

    void setUser(User user);
    
    boolean makeOrder(Object chody, Object datum);
    
    boolean makeOrder(Object chody, Object datum, int typ);
    
    /**
     * The three makeOrder overloads add typ and then writeToDB. The interface fixes no default for
     * either when the shorter forms are called.
     */
    boolean makeOrder(Object chody, Object datum, int typ, boolean writeToDB);
    
    boolean minusOrder(Object chody, Object datum);
    
    boolean plusOrder(Object chody, Object datum);
    
    
    boolean minusBurza(Object chody, Object datum);
    
    boolean plusBurza(Object chody, Object datum);
    
    boolean getBurza(Object chody, Object datum, Object stravnik, Object typ);
    
    
    boolean deleteOrder(Object chody, Object datum);
    
    boolean makeAllDayOrder(Object druhJidla, Object datum);
    
    boolean hasTypeOrdered(Object chod, Object datum, Object typ);
    
    /**
     * These methods take the caller's Connection and declare NamingException and SQLException, so
     * failures reach the caller instead of being handled inside.
     */
    int getTypObjednavky(int idStr, Connection con) throws NamingException, SQLException;

    boolean hasNeplatneOrder(Object chod, Object datum);
    
    OrderLimit getLimit(String typ, int idStr, int typObj, Connection con) throws NamingException, SQLException;
    
    double getCenaChodu(String typ, int idStr, int typObj) throws NamingException, SQLException;
    
    double getCenaChodu(String typ, int idStr, int typObj, Connection con) throws NamingException, SQLException;
    
    /**
     * SimpleIpsController passes the current user's id here and hands the result to
     * IpsService.clearAccount.
     */
    double getZustatekKreditu(int idStr);
    
    double getZustatekKreditu(Date datum);
    
    double getZustatekKreditu(int idStr, Date from, Date kDatu);
    
    /**
     * SimpleIpsController calls this after each successful transfer or clearing.
     */
    double actualizeZustatekKreditu();
    
    double actualizeMesicniSpotreba();
    
    String getVydejnaName(Object idVydejny);
    
    Date getLastOrderDate();
        
    String passwordSaveSetting();

    String passwordSaveSettingAction();
    
    String userSaveSettingAction();
    
    String service_prepocetDotaciAction();
    
    String getInitialDateIncrement();
    
}
