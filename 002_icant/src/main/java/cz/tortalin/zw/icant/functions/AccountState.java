/*
 * Mutable holder for the two balances that getAccountState reads back from columns zustatek_d and
 * zustatek_a. Neither value is checked, so either may be null.
 */
package cz.tortalin.zw.icant.functions;

import java.math.BigDecimal;

/** This class is an account state representation
 *
 */
public class AccountState {
    /**
     * Filled from column zustatek_d.
     */
    private BigDecimal zustatekDisponibilni;

    /**
     * Filled from column zustatek_a.
     */
    private BigDecimal zustatekAktualni;

    public AccountState(BigDecimal zustatekDisponibilni, BigDecimal zustatekAktualni) {
        this.zustatekDisponibilni = zustatekDisponibilni;
        this.zustatekAktualni = zustatekAktualni;
    }

    public BigDecimal getZustatekDisponibilni() {
        return zustatekDisponibilni;
    }

    public void setZustatekDisponibilni(BigDecimal zustatekDisponibilni) {
        this.zustatekDisponibilni = zustatekDisponibilni;
    }

    public BigDecimal getZustatekAktualni() {
        return zustatekAktualni;
    }

    public void setZustatekAktualni(BigDecimal zustatekAktualni) {
        this.zustatekAktualni = zustatekAktualni;
    }
}
