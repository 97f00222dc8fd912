package galrirex.terminals;

import galrirex.util.StringConvertor;

public class TerminalInformacniNoLimitPrivate extends TerminalInformacniNoLimit {

    private static final String terminalName = "NoLimitPrivate";

    /**
     * Konstruktor pro daný termínál
     */
    public TerminalInformacniNoLimitPrivate(
            int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol) {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol);
    }

    /**
     * Zobrazi na display textovou informaci na pozici 3 ve formatu:
     * 14 znaku textu, znak segmentu, '0' a pocet pipnuti
     */
    @Override
    protected void setInformationDisplay() {
        // Clears all positions first, so only this text and anything written afterwards remain.
        getDisplay().nullDisplay();

        // The left operand is already a String, so '0' is appended as a character and not added as
        // a number. The segment byte becomes the char with that code, so 15 appends char 15 and
        // not "15".
        String str = StringConvertor.addWhiteSpacesTo14(getTempDisplayText()) + (char) getSegment() + '0' + getMealBeep();

        getDisplay().setEXPosition(str, 3);

        LOGGER.debug(getTerminalID() + " *Display* dpos:3 " + str);
    }

    @Override
    public String getTerminalName() {
        return terminalName;
    }
}
