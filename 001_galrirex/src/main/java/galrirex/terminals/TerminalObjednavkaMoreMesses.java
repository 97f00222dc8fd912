/*
 * Same flow as TerminalObjednavka, but makeOrder lets the diner order further pieces of the same
 * meal unless the diner is restricted to one piece per meal.
 */
package galrirex.terminals;

/**
 * Objednavka klavesou a kartou s vice kusy (Router typ 6): dalsi kus povoli, pokud stravnik nema
 * pravidlo jednoho kusu na jidlo (User.isOnlyOneMessPerMeal).
 */
public class TerminalObjednavkaMoreMesses extends TerminalObjednavka
{
    /* NÁZEV TERMINÁLU */
    private static final String terminalName = "ObjVicKusu";

    public TerminalObjednavkaMoreMesses(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol)
    {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol);
    }

    @Override
    protected int makeOrder(int meal)
    {
        // The third argument is the inverse of isOnlyOneMessPerMeal, so an unrestricted diner
        // passes true and another piece may be accepted.
        return Objednavky.objednej(this, 0, meal, !this.getUser().isOnlyOneMessPerMeal(), false);
    }

    @Override
    public String getTerminalName()
    {
        return terminalName;
    }
}
