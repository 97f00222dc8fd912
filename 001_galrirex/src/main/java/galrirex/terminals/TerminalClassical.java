/*
 * Runs a keypad ordering terminal. A card read logs a diner in, resets the week and filter, and
 * draws the week overview. Each later key press is decoded into a button number, day and course,
 * and then cancels orders, places orders, switches the week or applies a meal-type filter. The
 * chodSymbol rows (one per configured terminal symbol) are shared state: init builds them, the
 * filter keys flip their second column, and ordering, cancelling and the overview only act on rows
 * that are both filtered in and enabled. weekNumber, requestedDayNumber and chodNumber carry over
 * between frames, so decoding must run before the day interval is computed.
 */
package galrirex.terminals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import galrirex.util.StringConvertor;

/**
 * Objednavaci terminal s klavesnici: stravnik se prihlasi cipem, tlacitky voli den (tento nebo
 * dalsi tyden), chod a druh jidla (radky chodSymbol), objednava a rusi; displej ukazuje objednavky
 * tydne, kredit a jmeno.
 */
public class TerminalClassical extends TerminalBaseButton implements TerminalCommonInterface
{
    /* NÁZEV TERMINÁLU */
    private static final String terminalName = "Classical";

    /* Kody klaves po radcich: 01-06 mazani dne 1-6, 0a-0e objednavka dne 1-5 chod 1, 0f tyden,
     * 1a-1e den 1-5 chod 2.., 1f, 2a-2f funkcni klavesy (filtry jidel) */
    private static final String KLAVESY = "01 02 03 04 05 06 0a 0b 0c 0d 0e 0f 1a 1b 1c 1d 1e 1f 2a 2b 2c 2d 2e 2f";

    /* Filtry klaves 2a-2d: priznaky radku S, Sd, O, So, V a text */
    private static final String[][] FILTRY = {
        {"true", "true", "true", "true", "true", "Vse"},
        {"true", "false", "false", "false", "false", "Snidane"},
        {"false", "false", "true", "false", "false", "Obedy"},
        {"false", "false", "false", "false", "true", "Vecere"},
        {"false", "true", "false", "false", "false", "Svaciny"},
        {"false", "false", "false", "true", "false", "Zakusky"}};

    /**
     * Each weekday label is three characters, so a label plus the five-character composeDayOrders
     * string fills eight display columns, and two days make one 16-column line.
     */
    private static final String[] DNY = {"Po ", "Út ", "St ", "Čt ", "Pá "};

    /** Radky {symbol chodu (tchody.SymbolTerminalu), priznak filtru "true"/"false", "enable"/"disable"} */
    protected String[][] chodSymbol;
    /** Carkami oddelene symboly chodu z rtr_terminals.configuration */
    protected String configuration;
    /** Zvoleny tyden: 0 tento, 1 pristi (0-3 pri impliciteWeek >= 10) */
    protected int weekNumber;
    /** rtr_terminals.Mode */
    protected int impliciteWeek;
    /** Zvoleny den v tydnu, pondeli = 1 */
    protected int requestedDayNumber;
    /** Zvolene cislo chodu (tchody.CisloChodu) */
    protected int chodNumber;
    /** Pocitadlo opakovaneho stisku prepinaci klavesy */
    protected int numberOfButtonTouched;

    /**
     * The constructor only stores settings; chodSymbol stays null until init runs, which doAction
     * does on every card read.
     */
    public TerminalClassical(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int impliciteWeek, int id, int ra, String vol, String configuration)
    {
        Objednavky.nastav(this, adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol);
        this.impliciteWeek = impliciteWeek;
        this.configuration = configuration;
    }

    /**
     * Radky chodSymbol z konfigurace; s prihlasenym stravnikem je radek povolen, jen kdyz pro jeho
     * kategorii existuje cenik. Vsechny radky jsou ve filtru.
     */
    @Override
    public void init()
    {
        StringTokenizer symboly = new StringTokenizer(configuration, ",");
        chodSymbol = new String[symboly.countTokens()][3];
        for (int i = 0; i < chodSymbol.length; i++)
        {
            chodSymbol[i][0] = symboly.nextToken().trim();
            // Every rebuild puts all rows back into the filter, so each new card starts with no
            // filter applied.
            chodSymbol[i][1] = "true";
            // Symbol X always gives a disabled row. With nobody logged in, every other row is
            // enabled; with a diner, a row also needs a current price list for the diner's
            // category. For example, symbols S,O,X for a diner priced only for O give disable,
            // enable, disable.
            boolean povolen = !chodSymbol[i][0].equalsIgnoreCase("X") && (getUser() == null || existsCenik(chodSymbol[i][0]));
            chodSymbol[i][2] = povolen ? "enable" : "disable";
        }
    }

    /**
     * Nastavi priznak filtru radku 0-4 (S, Sd, O, So, V).
     */
    public void init(String s, String sd, String o, String so, String v)
    {
        String[] priznaky = {s, sd, o, so, v};
        // Only the first five rows are touched: with fewer configured rows the extra flags are
        // ignored, and rows from index 5 on keep their previous flag.
        for (int i = 0; i < priznaky.length && i < chodSymbol.length; i++)
        {
            chodSymbol[i][1] = priznaky[i];
        }
    }

    /**
     * Ctecka karet prihlasi stravnika a ukaze prehled tydne; klavesa prihlaseneho stravnika
     * objednava, rusi, prepina tyden nebo filtr. Prihlaseni trva do dalsi karty.
     */
    @Override
    public int doAction(byte[] rawData)
    {
        // Any base check result other than 1 ends the frame with that value unchanged.
        int pchk = this.basePrimaryCheck(rawData);
        if (pchk != 1)
        {
            return pchk;
        }

        if (this.isSignalFromReader())
        {
            // nova karta konci prihlaseni predchoziho stravnika
            this.setUser(null);
            int echk = this.extendedPrimaryCheck();
            if (echk != 1)
            {
                return echk;
            }
            // Restarts from the configured default week, which is the units digit of impliciteWeek
            // taken modulo 2 below 10 and modulo 4 otherwise. For example, 1 gives week 1, 13
            // gives 3 and 15 gives 1.
            weekNumber = impliciteWeek % 10 % (impliciteWeek < 10 ? 2 : 4);
            // Must come after the extended check, because init asks existsCenik about the newly
            // logged-in diner's category.
            init();
            refreshDisplayOrders(true);
            return 1;
        }

        // Keys pressed while nobody is logged in only show the prompt and return 0.
        if (this.getUser() == null)
        {
            this.setTempDisplayText("Přiložte kartu");
            setDisplayLastLine(this.getTempDisplayText());
            return 0;
        }

        Calendar cal = Calendar.getInstance();
        // Decoding first updates requestedDayNumber and possibly weekNumber, which the interval
        // below depends on.
        decodeLastButtonTouched(this.getChipCode());
        // Gives the offset in days from today to the requested weekday. With today Wednesday (3)
        // and the Monday key (1), week 1 gives 1 - 3 + 7 = 5, while week 0 gives -2, a past day.
        int interval = requestedDayNumber - getDayOfWeek(cal) + 7 * weekNumber;
        // The leading 1 is the default result, so keys with no order action (16, 26, 36 or an
        // unknown key decoded to 0) return 1.
        int result = processMealButtons(1, interval, cal);
        // Redrawn after every key so a changed week or filter shows at once; false leaves the last
        // line to the text written while handling the key.
        refreshDisplayOrders(false);
        return result;
    }

    /**
     * Klavesy 1-6 rusi, 11-25 objednavaji (krome 16, tyden), 31-35 ukazou zvoleny filtr.
     * @return 1 provedeno, 0 odmitnuto, -1 systemova chyba
     */
    protected int processMealButtons(int result, int interval, Calendar cal)
    {
        int button = this.getLastButtonTouched();
        // Buttons 1-6 come from the first key row (01-06); 11-15 and 21-25 are course 1 and course
        // 2+ order keys, and 16 is the week key.
        if (button >= 1 && button <= 6)
        {
            result = deleteOrder(result, interval, cal);
        }
        else if (button >= 11 && button <= 25 && button != 16)
        {
            result = checkAndMakeOrder(result, interval, cal);
        }
        else if (button >= 31 && button <= 35)
        {
            // Filter keys have already changed the rows during decoding, so here only the filter
            // name is shown.
            setDisplayLastLine(this.getTempDisplayText());
        }
        return result;
    }

    /**
     * Objedna zvoleny chod zvoleneho dne u kazdeho druhu jidla ve filtru.
     */
    protected int checkAndMakeOrder(int result, int interval, Calendar cal)
    {
        // -2 marks that nothing was tried yet; the result of any order attempt that is higher
        // replaces it.
        int best = -2;
        String text = "Není jídelníček";
        for (int i = 0; i < chodSymbol.length; i++)
        {
            if (isRowSelected(i))
            {
                // Only menu items with the chosen course number are fetched, so a repeated 1x key
                // orders course 3, 4 and so on.
                for (Integer meal : getMealsOfDay(interval, chodSymbol[i][0], chodNumber))
                {
                    int r = Objednavky.objednej(this, interval, meal, false, false);
                    // Keeps the best outcome and its message. One success among refusals returns 1
                    // with the success text, and a -1 error beats nothing tried but loses to 0 or
                    // 1.
                    if (r > best)
                    {
                        best = r;
                        text = this.getTempDisplayText();
                    }
                }
            }
        }
        // When no menu item was found at all, the result is 0 with the no-menu text.
        return showResult(best == -2 ? 0 : best, text);
    }

    /**
     * Zrusi nevydane objednavky zvoleneho dne u kazdeho druhu jidla ve filtru.
     */
    protected int deleteOrder(int result, int interval, Calendar cal)
    {
        // Past days cannot be cancelled, but today (interval 0) still can.
        if (interval < 0)
        {
            return showResult(0, "Den již minul");
        }
        String text = "Neobjednáno";
        int zruseno = 0;
        for (int i = 0; i < chodSymbol.length; i++)
        {
            if (isRowSelected(i))
            {
                // Course 0 matches every course number, so a delete key clears all courses of that
                // day in the selected rows.
                for (Integer meal : getMealsOfDay(interval, chodSymbol[i][0], 0))
                {
                    // A positive value is used as the order id to cancel; negative values only
                    // affect the refusal text.
                    int objednavka = hasUserSpecifiedOrdered(interval, meal);
                    if (objednavka > 0)
                    {
                        Objednavky.zrus(this, objednavka);
                        zruseno++;
                    }
                    else if (objednavka < -1 && objednavka != -99)
                    {
                        // Values below -1 other than -99 switch the refusal text to already
                        // served; this is shown only if nothing else was cancelled in the same
                        // press.
                        text = "Již vydáno";
                    }
                }
            }
        }
        // A single cancellation is enough for success; otherwise the last refusal text is shown.
        return zruseno > 0 ? showResult(1, "Zrušeno") : showResult(0, text);
    }

    /**
     * Shared ending for ordering and cancelling: it stores and shows the text, and picks beep '1'
     * for result 1 and 'F' for anything else.
     */
    private int showResult(int result, String text)
    {
        this.setTempDisplayText(text);
        this.setMealBeep(result == 1 ? '1' : 'F');
        setDisplayLastLine(text);
        return result;
    }

    private boolean isRowSelected(int row)
    {
        // Both flags are required, so a row disabled for lack of a price list never becomes
        // selectable through a filter key.
        return "true".equals(chodSymbol[row][1]) && "enable".equals(chodSymbol[row][2]);
    }

    /**
     * Jidla jidelnicku tohoto mista na den dnes + interval s danym symbolem a cislem chodu (0 = kazdy chod).
     */
    private List<Integer> getMealsOfDay(int interval, String symbol, int chod)
    {
        List<Integer> meals = new ArrayList<Integer>();
        // Dates are computed from CURDATE in the database, so a negative interval looks up past
        // days. chod is bound twice so that a value of 0 switches the course condition off.
        for (Map<String, Object> row : getSelectDao().getJdbcTemplate().queryForList(
                "SELECT jidlo.cid FROM jidlo JOIN tchody ON jidlo.cid = tchody.Chod_Id WHERE Id_misto = ? "
                + "AND Datum = DATE_ADD(CURDATE(), INTERVAL ? DAY) AND SymbolTerminalu = ? AND (CisloChodu = ? OR ? = 0) ORDER BY CisloChodu",
                this.getPlaceID(), interval, symbol, chod, chod))
        {
            // The value is read through Number so any integral column type converts.
            meals.add(((Number) row.get("cid")).intValue());
        }
        return meals;
    }

    /**
     * Prehled tydne: Po/Ct, Ut/Pa, St s kreditem, na radku 7 tyden, na radku 8 jmeno.
     */
    protected void refreshDisplayOrders(boolean lastLine)
    {
        Calendar cal = Calendar.getInstance();
        String[] lines = {"", "", ""};
        for (int den = 0; den < DNY.length; den++)
        {
            // Uses the same offset formula as doAction, for weekday den+1 of the selected week.
            lines[den % 3] += DNY[den] + composeDayOrders(den + 1 - getDayOfWeek(cal) + 7 * weekNumber);
        }
        // Needs a logged-in diner, since the credit is read for getUser().getId().
        lines[2] += StringConvertor.addKredit("" + this.getCredit(getUser().getId())) + " Kč";

        this.getDisplay().setClear(true);
        for (int i = 0; i < lines.length; i++)
        {
            // Each line is padded to 16 characters and written to display rows 1-3.
            this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(lines[i]), i + 1, true);
        }
        setDisplayWeekLine(getSelectedWeek(cal));
        if (lastLine)
        {
            // Only on a card read does the name replace the last line; later keys write their own
            // result there.
            setDisplayLastLine(this.getUser().getName());
        }
    }

    /**
     * Objednavky dne dnes + dayOffset v 5 znacich, jeden na radek chodSymbol: cislo objednaneho
     * chodu, '-' bez objednavky, mezera mimo filtr.
     */
    public String composeDayOrders(int dayOffset)
    {
        // Fetches this diner's orders at this place for that day, skipping rows with Platne below
        // 0.
        List<Map<String, Object>> objednavky = getSelectDao().getJdbcTemplate().queryForList(
                "SELECT tchody.SymbolTerminalu, tchody.CisloChodu FROM tobjednavky JOIN tchody ON tobjednavky.Chod_Id = tchody.Chod_Id "
                + "WHERE Stravnik_Id = ? AND Vydejna_Id = ? AND Datum = DATE_ADD(CURDATE(), INTERVAL ? DAY) AND Platne >= 0",
                this.getUser().getId(), this.getPlaceID(), dayOffset);
        StringBuilder den = new StringBuilder();
        // At most five columns are drawn, one per chodSymbol row, so rows beyond the fifth never
        // appear in the overview.
        for (int i = 0; i < chodSymbol.length && i < 5; i++)
        {
            // The default character is '-' for a selected row with no order and a space for a row
            // that is filtered out or disabled.
            char znak = isRowSelected(i) ? '-' : ' ';
            for (Map<String, Object> objednavka : objednavky)
            {
                if (isRowSelected(i) && chodSymbol[i][0].equals(objednavka.get("SymbolTerminalu")))
                {
                    // The course number is drawn as one decimal digit, and with several orders for
                    // one symbol the last row returned wins. For example, selected rows S,O with
                    // only O course 2 ordered give "-2" followed by padding.
                    znak = Character.forDigit(((Number) objednavka.get("CisloChodu")).intValue(), 10);
                }
            }
            den.append(znak);
        }
        // Pads to five characters so every day occupies exactly eight columns together with its
        // label.
        while (den.length() < 5)
        {
            den.append(' ');
        }
        return den.toString();
    }

    /**
     * Zvoleny tyden jako "Týd. dd.MM-dd.MM" (pondeli az patek).
     */
    public String getSelectedWeek(Calendar cal)
    {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM");
        // Works on a clone so the caller's Calendar is left where it was.
        Calendar den = (Calendar) cal.clone();
        // Moves back to Monday, then forward by whole weeks. On a Thursday (4) in week 1, this
        // adds 1 - 4 + 7 = 4 days.
        den.add(Calendar.DAY_OF_YEAR, 1 - getDayOfWeek(cal) + 7 * weekNumber);
        String od = format.format(den.getTime());
        // Four more days land on Friday of the same week.
        den.add(Calendar.DAY_OF_YEAR, 4);
        return "Týd. " + od + "-" + format.format(den.getTime());
    }

    /**
     * True, kdyz pro kategorii prihlaseneho stravnika existuje platny cenik chodu s timto symbolem.
     */
    public boolean existsCenik(String symbol)
    {
        // Counts price rows for the diner's category joined to courses with this symbol that are
        // valid today or have no end date; this requires a logged-in diner.
        return getSelectDao().getJdbcTemplate().queryForInt(
                "SELECT COUNT(*) FROM tcenik JOIN tchody ON tchody.Chod_Id = tcenik.Chod_Id WHERE tcenik.Kategorie_Id = ? "
                + "AND (tcenik.PlatnostCenyDo >= CURDATE() OR tcenik.PlatnostCenyDo IS NULL) AND tchody.SymbolTerminalu = ?",
                this.getUser().getKategorie(), symbol) > 0;
    }

    /**
     * Den v tydnu, pondeli = 1 az nedele = 7.
     */
    protected static int getDayOfWeek(Calendar cal)
    {
        // Calendar numbers Sunday 1 to Saturday 7. Adding 5, taking mod 7 and adding 1 gives
        // Monday (2+5=7, 0+1) = 1 and Sunday (1+5=6, 6+1) = 7.
        return (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    /**
     * Klavesa (dve hex cislice) na cislo tlacitka, den a chod; viz KLAVESY.
     */
    protected void decodeLastButtonTouched(String lastButtonTouched)
    {
        // Each code takes three characters in KLAVESY (two plus a space), so a real code sits at
        // an index divisible by 3; input is lowercased first.
        int index = lastButtonTouched.length() == 2 ? KLAVESY.indexOf(lastButtonTouched.toLowerCase()) : -1;
        // The modulo test rejects matches that straddle a separator, such as a code's last
        // character followed by the space after it.
        if (index < 0 || index % 3 != 0)
        {
            // klavesa mimo KLAVESY nic nedela
            this.setLastButtonTouched(0);
            return;
        }
        // Six codes of three characters make 18 per row: radek 0 is 01-06, 1 is 0a-0f, 2 is 1a-1f
        // and 3 is 2a-2f, and sloupec is the 0-5 position within the row. For example, 1c is at
        // index 42, giving radek 2 and sloupec 2.
        int radek = index / 18;
        int sloupec = index / 3 % 6;
        if (radek == 0)
        {
            // Delete keys select day 1-6 (6 is Saturday) and reset the course to 1.
            this.setLastButtonTouched(sloupec + 1);
            this.requestedDayNumber = sloupec + 1;
            this.chodNumber = 1;
        }
        else if (sloupec == 5)
        {
            // 0f tyden, 1f a 2f bez akce
            this.setLastButtonTouched(radek * 10 + 6);
            // The last column gives 16, 26 or 36. Only 0f cycles weekNumber, through 0-1, or 0-3
            // when impliciteWeek is 10 or more.
            if (radek == 1)
            {
                weekNumber = (weekNumber + 1) % (impliciteWeek < 10 ? 2 : 4);
            }
        }
        else if (radek == 1)
        {
            // Course 1 order keys run from 0a, Monday (11), to 0e, Friday (15).
            this.setLastButtonTouched(11 + sloupec);
            this.requestedDayNumber = sloupec + 1;
            this.chodNumber = 1;
        }
        else if (radek == 2)
        {
            // opakovany stisk teze klavesy posouva chod 2, 3, ...
            chodNumber = (chodNumber > 1 && this.getLastButtonTouched() == 21 + sloupec) ? chodNumber + 1 : 2;
            this.requestedDayNumber = sloupec + 1;
            // The button is stored only after the course check above, because that check compares
            // against the previous button. For example, 1a three times in a row gives courses 2,
            // 3, 4, and any other key in between restarts at 2.
            this.setLastButtonTouched(21 + sloupec);
        }
        else
        {
            // 2e strida svaciny a zakusky
            int filtr = sloupec;
            if (sloupec == 4)
            {
                // The first press, or one following another key, sets the counter to 1 and shows
                // Svaciny; a repeated press sets 0 and shows Zakusky, and the next sets 1 again.
                numberOfButtonTouched = (this.getLastButtonTouched() == 35 && numberOfButtonTouched == 1) ? 0 : 1;
                filtr = numberOfButtonTouched == 1 ? 4 : 5;
            }
            // The flags go to rows 0-4 in the order S, Sd, O, So, V; 2a selects all, and 2b-2d
            // select breakfasts, lunches and dinners.
            init(FILTRY[filtr][0], FILTRY[filtr][1], FILTRY[filtr][2], FILTRY[filtr][3], FILTRY[filtr][4]);
            this.setTempDisplayText(FILTRY[filtr][5]);
            // Filter keys become 31-35, which processMealButtons answers by showing the filter
            // name.
            this.setLastButtonTouched(31 + sloupec);
        }
    }

    protected void setDisplayLastLine(String text)
    {
        // Display row 8 is the message line; the text is padded to 16 characters.
        this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(text), 8, true);
    }

    protected void setDisplayWeekLine(String text)
    {
        // Display row 7 holds the selected week range.
        this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(text), 7, true);
    }

    /**
     * Vynuluje data jednoho ramce; prihlaseny stravnik, tyden a filtr zustavaji (MainPort vola
     * nullData po kazde odpovedi terminalu).
     */
    @Override
    public void nullData()
    {
        // Unlike TerminalObjednavka.nullData, this does not clear the user, which is what lets key
        // presses after a card act for that diner.
        Objednavky.vynuluj(this);
    }

    @Override
    public String getTerminalName()
    {
        return terminalName;
    }
}
