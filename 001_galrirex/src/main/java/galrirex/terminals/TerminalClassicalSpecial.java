/*
 * Extends the classical terminal with a remembered meal-category choice, selectedChod, which the
 * filter keys set and which is reapplied as init flags before each order. decodeLastButtonTouched
 * runs the base decoding and then handles codes 2a–2f. checkAndMakeOrder turns selectedChod back
 * into the matching flag pattern before delegating. deleteOrder substitutes weekday-specific flags
 * for users with special rule 10 before delegating.
 */
package galrirex.terminals;

import java.util.Calendar;

public class TerminalClassicalSpecial extends TerminalClassical implements TerminalCommonInterface
{
    /* VOLBA JÍDLA */
    enum Chod 
    { 
        /**
         * checkAndMakeOrder maps these six choices onto the five init flags; within this class,
         * ZAKUSKY and SVACINY are reached only through key 2e.
         */
        VSE,
        SNIDANE,
        OBEDY,
        VECERE,
        ZAKUSKY,
        SVACINY
    };
    
    /* ATRIBUTY */
    private Chod selectedChod;

    @Override
    public void init() 
    {
        // A card that logs a diner in resets the selection to VSE; it lasts until then.
        selectedChod = Chod.VSE;
        
        /* ZAVOLAME METODU Z NADTRIDY */
        super.init();
    }
    
    public TerminalClassicalSpecial(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int impliciteWeek, int id, int ra, String vol, String configuration)
    {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, impliciteWeek, id, ra, vol, configuration);
        
        // Set here as well as in init, so selectedChod is non-null before init runs; the switch in
        // checkAndMakeOrder would throw on null.
        selectedChod = Chod.VSE;
    }
    
    /**
     * tato metoda slouzi ke smazani rezervace
     */
    @Override
    protected int deleteOrder(int result, int interval, Calendar cal) 
    {
        // Applies only when the last decoded key is 1–6 and the user has special rule 10. The
        // flags then depend on today's weekday and the chosen category: Wednesday with VSE or
        // VECERE sets only the last two flags, while Tuesday, Thursday and any unmatched case
        // clear all five. For other users, the current flags are kept.
        if ((this.getLastButtonTouched() > 0) && (this.getLastButtonTouched() <= 6))
        {
            if ((this.getUser().getSpecialniPravidlo() == 10))
            {
                /* PONDELI */
                if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && (selectedChod.equals(Chod.VSE) || selectedChod.equals(Chod.SNIDANE)))
                {
                    init("true","true","false","false","false");
                }
                /* UTERY */
                else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
                {
                    init("false","false","false","false","false");
                }
                /* STREDA */
                else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY && (selectedChod.equals(Chod.VSE) || selectedChod.equals(Chod.VECERE)))
                {
                    init("false","false","false","true","true");
                }
                /* CTVRTEK */
                else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
                {
                    init("false","false","false","false","false");
                }
                /* PATEK */
                else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY && selectedChod.equals(Chod.VSE))
                {
                    init("false","false","true","true","true");
                }
                /* PATEK */
                else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY && selectedChod.equals(Chod.OBEDY))
                {
                    init("false","false","true","true","false");
                }
                /* PATEK */
                else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY && selectedChod.equals(Chod.VECERE))
                {
                    init("false","false","false","false","true");
                }
                /* DEFAULT */
                else
                {
                    init("false","false","false","false","false");
                }
            }            
        }
        // The flags set above stay in effect after the delete; checkAndMakeOrder restores the
        // pattern for selectedChod before the next order.
        return super.deleteOrder(result, interval, cal);
    }
    
    /**
     * tato metoda slouzi pro kontrolu a objednavku chodu a jejich tvorbu
     */
    @Override
    protected int checkAndMakeOrder(int result, int interval, Calendar cal)
    {
        /* VOLBA JÍDLA */
        switch (selectedChod)
        {
            // Rebuilds the flags from selectedChod on every order, so a pattern left by
            // deleteOrder does not carry into the order.
            case VSE :
                init("true","true","true","true","true");
                break;
            case OBEDY :
                init("false","false","true","false","false");
                break;
            case SNIDANE :
                init("true","false","false","false","false");
                break;
            case VECERE :
                init("false","false","false","false","true");
                break;
            case SVACINY :
                init("false","true","false","false","false");
                break;
            case ZAKUSKY :
                init("false","false","false","true","false");
                break;
        }
        
        return super.checkAndMakeOrder(result, interval, cal);
    }
    
    @Override
    protected void decodeLastButtonTouched(String lastButtonTouched) 
    {
        // The base decoding runs first. For codes 2a–2f the settings below are applied afterwards,
        // so they take precedence; 2e alternates on the key and count from before the base decoding.
        int previousButton = this.getLastButtonTouched();
        int previousCount = numberOfButtonTouched;
        super.decodeLastButtonTouched(lastButtonTouched);
        
        /* VOLBA JÍDLA */
        
        /* 2a */
        if (lastButtonTouched.equalsIgnoreCase("2a"))
        {
            // Each filter key stores its category in selectedChod along with the flags, so
            // checkAndMakeOrder can restore them later.
            this.setLastButtonTouched(31);
            init("true","true","true","true","true");
            selectedChod = Chod.VSE;
            this.setTempDisplayText("Vse");
        }
        /* 2b */
        else if (lastButtonTouched.equalsIgnoreCase("2b"))
        {
            this.setLastButtonTouched(32);
            init("true","false","false","false","false");
            selectedChod = Chod.SNIDANE;
            this.setTempDisplayText("Snidane");
        }
        /* 2c */
        else if (lastButtonTouched.equalsIgnoreCase("2c"))
        {
            this.setLastButtonTouched(33);
            init("false","false","true","false","false");
            selectedChod = Chod.OBEDY;
            this.setTempDisplayText("Obedy");
        }
        /* 2d */
        else if (lastButtonTouched.equalsIgnoreCase("2d"))
        {
            this.setLastButtonTouched(34);
            init("false","false","false","false","true");
            selectedChod = Chod.VECERE;
            this.setTempDisplayText("Vecere");
        }
        /* 2e */
        else if (lastButtonTouched.equalsIgnoreCase("2e"))
        {
            //tlacitkem prepinam mezi zakuskami a svacinami
            if (previousButton == 35 && previousCount == 1)
            {
                // Example: 2e after any other key gives Svaciny with count 1; a second 2e sees 35
                // and 1 and gives Zakusky with count 0; a third press returns to Svaciny.
                init("false","false","false","true","false");
                selectedChod = Chod.ZAKUSKY;
                this.setTempDisplayText("Zakusky");
                numberOfButtonTouched = 0;
            }
            else
            {
                init("false","true","false","false","false");
                selectedChod = Chod.SVACINY;
                this.setTempDisplayText("Svaciny");
                numberOfButtonTouched = 1;
            }
            
            this.setLastButtonTouched(35);
        }
        /* 2f */
        else if (lastButtonTouched.equalsIgnoreCase("2f"))
        {
            // 2f records code 36 and leaves selectedChod unchanged.
            this.setLastButtonTouched(36);
        }
    }
}
