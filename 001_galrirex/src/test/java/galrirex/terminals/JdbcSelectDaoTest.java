/*
 * Tests credit and monthly spending of JdbcSelectDao for diner 1601, who has one payment of 100 of
 * payment type 1601. setUp first deletes the 1600-1699 range in every table it fills, so the
 * fixed-key inserts do not collide with earlier runs.
 */
package galrirex.terminals;

import static galrirex.terminals.TestData.*;
import static org.junit.Assert.assertEquals;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Kredit a mesicni spotreba stravnika 1601 (100 Kc zaplaceno) pres JdbcSelectDao; data 1600-1699.
 */
public class JdbcSelectDaoTest {

    @Before
    public void setUp() {
        clean(1600, 1699);
        for (String d : new String[]{"tcenik WHERE Chod_Id", "tplatby WHERE Stravnik_Id", "tuzaverka WHERE Stravnik_Id",
            "tdruhplatby WHERE DruhPlatby_Id"}) {
            DB.update("DELETE FROM " + d + " BETWEEN 1600 AND 1699");
        }
        diner(1601, "H1600001", 0);
        DB.update("INSERT INTO tdruhplatby VALUES (1601, 1)");
        DB.update("INSERT INTO tplatby VALUES (1601, 1601, 100)");
    }

    @Test
    public void creditTakesDinersOwnLatestClosing() {
        // novejsi uzaverka jineho stravnika (1699) nesmi vytlacit tu stravnika 1601
        DB.update("INSERT INTO tuzaverka VALUES (1601, CURDATE() - INTERVAL 60 DAY, 10), (1601, CURDATE() - INTERVAL 30 DAY, 50), "
                + "(1699, CURDATE() - INTERVAL 1 DAY, 999)");
        JdbcSelectDao dao = CTX.getBean(JdbcSelectDao.class);
        assertEquals(150.0, dao.getCredit(1601, false), 0.001);
        assertEquals(150.0, dao.getCredit(1601, true), 0.001);
    }

    @Test
    public void monthlySpendingCoversWholeMonthAfterShorterOne() {
        DB.update("INSERT INTO tchody (Chod_Id, ChodTxt) VALUES (1601, 'Obed')");
        // Price row for meal 1601 from 2000-01-01 with no end date; each order below counts one
        // piece in KusuC1 and none in KusuC2.
        DB.update("INSERT INTO tcenik VALUES (1601, 1601, '2000-01-01', NULL, 40, 60, 1, 99)");
        DB.update("UPDATE tstravnici SET PlatnostOd = '2000-01-01' WHERE Stravnik_Id = 1601");
        for (String datum : new String[]{"2027-02-28", "2027-03-01", "2027-03-31", "2027-04-01"}) {
            DB.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Chod_Id, Datum, Platne, Kusu, KusuC1, KusuC2) "
                    + "VALUES (1601, 1601, 1601, ?, 0, 1, 1, 0)", datum);
        }
        // jedno spojeni, jehoz dnesek je 15. brezna 2027 (po unoru s 28 dny)
        SingleConnectionDataSource ds = new SingleConnectionDataSource(DataSourceUtils.getConnection(CTX.getBean(DataSource.class)), false);
        new JdbcTemplate(ds).execute("SET timestamp = UNIX_TIMESTAMP('2027-03-15 12:00:00')");
        JdbcSelectDao dao = new JdbcSelectDao();
        dao.setDataSource(ds);
        // Only the orders of 2027-03-01 and 2027-03-31 fall in March, 2 × 40 = 80. The February 28
        // and April 1 orders check that the month runs its full 31 days even after a 28-day
        // February.
        assertEquals(80.0, dao.getMesicniSpotreba(1601), 0.001);
        // Closes the single connection taken from the pool.
        ds.destroy();
    }
}
