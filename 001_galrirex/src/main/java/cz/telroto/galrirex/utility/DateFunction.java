package cz.telroto.galrirex.utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFunction {

    /**
     * Max ms per one day. Long format.
     */
    private static final long msPerDay = 86400000L;
    public static final String dateFormat = "dd.MM.yyyy HH:mm:ss";

    public static String getLastTimeOrderAsString(final Date orderDate) {
        // A new formatter is built on every call, because SimpleDateFormat instances are not
        // thread-safe and these methods are static.
        final DateFormat formatter = new SimpleDateFormat(dateFormat);
        return formatter.format(orderDate);
    }

    public static String getLastTimeOrderAsString(final int days,
            final Date limitTime, final Date orderDate,
            final boolean useSaturdaySunday) {
        final DateFormat formatter = new SimpleDateFormat(dateFormat);
        return (formatter.format(getLastTimeOrderRelative(days, limitTime,
                orderDate, useSaturdaySunday)));
    }

    public static String getLastTimeOrderAbsoluteAsString(final int days,
            final Date limitTime, final Date orderDate) {
        final DateFormat formatter = new SimpleDateFormat(dateFormat);
        return (formatter.format(getLastTimeOrderAbsolute(days, limitTime,
                orderDate)));
    }

    /**
     * Moves orderDate back by days, at limitTime's hour and minute with seconds zeroed. Without
     * useSaturdaySunday, days counts Monday-to-Friday working days.
     */
    public static Date getLastTimeOrderRelative(final int days,
            final Date limitTime, final Date orderDate,
            final boolean useSaturdaySunday) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(orderDate);
        // Only the hour and minute come from limitTime; its date part is ignored.
        calendar.set(Calendar.HOUR_OF_DAY, limitTime.getHours());
        calendar.set(Calendar.MINUTE, limitTime.getMinutes());
        calendar.set(Calendar.SECOND, 0);

        // Kalendar s temito daty
        final Calendar orderCalendar = Calendar.getInstance();
        orderCalendar.setTime(orderDate);

        int minusDays = 0;
        if (useSaturdaySunday) {
            // v poho presun pocet dnu dozadu
            calendar.add(Calendar.DAY_OF_WEEK, -days);
            return calendar.getTime();
        } else {
            // 5-ti denni pracovni noda odecte pocet vikendu ze dnu
            calendar.add(Calendar.DAY_OF_WEEK, -(days / 5 * 2));
            // odecte samotny pocet dnu
            calendar.add(Calendar.DAY_OF_WEEK, -days);
            // A landing on a weekend, or on a weekday whose leftover days crossed a weekend, is
            // pushed back past that weekend. Example: order Monday, days 3 lands on Friday, 3 % 5
            // > 0, so 2 more gives Wednesday.
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                // Pokud vypocet vysel na nedeli vrat se o dva dny zpet
                minusDays += 2;
            } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                // Pokud vypocet vysel na sobotu vrat se o dva dny zpet, ale
                // pokud byla objednavka v sobotu, jen o jeden
                if (orderCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    minusDays += 1;
                } else {
                    minusDays += 2;

                }
            } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                // The threshold is the number of weekdays between the landing day and the next
                // Saturday: 0 on Friday, 1 on Thursday, and so on. A larger remainder means the
                // count crossed a weekend.
                if (days % 5 > 0) {
                    // Pokud je to v patek a z vypoctu neco zustalo
                    if (orderCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                        minusDays += 1;
                    } else {
                        minusDays += 2;

                    }
                }
            } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                if (days % 5 > 1) {
                    // Pokud je to ve ctvrtek a z vypoctu neco zustalo
                    if (orderCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                        minusDays += 1;
                    } else {
                        minusDays += 2;

                    }
                }
            } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                if (days % 5 > 2) {
                    // Pokud je to ve srdu a z vypoctu neco zustalo
                    if (orderCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                        minusDays += 1;
                    } else {
                        minusDays += 2;

                    }
                }
            } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                if (days % 5 > 3) {
                    // Pokud je to v utery a z vypoctu neco zustalo
                    if (orderCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                        minusDays += 1;
                    } else {
                        minusDays += 2;

                    }
                }
            } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                if (days % 5 > 4) {
                    // Pokud je to v pondeli a z vypoctu neco zustalo
                    if (orderCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                        minusDays += 1;
                    } else {
                        minusDays += 2;

                    }
                }
            }
            // All corrections are applied in one step, and the resulting weekday is not checked
            // again.
            calendar.add(Calendar.DAY_OF_WEEK, -minusDays);

            return calendar.getTime();
        }
    }

    /**
     * Gives the weekday chosen by days % 7 (1 Monday to 6 Saturday, 0 Sunday, so 7 is Sunday and
     * 8 is Monday again) in the week before orderDate, at limitTime's hour and minute.
     */
    public static Date getLastTimeOrderAbsolute(final int days,
            final Date limitTime, final Date orderDate) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(orderDate);

        calendar.set(Calendar.HOUR_OF_DAY, limitTime.getHours());
        calendar.set(Calendar.MINUTE, limitTime.getMinutes());
        calendar.set(Calendar.SECOND, 0);

        // Stays -1 only when days is negative, as days % 7 then matches no case.
        int denVTydnu = -1;
        switch (days % 7) {
        case 1:
            denVTydnu = Calendar.MONDAY;
            break;
        case 2:
            denVTydnu = Calendar.TUESDAY;
            break;
        case 3:
            denVTydnu = Calendar.WEDNESDAY;
            break;
        case 4:
            denVTydnu = Calendar.THURSDAY;
            break;
        case 5:
            denVTydnu = Calendar.FRIDAY;
            break;
        case 6:
            denVTydnu = Calendar.SATURDAY;
            break;
        case 0:
            denVTydnu = Calendar.SUNDAY;
            break;
        }

        // Step back one week first, then pick the weekday inside that week. Weeks run Monday to
        // Sunday because of setFirstDayOfWeek above, so SUNDAY is the last day of the week rather
        // than the first. Example: order on Wednesday, days 2 gives Tuesday of the previous week.
        calendar.add(Calendar.DAY_OF_WEEK, -7);
        calendar.set(Calendar.DAY_OF_WEEK, denVTydnu);
        return calendar.getTime();
    }

    @Deprecated
    public static String toDate(int month, int day, int year) {
        // Callers pass months 1 to 12; Calendar months start at 0.
        month--;
        final Calendar calendar = Calendar.getInstance();
        calendar.setLenient(false);
        calendar.set(year, month, day);
        // No zero padding: month 3, day 5 ends in "-3-5".
        String toRet = Integer.toString(calendar.get(Calendar.YEAR)) + "-";
        toRet += Integer.toString(calendar.get(Calendar.MONTH) + 1) + "-";
        toRet += Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        return toRet;
    }

    @Deprecated
    public static boolean isDate(int month, int day, int year) {
        month--;
        final Calendar calendar = Calendar.getInstance();
        calendar.setLenient(false);

        try {
            calendar.set(year, month, day);
            // set alone does not validate; reading the time in non-lenient mode throws, for
            // example for day 31 in month 4.
            calendar.getTime();
        } catch (final IllegalArgumentException ex) {
            return false;
        }
        return true;
    }
}
