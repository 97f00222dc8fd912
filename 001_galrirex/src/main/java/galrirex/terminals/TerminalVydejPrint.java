/*
 * Issue terminal whose printable flag follows the last frame. doAction sets the flag when the
 * parent's doAction returns 1 and clears it on any other result, and nullData clears it too.
 * isPrinteable is therefore true only right after an issue and before the next reset.
 */
package galrirex.terminals;

/**
 * Vydejni terminal pro dnesek, ktery po uspesnem vydeji tiskne (jako TerminalVydejPrintNextDay
 * pro nasledujici den).
 */
public class TerminalVydejPrint extends TerminalVydej {

    private static final String terminalName = "VýdejníTiskDnes";
    private boolean printable = false;

    public TerminalVydejPrint(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol) {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol);
    }

    @Override
    public void nullData() {
        super.nullData();
        printable = false;
    }

    @Override
    public int doAction(byte[] byteBuffer) {
        // TerminalVydej vraci 1 jen po vydeji jidla
        int result = super.doAction(byteBuffer);
        printable = (result == 1);
        return result;
    }

    @Override
    public boolean isPrinteable() {
        return printable;
    }

    @Override
    public String getTerminalName() {
        return terminalName;
    }
}
