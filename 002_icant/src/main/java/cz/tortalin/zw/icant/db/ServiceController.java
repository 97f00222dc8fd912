/*
 * Recalculates meal prices for orders whose piece count no longer matches the sum of its two split
 * counts, handing each such diner and day to Donation.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.functions.Donation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ServiceController {   
    
     public String prepocetDotaciAction() {        
        Context cntx = null;
        ResultSet rs = null;
        Context init_con = null;
        DataSource ds = null;
        Connection con = null;
        Statement stm = null;
        try {            
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            stm = con.createStatement();          
            // Picks rows where kusu differs from kusuC1 + kusuC2, e.g. kusu 3 with 1 and 1. DATE()
            // drops the time part, so onDatum holds only the day.
            String sql = "select stravnik_id, DATE(datum) as onDatum from tobjednavky where kusu <> (kusuC1+kusuC2) "; 
            // One Donation instance serves every row, so a diner with several mismatched rows on
            // one day gets one rewritePrices call per row.
            Donation don = new Donation();
            rs = stm.executeQuery(sql);            
            while( rs.next() ) {
                don.rewritePrices(rs.getInt("stravnik_id"), rs.getString("onDatum"));
            }            
            // A JSF action returning null keeps the current view. Errors also return null, so the
            // caller cannot tell success from failure.
            return null;
        } catch( NamingException namE ) {
            // Failures go to standard output, not to a logger, and an SQLException inside the loop
            // stops processing of the remaining rows.
            System.out.println("Chyba při převzetí z burzy . " + namE);
            return null;
        } catch( SQLException sqlE ) {
            System.out.println("Chyba při převzetí z burzy . " + sqlE);
            return null;
        } finally {
            if( rs != null ) {
                try {
                    rs.close();
                } catch( SQLException ignore ) { }
            }
            if( stm != null ) {
                try {
                    stm.close();
                } catch( SQLException ignore ) { }
            }
            if( con != null ) {
                try {
                    con.close();
                } catch( SQLException ignore ) { }
            }
            if( cntx != null ) {
                try {
                    cntx.close();
                } catch( Exception ignore ) { }
            }
        }
    }
}
