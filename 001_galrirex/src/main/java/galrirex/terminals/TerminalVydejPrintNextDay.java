/*
 * Variant of TerminalVydej that issues the order for the nearest later day with an approved menu
 * and marks issued reads as printable. doAction first clears the printable flag and runs the same
 * checks. It then calls getNextSpecifiedJidelnicek, which returns the day offset passed to
 * hasUserOrdered and stores that day's date in dateNext. The status switch gives the same outcomes
 * as the parent's, and only the issue branch sets the flag that isPrinteable reports. nullData
 * also clears the flag.
 */
package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;

import galrirex.util.StringConvertor;

public class TerminalVydejPrintNextDay extends TerminalVydej {

    private static final String terminalName = "VýdejníTisk";
    /**
     * True only after a doAction that reached the issue branch. Early returns and refusals leave
     * it false.
     */
    private boolean printable = false;
    /**
     * Date text of the menu day found by the last lookup, taken as the query returned it, or
     * "2000-01-01" when none was found or the query failed.
     */
    private String dateNext;

    public TerminalVydejPrintNextDay(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol) {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol);
    }

    @Override
    public void nullData() {
        super.nullData();
        printable = false;
    }

    @Override
    public int doAction(byte[] byteBuffer) {

        // Cleared before the checks so a read that returns early cannot report the previous read
        // as printable.
        printable = false;

        int pchk = this.basePrimaryCheck(byteBuffer);
        if (pchk != 1) {
            return pchk;
        }

        int smess = this.sendMessesIgnoreVolume();
        if (smess == -2 && this.getStrReader().compareTo("01") == 0) {
            return smess;
        }

        int echk = this.extendedPrimaryCheck();
        if (echk != 1) {
            return echk;
        }

        // objednavka na nejblizsi den s vypsanym jidelnickem
        this.hasUserOrdered(this.getChipID(), false, this.getNextSpecifiedJidelnicek());

        // vyhodnoceni objednane veci
        switch (this.getMealOrder().getStatus()) {
            // The case order differs from TerminalVydej.doAction, but each case returns, so the
            // outcome per status is the same.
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
            case -99:                   // systemova chyba
                this.setSegment((byte) 0x1D);
                LOGGER.info(this.getTerminalID() + " "
                        + "*Vydej* StrID: "
                        + this.getUser().getId()
                        + " || " + "Syst. chyba");
                this.setTempDisplayText("Syst. chyba");
                this.setMealBeep('F');
                this.setInformationDisplay();
                return -1;
            case -2:  // uz vydano
                this.setSegment((byte) 0x0F);
                this.setTempDisplayText("Už vydáno");
                LOGGER.info(this.getTerminalID() + " "
                        + "*Vydej* StrID: "
                        + this.getUser().getId()
                        + " || " + "Uz vydano");

                this.setMealBeep('F');
                this.setInformationDisplay();
                // Position 1 is filled after setInformationDisplay for the same reason as in
                // TerminalVydej, since a subclass display may clear positions first.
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
                this.setMealBeep(this.getMealBeep(this.getMealOrder().getOrderNumber()));
                this.requestMeal(this.getMealOrder().getOrderNumber());
                this.setInformationDisplay();
                // Set only here, after requestMeal, so a caller sees printable only for a meal
                // that was requested.
                printable = true;
                return 1;

        }
    }

    // Pocet dni do nejblizsiho schvaleneho jidelnicku, 1000 pokud zadny neni
    protected int getNextSpecifiedJidelnicek() {
        // The query groups dishes with ZobrazitChod=1 and schvaleno=1 by dates after today and
        // keeps the earliest, so at most one row is read; pocetJidel is only logged.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            String sql="select count(*) as pocetJidel, datum from jidlo " +
" LEFT JOIN tchody ON jidlo.cid=tchody.Chod_Id " +
" where datum > curdate() AND ZobrazitChod=1 AND schvaleno = 1 group by datum order by datum limit 1;";
            rs = stm.executeQuery(sql);
                            
            // Example: a query made on a Monday that finds the following Wednesday returns 2, and
            // dateNext gets that date's text.
            if (rs.next()) {
                
                LOGGER.debug(this.getTerminalID() + " " + "V jidelnicku nalezeno "+rs.getInt("pocetJidel")+" jidel na výdejní den: "+rs.getDate("datum"));
                // curr date at 00:00:00                
                Calendar now = Calendar.getInstance();
                // Truncated to midnight so the division counts whole days. Tomorrow minus today
                // 14:30 is 9.5 h and would give 0. From midnight it is 86,400,000 ms, which gives
                // 1. The quotient is rounded, because a daylight-saving change makes a day an hour
                // shorter or longer.
                now.set(Calendar.MINUTE, 0);
                now.set(Calendar.HOUR_OF_DAY, 0);
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);

                // query to days
                int diffInDays = (int) Math.round((rs.getDate("datum").getTime() - now.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));

                // dateNext is updated on every call, so it always belongs to the offset just
                // returned.
                this.setDateNext(rs.getString("datum"));
                return diffInDays;
            } else {
                LOGGER.debug(this.getTerminalID() + " " + "Neni vypsan jidelnicek na následující dny");
                // 1000 is far beyond any real offset. dateNext is still overwritten so a value
                // from an earlier call is not kept.
                this.setDateNext("2000-01-01");
                return 1000; // off max
            }


        } catch (SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            this.setDateNext("2000-01-01");
            // An SQL error takes the same path as finding no later menu.
            return 1000; // off max
        } finally {
            // Close errors are swallowed so they cannot replace the returned offset.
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
    public boolean isPrinteable() {
        return printable;
    }

    public String getDateNext() {
        return dateNext;
    }

    public void setDateNext(String dateNext) {
        this.dateNext = dateNext;
    }

    @Override
    public String getTerminalName() {
        return terminalName;
    }
}
