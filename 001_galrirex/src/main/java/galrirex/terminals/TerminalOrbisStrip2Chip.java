/*
 * Grants or refuses access from a magnetic strip reader whose frame data is the diner's evidence
 * number. extendedPrimaryCheck swaps that number for the diner's chip code through
 * TerminalBaseDao, then runs the normal chip check of TerminalOrbisPristupAreal.
 */
package galrirex.terminals;

import org.springframework.dao.DataAccessException;

/**
 * Pristupovy terminal se ctenim magneticke karty: ctecka posila evidencni cislo stravnika, ktere
 * se prevede na kod jeho cipu; dal se pokracuje jako pri cteni cipu.
 */
public class TerminalOrbisStrip2Chip extends TerminalOrbisPristupAreal {

    private static final String terminalName = "Strip2Chip";

    public TerminalOrbisStrip2Chip(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int mode, int id, int ra, String vol) {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, mode, id, ra, vol);
    }

    @Override
    public int extendedPrimaryCheck() {
        String chip = null;
        try {
            // A non-numeric reading such as "12a", a null chip code (Integer.valueOf throws
            // NumberFormatException for both) or a failed lookup is only logged and leaves chip
            // null.
            chip = getApplicationContext().getBean(TerminalBaseDao.class)
                    .getChipCodeByUserEvidenceNumber(Integer.valueOf(getChipCode()));
        } catch (NumberFormatException e) {
            LOGGER.info(getTerminalID() + " " + "Neplatne evidencni cislo: " + getChipCode());
        } catch (DataAccessException e) {
            LOGGER.info(getTerminalID() + " " + "Nenalezen cip k evidencnimu cislu: " + getChipCode());
        }
        // bez cipu (null) super.extendedPrimaryCheck nikoho nenajde a odmitne
        setChipCode(chip);
        return super.extendedPrimaryCheck();
    }

    @Override
    public String getTerminalName() {
        return terminalName;
    }
}
