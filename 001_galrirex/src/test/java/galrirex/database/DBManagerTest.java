/*
 * Tests DBManager.doPreparedStatement against rtr_terminals rows 3900-3999, which setUp deletes
 * first so that reruns start empty. Each SQLParam carries a type name that selects how its value
 * is bound. All known names must bind in list order, and an unknown name must raise an
 * SQLException that names it.
 */
package galrirex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class DBManagerTest {

    private DBManager db;

    @Before
    public void setUp() throws SQLException {
        db = new ClassPathXmlApplicationContext("classpath:beans.xml").getBean(DBManager.class);
        Statement stm = db.getStatement();
        stm.executeUpdate("DELETE FROM rtr_terminals WHERE ID BETWEEN 3900 AND 3999");
        stm.close();
    }

    @Test
    public void doPreparedStatementBindsEveryTypeInOrder() throws SQLException {
        int rows = db.doPreparedStatement("INSERT INTO rtr_terminals (ID, instanceNumber, Adress, Type, Mode,"
                + " hasGraphicalDisplay, place_id, configuration) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                Arrays.asList(new SQLParam("int", 3950), new SQLParam("long", 3950L),
                        new SQLParam("short", (short) 7), new SQLParam("byte", (byte) 24),
                        new SQLParam("double", 12.0), new SQLParam("boolean", true),
                        new SQLParam("float", 3.0f), new SQLParam("string", "S,O")));
        assertEquals(1, rows);
        db.doPreparedStatement("UPDATE rtr_terminals SET configuration = ? WHERE ID = ?",
                Arrays.asList(new SQLParam("char", 'V'), new SQLParam("int", 3950)));

        Statement stm = db.getStatement();
        ResultSet rs = stm.executeQuery("SELECT * FROM rtr_terminals WHERE ID = 3950");
        assertTrue(rs.next());
        assertEquals(3950, rs.getInt("instanceNumber"));
        assertEquals(7, rs.getInt("Adress"));
        assertEquals(24, rs.getInt("Type"));
        assertEquals(12, rs.getInt("Mode"));
        assertTrue(rs.getBoolean("hasGraphicalDisplay"));
        assertEquals(3, rs.getInt("place_id"));
        assertEquals("V", rs.getString("configuration"));
        stm.close();

        try {
            // "date" is not among the bound type names, so the call must throw an SQLException
            // whose message contains it.
            db.doPreparedStatement("UPDATE rtr_terminals SET Mode = ? WHERE ID = 3950",
                    Arrays.asList(new SQLParam("date", "2024-01-01")));
            fail("an unknown type must be refused");
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("date"));
        }
    }
}
