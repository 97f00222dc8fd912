/*
 * Reads the same keypad through a differently arranged mask. Each alternative key code is
 * translated to the base-mask code at the same array position, and TerminalClassical's decoding is
 * then run on it, so all ordering, cancelling and display logic is inherited.
 */
package galrirex.terminals;

/**
 * Klasicky terminal s alternativni maskou klavesnice (Router typ 22): klavesy jsou po sloupcich
 * (jako u TerminalClassicalBonap), kod se prevede na kod zakladni masky TerminalClassical.
 */
public class TerminalClassicalAlternativeMask extends TerminalClassical
{
    /* NÁZEV TERMINÁLU */
    private static final String terminalName = "ClassAltMask";

    /* Kody alternativni masky na miste kodu zakladni masky "01 02 03 04 05 06 0a .. 1f" */
    private static final String[] MASKA = {"01", "0a", "1a", "04", "0d", "1d", "02", "0b", "1b", "05", "0e", "1e", "03", "0c", "1c", "06", "0f", "1f"};
    private static final String[] ZAKLAD = {"01", "02", "03", "04", "05", "06", "0a", "0b", "0c", "0d", "0e", "0f", "1a", "1b", "1c", "1d", "1e", "1f"};

    public TerminalClassicalAlternativeMask(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int impliciteWeek, int id, int ra, String vol, String configuration)
    {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, impliciteWeek, id, ra, vol, configuration);
    }

    @Override
    protected void decodeLastButtonTouched(String lastButtonTouched)
    {
        for (int i = 0; i < MASKA.length; i++)
        {
            // The match ignores case. For example, alternative 0a at index 1 becomes base 02, the
            // Tuesday delete key.
            if (MASKA[i].equalsIgnoreCase(lastButtonTouched))
            {
                super.decodeLastButtonTouched(ZAKLAD[i]);
                return;
            }
        }
        // Codes outside the mask, such as the 2a-2f filter keys, pass through unchanged.
        super.decodeLastButtonTouched(lastButtonTouched);
    }

    @Override
    public String getTerminalName()
    {
        return terminalName;
    }
}
