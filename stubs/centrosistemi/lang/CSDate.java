// Stand-in for the outside library centrosistemi.lang, which can't be had: only the date helper
// that the drivers call.
package centrosistemi.lang;

import java.util.Date;

public class CSDate {

    /** Now. */
    public static Date getDate() {
        return new Date();
    }
}
