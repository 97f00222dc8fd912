/*
 * Static text helpers for the terminal display. They pad or cut text to fixed widths, format a
 * credit, repair UTF-8 text that was decoded as windows-1252, and strip diacritics. The methods
 * share no state apart from the two cached charsets.
 */
package galrirex.util;

import java.nio.charset.Charset;
import java.text.Normalizer;

/**
 * Upravy textu pro display terminalu (16 znaku na radek).
 */
public class StringConvertor {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset CP1252 = Charset.forName("windows-1252");

    /**
     * Doplni text mezerami na 16 znaku, delsi text zkrati. Null je prazdny text.
     */
    public static String addWhiteSpacesTo16(String text) {
        return addWhiteSpaces(text, 16);
    }

    /**
     * Doplni text mezerami na 14 znaku, delsi text zkrati. Null je prazdny text.
     */
    public static String addWhiteSpacesTo14(String text) {
        return addWhiteSpaces(text, 14);
    }

    private static String addWhiteSpaces(String text, int length) {
        // Pads first and then cuts, so shorter and longer input both end at exactly length; "Oběd"
        // at 16 becomes "Oběd" plus 12 spaces.
        StringBuilder sb = new StringBuilder(text == null ? "" : text);
        while (sb.length() < length) {
            sb.append(' ');
        }
        return sb.substring(0, length);
    }

    /**
     * Kredit ("" + double) zaokrouhleny na cele koruny, zarovnany vpravo na 5 znaku.
     */
    public static String addKredit(String kredit) {
        // Math.round rounds half up, so "149.5" gives "  150". Wider values are not cut, so
        // 123456.0 prints six digits. A non-numeric string throws NumberFormatException.
        return String.format("%5d", Math.round(Double.parseDouble(kredit)));
    }

    /**
     * Opravi text v UTF-8, ktery byl precten jako Latin-1 (windows-1252): "ObÄ›d" na "Oběd".
     * Text, ktery takto vznikl nemohl, vraci beze zmeny.
     */
    public static String latin1ToUTF(String text) {
        if (text == null) {
            return null;
        }
        // One byte per char: chars below 256 give their own value, others must map to a single
        // windows-1252 byte. A result of '?' marks an unmappable char, and in that case the text
        // cannot be mis-decoded UTF-8.
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 256) {
                bytes[i] = (byte) c;
            } else {
                byte[] b = String.valueOf(c).getBytes(CP1252);
                if (b.length != 1 || b[0] == '?') {
                    return text;
                }
                bytes[i] = b[0];
            }
        }
        String repaired = new String(bytes, UTF8);
        // A replacement character after decoding means the bytes were not valid UTF-8, so the
        // original is returned; plain ASCII decodes to itself.
        return repaired.indexOf('\uFFFD') < 0 ? repaired : text;
    }

    /**
     * Odstrani diakritiku: "česky" na "cesky".
     */
    public static String internationalToEnglish(String text) {
        if (text == null) {
            return null;
        }
        // NFD splits letters from their combining marks and \p{M} removes the marks; a letter with
        // no decomposition, such as "ł", stays unchanged.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
