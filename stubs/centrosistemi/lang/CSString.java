// Stand-in for the outside library centrosistemi.lang, which can't be had: only the string
// helpers that the drivers call.
package centrosistemi.lang;

public class CSString {

    /** The string without leading and trailing blanks; null gives "". */
    public static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /** The last n chars of s, or the whole string when it is shorter. */
    public static String right(String s, int n) {
        return s.length() <= n ? s : s.substring(s.length() - n);
    }
}
