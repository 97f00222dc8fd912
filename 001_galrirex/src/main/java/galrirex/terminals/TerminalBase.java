package galrirex.terminals;

import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.DataAccessException;

import galrirex.termutils.MealOrder;
import galrirex.user.User;
import galrirex.util.StringConvertor;

/**
 * Spolecny zaklad terminalu: rozbor odpovedi terminalu, prihlaseni stravnika cipem, hledani a
 * vydej objednavky a zapis informace na display.
 */
public abstract class TerminalBase extends TerminalCommonModel implements TerminalCommonInterface {

    protected static final Logger LOGGER = Logger.getLogger(TerminalBase.class);

    private MealOrder mealOrder;
    private String tempDisplayText;             // text, ktery setInformationDisplay zapise na display
    private ApplicationContext applicationContext;

    /**
     * Rozebere odpoved terminalu "AA RR data 0x04" (README, Terminal bus frames): AA adresa hexa,
     * RR ctecka ("01" klavesnice displaye, "81" ctecka karet), data kod klavesy nebo cipu.
     *
     * @return 1 pokracovat, 0 nic noveho (samotne 0x04), -1 chybna nebo cizi odpoved
     */
    public int basePrimaryCheck(byte[] rawData) {
        // The raw reply is stored before it is checked, so it is kept even for rejected frames.
        setCommByte(rawData);
        int length = 0;
        // Only bytes before the first END are parsed; a null reply or one that starts with END
        // returns 0.
        while (rawData != null && length < rawData.length && rawData[length] != 0x04) {
            length++;
        }
        if (length == 0) {
            return 0;
        }
        String frame = new String(rawData, 0, length, Charset.forName("US-ASCII"));
        int source;
        try {
            // Example: "0A81" plus "1234567890" before END gives source 10, reader "81" and chip
            // code "1234567890". A non-hex prefix or a one-character frame sets source to -1, so
            // the frame is rejected.
            source = Integer.parseInt(frame.substring(0, 2), 16);
        } catch (RuntimeException e) {
            source = -1;
        }
        // The reader is taken only when data follows it, so a frame of just address and reader
        // (four characters) is rejected.
        String reader = frame.length() > 4 ? frame.substring(2, 4) : "";
        if (source != getAdress() || !(reader.equals("01") || reader.equals("81"))) {
            LOGGER.warn(getTerminalID() + " " + "Chybna odpoved terminalu: " + frame);
            return -1;
        }
        setSourceAddress(source);
        setStrReader(reader);
        setChipCode(frame.substring(4));
        setHasAnswer(true);
        return 1;
    }

    /**
     * Klavesa na displayi ukaze pocty dnesnich jidel (objednano/vydano/zbyva) bez pipnuti a vrati
     * -2; cteni karty pokracuje (1). Kazde cteni zacina bez segmentu a pipnuti predchoziho cteni
     * (informacni terminaly je v nullData nenuluji).
     */
    public int sendMessesIgnoreVolume() {
        setSegment((byte) 0);
        setMealBeep('\0');
        if (!isSignalFromDisplay()) {
            return 1;
        }
        getDisplay().nullDisplay();
        setMealBeep('0');
        try {
            // Today's counts go one course per line on positions 1 to 8, as short name and
            // ordered/issued/remaining; any further courses are left out.
            List counts = getBaseDao().getCountObjednavkyForDate(new Date());
            if (counts.isEmpty()) {
                getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16("Žádné objednávky"), 1);
            }
            for (int i = 0; i < counts.size() && i < 8; i++) {
                Map row = (Map) counts.get(i);
                getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(row.get("ZkratkaChodu") + " "
                        + row.get("pocetObjednavek") + "/" + row.get("pocetVydanych") + "/" + row.get("pocetNevydanych")), i + 1);
            }
        } catch (DataAccessException ex) {
            LOGGER.error(getTerminalID() + " " + "Nepodarilo se zjistit pocty jidel", ex);
            getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16("Syst. chyba"), 1);
        }
        return -2;
    }

    /**
     * Najde platneho stravnika k nactenemu cipu (CipKod = poslednich 8 znaku, CipStav 0, platnost
     * stravnika) a nastavi user a chipID.
     *
     * @return 1 pokracovat, 0 neznamy cip (odmitnuti na displayi), -1 systemova chyba
     */
    public int extendedPrimaryCheck() {
        String code = getChipCode();
        // jako TerminalUserDetailsService: u desetimistneho kodu se za prvnimi dvema znaky obrati poradi dvojic
        if (gs != null && gs.isFlipCode() && code != null && code.length() == 10) {
            // Example: "AB12345678" becomes "AB78563412", and the query then compares only its
            // last eight characters, "78563412".
            code = code.substring(0, 2) + code.substring(8, 10) + code.substring(6, 8) + code.substring(4, 6) + code.substring(2, 4);
        }
        List rows;
        try {
            // Only chips with CipStav 0 belonging to diners valid today match; a zero date or null
            // in PlatnostDo means no end date.
            rows = getBaseDao().getJdbcTemplate().queryForList("SELECT tstravnici.Stravnik_Id, tstravnici.Cip_Id, "
                    + "tstravnici.Kategorie_Id, tstravnici.SimulaceKr, tstravnici.limitKr, tstravnici.hromadny, "
                    + "StravnikJmeno, StravnikPrijmeni, specialniPravidlo, DefVlastChodu_Id, FixVyd, defaultVydejna "
                    + "FROM tcipy JOIN tstravnici ON tstravnici.Cip_Id = tcipy.Cip_Id "
                    + "LEFT JOIN tstravnicistat ON tstravnicistat.Stravnik_Id = tstravnici.Stravnik_Id "
                    + "WHERE tcipy.CipKod = RIGHT(?,8) AND tcipy.CipStav = 0 AND tstravnici.PlatnostOd <= CURDATE() "
                    + "AND (tstravnici.PlatnostDo >= CURDATE() OR tstravnici.PlatnostDo = '0000-00-00' OR tstravnici.PlatnostDo IS NULL)", code);
        } catch (DataAccessException ex) {
            LOGGER.error(getTerminalID() + " " + "Chyba pri hledani cipu " + code, ex);
            showRefusal((byte) 0x1D, "Syst. chyba");
            return -1;
        }
        if (rows.isEmpty()) {
            LOGGER.info(getTerminalID() + " " + "Neznamy nebo neplatny cip: " + code);
            showRefusal((byte) 0x00, "Neplatný čip");
            return 0;
        }
        // Several matching rows are not rejected; the first one returned is used.
        Map r = (Map) rows.get(0);
        // toInt turns null into 0 and a Boolean into 1 or 0, so missing ids and flags come out as
        // 0 or false, and a null limitKr gives 0.
        setUser(new User((String) r.get("StravnikJmeno"), (String) r.get("StravnikPrijmeni"), toInt(r.get("Stravnik_Id")),
                toInt(r.get("Kategorie_Id")), toInt(r.get("SimulaceKr")) != 0,
                r.get("limitKr") == null ? 0 : ((Number) r.get("limitKr")).doubleValue(),
                toInt(r.get("specialniPravidlo")), toInt(r.get("DefVlastChodu_Id")), toInt(r.get("hromadny")) != 0,
                toInt(r.get("FixVyd")) != 0, toInt(r.get("defaultVydejna"))));
        setChipID(toInt(r.get("Cip_Id")));
        return 1;
    }

    /**
     * A refusal always beeps 'F' and writes the name line and the text at once; the caller chooses
     * the segment.
     */
    protected void showRefusal(byte segment, String text) {
        setSegment(segment);
        setTempDisplayText(text);
        setMealBeep('F');
        setInformationDisplay();
    }

    private static int toInt(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        return value == null ? 0 : ((Number) value).intValue();
    }

    /**
     * Objednavka na dnesek v okne vydeje sablony (rtr_sablony.vydejod/vydejdo).
     */
    public void hasUserOrdered(int chipId) {
        hasUserOrdered(chipId, true, 0);
    }

    /**
     * Nastavi MealOrder prihlaseneho stravnika (cip chipId) na dnesek + dayOffset na teto vydejne:
     * -99 systemova chyba, -3 objednano jinde, -2 uz vydano (jmeno jidla), -1 neobjednano, jinak
     * vydat: status = cislo chodu, orderNumber = Objednavka_Id.
     *
     * @param timeLimited jen v okne vydeje sablony (plati pro dnesek)
     */
    public void hasUserOrdered(int chipId, boolean timeLimited, int dayOffset) {
        MealOrder order = getMealOrder();
        int stravnikId = getUser().getId();
        try {
            List rows;
            // A non-zero dayOffset uses its own query and ignores timeLimited; for today either
            // the template window query or the plain list is used.
            if (dayOffset != 0) {
                rows = getBaseDao().getJdbcTemplate().queryForList("SELECT tobjednavky.objednavka_id, tchody.cislochodu, "
                        + "tchody.chodTxt, tobjednavky.kusu, tobjednavky.vydanokusu FROM tobjednavky "
                        + "LEFT JOIN tchody ON tobjednavky.Chod_Id = tchody.Chod_Id "
                        + "WHERE tobjednavky.vydejna_id = ? AND tobjednavky.stravnik_id = ? "
                        + "AND tobjednavky.datum = CURDATE() + INTERVAL ? DAY AND tobjednavky.platne >= 0", getPlaceID(), stravnikId, dayOffset);
            } else if (timeLimited) {
                rows = getBaseDao().getSeznamObjednavekForUserTimeLimited(getPlaceID(), stravnikId);
            } else {
                rows = getBaseDao().getSeznamObjednavekForUser(getPlaceID(), stravnikId);
            }
            // With no order at this place, the same day is checked at other places to tell ordered
            // elsewhere (-3) from not ordered (-1).
            if (rows.isEmpty()) {
                int elsewhere = getBaseDao().getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM tobjednavky "
                        + "WHERE stravnik_id = ? AND vydejna_id <> ? AND datum = CURDATE() + INTERVAL ? DAY AND platne >= 0",
                        Integer.class, stravnikId, getPlaceID(), dayOffset);
                order.setStatus(elsewhere > 0 ? -3 : -1);
                return;
            }
            // The status starts as already issued, with the first row's name, and is replaced by
            // the first row that still has pieces to issue; e.g. rows with kusu/vydanokusu of 1/1
            // and 2/1 select the second row.
            order.setStatus(-2);
            order.setMealName(StringConvertor.latin1ToUTF((String) ((Map) rows.get(0)).get("chodTxt")));
            for (Object o : rows) {
                Map row = (Map) o;
                if (toInt(row.get("vydanokusu")) < toInt(row.get("kusu"))) {
                    // A negative course number is raised to 0, so status 0 still means an order to
                    // issue.
                    order.setStatus(Math.max(0, toInt(row.get("cislochodu"))));
                    order.setOrderNumber(toInt(row.get("objednavka_id")));
                    order.setMealName(StringConvertor.latin1ToUTF((String) row.get("chodTxt")));
                    setTempDisplayText(order.getMealName());
                    return;
                }
            }
        } catch (DataAccessException ex) {
            LOGGER.error(getTerminalID() + " " + "Chyba pri hledani objednavky cipu " + chipId, ex);
            order.setStatus(-99);
        }
    }

    /**
     * Vyda jeden kus objednavky (VydanoKusu + 1, cas vydeje); segment ukaze cislo chodu, display
     * jmeno jidla.
     */
    public void requestMeal(int orderNumber) {
        // This relies on hasUserOrdered having filled MealOrder for the same order just before;
        // IFNULL lets a null count start at 1.
        PreparedStatement pstm = dbmanager.getPreparedStatement("UPDATE tobjednavky SET VydanoKusu = IFNULL(VydanoKusu,0) + 1, "
                + "VydejPosledniCas = NOW() WHERE Objednavka_Id = ?");
        try {
            pstm.setInt(1, orderNumber);
            pstm.executeUpdate();
            // The course number becomes the segment; the byte cast keeps its low eight bits.
            setSegment((byte) getMealOrder().getStatus());
            setTempDisplayText(getMealOrder().getMealName());
        } catch (SQLException ex) {
            LOGGER.error(getTerminalID() + " " + "Nepodarilo se vydat objednavku ObjId:" + orderNumber, ex);
            setSegment((byte) 0x1D);
            setTempDisplayText("Syst. chyba");
            setMealBeep('F');
        } finally {
            try {
                pstm.close();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Zapise jmeno stravnika na radek 1 a tempDisplayText na radek 2 (po 16 znacich); segment a
     * pipnuti odesila router zvlast. Display nemaze: volajici zapisuji dalsi radky po ni.
     */
    protected void setInformationDisplay() {
        if (getUser() != null) {
            getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getUser().getName()), 1);
        }
        getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getTempDisplayText()), 2);
        LOGGER.debug(getTerminalID() + " *Display* dpos:2 " + getTempDisplayText() + " seg:" + getSegment() + " beep:" + getMealBeep());
    }

    /**
     * Zustatek kreditu stravnika.
     */
    public double getCredit(int stravnikId) {
        Double credit = getSelectDao().getCredit(stravnikId, false);
        // A diner with no credit record counts as zero.
        return credit == null ? 0 : credit;
    }

    /**
     * The bean is looked up on every call, so this needs the context set by MainPort.initTerminals
     * and fails while it is still null.
     */
    public JdbcSelectDao getSelectDao() {
        return applicationContext.getBean(JdbcSelectDao.class);
    }

    private TerminalBaseDao getBaseDao() {
        return applicationContext.getBean(TerminalBaseDao.class);
    }

    public MealOrder getMealOrder() {
        return mealOrder;
    }

    public void setMealOrder(MealOrder mealOrder) {
        this.mealOrder = mealOrder;
    }

    public String getTempDisplayText() {
        return tempDisplayText;
    }

    public void setTempDisplayText(String tempDisplayText) {
        this.tempDisplayText = tempDisplayText;
    }

    /**
     * Nothing to prepare by default; MainPort calls init once, after all dependencies are set.
     */
    @Override
    public void init() {
    }

    /**
     * MainPort prints only for terminals that override this to return true.
     */
    @Override
    public boolean isPrinteable() {
        return false;
    }

    @Override
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
