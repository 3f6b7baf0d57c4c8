package torrovia.client;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * What one read of a meter gives: its serial and its results. Driver.sendResults sends it to the
 * backend serialized.
 */
public class Fcr implements Serializable {

    private static final long serialVersionUID = 1L;

    public String serial;

    /** The Esame records; null until the first result. */
    public Vector vEsami;

    /** One result record of the meter. */
    public static class Esame implements Serializable {

        private static final long serialVersionUID = 1L;

        /** "GLU" for glucose, "KET" for ketones. */
        public String tipo;
        public double valore;
        public Date data;
        /** The meter's unit, replaced by the backend's unit id before sending. */
        public String um;
    }
}
