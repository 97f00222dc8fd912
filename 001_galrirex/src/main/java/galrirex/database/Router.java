/*
 * Builds the list of terminal objects for one instance number from the rtr_terminals table. Each
 * row, in address order, becomes a terminal class chosen by its Type column. The row's address,
 * type, display flag, place and ID are passed to it, together with the resetAfter and volume given
 * to the constructor. Some types also receive Mode and a configuration value. The DBManager
 * reference is dropped after the first getTerminalAdresses call, so each Router builds its list
 * once.
 */
package galrirex.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import galrirex.terminals.TerminalClassical;
import galrirex.terminals.TerminalClassicalAlternativeMask;
import galrirex.terminals.TerminalClassicalBonap;
import galrirex.terminals.TerminalClassicalMeals;
import galrirex.terminals.TerminalClassicalServery;
import galrirex.terminals.TerminalClassicalSpecial;
import galrirex.terminals.TerminalCommonInterface;
import galrirex.terminals.TerminalDochazkaMarkTime;
import galrirex.terminals.TerminalFake;
import galrirex.terminals.TerminalInformacni;
import galrirex.terminals.TerminalInformacniNoLimit;
import galrirex.terminals.TerminalInformacniNoLimitPrivate;
import galrirex.terminals.TerminalInformacniPrivate;
import galrirex.terminals.TerminalMinutka;
import galrirex.terminals.TerminalMinutkaPrivate;
import galrirex.terminals.TerminalObjednavka;
import galrirex.terminals.TerminalObjednavkaMoreMesses;
import galrirex.terminals.TerminalObjednavkaPrinter;
import galrirex.terminals.TerminalOrbisPristupAreal;
import galrirex.terminals.TerminalOrbisPristupKlub;
import galrirex.terminals.TerminalOrbisPristupOrganizatori;
import galrirex.terminals.TerminalOrbisStrip2Chip;
import galrirex.terminals.TerminalPevi;
import galrirex.terminals.TerminalVydej;
import galrirex.terminals.TerminalVydejPrint;
import galrirex.terminals.TerminalVydejPrintNextDay;
import galrirex.terminals.TerminalVydejPrivate;

public class Router {

    static Logger logger = Logger.getLogger(Router.class);
  /**
   * Set to null in the finally block of getTerminalAdresses, so a Router supports a single call to
   * that method.
   */
  private DBManager dbmanager;
  private int instanceNumber;
  /**
   * resetAfter and volume are passed unchanged to every terminal constructor except
   * TerminalFake's.
   */
  private int resetAfter;
  
  private String volume;
  public Router(DBManager db, int instanceNumber, int resetAfterValue, String volumeValue) {
    this.dbmanager = db;
    this.instanceNumber = instanceNumber;
    resetAfter = resetAfterValue;
    volume = volumeValue;
  }

  /**
   * Returns the terminals in address order; the list is empty when no statement can be obtained or
   * no row matches. Rows are read until the first SQLException.
   */
  public List<TerminalCommonInterface> getTerminalAdresses() {
    // Default configuration string for the classical types (2 and 21 to 25). It is overwritten by
    // any row with a non-null configuration and not reset between rows. So if a type 2 row sets
    // "X" and a later type 21 row has null, the type 21 terminal also gets "X".
    String configuration = "S,Sd,O,So,V";
    List<TerminalCommonInterface> adresses = new ArrayList<TerminalCommonInterface>();
    Statement stm = this.dbmanager.getStatement();
    if (stm == null) {
      // getStatement has already logged why there is no statement; no terminal is built.
      return adresses;
    }
    ResultSet rs;
    try {
      // Only rows whose instanceNumber equals this Router's are read. The ORDER BY makes the list
      // order follow the address column.
      rs = stm.executeQuery("SELECT * FROM rtr_terminals WHERE instanceNumber = " + this.instanceNumber + " ORDER BY Adress");
      rs.beforeFirst();
      while (rs.next()) {

        logger.info("Pridavam terminal s adresou: " + rs.getString("adress") + " - typ " + rs.getInt("Type"));
        // The Type column selects the class. A type value with no case here adds nothing to the
        // list and produces no error; only the info line above records the row.
        switch (rs.getInt("Type")) {
          case 0:
            // Type 0 builds its terminal without reading any column of the row.
            adresses.add(new TerminalFake());
            break;
          case 1:
            // Types 1 and 13 both build TerminalVydej with the same arguments.
            adresses.add(new TerminalVydej(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
            break;
          case 2:
            // The classical types read Mode and a configuration string; a null configuration
            // leaves the current value in place.
            if (rs.getString("configuration") != null) {
              configuration = rs.getString("configuration");
            }
            adresses.add(new TerminalClassical(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration));
            break;
          case 3:
            adresses.add(new TerminalInformacni(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
            break;
          case 4:
            // Types 4 and 41 read configuration as a boolean order-type flag, which stays true
            // when the column is null.
            boolean orderType = true;
            if (rs.getString("configuration") != null) {
              orderType = rs.getBoolean("configuration");
            }
            adresses.add(new TerminalMinutka(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume, orderType));
            break;
          case 5:
            adresses.add(new TerminalObjednavka(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
            break;
          case 6:
            adresses.add(new TerminalObjednavkaMoreMesses(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
            break;
          case 7:
                adresses.add(new TerminalObjednavkaPrinter(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
                break;
          case 11:
            adresses.add(new TerminalVydejPrint(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
            break;
          case 12:
            adresses.add(new TerminalVydejPrivate(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
            break;
          case 13:
            adresses.add(new TerminalVydej(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
            break;
          case 14:
            adresses.add(new TerminalVydejPrintNextDay(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
            break;
            
          case 21:
            if (rs.getString("configuration") != null) {
              configuration = rs.getString("configuration");
            }
            adresses.add(new TerminalClassicalServery(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration));
            break;
          case 22:
            if (rs.getString("configuration") != null) {
              configuration = rs.getString("configuration");
            }
            adresses.add(new TerminalClassicalAlternativeMask(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration));
            break;
          case 23:
            if (rs.getString("configuration") != null) {
              configuration = rs.getString("configuration");
            }
            adresses.add(new TerminalClassicalMeals(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration));
            break;
          case 24:
            if (rs.getString("configuration") != null) {
              configuration = rs.getString("configuration");
            }
            adresses.add(new TerminalClassicalBonap(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration));
            break;
          case 25:
            if (rs.getString("configuration") != null) {
              configuration = rs.getString("configuration");
            }
            adresses.add(new TerminalClassicalSpecial(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration));
            break;
            
          case 31:
            adresses.add(new TerminalInformacniNoLimit(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
            break;
          case 32:
            adresses.add(new TerminalInformacniPrivate(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
            break;
          case 41:
            boolean orderTypePrivate = true;
            if (rs.getString("configuration") != null) {
              orderTypePrivate = rs.getBoolean("configuration");
            }
            adresses.add(new TerminalMinutkaPrivate(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume, orderTypePrivate));
            break;
            case 100:
                adresses.add(new TerminalDochazkaMarkTime(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
                break;
            
          case 311:
                adresses.add(new TerminalInformacniNoLimitPrivate(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
                break;
          case 1024:
                // Type 1024 and the 1050 to 1053 range pass Mode but no configuration.
                adresses.add(new TerminalPevi(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                    rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume));
                break;
                    
            case 1050:
             adresses.add(new TerminalOrbisPristupAreal(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                     rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume));
             break;
            case 1051:
             adresses.add(new TerminalOrbisPristupOrganizatori(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                     rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume));
             break;
            case 1052:
             adresses.add(new TerminalOrbisPristupKlub(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                     rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume));
             break;
            case 1053:
             adresses.add(new TerminalOrbisStrip2Chip(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"),
                     rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume));
             break;                    
        }

      }

      rs.close();

    } catch (SQLException ex) {
      // The terminals added before the failure are still returned, so the caller can receive a
      // partial list.
      logger.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
    } finally {
      rs = null;
      // Clearing the manager here is what limits each Router to one call of this method.
      dbmanager = null;
      try {
        // Closing the statement also closes any result set it still holds open; a failure while
        // closing is ignored.
        stm.close();
      } catch (SQLException sqlEx) {
      }
      stm = null;
    }
    return adresses;
  }
}
