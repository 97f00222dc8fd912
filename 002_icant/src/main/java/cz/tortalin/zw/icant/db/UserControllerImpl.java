package cz.tortalin.zw.icant.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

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
        JdbcSelectDao selectDao = new JdbcSelectDao();
        selectDao.setDataSource(getDataSource());
        return selectDao;
    }

    /**
     * Zůstatek kreditu strávníka (platby + uzávěrka - objednávky ceněné po KusuC1/KusuC2).
     */
    public double getZustatekKreditu(int idStr) {
        try {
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
            LOGGER.error("Chyba pri zjistovani mesicni spotreby", namE);
        }
        return user.getMesicniSpotreba();
    }

    // ---- issue 8 (h5) ----

    public boolean makeOrder(Object chody, Object datum) {
        throw new UnsupportedOperationException();
    }

    public boolean makeOrder(Object chody, Object datum, int typ) {
        throw new UnsupportedOperationException();
    }

    public boolean makeOrder(Object chody, Object datum, int typ, boolean writeToDB) {
        throw new UnsupportedOperationException();
    }

    public boolean minusOrder(Object chody, Object datum) {
        throw new UnsupportedOperationException();
    }

    public boolean plusOrder(Object chody, Object datum) {
        throw new UnsupportedOperationException();
    }

    public boolean minusBurza(Object chody, Object datum) {
        throw new UnsupportedOperationException();
    }

    public boolean plusBurza(Object chody, Object datum) {
        throw new UnsupportedOperationException();
    }

    public boolean getBurza(Object chody, Object datum, Object stravnik, Object typ) {
        throw new UnsupportedOperationException();
    }

    public boolean deleteOrder(Object chody, Object datum) {
        throw new UnsupportedOperationException();
    }

    public boolean makeAllDayOrder(Object druhJidla, Object datum) {
        throw new UnsupportedOperationException();
    }

    public boolean hasTypeOrdered(Object chod, Object datum, Object typ) {
        throw new UnsupportedOperationException();
    }

    public int getTypObjednavky(int idStr, Connection con) throws NamingException, SQLException {
        throw new UnsupportedOperationException();
    }

    public boolean hasNeplatneOrder(Object chod, Object datum) {
        throw new UnsupportedOperationException();
    }

    public OrderLimit getLimit(String typ, int idStr, int typObj, Connection con) throws NamingException, SQLException {
        throw new UnsupportedOperationException();
    }

    public double getCenaChodu(String typ, int idStr, int typObj) throws NamingException, SQLException {
        throw new UnsupportedOperationException();
    }

    public double getCenaChodu(String typ, int idStr, int typObj, Connection con) throws NamingException, SQLException {
        throw new UnsupportedOperationException();
    }

    public double getZustatekKreditu(Date datum) {
        throw new UnsupportedOperationException();
    }

    public double getZustatekKreditu(int idStr, Date from, Date kDatu) {
        throw new UnsupportedOperationException();
    }

    public String getVydejnaName(Object idVydejny) {
        throw new UnsupportedOperationException();
    }

    public Date getLastOrderDate() {
        throw new UnsupportedOperationException();
    }

    public String passwordSaveSetting() {
        throw new UnsupportedOperationException();
    }

    public String passwordSaveSettingAction() {
        throw new UnsupportedOperationException();
    }

    public String userSaveSettingAction() {
        throw new UnsupportedOperationException();
    }

    public String service_prepocetDotaciAction() {
        throw new UnsupportedOperationException();
    }

    public String getInitialDateIncrement() {
        throw new UnsupportedOperationException();
    }

    // ---- end issue 8 ----
}
