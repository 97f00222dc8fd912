/*
 * Timer job that mails a low-credit warning to diners. Each run looks up the CustomersDB
 * DataSource through JNDI and selects every diner whose PlatnostDo is NULL or the zero date,
 * joined with its tstravnicistat row. For each diner it asks UserControllerImpl for the remaining
 * credit and sends a mail through MailFunction when the credit is below 50 and an address is
 * present. Result set, statement, connection and context are closed in finally.
 */
package cz.tortalin.zw.icant.mailing;

import cz.tortalin.zw.icant.db.UserControllerImpl;
import cz.tortalin.zw.icant.functions.MailFunction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TimerTask;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreditTask extends TimerTask {
    private static final Log LOGGER = LogFactory.getLog(CreditTask.class);
    /**
     * Mail server and sender login handed to MailFunction, which sends every message of a run.
     */
    private static final String mailServer = "mail.canteen.example";
    private static final String user = "mailer@canteen.example";
    private static final String password = "PASSWORD_PLACEHOLDER";
       
    /**
     * Timer entry point; all work and error handling happen in getUsersWithLowCredit.
     */
    @Override
    public void run() {
        getUsersWithLowCredit();
    }
    
    public void getUsersWithLowCredit() {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        Context init_con = null; 
        Context cntx = null;
	DataSource ds = null;
	Connection con = null;		
        String sql = null;
        
        try {
            init_con = new InitialContext();
            // The DataSource name is resolved under java:comp/env, so this runs only where such a
            // naming context is available.
            cntx = (Context)init_con.lookup("java:comp/env");
            ds = (DataSource)cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            
            
            // The LEFT JOIN keeps diners who have no tstravnicistat row; for them the joined
            // columns are NULL.
            sql = "SELECT * FROM tstravnici TS LEFT JOIN tstravnicistat TSS ON TS.Stravnik_Id = TSS.Stravnik_Id "
                    + "WHERE (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00')";

            pstm = con.prepareStatement(sql);
            pstm.execute();
            rs = pstm.getResultSet();

            // One controller and one mail helper serve the whole loop, while credit is queried
            // separately for each row.
            UserControllerImpl userController = new UserControllerImpl();
            MailFunction mail = new MailFunction(mailServer,user,password);
            while(rs.next()) {
                // The comparison is strict: a credit of 49.99 triggers a mail, but exactly 50 does
                // not.
                double kredit = userController.getZustatekKreditu(rs.getInt("stravnik_id"));
                // The limit matches the 50 Kc stated in the mail text; both must change together.
                // Each mail goes to the diner's own address; a diner without one gets none.
                if (kredit < 50 && rs.getString("StravnikEMail") != null) {
                    mail.sendMail("iCanteen - upozorneni na stav kreditu","Vas kredit klesl pod 50Kc",rs.getString("StravnikEMail"));
                }
            }
        } catch (NamingException namE) {
            // Naming and SQL failures are logged and end the run, and mails already sent stay
            // sent. Any other exception escapes run.
            LOGGER.error("Chyba pri nacitani jidelny", namE);
        } catch (SQLException sqlE) {
            LOGGER.error("Chyba pri nacitani jidelny", sqlE);
        } finally {            
            // Each close swallows its own error, so one failing close does not stop the closes
            // that follow.
            if (rs != null)  {
                try { rs.close(); } catch (SQLException ignore) {}
            }
            if (pstm != null)  {
                try { pstm.close(); } catch (SQLException ignore) {}
            }
            if (con != null) {
                try { con.close(); } catch (SQLException ignore) {}
            }
            if (cntx != null) {
                try { cntx.close(); } catch (Exception ignore) {}
            }
            
            ds = null;
            cntx = null;
            con = null;
            init_con = null;
            sql = null;
            rs = null;
       } 
    }
    
}
