/*
 * Handles one chip read at a meal-issuing terminal. doAction runs the inherited checks, looks up
 * the reader's order through hasUserOrdered, and maps the MealOrder status to a display segment,
 * display text, beep character and return code. An order is issued through requestMeal only when
 * its status is outside -99, -3, -2 and -1, and its beep count is then read from the database by
 * getMealBeep. nullData puts the per-read state back to the defaults the constructor sets, so it
 * is meant to run between reads.
 */
package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import galrirex.termutils.Display;
import galrirex.termutils.MealOrder;
import galrirex.util.StringConvertor;

public class TerminalVydej extends TerminalBase implements TerminalCommonInterface {

    private static final String terminalName = "Výdejní";

    /**
     * Vydejni terminal.
     *
     * @param type typ terminalu
     * @param hasTerminalGraphicalDisplay podporuje terminal graficky display?
     * @param id ident číslo
     * @param vol požadovaná hlasitost
     */
    public TerminalVydej(int adr, int type, boolean hasTerminalGraphicalDisplay,
            int placeID, int id, int ra, String vol) {

        // Per-read state starts as nullData leaves it: no answer, beep '1', a fresh MealOrder and
        // a fresh Display, so doAction can use them before any reset.
        this.setHasAnswer(false);

        this.adress = adr;
        this.type = type;
        this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
        this.placeID = placeID;
        this.terminal_id = id;
        this.resetLockedTerminalAfter = ra;
        this.setMealBeep('1');
        this.setMealOrder(new MealOrder(0, 0));
        this.setDisplay(new Display());

        this.setVolume(vol);

    }

    /**
     * Sets order status 0 so the next switch does not see the previous read's result.
     * Display.nullDisplay keeps its last position. An exception is only logged, so a failed reset
     * leaves the later fields unchanged.
     */
    @Override
    public void nullData() {
        try {
            this.setHasAnswer(false);
            this.setChipCode(null);
            this.setStrReader(null);
            this.setTempDisplayText(null);
            this.setUser(null);
            this.setMealBeep('1');
            this.getMealOrder().setStatus(0);
            this.getDisplay().nullDisplay();

        } catch (Exception e) {
            LOGGER.fatal("!!!!! Chyba nulovani dat terminalu !!!!!");
        }
    }

    @Override
    public int doAction(byte[] byteBuffer) {
        // Each check returns 1 to continue; any other value goes straight back to the caller, so
        // the order lookup runs only after every check passes.
        int pchk = this.basePrimaryCheck(byteBuffer);
        if (pchk != 1) {
            return pchk;
        }

        int smess = this.sendMessesIgnoreVolume();
        // Stops only when the result is -2 and the reader string is "01"; a -2 from any other
        // reader falls through to the extended check.
        if (smess == -2 && this.getStrReader().compareTo("01") == 0) {
            return smess;
        }

        int echk = this.extendedPrimaryCheck();
        if (echk != 1) {
            return echk;
        }

        // The switch reads its status from the shared MealOrder, so this lookup must run first. A
        // status of 0, as nullData leaves it, also falls into the default branch.
        this.hasUserOrdered(this.getChipID());

        /* vyhodnoceni objednane veci */
        switch (this.getMealOrder().getStatus()) {
            case -99:                   // systemova chyba
                this.setSegment((byte) 0x1D);
                LOGGER.info(this.getTerminalID() + " "
                        + "*Vydej* StrID: "
                        + this.getUser().getId()
                        + " || " + "Syst. chyba");
                this.setTempDisplayText("Syst. chyba");
                this.setMealBeep('F');
                this.setInformationDisplay();
                // A system error is the only outcome that returns -1. Refusals return 0 and an
                // issued meal returns 1.
                return -1;
            case -3:  // jine vydejna
                this.setSegment((byte) 0x0B);
                LOGGER.info(this.getTerminalID() + " "
                        + "*Vydej* StrID: "
                        + this.getUser().getId()
                        + " || " + "Jiny terminal");
                this.setTempDisplayText("Jiný terminál");
                this.setMealBeep('F');
                this.setInformationDisplay();
                return 0;
            case -2:  // uz vydano
                this.setSegment((byte) 0x0F);
                this.setTempDisplayText("Už vydáno");
                LOGGER.info(this.getTerminalID() + " "
                        + "*Vydej* StrID: "
                        + this.getUser().getId()
                        + " || " + "Uz vydano");

                this.setMealBeep('F');
                this.setInformationDisplay();
                // The meal name is written to position 1 after setInformationDisplay because
                // TerminalVydejPrivate's override clears the display first and would erase it.
                this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(this.getMealOrder().getMealName()), 1);
                return 0;

            case -1:     // neobjednano
                this.setSegment((byte) 0x00);
                this.setTempDisplayText("NEOBJEDNÁNO");
                LOGGER.info(this.getTerminalID() + " "
                        + "*Vydej* StrID: "
                        + this.getUser().getId()
                        + " || " + "NEOBJEDNANO");
                this.setMealBeep('F');
                this.setInformationDisplay();
                return 0;

            default:
                LOGGER.info(this.getTerminalID() + " "
                        + "*Vydej* StrID: "
                        + this.getUser().getId()
                        + " || " + "Vydavam ObjId:" + this.getMealOrder().getOrderNumber());
                // The beep is looked up before the display is built, so a subclass display that
                // reads getMealBeep shows it. A failed query yields 'F', the same beep as a
                // refusal.
                this.setMealBeep(this.getMealBeep(this.getMealOrder().getOrderNumber()));
                this.requestMeal(this.getMealOrder().getOrderNumber());
                this.setInformationDisplay();
                return 1;
        }
    }

    protected char getMealBeep(int objednavka) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            // Joins this terminal's meals to the order by meal id; only the first matching row's
            // moreBeep is used.
            rs = stm.executeQuery("SELECT moreBeep FROM rtr_meals LEFT JOIN tobjednavky ON rtr_meals.meal_id = tobjednavky.chod_id "
                    + "WHERE Objednavka_Id = " + objednavka + " AND rtr_meals.terminal_id= " + this.getTerminalID());

            if (!rs.next()) { // nenalezeno nic v db
                LOGGER.info(this.getTerminalID() + " " + "Nezjisten pocet piskani-nastavuje se na 1");
                rs.close();
                return '1';
            }
            // 0x30 is ASCII '0', so moreBeep 2 gives the character '2'.
            return (char) (0x30 + rs.getInt("moreBeep")); // cislice piskani

        } catch (SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return 'F';
        } finally {
            // Closes the result set and the statement obtained for this call, and swallows close
            // errors so they cannot replace the returned beep.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
            try {
                stm.close();
            } catch (SQLException e) {
            }
        }
    }

    @Override
    public String getTerminalName() {
        return terminalName;
    }

}
