/*
 * Drives a classical terminal whose keypad covers up to six days, a week toggle, course stepping
 * and meal-category filters. decodeLastButtonTouched maps each key code to an internal button
 * number and sets the requested day, course number, week offset or filter flags (through init with
 * five flags), plus a display label. Course stepping calls existsCenik, which queries the price
 * list, so the course only advances to numbers priced for the current user's category. Several
 * branches compare against the previous button code before overwriting it, so the stored code must
 * reflect the prior press.
 */
package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TerminalClassicalMeals extends TerminalClassical
{
    /* NÁZEV TERMINÁLU */
    private static final String terminalName = "ClassicalMl";
    
    /**
     * Passes all arguments to TerminalClassical unchanged; this class adds no instance state of
     * its own.
     */
    public TerminalClassicalMeals(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int impliciteWeek, int id, int ra, String vol, String configuration)
    {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, impliciteWeek, id, ra, vol, configuration);
    }

    /**
     * @param lastButtonTouched - posledni stisknute tlacitko
     * 
     * tato metoda rozsifruje posledni stisknute tlacitko na terminalu
     */
    @Override
    protected void decodeLastButtonTouched(String lastButtonTouched) 
    {   
        /* 00 */
        if (lastButtonTouched.equalsIgnoreCase("00"))
        {
            // Keys 01–06 record 1–6 and keys 0a–0e record 11–15, each pair pointing at the same
            // day with course 1; only the recorded code tells the two rows apart.
            this.setLastButtonTouched(0);
        }
        /* 01 */
        else if (lastButtonTouched.equalsIgnoreCase("01"))
        {
            this.setLastButtonTouched(1);
            this.requestedDayNumber = 1;
            this.chodNumber = 1;
        }
        /* 02 */
        else if (lastButtonTouched.equalsIgnoreCase("02"))
        {
            this.setLastButtonTouched(2);
            this.requestedDayNumber = 2;
            this.chodNumber = 1;
        }
        /* 03 */
        else if (lastButtonTouched.equalsIgnoreCase("03"))
        {
            this.setLastButtonTouched(3);
            this.requestedDayNumber = 3;
            this.chodNumber = 1;
        }
        /* 04 */
        else if (lastButtonTouched.equalsIgnoreCase("04"))
        {
            this.setLastButtonTouched(4);
            this.requestedDayNumber = 4;
            this.chodNumber = 1;
        }
        /* 05 */
        else if (lastButtonTouched.equalsIgnoreCase("05"))
        {
            this.setLastButtonTouched(5);
            this.requestedDayNumber = 5;
            this.chodNumber = 1;
        }
        /* 06 */ 
        else if (lastButtonTouched.equalsIgnoreCase("06"))
        {
            /**
             * SOBOTA
             */
            if (gs.isWeekends())
            {
                // Saturday is selectable only when the global setting allows weekends; otherwise
                // 06 is recorded as 0 and no day changes.
                this.setLastButtonTouched(6);
                this.requestedDayNumber = 6;
                this.chodNumber = 1;
            }
            else
            {
                this.setLastButtonTouched(0);
            }
        }
        /* 0a */
        else if (lastButtonTouched.equalsIgnoreCase("0a"))
        {
            this.setLastButtonTouched(11);
            this.requestedDayNumber = 1;
            this.chodNumber = 1;
        }
        /* 0b */
        else if (lastButtonTouched.equalsIgnoreCase("0b"))
        {
            this.setLastButtonTouched(12);
            this.requestedDayNumber = 2;
            this.chodNumber = 1;
        }
        /* 0c */
        else if (lastButtonTouched.equalsIgnoreCase("0c"))
        {
            this.setLastButtonTouched(13);
            this.requestedDayNumber = 3;
            this.chodNumber = 1;
        }
        /* 0d */
        else if (lastButtonTouched.equalsIgnoreCase("0d"))
        {
            this.setLastButtonTouched(14);
            this.requestedDayNumber = 4;
            this.chodNumber = 1;
        }
        /* 0e */
        else if (lastButtonTouched.equalsIgnoreCase("0e"))
        {
            this.setLastButtonTouched(15);
            this.requestedDayNumber = 5;
            this.chodNumber = 1;
        }
        /* 0f */
        else if (lastButtonTouched.equalsIgnoreCase("0f"))
        {
            this.setLastButtonTouched(16);
            
            // The week offset wraps at 2 for impliciteWeek below 10, else at 4; weekNumber 1 with
            // impliciteWeek 3 becomes 2 % 2 = 0.
            weekNumber++;
            if (impliciteWeek < 10)
            {
                weekNumber = weekNumber % 2;
            }
            else
            {
                weekNumber = weekNumber % 4;
            }
        }
        /* 1a */
        else if (lastButtonTouched.equalsIgnoreCase("1a"))
        {
            this.requestedDayNumber = 1;
            // The course advances only on a repeated press of this key, only while the course is
            // between 2 and 7, and only if existsCenik finds a price for the next course;
            // otherwise it restarts at 2. With course 3 priced and course 4 not, repeated presses
            // give 2, 3, 2, 3. The highest course reachable is 8, after which the next press
            // returns to 2.
            if (chodNumber > 1 && chodNumber < 8  && (this.getLastButtonTouched() == 21) && existsCenik(chodNumber + 1))
            {
                chodNumber = chodNumber + 1;
            }
            else
            {
                chodNumber = 2;
            }
            
            // Recorded after the check, so the next press can see that this key came last.
            this.setLastButtonTouched(21);
        }
        /* 1b */
        else if (lastButtonTouched.equalsIgnoreCase("1b"))
        {
            this.requestedDayNumber = 2;
            if (chodNumber > 1 && chodNumber < 8 && (this.getLastButtonTouched() == 22) && existsCenik(chodNumber + 1))
            {
                chodNumber = chodNumber + 1;
            }
            else
            {
                chodNumber = 2;
            }
            
            this.setLastButtonTouched(22);
        }
        /* 1c */
        else if (lastButtonTouched.equalsIgnoreCase("1c"))
        {
            this.requestedDayNumber = 3;
            if (chodNumber > 1 && chodNumber < 8 && (this.getLastButtonTouched() == 23) && existsCenik(chodNumber + 1))
            {
                chodNumber = chodNumber + 1;
            }
            else
            {
                chodNumber = 2;
            }
            
            this.setLastButtonTouched(23);
        }
        /* 1d */
        else if (lastButtonTouched.equalsIgnoreCase("1d"))
        {
            this.requestedDayNumber = 4;
            if (chodNumber > 1 && chodNumber < 8 && (this.getLastButtonTouched() == 24) && existsCenik(chodNumber + 1))
            {
                chodNumber = chodNumber + 1;
            }
            else
            {
                chodNumber = 2;
            }
            
            this.setLastButtonTouched(24);
        }
        /* 1e */
        else if (lastButtonTouched.equalsIgnoreCase("1e"))
        {
            this.requestedDayNumber = 5;
            if (chodNumber > 1 && chodNumber < 8 && (this.getLastButtonTouched() == 25) && existsCenik(chodNumber + 1))
            {
                chodNumber = chodNumber + 1;
            }
            else
            {
                chodNumber = 2;
            }
            
            this.setLastButtonTouched(25);
        }
        /* 1f */
        else if (lastButtonTouched.equalsIgnoreCase("1f"))
        {
            this.setLastButtonTouched(26);
        }
        /* 2a */
        else if (lastButtonTouched.equalsIgnoreCase("2a"))
        {
            this.setLastButtonTouched(31);
            // Each filter key passes a fixed five-flag pattern to init and stores a label for the
            // display; 2a sets all five flags.
            init("true", "true", "true", "true", "true");
            this.setTempDisplayText("Vse");
        }
        /* 2b */
        else if (lastButtonTouched.equalsIgnoreCase("2b"))
        {
            this.setLastButtonTouched(32);
            init("true", "false", "false", "false", "false");
            this.setTempDisplayText("Snidane");
        }
        /* 2c */
        else if (lastButtonTouched.equalsIgnoreCase("2c"))
        {
            this.setLastButtonTouched(33);
            init("false", "false", "true", "false", "false");
            this.setTempDisplayText("Obedy");
        }
        /* 2d */
        else if (lastButtonTouched.equalsIgnoreCase("2d"))
        {
            this.setLastButtonTouched(34);
            init("false", "false", "false", "false", "true");
            this.setTempDisplayText("Vecere");
        }
        /* 2e */
        else if (lastButtonTouched.equalsIgnoreCase("2e"))
        {
            //tlacitkem prepinam mezi zakuskami a svacinami
            if ((this.getLastButtonTouched() == 35) && numberOfButtonTouched == 1)
            {
                // A second consecutive 2e press (previous code 35 with count 1) switches to
                // Zakusky and clears the count, so a third press goes back to Svaciny. After any
                // other key, the first press gives Svaciny.
                init("false", "false", "false", "true", "false");
                this.setTempDisplayText("Zakusky");
                numberOfButtonTouched = 0;
            }
            else
            {
                init("false", "true", "false", "false", "false");                
                this.setTempDisplayText("Svaciny");
                numberOfButtonTouched = 1;
            }
            
            this.setLastButtonTouched(35);
        }
        /* 2f */
        else if (lastButtonTouched.equalsIgnoreCase("2f"))
        {
            this.setLastButtonTouched(36);
        }
        /* neznama klavesa nic nedela, jako 00 */
        else
        {
            this.setLastButtonTouched(0);
        }
    }
    
    /* VRACÍ TRUE POKUD EXISTUJE CENÍK PRO AKTUÁLNÍ KATEGORII UŽIVATELE PRO DANY CISLO CHODU */
    protected boolean existsCenik(int number)
    {
        // Starts at false, which is also the result when the query fails or returns no row.
        boolean result = false;
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        
        try 
        {
            // Counts price-list rows, joined to their course, for the user's category and the
            // given course number. Only prices whose validity end is today or later, or not set,
            // are kept. getUser() must be non-null, because the category is read from it.
            rs = stm.executeQuery ("" +
                                    "SELECT count(*) as pocet " +
                                    "FROM tcenik " +
                                    "JOIN tchody ON tchody.chod_id = tcenik.chod_id " +
                                    "WHERE tcenik.kategorie_id = " + this.getUser().getKategorie() + " " +
                                    "AND ((tcenik.platnostcenydo >= CURDATE()) OR (tcenik.platnostcenydo IS NULL)) " +
                                    "AND CisloChodu = " + number);

            if (rs.next())
            {           
                // Any count above zero means a price exists; several matching rows count the same
                // as one.
                result = rs.getInt("pocet") > 0;
            }            
        }
        catch (SQLException ex)
        {
            // A failed query is logged and yields false, so course stepping in
            // decodeLastButtonTouched falls back to course 2.
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost." , ex);
        }
        finally
        {
            // Closes the result set and the statement in finally, so both are closed whether or
            // not the query failed; close errors are ignored, so the computed result is still
            // returned.
            try 
            {
                if (rs != null)
                    rs.close();                                     
            } 
            catch(SQLException e) 
            {                               
            }
            rs = null;
            try 
            {
                stm.close();                                     
            } 
            catch(SQLException e) 
            {                               
            }
            stm = null;
        }
        
        return result;
    }
    
    /**
     * Returns the fixed label "ClassicalMl".
     */
    @Override
    public String getTerminalName()
    {
        return terminalName;
    }
}
