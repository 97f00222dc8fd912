/*
 * Reads account and price figures for one stravnik from a relational database through the
 * JdbcTemplate that JdbcDaoSupport supplies, so a DataSource or template must be set on the DAO
 * before any call. getCredit computes a balance by negating the summed cost of orders and adding
 * account payments and the latest closing balance. getMesicniSpotreba sums order cost for the
 * current calendar month. Both public price methods delegate to one private query builder that
 * picks Cena1VcetneDPH or Cena2VcetneDPH for a course, and they turn an empty result into a fixed
 * fallback instead of an exception.
 */
package galrirex.terminals;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.Validate;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class JdbcSelectDao extends JdbcDaoSupport
{
	/**
	 * Selectors for getMealPriceBy: BY_ID_OBJEDNAVKA finds the course through a subquery on the
	 * order id, BY_ID_CHOD uses the id directly as chod_id, and 0 is rejected.
	 */
	public static final int BY_ID_OBJEDNAVKA = 1;
	public static final int BY_ID_CHOD = 2;

	/**
	 * The result is -Objed1DPH + Castka + ZustatekKontaUz, with each missing part turned into 0 by
	 * IFNULL; for example orders 120.5, payments 200 and closing balance 10 give 89.5. DISTINCT on
	 * tstravnici yields one row per existing id, so an unknown stravnikId gives no row and
	 * queryForObject throws EmptyResultDataAccessException.
	 */
	public Double getCredit(int stravnikId, boolean useDonation)
	{
		String SQL = null;
		Object[] parameters;
		// The donation variant prices KusuC1 at Cena1VcetneDPH and KusuC2 at Cena2VcetneDPH,
		// leaves out orders with ZdrojObj_Id 8, rounds to one decimal and uses current_date; the
		// other variant multiplies Kusu by Cena1VcetneDPH only and uses now().
		if (useDonation)
		{
			SQL = "SELECT " +
							"ROUND(" +
								"IFNULL(TPohled.Objed1DPH,0)*(-1) " +
								"+ IFNULL(TPlat.Castka,0) + IFNULL(TUzav.ZustatekKontaUz,0)" +
							",1) AS ZustatekKonta "+
						"FROM " +
						"(SELECT DISTINCT TS.Stravnik_Id " +
							"FROM tstravnici AS TS " +
							"WHERE stravnik_id= ?) as TStrav " +
						"LEFT JOIN " +
						"(SELECT TS.Stravnik_Id, " +
							"SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS Objed1DPH " +
							"FROM tcenik AS TCen " +
							"LEFT JOIN tobjednavky AS TObj ON (TObj.Stravnik_Id = ?) AND (TCen.Chod_Id = TObj.Chod_Id) " +
							"LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) and ((TCen.PlatnostCenyOd <= TObj.Datum) and " +
							" ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null )))" +
							" LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) " +
							"WHERE TObj.Platne >= 0 AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00')) AND (TObj.Datum >=TS.PlatnostOd))  " +
							"AND TObj.ZdrojObj_Id <> 8 " +
							"AND (TS.Stravnik_Id = ?) " +
							"GROUP BY TS.Stravnik_Id " +
							"ORDER BY TS.Stravnik_Id) AS TPohled ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) " +
						"LEFT JOIN " +
						"(SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz " +
							"FROM tuzaverka AS TUz " +
							"WHERE (TUz.DatumUzaverky <= current_date) AND TUz.Stravnik_Id = ? " +
							"ORDER BY TUz.DatumUzaverky DESC LIMIT 1) AS TUzav ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) " +
						"LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka " +
							"FROM tplatby AS TPL " +
								"LEFT JOIN tdruhplatby AS TDP ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) AND TPL.Stravnik_Id = ? " +
							"WHERE (TDP.DruhPlatbyKonto >0) " +
							"GROUP BY TPL.Stravnik_Id) AS TPlat ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id) "
					;
			// One value per placeholder, in textual order: TStrav, TObj join, TS filter, TUzav
			// filter, TPlat join.
			parameters = new Object[]{stravnikId, stravnikId, stravnikId, stravnikId, stravnikId};
		}
		else
		{
			SQL = "SELECT IFNULL(TPohled.Objed1DPH,0)*(-1) + IFNULL(TPlat.Castka,0) + IFNULL(TUzav.ZustatekKontaUz,0) AS ZustatekKonta " +
					"FROM (SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS " +
							"WHERE stravnik_id=?) as TStrav " +
					"LEFT JOIN (SELECT TS.Stravnik_Id, " +
							"SUM(IFNULL(TObj.Kusu,0) * TCen.Cena1VcetneDPH) AS Objed1DPH " +
								"FROM tcenik AS TCen " +
									"LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) " +
									"LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) AND (TCen.Chod_Id = TObj.Chod_Id) " +
									"LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) " +
								"WHERE TObj.Platne >= 0 AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = \"0000-00-00\")) AND (TObj.Datum >=TS.PlatnostOd)) " +
									"AND (TS.Stravnik_Id = ?) " +
							"and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) " +
							"GROUP BY TS.Stravnik_Id " +
						"ORDER BY TS.Stravnik_Id) AS TPohled ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) " +
					"LEFT JOIN " +
						"(SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz " +
							"FROM tuzaverka AS TUz " +
							"WHERE (TUz.DatumUzaverky <= now()) AND TUz.Stravnik_Id = ? " +
							"ORDER BY TUz.DatumUzaverky DESC LIMIT 1) AS TUzav ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) " +
					"LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka " +
							"FROM tplatby AS TPL " +
									"LEFT JOIN tdruhplatby AS TDP ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) AND TPL.Stravnik_Id = ? " +
							"WHERE (TDP.DruhPlatbyKonto >0) " +
							"GROUP BY TPL.Stravnik_Id) AS TPlat ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id)"
			;
			// This query has one placeholder fewer than the donation variant: TStrav, TS filter,
			// TUzav filter, TPlat join.
			parameters = new Object[]{stravnikId, stravnikId, stravnikId, stravnikId};
		}

		// Placeholders are bound by position, so the parameter arrays above must match the ? order
		// in the chosen query.
		return getJdbcTemplate().queryForObject(SQL, parameters, Double.class);
	}

	/**
	 * Only the empty-result case is caught: it is logged and 99999.9 is returned, while every
	 * other data access exception reaches the caller.
	 */
	public Double getMealPriceByChod(Date date, int stravnikId, int chodId, int numberOfMeals)
	{
		try
		{
			return getMealPriceBy(date, stravnikId, chodId, BY_ID_CHOD, numberOfMeals);
		}
		catch (EmptyResultDataAccessException ex)
		{
			logger.error("Nen\u00ed mo\u017en\u00e9 vypo\u010d\u00edtat cenu j\u00eddla pro stravnikId " + stravnikId + " chodId:" + chodId);
			return 99999.9;
		}
	}
	/**
	 * Same fallback as getMealPriceByChod, but the id is an order id that the query resolves to
	 * its chod_id.
	 */
	public Double getMealPriceByObjednavka(Date date, int stravnikId, int objednavkaId, int numberOfMeals)
	{
		try
		{
			return getMealPriceBy(date, stravnikId, objednavkaId, BY_ID_OBJEDNAVKA, numberOfMeals);
		}
		catch (EmptyResultDataAccessException ex)
		{
			logger.error("Nen\u00ed mo\u017en\u00e9 vypo\u010d\u00edtat cenu j\u00eddla pro stravnikId " + stravnikId + " chodId:" + objednavkaId);
			return 99999.9;
		}
	}
	/**
	 * For a course with DotChod = 1, Cena2VcetneDPH is chosen when ks1.kus + numberOfMeals exceeds
	 * PocetKusuDo, otherwise when ks.kus + numberOfMeals exceeds tkategorie.pocetdot, else
	 * Cena1VcetneDPH; any other DotChod gives Cena2VcetneDPH. For example ks1.kus 1, numberOfMeals
	 * 1 and PocetKusuDo 1 gives 2 > 1, so Cena2VcetneDPH. When the stravnik has no orders that
	 * day, the sums are NULL, each comparison is NULL, MySQL IF takes its else branch and
	 * Cena1VcetneDPH results.
	 */
	private Double getMealPriceBy(Date date, int stravnikId, Integer id, int type, int numberOfMeals)
	{
		// Type 0 makes Validate throw IllegalArgumentException; any value other than
		// BY_ID_OBJEDNAVKA is treated as a chod id.
		Validate.isTrue(type != 0);//type must be set
		// SimpleDateFormat is not thread-safe, so a fresh one is made per call; only the calendar
		// day in the default time zone reaches the SQL, as quoted literals.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String datum = formatter.format(date);
		// ks sums the day's valid order pieces per category for DotChod courses, and ks1 sums them
		// per symbolterminalu, which is joined back to the priced course through tchody.
		String sql = "SELECT " +
				"IF (DotChod = 1," +
						"IF (ks1.kus+" + numberOfMeals + " > PocetKusuDo,Cena2VcetneDPH, " +
			        		"if (ks.kus+" + numberOfMeals + " > tkategorie.pocetdot,Cena2VcetneDPH,Cena1VcetneDPH)" +
			        	"),Cena2VcetneDPH" +
			        ") as CenaVcetneDPH " +
			        "FROM tcenik " +
			        "LEFT JOIN " +
			        "(SELECT SUM(Kusu) as kus, tcenik.kategorie_id FROM tobjednavky LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id " +
			        "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id " +
			        "WHERE tobjednavky.Platne >= 0 AND tobjednavky.stravnik_id = ? AND " +
			        "(tobjednavky.datum BETWEEN '" + datum + "' AND '" + datum + "') " +
			        "AND((tcenik.platnostcenydo >=  '" + datum + "') OR(tcenik.platnostcenydo IS NULL)) " +
			        "AND tstravnici.platnostOd <= '" + datum + "' " +
			        "AND((tstravnici.platnostdo >=  '" + datum + "') OR(tstravnici.platnostdo IS NULL) OR(tstravnici.platnostdo = '0000-00-00')) " +
			        "AND tcenik.kategorie_id = tstravnici.kategorie_id " +
			        "AND tcenik.dotchod = 1 GROUP BY tcenik.dotChod) As ks on(tcenik.kategorie_id = ks.kategorie_id) " +
			        "LEFT JOIN tchody as tc ON(tcenik.chod_id = tc.chod_id) " +
			        "LEFT JOIN " +
			        "(SELECT SUM(Kusu) as kus, tchody.symbolterminalu FROM tobjednavky LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id " +
			              "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id " +
			              "LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id " +
			    		"WHERE tobjednavky.stravnik_id = ? AND " +
			        "(tobjednavky.datum BETWEEN '" + datum + "' AND '" + datum + "') " +
			        "AND ((tcenik.platnostcenydo >=  '" + datum + "') OR(tcenik.platnostcenydo IS NULL)) " +
			        "AND tobjednavky.Platne >= 0 " +
			        "AND tstravnici.platnostOd <= '" + datum + "' " +
			        "AND((tstravnici.platnostdo >=  '" + datum + "') OR(tstravnici.platnostdo IS NULL) OR(tstravnici.platnostdo = '0000-00-00')) " +
			        "AND tcenik.kategorie_id = tstravnici.kategorie_id " +
			        "AND tcenik.dotchod = 1 " +
			        "AND tstravnici.Stravnik_id = tobjednavky.stravnik_id " +
			        "AND(tobjednavky.datum BETWEEN '" + datum + "' AND '" + datum + "') " +
			        "GROUP BY tchody.symbolterminalu) As ks1 on(ks1.symbolterminalu = tc.symbolterminalu) " +
			    "LEFT JOIN tkategorie ON tcenik.kategorie_ID = tkategorie.kategorie_id LEFT JOIN tchody ON tcenik.chod_id = tchody.chod_id LEFT JOIN tstravnici  ON(tcenik.kategorie_id=tstravnici.kategorie_id) " +
			    "WHERE tcenik.chod_id =";

		// Both branches leave exactly one placeholder for id, which keeps the bind order
		// stravnikId for ks, stravnikId for ks1, id, then stravnikId for the final tstravnici
		// filter.
		if (type == BY_ID_OBJEDNAVKA)
		{
			sql += " (SELECT chod_id FROM tobjednavky WHERE Objednavka_Id = ?)";
		}
		else
		{
			sql += " ? ";
		}
		sql += "AND tstravnici.stravnik_id = ? "
				+ "AND(tcenik.platnostcenyod <= '" + datum + "') "
				+ "AND((tcenik.platnostcenydo >= '" + datum + "') OR(tcenik.platnostcenydo IS NULL))  "
				+ "AND tstravnici.platnostOd <= '" + datum + "' "
				+ "AND((tstravnici.platnostdo >=  '" + datum + "') OR(tstravnici.platnostdo IS NULL) OR(tstravnici.platnostdo = '0000-00-00')) ";

		// Zero rows raises EmptyResultDataAccessException, which the public callers catch; more
		// than one matching price row raises IncorrectResultSizeDataAccessException, which they do
		// not catch.
		return getJdbcTemplate().queryForObject(sql, new Object[]{stravnikId, stravnikId, id, stravnikId}, Double.class);
	}
	/**
	 * The month runs from DATE_ADD(CURDATE(), INTERVAL -DAY(NOW())+1 DAY), which on the 17th moves
	 * back 16 days to the 1st, up to LAST_DAY. Order filters sit in the join, so a stravnik with
	 * price rows but no orders this month still gets one row whose SUM is NULL and returns null. A
	 * stravnik with no price rows for its category gives no row and an exception.
	 */
	public Double getMesicniSpotreba(int stravnikId)
	{
		return getJdbcTemplate().queryForObject(
				"SELECT SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS CelkemCel " +
					"FROM tcenik AS TCen " +
					"LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) " +
					"LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) AND (TCen.Chod_Id = TObj.Chod_Id) " +
						"AND (TObj.Platne >= 0) AND (TObj.Datum BETWEEN DATE_ADD(CURDATE(), INTERVAL -DAY(NOW())+1 DAY) " +
						"AND LAST_DAY(CURDATE())) " +
						"AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00') ) AND (TObj.Datum >=TS.PlatnostOd))" +
						"AND ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) " +
					"WHERE (TS.Stravnik_Id = ?) group by TS.stravnik_id",
				new Object[]{stravnikId}, Double.class);
	}
}
