/*
 * Variant of TerminalVydej whose information display places the whole outcome in display position
 * 3.
 */
package galrirex.terminals;

import galrirex.util.StringConvertor;

public class TerminalVydejPrivate extends TerminalVydej implements TerminalCommonInterface {

    private static final String terminalName = "VydPrivate";
    
    /**
     * Konstruktor pro privatni vydejnu
     * @param adr
     * @param type
     * @param hasTerminalGraphicalDisplay
     * @param placeID
     * @param id
     * @param ra
     * @param vol 
     */
    public TerminalVydejPrivate(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol) {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, id, ra,vol);
    }

    @Override
    protected void setInformationDisplay() {

        this.getDisplay().nullDisplay();
        // Holds the text padded by addWhiteSpacesTo14, then the segment byte, '0' and the beep
        // character. Display stores it behind the prefix "3", for example "3", the padded
        // "NEOBJEDNÁNO", byte 0x00, '0', 'F'.
        String str = StringConvertor.addWhiteSpacesTo14(this.getTempDisplayText()) + (char) this.getSegment() + '0' + this.getMealBeep();
        this.getDisplay().setEXPosition(str, 3);

        LOGGER.debug(this.getTerminalID() + " " + "*Display* dpos:3 " + str);
    }
    
    @Override
    public String getTerminalName() {
        return terminalName;
    }
}
