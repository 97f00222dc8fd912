/*
 * Answers a chip read on an access terminal with a grant or a refusal. doAction first runs
 * basePrimaryCheck on the raw frame and answers display signals with 0. It then lets
 * extendedPrimaryCheck look up the diner, and only when both checks return 1 does it log the entry
 * and show the grant text. Subclasses change only the name or, as Strip2Chip does, the extended
 * check.
 */
package galrirex.terminals;

import galrirex.termutils.Display;

/**
 * Pristupovy terminal do arealu: cip platneho stravnika pusti dovnitr, ostatni odmitne. Klavesy
 * na pristup nemaji vliv.
 */
public class TerminalOrbisPristupAreal extends TerminalBase implements TerminalCommonInterface {

    private static final String terminalName = "PristupAreal";
    /**
     * rtr_terminals.Mode. Zadny soubor neurcuje, co u pristupovych terminalu vybira (TerminalClassical
     * jim cte implicitni tyden), proto se jen uchovava a chovani nemeni.
     */
    protected int mode;

    public TerminalOrbisPristupAreal(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int mode, int id, int ra, String vol) {
        // Sets the protected TerminalBase fields directly, starting with hasAnswer false, beep '1'
        // and a fresh Display.
        setHasAnswer(false);
        this.adress = adr;
        this.type = type;
        this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
        this.placeID = placeID;
        this.mode = mode;
        this.terminal_id = id;
        this.resetLockedTerminalAfter = ra;
        setMealBeep('1');
        setDisplay(new Display());
        setVolume(vol);
    }

    @Override
    public void nullData() {
        try {
            setHasAnswer(false);
            setChipCode(null);
            setStrReader(null);
            setTempDisplayText(null);
            setUser(null);
            setMealBeep('1');
            getDisplay().nullDisplay();
        } catch (Exception e) {
            LOGGER.fatal("!!!!! Chyba nulovani dat terminalu !!!!!");
        }
    }

    /**
     * @return 1 vstup povolen, 0 odmitnuto nebo klavesa, jinak kod kontroly
     */
    @Override
    public int doAction(byte[] byteBuffer) {
        int pchk = basePrimaryCheck(byteBuffer);
        // A result other than 1 goes back unchanged, so the caller sees the check's own code
        // rather than a plain refusal.
        if (pchk != 1) {
            return pchk;
        }
        // Display signals return 0 before any diner lookup, which is why keys never affect access.
        if (isSignalFromDisplay()) {
            return 0;
        }
        int echk = extendedPrimaryCheck();
        if (echk != 1) {
            return echk;
        }
        LOGGER.info(getTerminalID() + " " + "*" + getTerminalName() + "* StrID: " + getUser().getId() + " || Vstup povolen");
        // Segment 0 and beep '1' are the grant values sent with the "Vstup povolen" text.
        setSegment((byte) 0x00);
        setMealBeep('1');
        setTempDisplayText("Vstup povolen");
        setInformationDisplay();
        return 1;
    }

    @Override
    public String getTerminalName() {
        return terminalName;
    }
}
