/*
 * Organizers' access terminal with every check and all display handling inherited from
 * TerminalOrbisPristupAreal. It only reports its own name, which appears in the log line of a
 * granted entry.
 */
package galrirex.terminals;

/**
 * Pristupovy terminal pro organizatory; chova se jako TerminalOrbisPristupAreal.
 */
public class TerminalOrbisPristupOrganizatori extends TerminalOrbisPristupAreal {

    private static final String terminalName = "PristupOrganizatori";

    public TerminalOrbisPristupOrganizatori(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int mode, int id, int ra, String vol) {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, mode, id, ra, vol);
    }

    @Override
    public String getTerminalName() {
        return terminalName;
    }
}
