/*
 * Handles one incoming message for an information terminal that reports a user's order state but
 * never issues a meal. doAction runs the inherited checks in order and returns early with the
 * first result other than 1. hasUserOrdered then sets the meal order status, and a switch maps
 * that status to a segment code, a display text and a return value. nullData clears the
 * per-message fields between messages.
 */
package galrirex.terminals;

import galrirex.termutils.Display;
import galrirex.termutils.MealOrder;
import galrirex.util.StringConvertor;

/**
 *
 * Informacni terminal ktery slouzi pro odmitnuti uzivatele. Ac nemuze uzivateli
 * vydat oběd jako takový tak ukáže chybu.
 */
public class TerminalInformacniNoLimit extends TerminalBase implements TerminalCommonInterface {

    // KVULI KONTROLE TYPU TERMINALU
    private static final String terminalName = "NoLimit";

    /**
     * Konstruktor pro daný termínál
     */
    public TerminalInformacniNoLimit(
            int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol) {
        setHasAnswer(false);
        this.adress = adr;
        this.type = type;
        this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
        this.placeID = placeID;
        this.terminal_id = id;
        this.resetLockedTerminalAfter = ra;
        // Starts with a non-null meal order and display, so nullData and the status switch can
        // dereference them. The initial status 0 falls into the default case.
        setMealOrder(new MealOrder(0, 0));
        setDisplay(new Display());
        setVolume(vol);
    }

    @Override
    public void nullData() {
        // Each step is skipped once an earlier one throws, so a failure leaves the later fields
        // uncleared; the exception is only logged.
        try {
            setHasAnswer(false);                // Status, zda je nazive k odeslani
            setChipCode(null);
            setStrReader(null);
            setTempDisplayText(null);
            setUser(null);
            getMealOrder().setStatus(0);
            getDisplay().nullDisplay();
        } catch (Exception e) {
            LOGGER.fatal("!!!!! Chyba nulovani dat terminalu !!!!!");
        }
    }

    /**
     * @param byteBuffer is byte[] from an incoming comm message 
     */
    @Override
    public int doAction(byte[] byteBuffer) {

        int pchk = basePrimaryCheck(byteBuffer);

        if (pchk != 1) {
            return pchk;
        }

        int smess = sendMessesIgnoreVolume();
        // A -2 from sending stops processing only when the source string is "01"; from any other
        // source, the checks continue.
        if (smess == -2 && getStrReader().compareTo("01") == 0) {
            return smess;
        }

        int echk = extendedPrimaryCheck();
        if (echk != 1) {
            return echk;
        }

        // CHECKPOINT 2 1. Zjisti zda uzivatel jiz neco nema
        hasUserOrdered(getChipID(), false, 0); //KONTROLA JESTLI JIZ NEHA HLAVNI JIDLO

        // -99 returns -1, while -3, -2 and -1 return 0. Any other status, such as the 0 set in the
        // constructor, returns 1 and keeps the current segment and text.
        switch (getMealOrder().getStatus()) {
            case -99:
                setSegment((byte) 29);
                setTempDisplayText("Syst. chyba");
                setInformationDisplay();
                return -1;
            case -3:
                setSegment((byte) 11);
                setTempDisplayText("Jiný terminál");
                setInformationDisplay();
                return 0;
            case -2:
                setSegment((byte) 15);
                setTempDisplayText("Už vydáno");
                setInformationDisplay();
                getDisplay().setEXPosition(
                        StringConvertor.addWhiteSpacesTo16(getMealOrder().getMealName()), 1
                );
                return 0;
            case -1:  // -1 -> NENI NIC V PLANU
                setSegment((byte) 0);
                setTempDisplayText("NEOBJEDNÁNO");
                setInformationDisplay();
                return 0;

            default:
                setInformationDisplay();
                return 1;
        }
    }

    @Override
    public String getTerminalName() {
        return terminalName;
    }
}
