package galrirex.terminals;

import galrirex.util.StringConvertor;

public class TerminalInformacniPrivate extends TerminalInformacni {

    // KVULI KONTROLE TYPU TERMINALU
    private static final String terminalName = "InfPrivate";

    /**
     * Konstruktor pro daný termínál
     */
    public TerminalInformacniPrivate(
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

        // The segment byte is appended as the char with that code. '0' and the beep count are
        // appended as characters because the left side is already a String.
        String str = StringConvertor.addWhiteSpacesTo14(getTempDisplayText()) + (char) getSegment() + '0' + getMealBeep();

        getDisplay().setEXPosition(str, 3);

        LOGGER.debug(getTerminalID() + " *Display* dpos:3 " + str);
    }

    @Override
    public String getTerminalName() {
        return terminalName;
    }

}
