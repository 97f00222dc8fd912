/*
 * Contract for IPS money transfers, balance queries and storing inkaso settings.
 */
package cz.tortalin.zw.icant.functions;

import java.math.BigDecimal;

/** Service class for money transfers
 *
 */
public interface IpsService {
    boolean transferMoney(double castka);

    AccountState getAccountState();

    void saveInkaso();

    boolean clearAccount(BigDecimal zustatekAktualni);
}
