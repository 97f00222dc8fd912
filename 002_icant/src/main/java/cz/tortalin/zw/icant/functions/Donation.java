/*
 * Recomputes, for one diner and one day, the KusuC1/KusuC2 split of every order row and writes it
 * back. rewritePrices walks the day's orders once and keeps two running counts across rows:
 * subsidised pieces of the day and subsidised pieces per course symbol. It asks nadLimit about
 * each piece against both limits. The counts start from zero on every call, so running it again
 * over unchanged data writes the same values.
 */
package cz.tortalin.zw.icant.functions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Dotace: rozdělí kusy objednávek strávníka v daném dni na cenové hladiny KusuC1/KusuC2 podle
 * pravidla JdbcSelectDao.getMealPriceBy. Dotovaný chod (DotChod = 1) je za Cenu1, dokud počet
 * dotovaných kusů dne nepřekročí tkategorie.PocetDot a počet kusů téhož symbolu PocetKusuDo,
 * další kusy a nedotované chody jsou za Cenu2. Kusy se počítají v pořadí objednávek.
 */
public class Donation {

    /**
     * The inner JOIN on tstravnici drops orders made on a day when the diner has no valid record.
     * Those rows are never updated and keep their previous split.
     */
    public void rewritePrices(int stravnikId, String datum) throws NamingException, SQLException {
        Context init_con = new InitialContext();
        Context cntx = (Context) init_con.lookup("java:comp/env");
        Connection con = null;
        try {
            DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            PreparedStatement pstm = con.prepareStatement(
                    "SELECT TObj.Objednavka_Id, TObj.Kusu, TCh.SymbolTerminalu, TCen.DotChod, TCen.PocetKusuDo, TK.PocetDot "
                    + "FROM tobjednavky AS TObj "
                    + "JOIN tstravnici AS TS ON TS.Stravnik_Id = TObj.Stravnik_Id AND TS.PlatnostOd <= TObj.Datum "
                    + "AND (TS.PlatnostDo >= TObj.Datum OR TS.PlatnostDo IS NULL OR TS.PlatnostDo = '0000-00-00') "
                    + "LEFT JOIN tkategorie AS TK ON TK.Kategorie_Id = TS.Kategorie_Id "
                    + "LEFT JOIN tcenik AS TCen ON TCen.Chod_Id = TObj.Chod_Id AND TCen.Kategorie_Id = TS.Kategorie_Id "
                    + "AND TCen.PlatnostCenyOd <= TObj.Datum AND (TCen.PlatnostCenyDo >= TObj.Datum OR TCen.PlatnostCenyDo IS NULL) "
                    + "LEFT JOIN tchody AS TCh ON TCh.Chod_Id = TObj.Chod_Id "
                    + "WHERE TObj.Stravnik_Id = ? AND TObj.Datum = ? AND TObj.Platne >= 0 "
                    + "ORDER BY TObj.Objednavka_Id");
            pstm.setInt(1, stravnikId);
            pstm.setString(2, datum);
            ResultSet rs = pstm.executeQuery();
            // Prepared once and reused for every row, so each order read gets its own UPDATE, even
            // when both counts come out zero.
            PreparedStatement update = con.prepareStatement("UPDATE tobjednavky SET KusuC1 = ?, KusuC2 = ? WHERE Objednavka_Id = ?");
            // dotované kusy dne celkem a podle symbolu chodu
            int dotovanychKusu = 0;
            Map<String, Integer> kusuSymbolu = new HashMap<String, Integer>();
            while (rs.next()) {
                int kusuC1 = 0;
                int kusuC2 = 0;
                // getInt returns 0 for a NULL DotChod, as when no price row matched the LEFT JOIN,
                // so such an order is counted wholly into KusuC2.
                boolean dotovany = rs.getInt("DotChod") == 1;
                String symbol = rs.getString("SymbolTerminalu");
                for (int i = 0; i < rs.getInt("Kusu"); i++) {
                    if (!dotovany) {
                        kusuC2++;
                        continue;
                    }
                    // Both counts grow even for pieces that then land in KusuC2, so a piece over
                    // the symbol limit still uses up the daily allowance. A null symbol is a valid
                    // HashMap key and is counted like any other. Example with PocetKusuDo 1,
                    // PocetDot 2 and one order of two pieces: the first piece gives symbol 1 and
                    // day 1, so KusuC1; the second gives symbol 2 > 1, so KusuC2; the result is
                    // 1/1.
                    dotovanychKusu++;
                    Integer kusu = kusuSymbolu.get(symbol);
                    kusuSymbolu.put(symbol, kusu = (kusu == null ? 1 : kusu + 1));
                    // limit NULL neomezuje, jako v SQL getMealPriceBy
                    if (nadLimit(kusu, rs.getObject("PocetKusuDo")) || nadLimit(dotovanychKusu, rs.getObject("PocetDot"))) {
                        kusuC2++;
                    } else {
                        kusuC1++;
                    }
                }
                update.setInt(1, kusuC1);
                update.setInt(2, kusuC2);
                update.setInt(3, rs.getInt("Objednavka_Id"));
                update.executeUpdate();
            }
            rs.close();
        } finally {
            if (con != null) {
                try { con.close(); } catch (SQLException ignore) { }
            }
            try { cntx.close(); } catch (Exception ignore) { }
        }
    }

    /**
     * Limits are inclusive: with a limit of 2 the second piece passes and the third (3 > 2) is
     * over. A null limit is never exceeded, and a non-null one must be a Number, as JDBC returns
     * for a numeric column.
     */
    private boolean nadLimit(int kusu, Object limit) {
        return limit != null && kusu > ((Number) limit).intValue();
    }
}
