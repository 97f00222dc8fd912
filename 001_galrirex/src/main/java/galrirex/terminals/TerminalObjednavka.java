/*
 * Orders one meal for today in two frames. A key frame from the display picks the meal assigned to
 * that button, and a card frame then orders it for the diner who presented the card. The chosen
 * meal (getMealId) links the two frames, while nullData drops the user so each card frame stands
 * alone. Subclasses change only makeOrder.
 */
package galrirex.terminals;

/**
 * Objednavka klavesou a kartou (Router typ 5): klavesa vybere jidlo (rtr_buttons, cislo tlacitka =
 * kod klavesy hex), karta stravnika objedna jeden kus vybraneho jidla na dnesek. Vyber jidla plati
 * i pro dalsi karty; po objednavce displej ukaze jeho nazev.
 */
public class TerminalObjednavka extends TerminalBaseButton implements TerminalCommonInterface
{
    /* NÁZEV TERMINÁLU */
    private static final String terminalName = "Objednavka";

    public TerminalObjednavka(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol)
    {
        Objednavky.nastav(this, adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol);
    }

    /**
     * @return 1 jidlo vybrano nebo objednano, 0 odmitnuto, -1 systemova chyba
     */
    @Override
    public int doAction(byte[] rawData)
    {
        int pchk = this.basePrimaryCheck(rawData);
        if (pchk != 1)
        {
            return pchk;
        }

        int result;
        if (this.isSignalFromDisplay())
        {
            // The key code is parsed as hex, so 1a becomes button 26.
            this.setLastButtonTouched(Integer.parseInt(this.getChipCode(), 16));
            // Selection succeeds only when getMealOnButton returns 1 for that button.
            result = (getMealOnButton() == 1) ? 1 : 0;
        }
        else
        {
            int echk = this.extendedPrimaryCheck();
            if (echk != 1)
            {
                return echk;
            }
            // A card presented before any meal key is refused with a prompt.
            if (this.getMealId() == 0)
            {
                this.setTempDisplayText("Zvolte jídlo");
                result = 0;
            }
            else if ((result = makeOrder(this.getMealId())) == 1)
            {
                // jako pri vydeji: displej (a listek) ukaze objednane jidlo
                getMealOnButton();
            }
        }
        // Both branches end here: beep '1' only for result 1 and 'F' otherwise, then the display
        // is refreshed.
        this.setMealBeep(result == 1 ? '1' : 'F');
        this.setInformationDisplay();
        return result;
    }

    /**
     * Objedna jeden kus jidla na dnesek; druhy kus stejneho druhu jidla odmitne.
     */
    protected int makeOrder(int meal)
    {
        return Objednavky.objednej(this, 0, meal, false, false);
    }

    @Override
    public void nullData()
    {
        Objednavky.vynuluj(this);
        // Clearing the user after every frame means a key press never acts for an earlier card.
        this.setUser(null);
    }

    @Override
    public String getTerminalName()
    {
        return terminalName;
    }
}
