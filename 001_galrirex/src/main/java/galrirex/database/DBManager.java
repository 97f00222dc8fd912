/*
 * Keeps one JDBC connection opened from a DataSource and creates plain and prepared statements on
 * it for callers. setDataSource opens the connection, so it has to run before any statement is
 * requested. getConnection later reopens it from the same data source when it finds it closed.
 * Statement getters log failures and return null instead of throwing.
 */
package galrirex.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DBManager {
  
  private DataSource dataSource;


  /**
   * Shared by every statement handed out, and replaced in place when getConnection finds it
   * closed.
   */
  private Connection connection;

  static Logger logger = Logger.getLogger(DBManager.class);

  

  /**
   * Returns null, after a fatal log entry, when the statement cannot be created, so callers must
   * check for null; the caller owns and closes the statement.
   */
  public Statement getStatement() {
    Statement statement;
    try {
      statement = getConnection().createStatement();
      return statement;
    } catch (SQLException e) {
      logger.fatal("Nebylo mozne vratit statement", e);
    }
    return null;
  }

  /**
   * Same null-on-failure rule as getStatement; the caller binds parameters on the result and
   * closes it.
   */
  public PreparedStatement getPreparedStatement(String query) {
    PreparedStatement pstm;
    try {
      pstm = getConnection().prepareStatement(query);
      return pstm;
    } catch (SQLException e) {
      logger.fatal("Nebylo mozne vratit prepared statement", e);
    }
    return null;
  }

/**
 * Binds each parameter at positions 1, 2, ... in list order, choosing the setter by an exact,
 * case-sensitive match on its type name, then returns the executeUpdate count. For example [int 5,
 * string "a"] gives setInt(1, 5) then setString(2, "a"). An unknown type name throws SQLException
 * before the update runs.
 */
@Deprecated
  public int doPreparedStatement(String query, List<SQLParam> params) throws SQLException {
    String base;
	    	
    int paramIndex = 0;
    PreparedStatement pstm = getConnection().prepareStatement(query);
    try {
      for (SQLParam actualParam : params) {
        paramIndex++;
        base = actualParam.getDataType();
        if (0 == base.compareTo("boolean")) {
          pstm.setBoolean(paramIndex, actualParam.getBooleanValue());
        } else if (0 == base.compareTo("byte")) {
          pstm.setByte(paramIndex, actualParam.getByteValue());
        } else if (0 == base.compareTo("char")) {
          pstm.setString(paramIndex, actualParam.getStringValue());
        } else if (0 == base.compareTo("short")) {
          pstm.setShort(paramIndex, actualParam.getShortValue());
        } else if (0 == base.compareTo("int")) {
          pstm.setInt(paramIndex, actualParam.getIntValue());
        } else if (0 == base.compareTo("long")) {
          pstm.setLong(paramIndex, actualParam.getLongValue());
        } else if (0 == base.compareTo("float")) {
          pstm.setFloat(paramIndex, actualParam.getFloatValue());
        } else if (0 == base.compareTo("double")) {
          pstm.setDouble(paramIndex, actualParam.getDoubleValue());
        } else if (0 == base.compareTo("string")) {
          pstm.setString(paramIndex, actualParam.getStringValue());
        } else {

          throw new SQLException("Chybny typ promenne" + actualParam.getDataType());

        }
        base = null;
      }
      return pstm.executeUpdate();
    } finally {
      // The statement is closed on every path, also when a parameter cannot be bound.
      try {
        pstm.close();
      } catch (SQLException e) {
      }
    }
  }

  /**
   * Needs a scrollable result set: jumps to the last row, reads its number, then rewinds before
   * the first row. Three rows give 3 and an empty set gives 0; -1 comes back when a cursor call
   * throws.
   */
  public static int getResultSetSize(ResultSet resultSet) {
    int size = -1;
    try {
      resultSet.last();
      size = resultSet.getRow();
      resultSet.beforeFirst();
      return size;
    } catch (SQLException e) {
      return size;
    }
  }

 
    
  /**
   * Hands back the cached connection while open; a closed one is swapped for a fresh one from the
   * data source. On failure it logs through java.util.logging and returns null.
   */
  private Connection getConnection() {
    try {
      if( connection.isClosed() )
      {
        logger.warn("Spojeni bylo uzavreno, získávám nove");
        connection =dataSource.getConnection();
      }
      else
        return connection;
    } catch (SQLException ex) {
      java.util.logging.Logger.getLogger(DBManager.class.getName()).log(Level.SEVERE, null, ex);
      return null;
    }  
    
    return connection;
  }

  public void setDataSource(DataSource dataSource) {
    this.dataSource = dataSource;
    try {
      // If this fails, the error is only logged and the earlier connection value stays.
      this.connection = dataSource.getConnection();
    } catch (SQLException ex) {
      java.util.logging.Logger.getLogger(DBManager.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  public DataSource getDataSource() {
    return dataSource;
  }
}
