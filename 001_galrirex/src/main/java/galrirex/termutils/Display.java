package galrirex.termutils;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import galrirex.util.StringConvertor;

/**
 * Holds one text line per display position, indexed by position number. Each stored line starts
 * with a one-character position marker.
 */
public class Display {

    private int displaySize = 10;
    private boolean clear;
    private boolean logout;
    /**
     * Sized once from displaySize, giving indices 0 to 9. Index 9 is never cleared by nullDisplay
     * and is not counted by getDisplaySize.
     */
    private String[] displayValues = new String[displaySize];

    /**
     * Clears display data (all positions except the last one)
     */
    public void nullDisplay() {
        for (int i = 0; i < displayValues.length - 1; i++) {
            displayValues[i] = null;
        }
    }

    /**
     * Set logout
     *
     * @param lgo
     */
    public void setLogout(boolean lgo) {
        this.logout = lgo;
    }

    /**
     * Get logout properties
     *
     * @return
     */
    public boolean getLogout() {
        return this.logout;
    }

    /**
     * Set clear terminal
     */
    public void setClear(boolean clr) {
        this.clear = clr;
    }

    /**
     * Get clear properties
     *
     * @return
     */
    public boolean getClear() {
        return this.clear;
    }

    /**
     * Get value stored at display position
     *
     * @param x
     * @return
     */
    public String getEXPosition(int x) {
        return displayValues[x];
    }

    /**
     * Method for positioning information to display from position 1 to
     * (displaySize() - 1).
     *
     * @param Ex
     * @param x
     */
    public void setEXPosition(String Ex, int x) {
        setEXPosition(Ex, x, false);
    }

    /**
     * Method for positioning information to display from position 1 to
     * (displaySize() - 1)
     *
     * @param Ex
     * @param x {1,2,3,4,5,6,7,8} exist, for more display size required
     * developing of this class or terminal in Virtual terminal
     * @param oneByOne
     */
    public void setEXPosition(String Ex, int x, boolean oneByOne) {
        if (!oneByOne) {                                                // false is setting specified position
            // The marker is x in decimal, e.g. x=1 stores "1" + text. An x outside 0..9 throws
            // ArrayIndexOutOfBoundsException.
            displayValues[x] = x + Ex;                                  // position identificator is in first char of String
        } else {
            char position;
            switch (x) {
                case 1:
                    position = 'A';
                    break;
                case 2:
                    position = 'B';
                    break;
                case 3:
                    position = 'C';
                    break;
                case 4:
                    position = 'D';
                    break;
                case 5:
                    position = 'E';
                    break;
                case 6:
                    position = 'F';
                    break;
                case 7:
                    position = 'G';
                    break;
                case 8:
                    position = 'H';
                    break;
                // An unlisted x still stores at index x, but with marker '3'.
                default:
                    position = '3';
                    break;
            }
            displayValues[x] = position + Ex;
        }
    }

    /**
     * Method for positioning big information to display from position 1 to 4
     *
     * @param Ex
     * @param x {1, 2, 3, 4}
     */
    public void setEXPositionBig(String Ex, int x) {

        char position;      // (KIOSKY) big display    
        switch (x) {
            case 1:         // display position indificator
                position = ';';
                break;
            case 2:         // display position indificator
                position = '<';
                break;
            case 3:         // display position indificator
                position = '=';
                break;
            case 4:         // display position indificator
                position = '>';
                break;
            default:        // display position indificator
                position = '3';
                break;
        }

        // Shares slots with setEXPosition, so a big and a normal line at the same x overwrite each
        // other.
        displayValues[x] = position + Ex;
    }

    /**
     * Method get information for display from position 1 to 6. If set position
     * out of range throws ArrayIndexOutOfBoundsException
     *
     * @param x
     * @param localChars use localChars statemen. Some terminals in display dont
     * supports local characters like: ě.š.č,ř,ž,ý,á,í,é. If this parameter is
     * set not replace this characters to ASCI (aka cesky->cesky)
     */
    public byte[] getFinalizedEXPosition(int x, boolean localChars) {
        // finalize every line byte()

        try {
            // Always encoded as Windows-1250. With localChars false, accented letters are
            // converted first. A slot that is unset or cleared holds null and throws
            // NullPointerException.
            if (localChars) {
                return finalizeByteArray(this.displayValues[x].getBytes("Windows-1250"));
            } else {
                return finalizeByteArray(((StringConvertor.internationalToEnglish(this.displayValues[x])).getBytes("Windows-1250")));
            }
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(Display.class.getName()).log(Level.SEVERE, null, ex);
            // Callers receive null when the encoding is unavailable.
            return null;
        }

    }

    /**
     * Appends the terminating byte 0x04 to the byte array
     *
     * @param byteArray
     * @return router friendly byte[]
     */
    public static byte[] finalizeByteArray(byte[] byteArray) {
        // Appends the 0x04 terminator, e.g. {0x31, 0x41} becomes {0x31, 0x41, 0x04}.
        byte b[] = new byte[]{0x04};
        byte[] result;

        try {
            result = new byte[byteArray.length + 1];
            System.arraycopy(byteArray, 0, result, 0, byteArray.length);
            System.arraycopy(b, 0, result, byteArray.length, b.length);
            return result;
        } finally {
            b = null;
            result = null;
        }
    }

    /**
     * Returns number of usable display positions
     *
     * @return number of display sector
     */
    public int getDisplaySize() {
        // Returns 9, which leaves out the last slot.
        return this.displaySize - 1;
    }
}
