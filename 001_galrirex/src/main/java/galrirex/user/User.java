/*
 * A mutable holder for one user's data: names and id, contact and address strings, login and
 * password strings, credit limit and balance figures, pickup-point settings, notification flags,
 * direct-debit bounds and a locale. Both constructors set the same starting values: a zero
 * timestamp, a zero balance, the placeholder pickup-point name "!" and the current wall-clock time
 * as the last operation time. Every other member is a plain getter or setter with no validation.
 * The exceptions are setKontrolovatKredit, which stores the inverse of its argument, and
 * isOnlyOneMessPerMeal, which derives a flag from specialniPravidlo.
 */
package galrirex.user;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Locale;

public class User {

	private int id;
	private String firstName;
	
	private String lastName;
	
	/**
	 * Reached through getKategorie and setKategorie rather than accessors named after the field.
	 */
	private int kategorieId;
	
	private int specialniPravidlo;
	private int vlastnostChodu;
	
	private String email;
	
	private String psc;
	
	private String cisloUctu;
	
	private String mobil;
	
	private String mesto;
	
	private String ulice;
	
	private String login;
	
	private String password;

	/**
	 * No code here compares password, passwordsecond and passwordcurrent; they are stored
	 * independently.
	 */
	private String passwordsecond;
	
	/**
	 * Holds the inverse of what was last passed to setKontrolovatKredit, not the raw argument.
	 */
	private boolean kontrolovatKredit;
	
	private int vydejna;
	
	private double maxKredit;
		
	/**
	 * Constructors reset this to 0, and afterwards only setTimeStamp changes it.
	 */
	private long timeStamp;
	
	private String vydejnaName;
	
	private double zustatekKreditu;
	
	private double mesicniSpotreba;
			
	private boolean nizkyKreditInfo;
	
	private boolean stavObjednavekInfo;
	
	private String dnyObjednavekInfo;
	
	private int velikostPorce;
	
	private boolean saveVydejna;
	
	private String passwordcurrent;
		
	private boolean fixVydejna;
	
	private boolean hromadny; // hromadne objednani
	
	private long lastOperationTime; // doba posledni operace
	
	private String evidenceNumber;
	
	private boolean inkaso;
	/**
	 * Both bounds stay null until set, and nothing checks that inkasoMin is at most inkasoMax.
	 */
	private BigDecimal inkasoMin;
	private BigDecimal inkasoMax;
	
	/**
	 * Null until setLocale is called; neither constructor assigns it.
	 */
	private Locale locale;
	

	/**
	 * Fields not set here keep Java defaults: 0, null or false. So kontrolovatKredit is false,
	 * whereas the other constructor called with simulaceKreditu false leaves it true.
	 */
	public User() {
		setTimeStamp(0);
		setZustatekKreditu(0);
		
		// Starting with "!" instead of null means getVydejnaName returns a non-null value until a
		// caller sets it otherwise.
		setVydejnaName("!");

		// Stores milliseconds since the epoch, the same unit as System.currentTimeMillis, taken at
		// the moment of construction.
		setLastOperationTime(Calendar.getInstance().getTimeInMillis());
	}
	/**
	 * The defaults below repeat those of the no-argument constructor, so keep both in step.
	 */
	public User(String firstName,
			String lastName,
			int id,
			int kategorie,
			boolean simulaceKreditu,
			double maxKredit,
			int specialniPravidlo,
			int vlastnostChodu,
			boolean hromadny,
			boolean fixVydejna,
			int vydejna){
		
		setTimeStamp(0);
		setZustatekKreditu(0);
		
		setVydejnaName("!");

		// setFirstName, setLastName and setFixVydejna are final, so a subclass cannot change what
		// this constructor does through those calls.
		setFixVydejna(fixVydejna);
		setLastOperationTime(Calendar.getInstance().getTimeInMillis());
		
		setFirstName(firstName);
		setLastName(lastName);
		setId(id);
		// Writes the field directly; calling setKategorie would have the same effect.
		this.kategorieId = kategorie;
		setMaxKredit(maxKredit);
		// Goes through the inverting setter, not a direct field write, so the stored flag is
		// !simulaceKreditu.
		setKontrolovatKredit(simulaceKreditu);
		this.specialniPravidlo = specialniPravidlo;
		this.vlastnostChodu = vlastnostChodu;
		this.hromadny = hromadny;
		this.vydejna = vydejna;
	}
	/**
	 * Joins the last name first, then the first name, with one space between them: lastName
	 * "Novak" and firstName "Jan" give "Novak Jan". A null part appears as the text "null".
	 */
	public String getName(){
		return lastName+" "+firstName;
	}
	public int getId() {
		return id;
	}
	public int getKategorie(){
		return kategorieId;
	}
	public void setKategorie(int kat){
		this.kategorieId = kat;
	}
	/**
	 * Joins login and password with a colon, so "jan" and "abc" give "jan:abc". A null field
	 * appears as "null" through string concatenation.
	 */
	public String getLoginInformation(){
		return login+":"+password;
	}
	public String getFirstName() {
		return firstName;
	}
	public final void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public final void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPsc() {
		return psc;
	}
	public void setPsc(String psc) {
		this.psc = psc;
	}
	public String getCisloUctu() {
		return cisloUctu;
	}
	public void setCisloUctu(String cisloUctu) {
		this.cisloUctu = cisloUctu;
	}
	public String getMobil() {
		return mobil;
	}
	public void setMobil(String mobil) {
		this.mobil = mobil;
	}
	public String getMesto() {
		return mesto;
	}
	public void setMesto(String mesto) {
		this.mesto = mesto;
	}
	public String getUlice() {
		return ulice;
	}
	public void setUlice(String ulice) {
		this.ulice = ulice;
	}
	public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * Returns the stored inverted value, so after setKontrolovatKredit(false) this yields true.
	 */
	public boolean isKontrolovatKredit() {
		return kontrolovatKredit;
	}
	/**
	 * Stores the negation of the argument, so isKontrolovatKredit() returns the opposite of the
	 * value last passed here. The constructor's simulaceKreditu goes through this too, so
	 * simulaceKreditu = true leaves the flag false.
	 */
	public void setKontrolovatKredit(boolean simulaceKreditu) {
		this.kontrolovatKredit = !simulaceKreditu;
	}
	public int getVydejna() {
		return vydejna;
	}
	public void setVydejna(int vydejna) {
		this.vydejna = vydejna;
	}
	public double getMaxKredit() {
		return maxKredit;
	}
	public void setMaxKredit(double maxKredit) {
		this.maxKredit = maxKredit;
	}
	public long getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	public String getVydejnaName() {
		return vydejnaName;
	}
	public void setVydejnaName(String vydejnaName) {
		this.vydejnaName = vydejnaName;
	}
	public double getZustatekKreditu() {
		return zustatekKreditu;
	}
	public void setZustatekKreditu(double zustatekKreditu) {
		this.zustatekKreditu = zustatekKreditu;
	}
	
	public boolean isNizkyKreditInfo() {
		return nizkyKreditInfo;
	}
	public void setNizkyKreditInfo(boolean nizkyKreditInfo) {
		this.nizkyKreditInfo = nizkyKreditInfo;
	}
	public boolean isStavObjednavekInfo() {
		return stavObjednavekInfo;
	}
	public void setStavObjednavekInfo(boolean stavObjednavekInfo) {
		this.stavObjednavekInfo = stavObjednavekInfo;
	}
	public String getDnyObjednavekInfo() {
		return dnyObjednavekInfo;
	}
	public void setDnyObjednavekInfo(String dnyObjednavekInfo) {
		this.dnyObjednavekInfo = dnyObjednavekInfo;
	}
	public double getMesicniSpotreba() {
		return mesicniSpotreba;
	}
	public void setMesicniSpotreba(double mesicniSpotreba) {
		this.mesicniSpotreba = mesicniSpotreba;
	}
	public String getPasswordsecond() {
		return passwordsecond;
	}
	public void setPasswordsecond(String passwordsecond) {
		this.passwordsecond = passwordsecond;
	}
	public String getPasswordcurrent() {
		return passwordcurrent;
	}
	public void setPasswordcurrent(String passwordcurrent) {
		this.passwordcurrent = passwordcurrent;
	}
	public int getVelikostPorce() {
		return velikostPorce;
	}
	public void setVelikostPorce(int velikostPorce) {
		this.velikostPorce = velikostPorce;
	}
	public boolean isSaveVydejna() {
		return saveVydejna;
	}
	public void setSaveVydejna(boolean saveVydejna) {
		this.saveVydejna = saveVydejna;
	}
	public int getSpecialniPravidlo() {
		return specialniPravidlo;
	}
	public void setSpecialniPravidlo(int specialniPravidlo) {
		this.specialniPravidlo = specialniPravidlo;
	}
	
	public int getVlastnostChodu() {
		return vlastnostChodu;
	}
	public void setVlastnostChodu(int vlastnostChodu) {
		this.vlastnostChodu = vlastnostChodu;
	}
	public boolean isFixVydejna() {
		return fixVydejna;
	}
	public final void setFixVydejna(boolean fixVydejna) {
		this.fixVydejna = fixVydejna;
	}
	public boolean isHromadny() {
		return hromadny;
	}
	public void setHromadny(boolean hromadny) {
		this.hromadny = hromadny;
	}
	/**
	 * Returns true only when specialniPravidlo is 1, 7 or 8. For example, 7 gives true and 2 gives
	 * false. The field is read through the getter, so an overriding getSpecialniPravidlo decides
	 * the result.
	 */
	public boolean isOnlyOneMessPerMeal() {
		return getSpecialniPravidlo() == 1 || getSpecialniPravidlo() == 8 ||
				getSpecialniPravidlo() == 7;
	}
	/**
	 * @return the lastOperationTime
	 */
	public long getLastOperationTime() {
		return lastOperationTime;
	}
	/**
	 * @param lastOperationTime the lastOperationTime to set
	 */
	public void setLastOperationTime(long lastOperationTime) {
		// Constructors seed this with the current epoch milliseconds; any later update has to come
		// from a caller.
		this.lastOperationTime = lastOperationTime;
	}
	public String getEvidenceNumber() {
		return evidenceNumber;
	}
	public void setEvidenceNumber(String evidenceNumber) {
		this.evidenceNumber = evidenceNumber;
	}
	public boolean isInkaso() {
		return inkaso;
	}
	public void setInkaso(boolean inkaso) {
		this.inkaso = inkaso;
	}
	/**
	 * Returns the stored BigDecimal reference as is, without making a copy.
	 */
	public BigDecimal getInkasoMin() {
		return inkasoMin;
	}
	public void setInkasoMin(BigDecimal inkasoMin) {
		this.inkasoMin = inkasoMin;
	}
	/**
	 * Also returns the stored reference, so a caller shares the same object that setInkasoMax
	 * received.
	 */
	public BigDecimal getInkasoMax() {
		return inkasoMax;
	}
	public void setInkasoMax(BigDecimal inkasoMax) {
		this.inkasoMax = inkasoMax;
	}
	/**
	 * @return the locale
	 */
	public Locale getLocale() {
		return locale;
	}
	/**
	 * @param locale the locale to set
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}	
}
