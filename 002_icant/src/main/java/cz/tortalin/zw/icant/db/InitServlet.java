/*
 * Starts the application's background work when the servlet is initialised and stops it when the
 * servlet is destroyed. init() first writes VERSION into the database through a JNDI data source.
 * It then creates one Timer and schedules three mailing tasks on it, with a shared start time and
 * a one-day period. destroy() cancels that same Timer, so init() must have run before destroy().
 * getInfoOnJidelna() reads the canteen's name, street and town through the same data source, and
 * falls back to placeholder values when no row matches.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.mailing.CreditTask;
import cz.tortalin.zw.icant.mailing.JidelnicekTask;
import cz.tortalin.zw.icant.mailing.OrdersTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Timer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InitServlet extends HttpServlet {
    // verze web serv.
    public static String VERSION = "2.7.13";
    /** Logger. */
    private static final Log LOGGER = LogFactory.getLog(InitServlet.class);
    private static final String mailServer = "mail.canteen.example";
    private static final String user = "mailer@canteen.example";
    private static final String password = "<password>";
    /** Runs the mailing tasks; cancelled in destroy(). */
    private Timer timer;
    
    // send scheduled notifications from system to users
    @Override
    public void init() throws ServletException {
        super.init();            
        // Runs before the timer is created. A failure here is only logged, so the tasks are
        // scheduled even when the version could not be stored.
        updateICanteenVersion();
        timer = new Timer();
        // nastavim cas na ted, pak nihlanak druhy den
        Calendar date = Calendar.getInstance();            
        date.set(Calendar.HOUR, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        // The period is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. schedule() is fixed-delay,
        // so each run is timed from when the previous one actually started, and a start time
        // already past makes the first run happen at once.
        timer.schedule(new CreditTask(), date.getTime(), 1000 * 60 * 60 * 24);
        timer.schedule(new OrdersTask(), date.getTime(), 1000 * 60 * 60 * 24);
        timer.schedule(new JidelnicekTask(), date.getTime(), 1000 * 60 * 60 * 24);
    }    

    /**
     * Undeploy or redeploy: the tasks stop, a running one is finished first.
     */
    @Override
    public void destroy() {
        timer.cancel();
        super.destroy();
    }
    
    private void updateICanteenVersion() {
        Context cntx = null;
        Context init_con = null;
        DataSource ds = null;
        Connection con = null;
        PreparedStatement pstm = null;
        try {            
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            // update verze
            String sql = "UPDATE verze set iCanteen = ?";
            pstm = con.prepareStatement(sql);
            pstm.setString(1, VERSION);
            // execute
            pstm.execute();
        } catch( NamingException namE ) {
            LOGGER.error("Chyba pri ukladani verze", namE);
        } catch( SQLException sqlE ) {
            LOGGER.error("Chyba pri ukladani verze", sqlE);
        } finally {
            // Resources are closed in reverse order of opening, each in its own try, so one failed
            // close does not stop the others.
            if( pstm != null ) {
                try {
                    pstm.close();
                } catch( SQLException ignore ) {
                }
            }
            if( con != null ) {
                try {
                    con.close();
                } catch( SQLException ignore ) {
                }
            }
            if (cntx != null) {
                try {
                    cntx.close();
                } catch( Exception ignore ) {
                }
            }
        }
    }
    
    public Jidelna getInfoOnJidelna() {
        Context cntx = null;
        Context init_con = null;
        DataSource ds = null;
        Connection con = null;
        PreparedStatement pstm = null;
        ResultSet rs = null;
        try {            
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            String sql = "SELECT * FROM dodavatel WHERE provozovna=1";
            pstm = con.prepareStatement(sql);
            // execute
            pstm.execute();
            rs = pstm.getResultSet();
            // Only the first matching row is used. With no row, each field is "Nezname"; null is
            // returned only when the lookup or the query fails.
            if(rs.next()) {
                return new Jidelna(rs.getString("nazev"), rs.getString("ulice"), rs.getString("obec"));
            } else {
                 return new Jidelna("Nezname", "Nezname", "Nezname");
            }
        } catch( NamingException namE ) {
            LOGGER.error("Chyba pri nacitani jidelny", namE);
            return null;
        } catch( SQLException sqlE ) {
            LOGGER.error("Chyba pri nacitani jidelny", sqlE);
            return null;
        } finally {
            if( rs != null ) {
                try {
                    rs.close();
                } catch( SQLException ignore ) { }
            }
            if( pstm != null ) {
                try {
                    pstm.close();
                } catch( SQLException ignore ) { }
            }
            if( con != null ) {
                try {
                    con.close();
                } catch( SQLException ignore ) { }
            }
            if (cntx != null) {
                try {
                    cntx.close();
                } catch( Exception ignore ) { }
            }
        }
    }
  
}
