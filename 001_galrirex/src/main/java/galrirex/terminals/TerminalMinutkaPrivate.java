/*
 * A TerminalMinutka whose information display packs text, segment and beep into one string at
 * display position 3.
 */
package galrirex.terminals;

import galrirex.util.StringConvertor;

/**
 * Minutka, ktera pise cely stav na pozici 3 displeje jako ostatni *Private terminaly (Router typ 41).
 */
public class TerminalMinutkaPrivate extends TerminalMinutka
{
    /* NÁZEV TERMINÁLU */
    private static final String terminalName = "MinPrivate";

    public TerminalMinutkaPrivate(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol, boolean orderType)
    {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol, orderType);
    }

    /**
     * Pozice 3: 14 znaku textu, znak segmentu, '0' a pocet pipnuti.
     */
    @Override
    protected void setInformationDisplay()
    {
        // Clears the whole display first so nothing from earlier frames stays visible.
        this.getDisplay().nullDisplay();
        // Builds a 17-character string: the text padded to 14 characters, then the segment value
        // as a char, '0' and the beep char ('1' or 'F').
        this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo14(this.getTempDisplayText()) + (char) this.getSegment() + '0' + this.getMealBeep(), 3);
    }

    @Override
    public String getTerminalName()
    {
        return terminalName;
    }
}
