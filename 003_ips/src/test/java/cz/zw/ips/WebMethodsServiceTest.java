/*
 * Publishes a PaymentServerStandIn endpoint on a local port, then calls acknowledgeOperation
 * through a WebMethods client built from that endpoint's WSDL. It expects true for a seeded
 * ps_transaction row and false for an id with no row. The database row is reseeded and the
 * endpoint is started once before all tests, and stopped once after them.
 */
package cz.zw.ips;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.xml.ws.Endpoint;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ips.PaymentServerStandIn;

/** The 003 job: the payment server acknowledges an operation, answered by the stand-in over MariaDB. */
public class WebMethodsServiceTest {

    private static final int PORT = 18089;
    private static Endpoint endpoint;

    @BeforeClass
    public static void start() throws Exception {
        try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
             Statement st = con.createStatement()) {
            // Removing both ids ensures 900002 has no row, and it drops a 900001 left by an
            // earlier run, whose stav_transakce would already be marked done.
            st.execute("DELETE FROM ps_transaction WHERE id IN (900001, 900002)");
            st.execute("INSERT INTO ps_transaction (id, os_cislo, typ_operace, sluzba_id, stravnik_id, stav_transakce) VALUES (900001, 'E900', 'DB', 'UCET_INFO', 900, 1)");
        }
        endpoint = new PaymentServerStandIn().publish(PORT);
    }

    @AfterClass
    public static void stop() {
        endpoint.stop();
    }

    @Test
    public void acknowledgesKnownOperationOnly() throws Exception {
        WebMethods webMethods = new WebMethodsService(new URL("http://127.0.0.1:" + PORT + "/ips?wsdl")).getWebMethods();
        // Row 900001 has sluzba_id UCET_INFO, so handle writes the ledger balance into zustatek_a
        // and zustatek_d, marks the row done and returns true. For 900002, no row is found and
        // handle returns false.
        assertTrue(webMethods.acknowledgeOperation(900001));
        assertFalse(webMethods.acknowledgeOperation(900002));
    }
}
