// Stand-in for a blood-glucose and ketone meter (a device, not rebuilt): it answers the meter
// protocol on the pseudo-terminal that socat pairs with the serial port the driver opens.
// Arguments: pty serial normal|hard|soft readings-file [numbers of the blocks sent with a wrong CRC]
// Readings file: one line a reading, GLU|KET,yyMMddHHmm,value,unit
package standin;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class Meter implements Runnable {

    private final String pty;
    private final String serial;
    private final String firmware;
    private final List<String[]> readings = new ArrayList<>();
    private final Collection<Integer> badCrcBlocks;
    private int blocks = 0;
    private OutputStream out;

    /** Bytes received that are no command and no part of a clock frame. */
    public volatile int skippedBytes = 0;

    /** The meter clock, yyMMddHHmm; a clock never set starts at 1970. */
    public volatile String clock = new SimpleDateFormat("yyMMddHHmm").format(new Date(0));

    public Meter(String pty, String serial, String firmware, String readingsFile, Collection<Integer> badCrcBlocks) throws IOException {
        this.pty = pty;
        this.serial = serial;
        this.firmware = firmware;
        this.badCrcBlocks = badCrcBlocks;
        for (String line : Files.readAllLines(Paths.get(readingsFile)))
            if (!line.trim().isEmpty())
                readings.add(line.trim().split(","));
    }

    public static void main(String[] args) throws IOException {
        List<Integer> bad = new ArrayList<>();
        for (int i = 4; i < args.length; i++)
            bad.add(Integer.valueOf(args[i]));
        new Meter(args[0], args[1], args[2], args[3], bad).run();
    }

    /** Answers commands until the pty closes; bytes that are no command are skipped. */
    @Override
    public void run() {
        try (InputStream in = new FileInputStream(pty); OutputStream o = new FileOutputStream(pty)) {
            out = o;
            System.out.println("meter " + serial + " (" + firmware + ") on " + pty + ", clock " + clock);
            for (int b; (b = in.read()) != -1; ) {
                if (b == 162)
                    config();
                else if (b == 128)
                    results("GLU");
                else if (b == 168)
                    results("KET");
                else if (b == 161)
                    setTime(in);
                else
                    System.out.println("meter " + serial + ": byte " + b + " skipped, " + ++skippedBytes + " so far");
            }
        } catch (IOException e) {
            System.out.println("meter " + serial + ": " + e);
        }
    }

    private void config() throws IOException {
        String record = serial + ",STANDIN," + firmware + ",mg/dL, ";
        if (firmware.equals("hard")) {
            // The reply stops after the space that opens the fifth field.
            blocks++;
            write("[\r\n" + record);
        } else {
            block(record + (firmware.equals("soft") ? "\u000e" : "") + clock + "\r\n", true);
        }
    }

    private void results(String kind) throws IOException {
        StringBuilder records = new StringBuilder();
        int n = 0;
        for (String[] r : readings)
            if (r[0].equals(kind))
                records.append(String.format("%04d,%s,%7s,%s,00\r\n", ++n, r[1], r[2], r[3]));
        // Both buggy firmwares end a result block after its CRC line.
        block(records.toString(), firmware.equals("normal"));
    }

    /** Sends "[" CR LF, the records, the CRC line and, when closed, "]" CR LF. */
    private void block(String records, boolean closed) throws IOException {
        blocks++;
        String s = "[\r\n" + records;
        int crc = checksum(s) + (badCrcBlocks.contains(blocks) ? 1 : 0);
        write(s + String.format("%02X\r\n", crc % 256) + (closed ? "]\r\n" : ""));
    }

    /** Reads the frame up to ']' and its CR LF; sets the clock and answers 'P' when its CRC is right, else 'N'. */
    private void setTime(InputStream in) throws IOException {
        StringBuilder frame = new StringBuilder();
        for (int b; (b = in.read()) != ']' && b != -1; )
            frame.append((char) b);
        in.read();
        in.read();
        String[] lines = frame.toString().split("\r\n");
        boolean ok = lines.length == 3
                && lines[2].equalsIgnoreCase(String.format("%02X", checksum("[\r\n" + lines[1] + "\r\n") % 256));
        if (ok) {
            clock = lines[1];
            System.out.println("meter " + serial + ": clock set to " + clock);
        } else {
            System.out.println("meter " + serial + ": clock frame refused: " + frame);
        }
        write(ok ? "P" : "N");
    }

    private static int checksum(String s) {
        int sum = 0;
        for (char c : s.toCharArray())
            sum += c;
        return sum;
    }

    private void write(String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
