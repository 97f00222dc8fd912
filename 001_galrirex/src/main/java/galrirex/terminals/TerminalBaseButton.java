package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.Calendar;

import galrirex.util.StringConvertor;

/**
 * Shared base for button terminals. It keeps the meal chosen by the last touched button, and it
 * runs the price, credit, order and menu checks for this terminal's place and the day offset
 * "interval".
 */
public abstract class TerminalBaseButton extends TerminalBase implements TerminalCommonInterface
{

    /**
     * 0 means no meal is selected. getMealOnButtonByTerminal resets it to 0 when the button has no
     * meal assigned.
     */
    private int mealId = 0;
    /**
     * getMealOnButton reads this, so it must be set before that call.
     */
    private int lastButtonTouched;

    public TerminalBaseButton()
    {
    }

    /**
     * Nastavuje cislo jidla
     * @param meal - cislo jidla
     */
    protected void setMealId(int meal)
    {
        this.mealId = meal;
    }

    /**
     * Vraci cislo jidla
     * @return - cislo jidla, kladne
     */
    protected int getMealId()
    {
        return this.mealId;
    }

    /**
     * Vraci posledni dotknute tlacitko
     * @return
     */
    public int getLastButtonTouched()
    {
        return lastButtonTouched;
    }

    /**
     * Ulozi posledni dotknute tlacitko TerminalBasePanele
     * @see TerminalBasePanele
     * @param lbt - posledni dotknute tlacitko
     */
    protected void setLastButtonTouched(int lbt)
    {
        this.lastButtonTouched = lbt;
    }

    /**
     * Vypocita cenu jidla, ktere chce stravnik zakoupit
     * @param numberOfMeals - pocet jidel na vydejne v konkretni den, tyden
     * @param interval - doba/dny ve kterych hledame jidlo, der na vydejne
     * @param meal - id jidla, ktere stravnik chce zakoupit
     * @return - vraci vypocitanou cenu vsech jidel, momentalne je nastaven kvuli cenu pouze jednoho jidla
     * @see sumMealPrice()
     */
    protected String sumMealPriceString(int numberOfMeals, int interval, int meal)
    {
        if (getUser() == null)
        {
            // Fixed placeholder for a missing user. sumMealPrice calls getUser().getId(), so it
            // must not run without a user.
            return "000.00";
        }
        // The pattern does not pad and uses the default locale's separator. 45.5 gives "45.5",
        // 45.0 gives "45" and 0.5 gives ".5", unlike the "000.00" placeholder above.
        DecimalFormat myFormatter = new DecimalFormat("###.##");
        return myFormatter.format(sumMealPrice(numberOfMeals, interval, meal));
    }

    /**
     * Vypocita cenu jidla, ktere chce stravnik zakoupit ve formatu pro pohyblive desetinne cislo
     * @param numberOfMeals - pocet jidel na vydejne v konkretni den, tyden
     * @param interval - doba/dny ve kterych hledame jidlo, der na vydejne
     * @param meal - id jidla, ktere stravnik chce zakoupit
     * @return - vraci vypocitanou cenu vsech jidel, momentalne je nastaven kvuli cenu pouze jednoho jidla
     * @see sumMealPriceString()
     */
    protected double sumMealPrice(int numberOfMeals, int interval, int meal)
    {
        double mealPrice = 0;
        // The loop index goes to getMealPrice as its last argument, running 0 to numberOfMeals-1
        // with the same day offset. numberOfMeals 0 or less gives 0.
        for (int i = 0; i < numberOfMeals; i++)
        {
            mealPrice += getMealPrice(meal, getUser().getId(), interval, i);
        }
        return mealPrice;
    }

    /**
     * Vypocita cenu jidla pro konkretniho realneho stravnika
     * @param cid - id jidla
     * @param idStravnik - id(cislo) stravnika, Stravnik_ID
     * @param interval - dnu na hranici realneho aktualniho dne. tedy den od nuly, zitrek od jednicky, atd.
     * @param numberOfMeals - pocet jidel na vydejne v konkretni den, tyden
     * @return - vraci vypocitanou cenu pro jedno jidlo
     */
    protected double getMealPrice(int cid, int idStravnik, int interval, int numberOfMeals)
    {

        // vytvarim instanci kalendare
        Calendar calendar = Calendar.getInstance();

        // pridam den tolik, o kolik je chod vzdalen
        calendar.add(Calendar.DAY_OF_YEAR, interval);

        // vytahnu spravnou cenu odpovidajici danemu chodu a datumu
        return getSelectDao().getMealPriceByChod(calendar.getTime(), idStravnik, cid, numberOfMeals);

    }

    /**
     * Funkce kontroluje kredit, zda bude dostatecny k nakoupeni stravy
     * @param numberOfMeals - pocet jidel na vydejne v konkretni den, tyden
     * @param interval - doba/dny ve kterych hledame jidlo, der na vydejne
     * @param meal - id jidla, ktere stravnik chce zakoupit
     */
    protected int checkCredit(int numberOfMeals, int interval, int meal)
    {
        // Returns 1 when the user's credit covers the threshold and -3 when it does not.
        double mealPrice;
        // With the credit check on, the threshold is the price alone. Otherwise it is price +
        // getMaxKredit(), so price 50 and max credit -200 give a threshold of -150.
        if (getUser().isKontrolovatKredit())
        {
            mealPrice = sumMealPrice(numberOfMeals, interval, meal);
        } else
        {
            try
            {
                mealPrice = sumMealPrice(numberOfMeals, interval, meal) + getUser().getMaxKredit();
            } catch (Exception e)
            {
                // If the limit cannot be read, the threshold becomes -100000, so any credit of at
                // least -100000 passes.
                mealPrice = -100000;
                LOGGER.error(getTerminalID() + "Nepodarilo se zjistit limit kreditu pro konkretniho stravnika, nastaven na 100000");
            }
        }

        if (getCredit(getUser().getId()) >= mealPrice)
        {
            return 1;
        } else
        {
            LOGGER.info(getTerminalID() + " " + "Uzivatel UsrID: " + getUser().getId() + "nema dostatek kreditu na objednani tohoto jidla ChID:" + meal);
            return -3;
        }
    }

    /**
     * Vraci cislo jidla pro momentalni tlacitko
     * @return - cislo jidla, pro momentalni tlacitko
     */
    protected int getMealOnButton()
    {
        // Besides returning 1 or -1, this sets mealId, the segment and the temporary display text
        // as side effects.
        return getMealOnButtonByTerminal(this.getLastButtonTouched(), this.getTerminalID());
    }

    /**
     * Vybira jidelni cislo a priporazeny text k tlacitku, podminkou je ze ma
     * vybrany alespon jeden sloupec a to i pres sql dotaz
     * @param buttonId - id tlacitka
     * @param terminalId - id terminalu pro ktery hledame dostupne jidlo
     * @return - pokud je definovane jidlo nebo prazdne jidlo vraci 1, inak vraci -1
     */
    private int getMealOnButtonByTerminal(int buttonId, int terminalId)
    {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        //Jidla musi existovat nejake :)
        try
        {
            // Sets the connection character set on the same statement before the query that reads
            // ChodTxt.
            stm.execute("SET NAMES 'utf8'");
            rs = stm.executeQuery("SELECT *, tchody.ChodTxt, tchody.CisloChodu, tchody.Chod_Id FROM rtr_buttons, tchody WHERE terminal_id =" + terminalId + " AND button =" + buttonId + " AND rtr_buttons.meal_id = tchody.chod_id ");
            // beforeFirst needs a scrollable result set. On a forward-only one JDBC throws
            // SQLException, which the catch below handles.
            rs.beforeFirst();

            // No meal is mapped to this button. The display, segment and mealId are cleared so a
            // previous selection cannot be reused.
            if (!rs.next())
            {
                LOGGER.warn(getTerminalID() + " " + "Neni nadefinovane zadne jidlo na tlacitku " + this.getLastButtonTouched());
                getDisplay().nullDisplay();
                this.setSegment((byte) 0);
                this.setMealId(0);
                this.setTempDisplayText("Špatné tlačítko");
                return -1;
            }
            // Only the first matching row is used if several rows match.
            this.setMealId(rs.getInt("meal_id"));
            this.setSegment(rs.getByte("CisloChodu"));
            this.setTempDisplayText(StringConvertor.latin1ToUTF(rs.getString("ChodTxt")));
            return 1;
        } catch (SQLException e)
        {
            // Returns -1, the same as an unmapped button, but leaves mealId, segment and display
            // text unchanged.
            LOGGER.error(getTerminalID() + "Chyba pri parovani tlacitka s jidlem");
            return -1;
        } finally
        {
            // Each call gets its own statement from dbmanager and closes it here. Errors while
            // closing are ignored.
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            } catch (SQLException e)
            {
            }
            rs = null;
            try
            {
                stm.close();
            } catch (SQLException e)
            {
            }
            stm = null;
        }
    }

    /**
     * Vrati true, v pripade ze je jidlo pro stravnika v tabulce tzasji zakazano
     * @param meal - id jidla, ktere stravnik chce jist
     * @return - true, pokud je zakazane jidlo
     */
    protected boolean isMealForUserForbidden(int meal)
    {
        // Any row in tzasji for this user and meal means forbidden.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        String sql;
        try
        {
            sql = "select * from tzasji WHERE Stravnik_Id = " + this.getUser().getId() + " "
                    + "AND chod_id = " + meal;

            rs = stm.executeQuery(sql);
            sql = null;
            if (!rs.next())
            {
                LOGGER.debug(getTerminalID() + " " + "Stravnik nema chod " + meal + " zakazany");
                return false;
            }
            return true;
        } catch (SQLException ex)
        {
            // An SQL error returns false, so the meal is treated as not forbidden.
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return false;
        } finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            } catch (SQLException e)
            {
            }
            rs = null;
            try
            {
                stm.close();
            } catch (SQLException e)
            {
            }
            stm = null;
        }
    }

    /**
     * Metoda kontroluje, zda uzivatel jiz objednavkou v tutez kategorii jidelni (snidane, obedy, veceri, ...) v rozmezi dni podle intervalu,
     * at nevytvari rozdilne poradove objednavky ve skupiniach jidel
     * @param interval - doba/dny ve kterych hledame jidlo, der na vydejne
     * @param meal - cislo hledaneho jidla
     * @return vraci true, pokud uzivatel jiz ma platnou objednavku v teto kategorii jidla
     */
    protected boolean hasUserTypeOrdered(int interval, int meal)
    {
        // True when the user already has a valid order (platne >= 0) on today+interval for any
        // meal with the same SymbolTerminalu as "meal".
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        String sql;
        try
        {
            // If "meal" does not exist, the subquery yields NULL, the comparison matches nothing
            // and the result is false.
            sql = "select * from tobjednavky LEFT JOIN tchody ON tobjednavky.chod_id=tchody.chod_id WHERE Stravnik_Id = " + this.getUser().getId() + " "
                    + "AND Datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) AND "
                    + "tchody.SymbolTerminalu = "
                    + "(SELECT SymbolTerminalu FROM tchody WHERE chod_id = " + meal + " LIMIT 1) "
                    + "AND platne >= 0";

            rs = stm.executeQuery(sql);
            sql = null;
            if (!rs.next())
            {
                LOGGER.debug(getTerminalID() + " " + "Stravnik jeste nema tento typ objednavky");
                return false;
            }
            return true;
        } catch (SQLException ex)
        {
            // An SQL error returns false, the same as "no order of this type".
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return false;
        } finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            } catch (SQLException e)
            {
            }
            rs = null;
            try
            {
                stm.close();
            } catch (SQLException e)
            {
            }
            stm = null;
        }
    }

    /**
     * Zjisti maximalni povoleny pocet objednavek r prislusneho terminalu
     * @param interval - doba/dny ve kterych hledame jidlo, der na vydejne
     * @param meal - cislo hledaneho jidla
     * @return - vraci int s max pocte jidel
     */
    protected int getMaxMesses(int interval, int meal)
    {
        // Returns 0 when no menu row exists for place, day and meal, and -99 on an SQL error.
        // Callers must tell these apart from a real limit.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try
        {
            rs = stm.executeQuery("select jidel_max from jidlo LEFT JOIN tchody ON jidlo.cid=tchody.Chod_Id WHERE Id_misto = " + this.getPlaceID() + " "
                    + "AND Datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) AND cid = " + meal);
            if (!rs.next())
            {
                LOGGER.warn(getTerminalID() + " " + "Nezjisten maximalni pocet jidel");
                return 0;
            }
            return rs.getInt("jidel_max");
        } catch (SQLException ex)
        {
            LOGGER.error(getTerminalID() + "Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            } catch (SQLException e)
            {
            }
            rs = null;
            try
            {
                stm.close();
            } catch (SQLException e)
            {
            }
            stm = null;
        }
    }

    /**
     * Vraci Objednavku_ID, z tabulky tobjednavky, pri indexu, je li objednavka vydana, je zaporne cislo
     * @param interval - doba/dny ve kterych hledame jidlo, der na vydejne
     * @param meal - cislo hledaneho jidla
     * @return - vraci int s nevydanym cislem objednavky
     */
    protected int hasUserSpecifiedOrdered(int interval, int meal)
    {
        // Returns the order id while pieces remain to be issued and the negated id once all are
        // issued. It returns -1 when there is no order and -99 on an SQL error.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try
        {
            String sql = "select * from tobjednavky WHERE Stravnik_Id = " + this.getUser().getId() + " "
                    + "AND Vydejna_Id = " + this.getPlaceID() + " "
                    + "AND Datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) AND platne >= 0";
            // A meal of 0 or less drops the meal filter, so any valid order at this place and day
            // matches.
            if (meal > 0)
            {
                sql += " AND chod_id = " + meal;
            }
            rs = stm.executeQuery(sql);
            sql = null;
            if (!rs.next())
            {
                LOGGER.info(getTerminalID() + " " + "Stravnik StrId:" + getUser().getId() + " nema objednavku na vydejne" + " VydId:" + getPlaceID() + " " + interval + " dni dopredu");
                return -1;
            } else
            {
                // Kusu 2 and VydanoKusu 1 with id 57 give 57. Kusu 1 and VydanoKusu 1 give -57.
                if (rs.getInt("Kusu") > rs.getInt("VydanoKusu"))
                {
                    return rs.getInt("Objednavka_Id");
                } else
                {
                    return -rs.getInt("Objednavka_Id");
                }
            }
        } catch (SQLException ex)
        {
            LOGGER.error(getTerminalID() + "Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            } catch (SQLException e)
            {
            }
            rs = null;
            try
            {
                stm.close();
            } catch (SQLException e)
            {
            }
            stm = null;
        }
    }

    /**
     * Vraci zjisteny celkovy pocet objednanych jidel v pocitane vydejne ze skupiny chodu
     * @param interval - doba/dny ve kterych hledame jidlo, der na vydejne
     * @param meal - cislo hledaneho jidla
     * @return - vraci pocet objednnych jidel v teto skupine
     */
    protected int getOrderedMessesCount(int interval, int meal)
    {
        // Counts pieces ordered at this place and day for the meal itself or any meal in its
        // SkupChodu group. Returns -99 on an SQL error.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try
        {
            rs = stm.executeQuery("SELECT SUM(Kusu) as ks FROM tobjednavky JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
                    + "WHERE (tobjednavky.Chod_Id=" + meal + " "
                    + "OR tchody.SkupChodu_id = (SELECT SkupChodu_id from tchody where chod_id = " + meal + ")) AND "
                    + "Datum=DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) "
                    + "AND platne >= 0 AND tobjednavky.vydejna_Id = " + this.getPlaceID());

            // An aggregate without GROUP BY returns one row even with no matches. SUM is then
            // NULL, which getInt reads as 0.
            if (!rs.next())
            {
                LOGGER.warn(getTerminalID() + " " + "Nezjisten pocet objednanych jidel");
                return 0;
            }
            return rs.getInt("ks");
        } catch (SQLException ex)
        {
            LOGGER.error(getTerminalID() + "Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            } catch (SQLException e)
            {
            }
            rs = null;
            try
            {
                stm.close();
            } catch (SQLException e)
            {
            }
            stm = null;
        }
    }

    /**
     * Zjisti, zda je pro jidlo vypsan a schvalen jidelnicek
     * @param interval - doba/dny ve kterych hledame jidlo, der na vydejne
     * @param meal - cislo hledaneho jidla
     * @return - 1 pokud je jidelnicek vypsan, -1 pokud neni, -99 pri chybe SQL dotazu
     */
    protected int isSpecifiedJidelnicek(int interval, int meal)
    {
        // The menu counts only when ZobrazitChod and schvaleno are both 1 for this place, day and
        // meal.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try
        {
            String sql = "select * from jidlo LEFT JOIN tchody ON jidlo.cid=tchody.Chod_Id "
                    + "WHERE Id_misto = " + this.getPlaceID() + " AND Datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) AND "
                    + "cid = " + meal + " AND "
                    + "ZobrazitChod=1 AND schvaleno = 1";
            rs = stm.executeQuery(sql);
            if (!rs.next())
            {
                LOGGER.error(getTerminalID() + " " + "Neni vypsan jidelnicek a je zapnuta jeho kontrola");
                return -1;
            }
            return 1;
        } catch (SQLException ex)
        {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            } catch (SQLException e)
            {
            }
            try
            {
                stm.close();
            } catch (SQLException e)
            {
            }
        }
    }
}
