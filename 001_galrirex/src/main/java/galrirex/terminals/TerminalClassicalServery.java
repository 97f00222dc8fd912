/*
 * Behaves exactly like TerminalClassical; only the name returned by getTerminalName differs.
 */
package galrirex.terminals;

/**
 * Klasicky objednavaci terminal u vydejny (Router typ 21).
 */
public class TerminalClassicalServery extends TerminalClassical
{
    /* NÁZEV TERMINÁLU */
    private static final String terminalName = "ClassServery";

    public TerminalClassicalServery(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int impliciteWeek, int id, int ra, String vol, String configuration)
    {
        // All parameters, including the course-symbol configuration, go unchanged to
        // TerminalClassical.
        super(adr, type, hasTerminalGraphicalDisplay, placeID, impliciteWeek, id, ra, vol, configuration);
    }

    @Override
    public String getTerminalName()
    {
        return terminalName;
    }
}
