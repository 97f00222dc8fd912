/*
 * Holds the two router-wide switches that terminals read: weekends allows Saturday orders, and
 * flipCode makes TerminalBase reorder a ten-character chip code. MainPort hands the single bean to
 * every terminal.
 */
package galrirex.comm;

/**
 * Globalni nastaveni routeru (Spring bean, jediny sveho typu; 002 si ho bere podle typu).
 * Hodnoty se nastavuji v beans.xml, bez nastaveni jsou obe vypnute.
 */
public class GlobalSetting {

    private boolean weekends = false;   // povolit objednavky na sobotu (TerminalClassicalMeals)
    private boolean flipCode = false;   // u desetimistneho kodu cipu obratit poradi dvojic znaku

    public boolean isWeekends() {
        return weekends;
    }

    public void setWeekends(boolean weekends) {
        this.weekends = weekends;
    }

    public boolean isFlipCode() {
        return flipCode;
    }

    public void setFlipCode(boolean flipCode) {
        this.flipCode = flipCode;
    }
}
