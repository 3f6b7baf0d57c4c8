/*
 * Unit checks that need no serial port and no server: driver lookup by class name, matching of
 * meter units to backend unit ids, the chained input stream and the capped text writer.
 */
package torrovia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.TextArea;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;

import org.junit.Test;

public class DriverTest {

    @Test
    public void getInstanceLoadsShortNamesFromThePackageAndRefusesAnEmptyOne() throws Exception {
        // The short class name, given with no package, is expected to be found in torrovia.client.
        assertTrue(Driver.getInstance("GlucoMenLX3Driver", null, "7") instanceof GlucoMenLX3Driver);
        try {
            Driver.getInstance("", null, "7");
            fail();
        } catch (IllegalArgumentException e) {
            // The message must name the applet parameter that Client.init builds from the
            // instrument id, here '7_driverClassName'.
            assertTrue(e.getMessage().contains("'7_driverClassName'"));
        }
    }

    @Test
    public void getUMMatchesExactlyThenByContainedDescription() {
        Driver d = new GlucoMenLX3Driver();
        d.buildUM("1^mg/dL|2^mmol/L");
        d.buildUM("3^g/L");
        // The checks expect the following: case and surrounding blanks are ignored for an exact
        // match, a description that contains a known unit matches it, and "g/L" gets no id even
        // though the second buildUM call listed it.
        assertEquals("1", d.getUM(" MG/DL "));
        assertEquals("2", d.getUM("mmol/L plasma"));
        assertNull(d.getUM("g/L"));
    }

    @Test
    public void wrappedInputStreamReadsTheStreamsInTurnAndTracesThem() throws Exception {
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        InputStream in = new WrappedInputStream(new InputStream[]{
                new ByteArrayInputStream("ab".getBytes()), new ByteArrayInputStream("c".getBytes())}, trace);
        // The fourth read gives -1 once the last stream is spent; the three chars and that int are
        // joined into one string, hence "abc-1".
        assertEquals("abc-1", "" + (char) in.read() + (char) in.read() + (char) in.read() + in.read());
        assertEquals("abc", trace.toString());
    }

    @Test
    public void limitedStringWriterKeepsTheLastChars() {
        TextArea area = new TextArea();
        PrintWriter out = new PrintWriter(new LimitedStringWriter(area, 5));
        out.print("hello ");
        out.print("world");
        out.flush();
        // The two prints total eleven characters, so the first six, "hello ", are cut away.
        assertEquals("world", area.getText());
    }
}
