/*
 * Supplies the order page with two row lists read straight from SQL: the user's menu days with
 * ordered and offered pieces, and other diners' exchange offers. The request-scoped bean gets the
 * session UserController injected through its setter. Both getters read the user's id and vydejna
 * from that controller, so it must hold a logged-in user. Every query goes through dotaz.
 */
package cz.tortalin.zw.icant.db;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.RequestScoped;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Řádky stránky objednavky.xhtml: jídelníček příštích dnů s objednávkami přihlášeného strávníka a
 * nabídky ostatních na burze. Akce volá stránka přímo na userController.
 */
@ManagedBean(name = "objednavky")
@RequestScoped
public class ObjednavkyModel {
    private static final Log LOGGER = LogFactory.getLog(ObjednavkyModel.class);

    @ManagedProperty("#{userController}")
    private UserController userController;

    public void setUserController(UserController userController) {
        this.userController = userController;
    }

    private List<Map<String, Object>> dotaz(String sql, Object... parametry) {
        try {
            // Looks up the DataSource on every query. A lookup failure is logged and becomes an
            // empty list, so the page then shows no rows.
            Context cntx = (Context) new InitialContext().lookup("java:comp/env");
            return new JdbcTemplate((DataSource) cntx.lookup("jdbc/CustomersDB")).queryForList(sql, parametry);
        } catch( NamingException namE ) {
            LOGGER.error("Chyba pri cteni objednavek", namE);
            return Collections.emptyList();
        }
    }

    /** Vypsané chody od prvního dne objednávek dál, s objednanými kusy a kusy na burze. */
    public List<Map<String, Object>> getDny() {
        int id = userController.getUser().getId();
        // The LEFT JOINs keep every approved and shown menu row. kusu is NULL when there is no
        // valid order, and burza is NULL when there is no offer. Days start at today plus
        // getInitialDateIncrement, e.g. "2" when the first approved day is two days ahead.
        return dotaz("SELECT J.Datum AS datum, J.cid AS chod, TCh.ChodTxt AS text, TCh.CisloChodu AS cislo, "
                + "O.Kusu AS kusu, B.Kusu AS burza FROM jidlo J JOIN tchody TCh ON J.cid = TCh.Chod_Id "
                + "LEFT JOIN tobjednavky O ON O.Stravnik_Id = ? AND O.Chod_Id = J.cid AND O.Datum = J.Datum AND O.Platne >= 0 "
                + "LEFT JOIN tburza B ON B.Objednavka_Id = O.Objednavka_Id "
                + "WHERE J.Id_misto = ? AND J.schvaleno = 1 AND TCh.ZobrazitChod = 1 "
                + "AND J.Datum >= DATE_ADD(CURDATE(), INTERVAL ? DAY) ORDER BY J.Datum, TCh.SymbolTerminalu, TCh.CisloChodu",
                id, userController.getUser().getVydejna(), Integer.parseInt(userController.getInitialDateIncrement()));
    }

    /** Kusy, které na burze nabízejí ostatní strávníci, od dneška dál. */
    public List<Map<String, Object>> getNabidky() {
        // Lists only offers that still have pieces, on valid orders dated today or later, and
        // excludes the user's own offers.
        return dotaz("SELECT O.Datum AS datum, O.Chod_Id AS chod, TCh.ChodTxt AS text, O.Stravnik_Id AS stravnik, B.Kusu AS kusu "
                + "FROM tburza B JOIN tobjednavky O ON O.Objednavka_Id = B.Objednavka_Id JOIN tchody TCh ON TCh.Chod_Id = O.Chod_Id "
                + "WHERE B.Kusu > 0 AND O.Platne >= 0 AND O.Datum >= CURDATE() AND O.Stravnik_Id <> ? ORDER BY O.Datum",
                userController.getUser().getId());
    }
}
