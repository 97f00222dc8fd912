/*
 * Immutable deadline rule for ordering one course; getLastTimeOrder delegates to DateFunction and
 * picks the absolute or the relative calculation by the absolute flag.
 */
package galrirex.comm;

import java.util.Date;

import cz.telroto.galrirex.utility.DateFunction;

/**
 * Uzaverka objednavek jednoho chodu: co berou DateFunction.getLastTimeOrderRelative/Absolute.
 * Relativni: days dnu pred dnem objednavky (bez useSaturdaySunday pracovnich dnu), absolutni:
 * den v tydnu days (1 pondeli .. 7 nedele) v predchozim tydnu; vzdy v hodinu a minutu limitTime.
 */
public class OrderLimit {

	private final int days;
	private final Date limitTime;
	private final boolean absolute;
	private final boolean useSaturdaySunday;

	public OrderLimit(int days, Date limitTime, boolean absolute, boolean useSaturdaySunday) {
		this.days = days;
		this.limitTime = limitTime;
		this.absolute = absolute;
		this.useSaturdaySunday = useSaturdaySunday;
	}

	public int getDays() {
		return days;
	}

	public Date getLimitTime() {
		return limitTime;
	}

	public boolean isAbsolute() {
		return absolute;
	}

	public boolean isUseSaturdaySunday() {
		return useSaturdaySunday;
	}

	/**
	 * Posledni okamzik, kdy lze objednat (zmenit) jidlo na den orderDate.
	 */
	public Date getLastTimeOrder(Date orderDate) {
		// useSaturdaySunday reaches only the relative calculation, so an absolute limit ignores
		// it; orderDate is passed on unchanged in both cases.
		if (absolute) {
			return DateFunction.getLastTimeOrderAbsolute(days, limitTime, orderDate);
		}
		return DateFunction.getLastTimeOrderRelative(days, limitTime, orderDate, useSaturdaySunday);
	}
}
