/*
 * Placeholder terminal: doAction always returns 0 and nullData has no state to clear.
 */
package galrirex.terminals;

import galrirex.termutils.Display;

/**
 * Zastupny terminal (typ 0): na nic neodpovida a nic nedela.
 */
public class TerminalFake extends TerminalBase implements TerminalCommonInterface {

    private static final String terminalName = "Fake";

    public TerminalFake() {
        // A Display is still created so code that reads this terminal's display finds one.
        setDisplay(new Display());
    }

    @Override
    public void nullData() {
    }

    @Override
    public int doAction(byte[] rawData) {
        return 0;
    }

    @Override
    public String getTerminalName() {
        return terminalName;
    }
}
