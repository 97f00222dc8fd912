/*
 * Drives a classical terminal with a five-day week grid. init fills the course table chodSymbol
 * from the comma-separated configuration and sets a default meal filter. decodeLastButtonTouched
 * turns each key code into an internal button number plus day, course, week or filter state, and
 * the display methods write the result to the panel. The meal-filter key cycles the private
 * zvoleneJidlo state and stores a label that processMealButtons then shows on the bottom row.
 * refreshDisplayOrders reads the user and week state left by decoding, so a user must be set
 * before it runs.
 */
package galrirex.terminals;

import java.util.Calendar;
import java.util.StringTokenizer;

import galrirex.util.StringConvertor;

public class TerminalClassicalBonap extends TerminalClassical
{
    /* ZVOLENÉ JÍDLO */
    private static enum MEALS { SNIDANE, OBEDY, VECERE, VSE, DEFAULT };
    
    /* NÁZEV TERMINÁLU */
    private static final String terminalName = "Class.Graf.";
    
    /* ATRIBUTY */
    private MEALS zvoleneJidlo;
    
    /**
     * Rebuilds the course table after the base init: each of the five rows gets a default symbol
     * in column 0 and an enable flag in column 2, with only row 1 starting enabled; column 1 is
     * not touched here.
     */
    @Override
    public void init() 
    {
        super.init();
        
        // Restarting at DEFAULT makes the first meal-key press after init select Vše.
        zvoleneJidlo = MEALS.DEFAULT;
        
        chodSymbol = new String[5][3];
        chodSymbol[0][0] = "S";
        chodSymbol[1][0] = "O";
        chodSymbol[2][0] = "V";
        chodSymbol[3][0] = "Sd";
        chodSymbol[4][0] = "So";
        chodSymbol[0][2] = "disable";
        chodSymbol[1][2] = "enable";
        chodSymbol[2][2] = "disable";
        chodSymbol[3][2] = "disable";
        chodSymbol[4][2] = "disable";
        
        // The tokenizer starts with whitespace delimiters for the first hasMoreTokens check, then
        // nextToken(",") switches it to commas for the rest of the scan. Each token overwrites the
        // symbol of the next row in order, so configuration "S,O,X" renames rows 0–2 and disables
        // row 2, while rows 3 and 4 stay Sd and So, disabled.
        StringTokenizer tempStringTokenizer = new StringTokenizer(configuration);
        
        int i = 0;
        while(tempStringTokenizer.hasMoreTokens())
        {
            chodSymbol[i][0] = tempStringTokenizer.nextToken(",");
            // With a user present, a row is enabled only when its symbol is not X and existsCenik
            // finds a price list for it; without a user, only the X test applies.
            if (getUser() != null)
            {
                chodSymbol[i][2] = (chodSymbol[i][0].equalsIgnoreCase("X") || (!existsCenik(chodSymbol[i][0]))) ? "disable" : "enable";
            }
            else
            {
                chodSymbol[i][2] = (chodSymbol[i][0].equalsIgnoreCase("X")) ? "disable" : "enable";
            }
            
            i++;
        }
        
        // Applies the default filter, the same flag pattern the meal key later sets for Obědy, so
        // DEFAULT and Obědy filter alike.
        init("false", "true", "false", "false", "false");
    }

    /**
     * Passes every argument straight to TerminalClassical; the table and the filter state are set
     * up only in init.
     */
    public TerminalClassicalBonap(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int impliciteWeek, int id, int ra, String vol, String configuration) 
    {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, impliciteWeek, id, ra, vol, configuration);
    }

    /**
     * Clears the display and lays out the week as three large rows (Mon+Thu, Tue+Fri, Wed+credit
     * in Kč). It then shows the selected week on row 7 and, when lastLine is true, the user's name
     * on row 8.
     */
    @Override
    protected void refreshDisplayOrders(boolean lastLine) 
    {
        int currentDayOfWeek;
        Calendar cal = Calendar.getInstance();
        
        // Converts Calendar's Sunday-first numbering (Sunday 1 … Saturday 7) to Monday 1 … Sunday
        // 7 for the weekday arithmetic below.
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            currentDayOfWeek = 7;
        else
            currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
        
        
        //nastaveni promenne pro smazani displeje
        this.getDisplay().setClear(true);

        // Each composeDayOrders argument is that weekday's distance in days from today plus seven
        // per selected week. On a Wednesday (3) with weekNumber 0, Monday gets -2 and Friday 2;
        // with weekNumber 1, Monday gets 5. On a Sunday (7), week 0 gives Monday -6.
        this.getDisplay().setEXPositionBig(StringConvertor.addWhiteSpacesTo16("Po " + composeDayOrders(1-currentDayOfWeek + 7*this.weekNumber) + "Čt " + composeDayOrders(4-currentDayOfWeek + 7*this.weekNumber) + ""), 1);
        this.getDisplay().setEXPositionBig(StringConvertor.addWhiteSpacesTo16("Út " + composeDayOrders(2-currentDayOfWeek + 7*this.weekNumber) + "Pá " + composeDayOrders(5-currentDayOfWeek + 7*this.weekNumber) + ""), 2);
        // Row 3 pairs Wednesday with the credit for the user's ID, so getUser() must be non-null
        // here.
        this.getDisplay().setEXPositionBig(StringConvertor.addWhiteSpacesTo16("St " + composeDayOrders(3-currentDayOfWeek + 7*this.weekNumber) + 
                        "" + StringConvertor.addKredit("" + this.getCredit(getUser().getId()))  + " Kč"), 3);
        
        this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(this.getSelectedWeek(cal)), 7, true);
        
        if (lastLine)
            this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(this.getUser().getName()), 8, true);
    }

    /**
     * Lets the base class handle the press first. Then, only for the meal key (61), it writes the
     * label chosen during decoding to row 8, after the base processing.
     */
    @Override
    protected int processMealButtons(int result, int interval, Calendar cal) 
    {
        int res;
        
        res = super.processMealButtons(result, interval, cal);
        
        /* VOLBA JÍDLA */
        if (this.getLastButtonTouched() == 61)
        {
            setDisplayLastLine(StringConvertor.addWhiteSpacesTo16(this.getTempDisplayText()));
        }
        
        return res;
    }

    /**
     * Pads the text to 16 characters and writes it on row 8; the debug log records
     * getTempDisplayText rather than the text argument.
     */
    @Override
    protected void setDisplayLastLine(String text)
    {
        this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(text), 8, true);
        LOGGER.debug("*Display* dpos:8 " + this.getTempDisplayText());        
    }
    
    /**
     * Same padding as setDisplayLastLine, written on row 7.
     */
    @Override
    protected void setDisplayWeekLine(String text)
    {
        this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(text), 7, true);
        LOGGER.debug("*Display* dpos:7 " + this.getTempDisplayText());        
    }
    
    /**
     * Codes are matched case-insensitively, and an unknown code is 0, as 00: no action. 1–5 and 11–15
     * pick day 1–5 with course 1, 16 switches the week, 21–25 step through courses from 2 up, and
     * 61 is the meal toggle.
     */
    @Override
    protected void decodeLastButtonTouched(String lastButtonTouched) 
    {
        LOGGER.debug("Posledni stisknute tlacitko: " + lastButtonTouched);
        
        /* 00 */
        if (lastButtonTouched.equalsIgnoreCase("00"))
        {
            this.setLastButtonTouched(0);
        }
        /* 01 */
        else if (lastButtonTouched.equalsIgnoreCase("01"))
        {
            this.setLastButtonTouched(1);
            this.requestedDayNumber = 1;
            this.chodNumber = 1;
        }
        /* 0A */
        else if (lastButtonTouched.equalsIgnoreCase("0a"))
        {
            this.setLastButtonTouched(2);
            this.requestedDayNumber = 2;
            this.chodNumber = 1;
        }
        /* 1A */
        else if (lastButtonTouched.equalsIgnoreCase("1a"))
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
        /* 0D */
        else if (lastButtonTouched.equalsIgnoreCase("0d"))
        {
            this.setLastButtonTouched(5);
            this.requestedDayNumber = 5;
            this.chodNumber = 1;
        }
        /* 1D */
        else if (lastButtonTouched.equalsIgnoreCase("1d"))
        {
            // Cycles DEFAULT → Vše → Snídaně → Obědy → Večeře → Vše. DEFAULT is set only by init,
            // so the cycle never returns to it. Each step calls init with a new flag set and
            // stores the label that processMealButtons later shows.
            switch (zvoleneJidlo)
            {
                case DEFAULT:
                    init("true", "true", "true", "true","false");
                    setTempDisplayText("Vše");
                    zvoleneJidlo = MEALS.VSE;
                    break;
                case VSE:
                    init("true", "false", "false", "false","false");
                    setTempDisplayText("Snídaně");
                    zvoleneJidlo = MEALS.SNIDANE;
                    break;
                case SNIDANE:
                    init("false", "true", "false", "false","false");
                    setTempDisplayText("Obědy");
                    zvoleneJidlo = MEALS.OBEDY;
                    break;
                case OBEDY:
                    init("false", "false", "true", "false","false");
                    setTempDisplayText("Večeře");
                    zvoleneJidlo = MEALS.VECERE;
                    break;
                case VECERE:
                    init("true", "true", "true", "true","false");
                    setTempDisplayText("Vše");
                    zvoleneJidlo = MEALS.VSE;
                    break;
            }    
            
            // Set after the switch so that processMealButtons, which checks for 61, picks up the
            // new label.
            this.setLastButtonTouched(61);
        }
        /* 02 */
        else if (lastButtonTouched.equalsIgnoreCase("02"))
        {
            this.setLastButtonTouched(11);
            this.requestedDayNumber = 1;
            this.chodNumber = 1;
        }
        /* 0B */
        else if (lastButtonTouched.equalsIgnoreCase("0b"))
        {
            this.setLastButtonTouched(12);
            this.requestedDayNumber = 2;
            this.chodNumber = 1;
        }
        /* 1B */
        else if (lastButtonTouched.equalsIgnoreCase("1b"))
        {
            this.setLastButtonTouched(13);
            this.requestedDayNumber = 3;
            this.chodNumber = 1;
        }
        /* 05 */
        else if (lastButtonTouched.equalsIgnoreCase("05"))
        {
            this.setLastButtonTouched(14);
            this.requestedDayNumber = 4;
            this.chodNumber = 1;
        }
        /* 0E */
        else if (lastButtonTouched.equalsIgnoreCase("0e"))
        {
            this.setLastButtonTouched(15);
            this.requestedDayNumber = 5;
            this.chodNumber = 1;
        }
        /* 1E */
        else if (lastButtonTouched.equalsIgnoreCase("1e"))
        {
            this.setLastButtonTouched(16);
            
            // The week offset wraps at 2 when impliciteWeek is below 10 and at 4 otherwise; with
            // impliciteWeek 12, presses take weekNumber 0→1→2→3→0.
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
        /* 03 */
        else if (lastButtonTouched.equalsIgnoreCase("03"))
        {
            this.requestedDayNumber = 1;       
            // getLastButtonTouched still holds the previous press here, because it is updated only
            // at the end of the branch. A repeated press of this key adds one course (2, 3, 4, …
            // with no cap in this branch), while a first press, or a press after another key,
            // restarts at course 2.
            if (chodNumber > 1 && (this.getLastButtonTouched() == 21))
            {
                chodNumber = chodNumber + 1;
            }
            else
            {
                chodNumber = 2;
            }
            
            this.setLastButtonTouched(21);
        }
        /* 0C */
        else if (lastButtonTouched.equalsIgnoreCase("0c"))
        {
            // Same stepping rule as the 03 key, tracked under code 22 for day 2.
            this.requestedDayNumber = 2;
            if (chodNumber > 1 && (this.getLastButtonTouched() == 22))
            {
                chodNumber = chodNumber + 1;
            }
            else
            {
                chodNumber = 2;
            }
            
            this.setLastButtonTouched(22);
        }
        /* 1C */
        else if (lastButtonTouched.equalsIgnoreCase("1c"))
        {
            this.requestedDayNumber = 3;
            if (chodNumber > 1 && (this.getLastButtonTouched() == 23))
            {
                chodNumber = chodNumber + 1;
            }
            else
            {
                chodNumber = 2;
            }
            
            this.setLastButtonTouched(23);
        }
        /* 06 */
        else if (lastButtonTouched.equalsIgnoreCase("06"))
        {
            this.requestedDayNumber = 4;
            if (chodNumber > 1 && (this.getLastButtonTouched() == 24))
            {
                chodNumber = chodNumber + 1;
            }
            else
            {
                chodNumber = 2;
            }
            
            this.setLastButtonTouched(24);
        }
        /* 0F */
        else if (lastButtonTouched.equalsIgnoreCase("0f"))
        {
            this.requestedDayNumber = 5;
            if (chodNumber > 1 && (this.getLastButtonTouched() == 25))
            {
                chodNumber = chodNumber + 1;
            }
            else
            {
                chodNumber = 2;
            }
            
            this.setLastButtonTouched(25);
        }
        /* 1F */
        else if (lastButtonTouched.equalsIgnoreCase("1f"))
        {
            // These codes only record the key code; nothing else changes here.
            this.setLastButtonTouched(26);
        }
        /* 2A */
        else if (lastButtonTouched.equalsIgnoreCase("2a"))
        {
            this.setLastButtonTouched(31);
        }
        /* 2B */
        else if (lastButtonTouched.equalsIgnoreCase("2b"))
        {
            this.setLastButtonTouched(32);
        }
        /* 2C */
        else if (lastButtonTouched.equalsIgnoreCase("2c"))
        {
            this.setLastButtonTouched(33);
        }
        /* 2D */
        else if (lastButtonTouched.equalsIgnoreCase("2d"))
        {
            this.setLastButtonTouched(34);
        }
        /* 2E */
        else if (lastButtonTouched.equalsIgnoreCase("2e"))
        {
            this.setLastButtonTouched(35);
        }
        /* 2F */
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

    /**
     * Returns the fixed label "Class.Graf.".
     */
    @Override
    public String getTerminalName()
    {
        return terminalName;
    }    
}
