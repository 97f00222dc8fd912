package stubs.ips;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;

/**
 * STAND-IN of the payment server (IPS), which is not here. It is not the real server: it publishes
 * the WebMethods port (service WebMethodsService, namespace http://osib.ics.muni.cz) on 127.0.0.1
 * and works over the shared database. Each diner (os_cislo) has an account in its own small
 * ledger, the table ips_ucet, opened with the balance of the setting ips.initialBalance.
 * acknowledgeOperation(id) handles the ps_transaction row id: UCET_INFO fills zustatek_a and
 * zustatek_d, DB (money to the canteen) takes castka off the ledger and books it as a payment of
 * the diner, CR (refund) adds it back and books -castka; the row is then marked done.
 * Settings (system properties): ips.port (8089), ips.initialBalance (1000), ips.druhPlatby (the
 * tplatby payment kind, 1), db.url, db.user, db.password.
 */
@WebService(name = "WebMethods", serviceName = "WebMethodsService", portName = "WebMethods",
        targetNamespace = PaymentServerStandIn.NS)
public class PaymentServerStandIn {

    public static final String NS = "http://osib.ics.muni.cz";
    private static final Logger LOGGER = Logger.getLogger(PaymentServerStandIn.class.getName());
    private static final int STAV_PROVEDENO = 2;

    private final String dbUrl;
    private final String dbUser;
    private final String dbPassword;

    public PaymentServerStandIn() {
        this(System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/canteen"),
                System.getProperty("db.user", "canteen"), System.getProperty("db.password", "canteen"));
    }

    public PaymentServerStandIn(String dbUrl, String dbUser, String dbPassword) {
        this.dbUrl = dbUrl;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
    }

    /** Publishes the port at http://127.0.0.1:port/ips; the WSDL is at that address + "?wsdl". */
    @WebMethod(exclude = true)
    public Endpoint publish(int port) throws SQLException {
        try (Connection con = connect()) {
            con.createStatement().execute("CREATE TABLE IF NOT EXISTS ips_ucet (os_cislo varchar(20) NOT NULL, "
                    + "zustatek decimal(10,2) NOT NULL, PRIMARY KEY (os_cislo))");
        }
        return Endpoint.publish("http://127.0.0.1:" + port + "/ips", this);
    }

    public static void main(String[] args) throws SQLException {
        int port = Integer.getInteger("ips.port", 8089);
        new PaymentServerStandIn().publish(port);
        System.out.println("IPS stand-in: WSDL at http://127.0.0.1:" + port + "/ips?wsdl");
    }

    @WebMethod
    @WebResult(name = "acknowledgeOperationReturn", targetNamespace = NS)
    public synchronized boolean acknowledgeOperation(@WebParam(name = "id", targetNamespace = NS) long id) {
        try (Connection con = connect()) {
            return handle(con, id);
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Operation " + id + " failed", e);
            return false;
        }
    }

    @WebMethod
    @WebResult(name = "processBatchReturn", targetNamespace = NS)
    public synchronized boolean processBatch() {
        try (Connection con = connect();
             PreparedStatement ps = con.prepareStatement("SELECT id FROM ps_transaction WHERE stav_transakce IS NULL OR stav_transakce <> ?")) {
            ps.setInt(1, STAV_PROVEDENO);
            boolean ok = true;
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ok &= handle(con, rs.getLong(1));
            }
            return ok;
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Batch failed", e);
            return false;
        }
    }

    private boolean handle(Connection con, long id) throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT os_cislo, typ_operace, sluzba_id, castka, stravnik_id, stav_transakce FROM ps_transaction WHERE id = ?");
        ps.setLong(1, id);
        ResultSet rs = ps.executeQuery();
        if (!rs.next()) {
            return false;
        }
        String osCislo = rs.getString(1);
        BigDecimal castka = rs.getBigDecimal(4);
        int stravnikId = rs.getInt(5);
        if (rs.getInt(6) == STAV_PROVEDENO) {
            return true;
        }
        BigDecimal zustatek = zustatek(con, osCislo);
        if ("UCET_INFO".equals(rs.getString(3))) {
            update(con, "UPDATE ps_transaction SET zustatek_a = ?, zustatek_d = ? WHERE id = ?", zustatek, zustatek, id);
        } else {
            BigDecimal platba = "CR".equals(rs.getString(2)) ? castka.negate() : castka;
            if (zustatek.compareTo(platba) < 0) {
                return false;
            }
            update(con, "UPDATE ips_ucet SET zustatek = ? WHERE os_cislo = ?", zustatek.subtract(platba), osCislo);
            update(con, "INSERT INTO tplatby (Stravnik_Id, DruhPlatby_Id, Castka) VALUES (?, ?, ?)",
                    stravnikId, Integer.getInteger("ips.druhPlatby", 1), platba);
        }
        update(con, "UPDATE ps_transaction SET stav_transakce = ? WHERE id = ?", STAV_PROVEDENO, id);
        return true;
    }

    private BigDecimal zustatek(Connection con, String osCislo) throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT zustatek FROM ips_ucet WHERE os_cislo = ?");
        ps.setString(1, osCislo);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            return rs.getBigDecimal(1);
        }
        BigDecimal pocatecni = new BigDecimal(System.getProperty("ips.initialBalance", "1000"));
        update(con, "INSERT INTO ips_ucet (os_cislo, zustatek) VALUES (?, ?)", osCislo, pocatecni);
        return pocatecni;
    }

    private static void update(Connection con, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection(dbUrl, dbUser, dbPassword);
    }
}
