/*
 * Records IPS operations for the logged-in user as rows in ps_transaction. It then asks a web
 * service, reached through the configured WSDL location, to acknowledge each row by its generated
 * key. clearAccount and transferMoney insert a row with an amount and return the acknowledgment.
 * getAccountState inserts a row without an amount and, once that row is acknowledged, reads
 * balances back from the same row. The user always comes from SecurityFunction, so every call
 * needs an authenticated security context, and the inherited JdbcDaoSupport needs a DataSource.
 * saveInkaso only updates the user's tables and never calls the web service.
 */
package cz.tortalin.zw.icant.functions;

import cz.zw.ips.WebMethodsService;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;

import galrirex.user.User;

/** Implementation of the IpsService interface
 *
 */
public class IpsServiceImpl extends JdbcDaoSupport implements IpsService {

    private static final Log LOGGER = LogFactory.getLog(IpsServiceImpl.class);
    /**
     * Written as terminal_id in every inserted row; it stays ICANTEEN unless setTerminalId
     * replaces it.
     */
    private String terminalId = "ICANTEEN";

    /**
     * Parsed into a URL at the start of each web-service call, before any row is inserted. A value
     * that does not parse makes clearAccount and transferMoney return false and makes
     * getAccountState throw.
     */
    private String wsdlFileLocation;

    /**
     * Service ids written to sluzba_id: this one for transferMoney, UCET_INFO for getAccountState
     * and APPL_STRAVNE_VRATKA for clearAccount.
     */
    public static final String SLUZBA_APPL_STRAVNE_PREVOD = "APPL_STRAVNE_PREVOD";
    public static final String SLUZBA_UCET_INFO = "UCET_INFO";
    public static final String SLUZBA_APPL_STRAVNE_VRATKA = "APPL_STRAVNE_VRATKA";
    /**
     * Operation codes written to typ_operace: clearAccount uses OPERACE_VRATKA, while
     * transferMoney and getAccountState both use OPERACE_DOBITI.
     */
    public static final String OPERACE_VRATKA = "CR";
    public static final String OPERACE_DOBITI = "DB";

    /**
     * Supplies the current user; it can be set either by field injection or by the setter below.
     */
    @Autowired
    private SecurityFunction securityFunction;

    /**
     * Inserts a row with castka as the amount, then returns the web service's acknowledgment of
     * that row's id. Only a bad WSDL location is caught, logged and turned into false; database
     * errors from the insert propagate to the caller.
     */
    @Override
    public boolean clearAccount(final BigDecimal castka) {
        try {
            // Read once and made final so the anonymous statement creator below can use it.
            final User user = securityFunction.getUser();
            URL url = new URL(wsdlFileLocation);

            // Receives the key the database generates for the new row; the driver reports it
            // because the statement is prepared with RETURN_GENERATED_KEYS.
            KeyHolder keyHolder = new GeneratedKeyHolder();
            getJdbcTemplate().update(new PreparedStatementCreator() {
                public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                    PreparedStatement ps = con.prepareStatement(
                            "INSERT INTO ps_transaction " +
                            "(os_cislo, typ_operace, sluzba_id, castka, dt_create, terminal_id, u_id, zdroj, stravnik_id, stav_transakce, req_cnt) VALUES " +
                            "(?,?,?,?,?,?,?,?,?,?,?)",
                            Statement.RETURN_GENERATED_KEYS
                    );

                    // Parameter positions follow the column list; both u_id (parameter 7) and
                    // stravnik_id (parameter 9) receive the same user id.
                    ps.setString(1, user.getEvidenceNumber());
                    ps.setString(2, OPERACE_VRATKA);
                    ps.setString(3, SLUZBA_APPL_STRAVNE_VRATKA);
                    ps.setBigDecimal(4, castka);
                    // The creation time is the JVM's current clock time.
                    ps.setTimestamp(5, new Timestamp(Calendar.getInstance().getTimeInMillis()));
                    ps.setString(6, getTerminalId());
                    ps.setInt(7, user.getId());
                    // zdroj, stav_transakce and req_cnt are fixed at 1, 1 and 10 in every insert
                    // of this class.
                    ps.setInt(8, 1);
                    ps.setInt(9, user.getId());
                    ps.setInt(10, 1);
                    ps.setInt(11, 10);

                    return ps;
                }
            }, keyHolder);
            // The insert must finish first because its generated id is the value the web service
            // is asked to acknowledge. getKey expects exactly one generated key.
            Long transakceId = keyHolder.getKey().longValue();

            // A new service client is built from the URL on every call.
            WebMethodsService s = new WebMethodsService(url);
            return s.getWebMethods().acknowledgeOperation(transakceId);
        } catch (MalformedURLException e) {
            LOGGER.error("Špatná konfigurace URL WS pro IPS - wsdl soubor", e);
            return false;
        }
    }

    /**
     * Follows the same flow as clearAccount with different operation and service codes. The double
     * amount is converted with BigDecimal.valueOf, which goes through Double.toString, so 120.5 is
     * stored as 120.5 and 0.1 as 0.1 rather than as its binary expansion.
     */
    @Override
    public boolean transferMoney(final double castka) {


        try {
            final User user = securityFunction.getUser();
            URL url = new URL(wsdlFileLocation);

            KeyHolder keyHolder = new GeneratedKeyHolder();
            getJdbcTemplate().update(new PreparedStatementCreator() {
                public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                    PreparedStatement ps = con.prepareStatement(
                            "INSERT INTO ps_transaction " +
                            "(os_cislo, typ_operace, sluzba_id, castka, dt_create, terminal_id, u_id, zdroj, stravnik_id, stav_transakce, req_cnt) VALUES " +
                            "(?,?,?,?,?,?,?,?,?,?,?)",
                            Statement.RETURN_GENERATED_KEYS
                    );

                    ps.setString(1, user.getEvidenceNumber());
                    ps.setString(2, OPERACE_DOBITI);
                    ps.setString(3, SLUZBA_APPL_STRAVNE_PREVOD);
                    ps.setBigDecimal(4, BigDecimal.valueOf(castka));
                    ps.setTimestamp(5, new Timestamp(Calendar.getInstance().getTimeInMillis()));
                    ps.setString(6, getTerminalId());
                    ps.setInt(7, user.getId());
                    ps.setInt(8, 1);
                    ps.setInt(9, user.getId());
                    ps.setInt(10, 1);
                    ps.setInt(11, 10);

                    return ps;
                }
            }, keyHolder);

            Long transakceId = keyHolder.getKey().longValue();
            WebMethodsService s = new WebMethodsService(url);
            return s.getWebMethods().acknowledgeOperation(transakceId);
        } catch (MalformedURLException e) {
            LOGGER.error("Špatná konfigurace URL WS pro IPS - wsdl soubor", e);
            return false;
        }
    }

    /**
     * Unlike the two transfer methods, every failure here throws a RuntimeException instead of
     * returning a flag.
     */
    @Override
    public AccountState getAccountState() {

        try {
            final User user = securityFunction.getUser();
            URL url = new URL(wsdlFileLocation);

            KeyHolder keyHolder = new GeneratedKeyHolder();
            getJdbcTemplate().update(new PreparedStatementCreator() {
                public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                    // This insert leaves out castka, so from dt_create onward each parameter index
                    // is one lower than in the other two inserts.
                    PreparedStatement ps = con.prepareStatement(
                            "INSERT INTO ps_transaction " +
                            "(os_cislo, typ_operace, sluzba_id, dt_create, terminal_id, u_id, zdroj, stravnik_id, stav_transakce, req_cnt) VALUES " +
                            "(?,?,?,?,?,?,?,?,?,?)",
                            Statement.RETURN_GENERATED_KEYS
                    );

                    ps.setString(1, user.getEvidenceNumber());
                    ps.setString(2, OPERACE_DOBITI);
                    ps.setString(3, SLUZBA_UCET_INFO);
                    ps.setTimestamp(4, new Timestamp(Calendar.getInstance().getTimeInMillis()));
                    ps.setString(5, getTerminalId());
                    ps.setInt(6, user.getId());
                    ps.setInt(7, 1);
                    ps.setInt(8, user.getId());
                    ps.setInt(9, 1);
                    ps.setInt(10, 10);

                    return ps;
                }
            }, keyHolder);

            Long transakceId = keyHolder.getKey().longValue();

            WebMethodsService s = new WebMethodsService(url);
            // A false acknowledgment ends the call with an exception before the row is read back.
            boolean acknowledgeOperation = s.getWebMethods().acknowledgeOperation(transakceId);

            if (!acknowledgeOperation) {
                String errorMsg = "Nebylo možné provést příkaz - server IPS nepracuje korektně";
                LOGGER.error(errorMsg);
                throw new RuntimeException(errorMsg);
            }

            // The balances come from columns zustatek_d and zustatek_a of the row just inserted.
            // The insert sets neither column, so they hold whatever that row contains after the
            // acknowledgment.
            SqlRowSet sqlRowSet = this.getJdbcTemplate().queryForRowSet("SELECT * from ps_transaction WHERE id = ?", transakceId);
            // A missing row for the id is handled the same way as a failed acknowledgment.
            if (sqlRowSet != null && sqlRowSet.next()) {
                return new AccountState(sqlRowSet.getBigDecimal("zustatek_d"), sqlRowSet.getBigDecimal("zustatek_a"));
            } else {
                String errorMsg = "Nebylo možné provést příkaz - server IPS nepracuje korektně";
                LOGGER.error(errorMsg);
                throw new RuntimeException(errorMsg);
            }
        } catch (MalformedURLException e) {
            // The parse error is kept as the cause of the thrown exception.
            String errorMsg = "Špatná konfigurace URL WS pro IPS - wsdl soubor";
            LOGGER.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * Stores the inkaso limits and the payment method of the logged-in user.
     */
    @Override
    public void saveInkaso() {
        //inkMax, inkMin      
        User user = securityFunction.getUser();
        // Writes the user's inkaso minimum and maximum. If no tstravnicistat row has this
        // stravnik_id, nothing changes and no error is raised.
        getJdbcTemplate().update("UPDATE tstravnicistat set inkMin=?, inkMax=? WHERE stravnik_id = ?", new Object[]{
                    user.getInkasoMin(),
                    user.getInkasoMax(),
                    user.getId()
                });
        // The payment method id is 11 when the user has inkaso set and 1 otherwise. A second,
        // separate update writes it to tstravnici.
        int zpusobPlatbyMenu = 1;
        if (user.isInkaso()) {
            zpusobPlatbyMenu = 11;
        }
        getJdbcTemplate().update("UPDATE tstravnici set ZpusobPlatbyMenu_Id=? WHERE stravnik_id = ?", new Object[]{
                    zpusobPlatbyMenu,
                    user.getId()
                });
    }

    public String getWsdlFileLocation() {
        return wsdlFileLocation;
    }

    /**
     * Must be set before any web-service call, because each call parses it into a URL.
     */
    public void setWsdlFileLocation(String wsdlFileLocation) {
        this.wsdlFileLocation = wsdlFileLocation;
    }

    public SecurityFunction getSecurityFunction() {
        return securityFunction;
    }

    public void setSecurityFunction(SecurityFunction securityFunction) {
        this.securityFunction = securityFunction;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }


}
