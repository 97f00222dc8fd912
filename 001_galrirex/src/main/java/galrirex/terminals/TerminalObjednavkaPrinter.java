/*
 * Adds a printable flag to the order terminal. doAction clears the flag before delegating.
 * makeOrder sets it only when the parent's makeOrder returns 1, and nullData clears it again. As a
 * result, isPrinteable is true only between a successful order and the next frame or reset.
 */
package galrirex.terminals;

/**
 * Objednavka klavesou a kartou s tiskem (Router typ 7): po objednavce je terminal tisknutelny.
 */
public class TerminalObjednavkaPrinter extends TerminalObjednavka
{
    /* NÁZEV TERMINÁLU */
    private static final String terminalName = "ObjTisk";
    private boolean printable = false;

    public TerminalObjednavkaPrinter(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol)
    {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol);
    }

    @Override
    public int doAction(byte[] rawData)
    {
        // Cleared first, so a key press or refused card that never reaches makeOrder leaves the
        // terminal not printable.
        printable = false;
        return super.doAction(rawData);
    }

    @Override
    protected int makeOrder(int meal)
    {
        int result = super.makeOrder(meal);
        printable = (result == 1);
        return result;
    }

    @Override
    public void nullData()
    {
        super.nullData();
        printable = false;
    }

    @Override
    public boolean isPrinteable()
    {
        return printable;
    }

    @Override
    public String getTerminalName()
    {
        return terminalName;
    }
}
