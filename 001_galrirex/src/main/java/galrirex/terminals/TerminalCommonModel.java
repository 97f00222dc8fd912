/*
 * Holds the per-terminal state that subclasses fill in and callers read: bus address and type, the
 * current user, the chip and reader input, the display and seven-segment output, beep and volume
 * settings, and the printer target. Most members are plain accessors. The one piece of logic is a
 * lock counter: a caller sets the lock, then calls addCycles once per cycle, and once the count
 * passes resetLockedTerminalAfter the lock clears and the count restarts. isSignalFromDisplay and
 * isSignalFromReader classify the last source string, so setStrReader must have stored a non-null
 * value before either is called.
 */
package galrirex.terminals;

import galrirex.comm.GlobalSetting;
import galrirex.database.DBManager;
import galrirex.termutils.Display;
import galrirex.user.User;

/**
 * Bazova trida kterou potomkove musi dodrzet
 */
public abstract class TerminalCommonModel implements TerminalCommonInterface {

    protected String printerDevice = "/dev/lp0";
    /**
     * Subclass constructors overwrite this, and setResetAfter can change it later; it is compared
     * with > in addCycles, so the reset happens one call after the count reaches it.
     */
    protected int resetLockedTerminalAfter = 20;  // Kolik povolit cyklu pro zpozdeni
    protected int adress;                         // dsnova adresa terminalu
    protected int type;                           // dsnovy typ terminalu
    private boolean hasAnswer = false;             // Status, zda je nazive k odeslani
    private boolean lock = false;
    protected int lockedCycles = 0;              // Omezovani cyklu pokud je neco ve smycce

    protected int placeID;                   // ID okruh pro informacni terminaly
    private User user = null;                   // Uzivatel ktery je ted aktualni
    /**
     * Stays "-1" until setVolume is called; it is kept as a string and passed on unchanged.
     */
    private String volume = "-1";               // Jaka hlasitost terminalu

    private boolean requestOldData = false;     // Pokud je vic terminalu tak umoznuje odeslat do terminalu staru data a ne nullDisplay

    /**
     * The setter keeps the caller's array reference, so later changes to that array are visible
     * through getCommByte.
     */
    private byte[] commByte = null;

    private long lastClockSetTime;             // Kdy se naposldy nastavoval cas v terminalu
    protected boolean hasTerminalGraphicalDisplay; // Ma grafickz display    

    private Display display;
    private byte segment = 0;                  // Zadrzuje byte ktery je aktualne v seven segment
    private char mealBeep;                      // Kolikratnej zpeep
    private byte beepLength;
    private String strReader;                   // Source from where incoming string come
    private String chipCode;          // Contains -> (if from display) -> Meal Order | if from reader) -> Chip Code
    private int chipID = 0;
    protected int sourceAdress;
    protected int terminal_id;
    protected DBManager dbmanager;
    protected GlobalSetting gs;
    protected boolean printer = false;

    private boolean sendVersion = true;

    public void setUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public int getAdress() {
        return adress;
    }

    public void setHasAnswer(boolean ans) {
        this.hasAnswer = ans;
    }

    public boolean getHasAnswer() {
        return this.hasAnswer;
    }

    public int getType() {
        return type;
    }

    public byte[] getCommByte() {
        return commByte;
    }

    public void setCommByte(byte[] commOrder) {
        commByte = commOrder;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public boolean getLock() {
        return lock;
    }

    public int getLockedCycles() {
        return lockedCycles;
    }

    /**
     * Counts even when lock is false. With the default of 20, calls 1 to 21 raise lockedCycles
     * from 0 to 21. On call 22 the test 21 > 20 holds, so the count returns to 0 and the lock
     * clears.
     */
    public void addCycles() {
        if (lockedCycles > resetLockedTerminalAfter) {
            lockedCycles = 0;
            lock = false;
        } else {
            lockedCycles++;
        }
    }

    public void setResetAfter(int ra) {
        this.resetLockedTerminalAfter = ra;
    }

    public void setLastClockSetTime(long timeInMillis) {
        lastClockSetTime = timeInMillis;
    }

    public long getLastClockSetTime() {
        return lastClockSetTime;
    }

    public void setDisplay(Display display) {
        this.display = display;
    }

    public Display getDisplay() {
        return this.display;
    }

    public void setSegment(byte seg) {
        segment = seg;
    }

    public byte getSegment() {
        return segment;
    }

    public boolean getHasTerminalDisplay() {
        return hasTerminalGraphicalDisplay;
    }

    public void setRequestOldData(boolean rqOldData) {
        requestOldData = rqOldData;
    }

    public boolean getRequestOldData() {
        return requestOldData;
    }

    public void setMealBeep(char num) {
        mealBeep = num;
    }

    public char getMealBeep() {
        return mealBeep;
    }

    public void setVolume(String vol) {
        volume = vol;
    }

    public String getVolume() {
        return volume;
    }

    public void setBeepLength(byte bl) {
        beepLength = bl;
    }

    public byte getBeepLength() {
        return beepLength;
    }

    public void setStrReader(String reader) {
        strReader = reader;
    }

    public String getStrReader() {
        return strReader;
    }

    public boolean isSignalFromDisplay() {
        // Exact string match on the stored source; compareTo on a null strReader, as left by a
        // reset, throws NullPointerException.
        return (getStrReader().compareTo("01") == 0);
    }

    public boolean isSignalFromReader() {
        return (getStrReader().compareTo("81") == 0);
    }

    public void setChipCode(String cc) {
        chipCode = cc;
    }

    public String getChipCode() {
        return chipCode;
    }

    public void setChipID(int id) {
        chipID = id;
    }

    public int getChipID() {
        return chipID;
    }

    public void setSourceAddress(int src) {
        sourceAdress = src;
    }

    public int getSourceAdress() {
        return sourceAdress;
    }

    public int getTerminalID() {
        return terminal_id;
    }

    public int getPlaceID() {
        return placeID;
    }

    public void setGlobalSetting(GlobalSetting globalSetting) {
        gs = globalSetting;
    }

    public void setDBManager(DBManager db) {
        this.dbmanager = db;
    }

    /**
     * Replaces the "/dev/lp0" default with whatever path is passed, including null.
     */
    public void setPrinter(boolean printer, String printerDevice) {
        this.printer = printer;
        this.printerDevice = printerDevice;
    }

    // PRO VERZI
    public boolean isSendVersion() {
        return sendVersion;
    }

    public void setSendVersion(boolean sendVersion) {
        this.sendVersion = sendVersion;
    }

}
