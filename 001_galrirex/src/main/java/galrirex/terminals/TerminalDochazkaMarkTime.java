/*
 * Records attendance. When the inherited TerminalOrbisPristupAreal check accepts the chip, one
 * rtr_dochazka row is inserted with the diner, this terminal and the current time, and that time
 * is shown. Any other parent result is returned untouched and nothing is written.
 */
package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dochazkovy terminal: zapise cas nacteni cipu platneho stravnika (rtr_dochazka) a ukaze ho.
 */
public class TerminalDochazkaMarkTime extends TerminalOrbisPristupAreal {

    private static final String terminalName = "Dochazka";

    public TerminalDochazkaMarkTime(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol) {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, 0, id, ra, vol);
    }

    /**
     * @return 1 cas zapsan, -1 chyba zapisu, jinak jako TerminalOrbisPristupAreal
     */
    @Override
    public int doAction(byte[] byteBuffer) {
        int result = super.doAction(byteBuffer);
        // Only an accepted chip (result 1) is recorded.
        if (result != 1) {
            return result;
        }
        // A single Date feeds both the stored timestamp and the displayed time, so the two always
        // match.
        Date now = new Date();
        PreparedStatement pstm = dbmanager.getPreparedStatement("INSERT INTO rtr_dochazka (Stravnik_Id, terminal_id, Cas) VALUES (?, ?, ?)");
        try {
            pstm.setInt(1, getUser().getId());
            pstm.setInt(2, getTerminalID());
            pstm.setTimestamp(3, new Timestamp(now.getTime()));
            pstm.executeUpdate();
            LOGGER.info(getTerminalID() + " " + "*Dochazka* StrID: " + getUser().getId() + " || " + now);
            setTempDisplayText("Čas " + new SimpleDateFormat("HH:mm:ss").format(now));
        } catch (SQLException ex) {
            LOGGER.error(getTerminalID() + " " + "Nepodarilo se zapsat dochazku", ex);
            // A failed insert shows a refusal and returns -1 without calling
            // setInformationDisplay.
            showRefusal((byte) 0x1D, "Syst. chyba");
            return -1;
        } finally {
            // The statement is closed on both paths, and an error while closing is swallowed.
            try {
                pstm.close();
            } catch (SQLException e) {
            }
        }
        // Reached only after a successful insert, so the display shows the Čas text set above.
        setInformationDisplay();
        return 1;
    }

    @Override
    public String getTerminalName() {
        return terminalName;
    }
}
