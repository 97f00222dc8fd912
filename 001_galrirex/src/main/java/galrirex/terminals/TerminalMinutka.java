/*
 * Uses the same key-then-card flow as TerminalObjednavka; only makeOrder changes, passing the
 * configured orderType as the last argument of Objednavky.objednej.
 */
package galrirex.terminals;

/**
 * Objednavka jidla na minutku u pultu (Router typ 4): klavesa vybere jidlo, karta ho objedna na
 * dnesek; s orderType (rtr_terminals.configuration, vychozi true) se kus rovnou vyda.
 */
public class TerminalMinutka extends TerminalObjednavka
{
    /* NÁZEV TERMINÁLU */
    private static final String terminalName = "Minutka";
    private final boolean orderType;

    public TerminalMinutka(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol, boolean orderType)
    {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol);
        this.orderType = orderType;
    }

    @Override
    protected int makeOrder(int meal)
    {
        // Day offset 0 means today, and false keeps the one-piece-per-meal rule of
        // TerminalObjednavka.
        return Objednavky.objednej(this, 0, meal, false, orderType);
    }

    @Override
    public String getTerminalName()
    {
        return terminalName;
    }
}
