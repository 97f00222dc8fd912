/*
 * Takes all behaviour from TerminalInformacniNoLimit and changes only the reported name. The mode
 * argument is accepted but never stored or passed to the superclass.
 */
package galrirex.terminals;

/**
 * Terminal typu 1024. Znamy je jen nazev; ze se chova jako informacni terminal bez casoveho
 * omezeni (TerminalInformacniNoLimit), je odhad. Mode se predava, ale nic nevybira.
 */
public class TerminalPevi extends TerminalInformacniNoLimit {

    private static final String terminalName = "Pevi";

    public TerminalPevi(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int mode, int id, int ra, String vol) {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol);
    }

    @Override
    public String getTerminalName() {
        return terminalName;
    }
}
