/*
 * Same as TerminalInformacniNoLimit, except that hasUserOrdered ignores its timeLimited argument
 * and always passes true, limiting the order lookup to the serving window.
 */
package galrirex.terminals;

/**
 * Informacni terminal jako TerminalInformacniNoLimit, ale objednavky hleda jen v okne vydeje
 * sablony (rtr_sablony.vydejod/vydejdo).
 */
public class TerminalInformacni extends TerminalInformacniNoLimit {

    // KVULI KONTROLE TYPU TERMINALU
    private static final String terminalName = "Informacni";

    public TerminalInformacni(
            int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol) {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol);
    }

    @Override
    public void hasUserOrdered(int chipId, boolean timeLimited, int dayOffset) {
        // Every caller gets the time-limited lookup, including callers that pass false.
        super.hasUserOrdered(chipId, true, dayOffset);
    }

    @Override
    public String getTerminalName() {
        return terminalName;
    }
}
