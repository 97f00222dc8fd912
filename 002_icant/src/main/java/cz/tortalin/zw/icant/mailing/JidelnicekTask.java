/*
 * Mails today's menu to the current diners. run, called on a Timer thread, delegates to
 * sendJidelnicek. That method looks up jdbc/CustomersDB through JNDI and collects the distinct
 * course texts served today into one body. It then reads the diners' addresses and sends that same
 * body to each through a single MailFunction. One connection serves both queries, and the finally
 * block closes it together with the last statement and result set.
 */
package cz.tortalin.zw.icant.mailing;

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

/**
 * Mail job built on TimerTask: the day's menu (jidlo, tchody) to every diner with no PlatnostDo
 * or the zero date, at the diner's StravnikEMail.
 */
public class JidelnicekTask extends TimerTask {
    private static final Log LOGGER = LogFactory.getLog(JidelnicekTask.class);
    private static final String mailServer = "mail.canteen.example";
    private static final String user = "mailer@canteen.example";
    private static final String password = "PASSWORD_PLACEHOLDER";

    /**
     * java.util.Timer calls this on its own thread. A RuntimeException escaping here would end
     * that thread and every later run, since sendJidelnicek catches only the two checked
     * exceptions.
     */
    @Override
    public void run() {
        sendJidelnicek();
    }

    /**
     * Composes today's menu and mails it once per diner. NamingException and SQLException are
     * only logged, never rethrown.
     */
    public void sendJidelnicek() {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        Context init_con = null;
        Context cntx = null;
        Connection con = null;

        try {
            init_con = new InitialContext();
            cntx = (Context)init_con.lookup("java:comp/env");
            DataSource ds = (DataSource)cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();

            pstm = con.prepareStatement("SELECT DISTINCT TCh.ChodTxt FROM jidlo J LEFT JOIN tchody TCh ON J.cid = TCh.Chod_Id WHERE J.Datum = ?");
            // Today is taken from the JVM clock and default time zone at the moment the task runs.
            pstm.setDate(1, new java.sql.Date(System.currentTimeMillis()));
            rs = pstm.executeQuery();
            // The heading is always present, so on a day with no menu rows every diner still gets
            // a mail with only this line.
            StringBuilder jidelnicek = new StringBuilder("Jidelnicek na dnesek:\n");
            while(rs.next()) {
                // Through the LEFT JOIN, a jidlo row without a matching course gives NULL, which
                // StringBuilder appends as the text null.
                jidelnicek.append(rs.getString("ChodTxt")).append('\n');
            }
            // Closed here because both variables are reused for the second query, and the finally
            // block sees only the last ones.
            rs.close();
            pstm.close();

            pstm = con.prepareStatement("SELECT TSS.StravnikEMail FROM tstravnici TS LEFT JOIN tstravnicistat TSS ON TS.Stravnik_Id = TSS.Stravnik_Id "
                    + "WHERE (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00')");
            rs = pstm.executeQuery();
            // Built after both queries, so mail.smtp.port is read at this moment. The LEFT JOIN
            // can return a diner once per tstravnicistat row, giving one mail per non-null
            // address.
            MailFunction mail = new MailFunction(mailServer,user,password);
            while(rs.next()) {
                // Each mail goes to the diner's own address; a diner without one gets none.
                if (rs.getString("StravnikEMail") != null) {
                    mail.sendMail("iCanteen - jidelnicek",jidelnicek.toString(),rs.getString("StravnikEMail"));
                }
            }
        } catch (NamingException namE) {
            LOGGER.error("Chyba pri odesilani jidelnicku", namE);
        } catch (SQLException sqlE) {
            LOGGER.error("Chyba pri odesilani jidelnicku", sqlE);
        } finally {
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
        }
    }

}
