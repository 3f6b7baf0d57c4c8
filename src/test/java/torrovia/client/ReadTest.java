/*
 * Runs whole reads end to end. socat joins two pseudo-terminals: Meter answers on one, and rxtx is
 * pointed at the other by a system property so the driver opens it as its serial port. Each test
 * builds a Client from applet parameters through Page, starts a read with ricevi, and waits in
 * finish for the last message and for the read thread to end. Backend lives for the whole class
 * and records each posted result as a line: id, serial, type, value, unit id, date and session
 * cookie. socat is started for each meter and is killed after each test.
 */
package torrovia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gnu.io.SerialPortEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Backend;
import standin.Meter;
import standin.Page;

/** Reads through Client and its driver, a meter stand-in on a socat pty and the backend stand-in. */
public class ReadTest {

    static final File DIR = new File("target/pty").getAbsoluteFile();
    static final String PORT = new File(DIR, "A").getPath();
    /**
     * The file has two glucose records and one ketone record; with um "1^mg/dL|2^mmol/L" the
     * expected unit ids are 1, 1 and 2, and the count 3 appears in FINISHEDANDSYNCRO_3.
     */
    static final String READINGS = "GLU,2612170830,105,mg/dL\nGLU,2612171200,140,mg/dL\nKET,2612170900,0.4,mmol/L\n";

    static Backend backend;
    Process socat;
    Meter meter;

    @BeforeClass
    public static void setUpClass() throws Exception {
        DIR.mkdirs();
        // Makes rxtx list only link A as a serial port, so searchAnalyser has just that one path
        // to try.
        System.setProperty("gnu.io.rxtx.SerialPorts", PORT);
        // Port 0 lets the system pick a free port, which is read back later through
        // backend.port().
        backend = new Backend(0);
    }

    @AfterClass
    public static void tearDownClass() {
        backend.stop();
    }

    @After
    public void tearDown() throws Exception {
        socat.destroy();
        // Waiting for socat to exit ensures its pty is gone before the next meter call deletes the
        // links and starts a new one.
        socat.waitFor();
    }

    /** Starts socat and, when firmware is not null, a meter with READINGS on the pty. */
    void meter(String firmware, String readings, Integer... badCrcBlocks) throws Exception {
        // Stale links are deleted so that the wait below ends only once the new socat has created
        // both.
        new File(DIR, "A").delete();
        new File(DIR, "B").delete();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + new File(DIR, "B")).start();
        while (!new File(DIR, "A").exists() || !new File(DIR, "B").exists())
            Thread.sleep(50);
        // Results are cleared here, so each setup starts with no backend lines, including in tests
        // that call meter twice.
        backend.results.clear();
        if (firmware == null)
            return;
        File file = new File(DIR, "readings.txt");
        Files.write(file.toPath(), readings.getBytes());
        meter = new Meter(new File(DIR, "B").getPath(), "GM0012345678", firmware, file.getPath(), Arrays.asList(badCrcBlocks));
        Thread t = new Thread(meter);
        // The thread is a daemon, so a Meter still blocked on the pty can't keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    static Client client(String driverClassName, String id) throws Exception {
        return client(driverClassName, id, "http://localhost:" + backend.port() + "/app/page.html");
    }

    static Client client(String driverClassName, String id, String docBase) throws Exception {
        Client client = new Client();
        client.setStub(new Page(new String[]{docBase,
                "id_strumento=" + id, id + "_driverClassName=" + driverClassName, "jSessionId=S1", "um=1^mg/dL|2^mmol/L"}));
        client.init();
        return client;
    }

    static String read(Client client, String serial, String port, int attempts) throws Exception {
        client.ricevi(serial, port, attempts);
        return finish(client);
    }

    /** The last message, once the read thread has ended. */
    static String finish(Client client) throws Exception {
        // Joining ricezione afterwards makes sure leggi has closed the port and ended before the
        // test goes on.
        String msg = Page.await(client);
        ((GlucoMenLXMioPlusDriver) client.driver).ricezione.join();
        return msg;
    }

    void assertFullRead(String driverClassName, String firmware) throws Exception {
        meter(firmware, READINGS);
        // An empty port means there is no preferred port, and 3 is the number of handshake
        // attempts per port.
        assertEquals("FINISHEDANDSYNCRO_3_" + PORT, read(client(driverClassName, "7"), "X", "", 3));
        assertEquals(Arrays.asList(
                "7 GM0012345678 GLU 105.0 1 2612170830 JSESSIONID=S1",
                "7 GM0012345678 GLU 140.0 1 2612171200 JSESSIONID=S1",
                "7 GM0012345678 KET 0.4 2 2612170900 JSESSIONID=S1"), backend.results);
        // Only the date part is compared, because the minutes sent may differ from the current
        // time by the time the check runs.
        assertEquals(new SimpleDateFormat("yyMMdd").format(new Date()), meter.clock.substring(0, 6));
        // Every byte the driver sent was a command or part of the clock frame.
        assertEquals(0, meter.skippedBytes);
    }

    @Test
    public void areo2kReadsSendsAndSetsTheClock() throws Exception {
        assertFullRead("GlucoMenAreo2kDriver", "normal");
    }

    @Test
    public void areo2kCopesWithHardBugFirmware() throws Exception {
        // With "hard", Meter breaks off its config reply inside the record and closes no result
        // block with ']'; all three results are still expected.
        assertFullRead("GlucoMenAreo2kDriver", "hard");
    }

    @Test
    public void areo2kCopesWithSoftBugFirmware() throws Exception {
        // With "soft", a control char comes before the clock in the config record, and result
        // blocks again end after the CRC line.
        assertFullRead("GlucoMenAreo2kDriver", "soft");
    }

    @Test
    public void tech2kReadsSendsAndSetsTheClock() throws Exception {
        assertFullRead("GlucoFixTech2kDriver", "normal");
    }

    @Test
    public void lx3ReadsSendsAndSetsTheClock() throws Exception {
        assertFullRead("GlucoMenLX3Driver", "normal");
    }

    @Test
    public void getsnGivesTheSerialAndSendsNothing() throws Exception {
        meter("normal", READINGS);
        // GETSN ends the read at the config record with the serial as the message, so nothing
        // reaches Backend; tearDown is called by hand to restart socat for the second driver.
        assertEquals("GM0012345678", read(client("GlucoMenAreo2kDriver", "7"), "GETSN", "", 3));
        tearDown();
        meter("normal", READINGS);
        assertEquals("GM0012345678", read(client("GlucoMenLX3Driver", "7"), "GETSN", "", 3));
        assertTrue(backend.results.isEmpty());
    }

    /** Blocks: 1 handshake, 2 config, 3 glucose, 4 ketones or the glucose block again. */
    void assertCrcRetry(String driverClassName) throws Exception {
        // Block 3, the first glucose reply, has a wrong CRC. The one retry is expected to succeed
        // without counting the results twice.
        meter("normal", READINGS, 3);
        assertEquals("FINISHEDANDSYNCRO_3_" + PORT, read(client(driverClassName, "7"), "X", "", 3));
        assertEquals(3, backend.results.size());
        tearDown();
        // With blocks 3 and 4 both wrong, the glucose retry fails too, and the read stops before
        // any upload.
        meter("normal", READINGS, 3, 4);
        assertEquals("#ERROR_DIRTY_DATA#", read(client(driverClassName, "7"), "X", "", 3));
        assertTrue(backend.results.isEmpty());
    }

    @Test
    public void areo2kReadsAGlucoseBlockAgainOnceOnAWrongCrc() throws Exception {
        assertCrcRetry("GlucoMenAreo2kDriver");
    }

    @Test
    public void lx3ReadsAGlucoseBlockAgainOnceOnAWrongCrc() throws Exception {
        assertCrcRetry("GlucoMenLX3Driver");
    }

    @Test
    public void areo2kSendsAKetoneBlockReadAgainOnce() throws Exception {
        // Here block 4 is the first ketone reply; after its one retry, the three results are still
        // expected to be sent.
        meter("normal", READINGS, 4);
        assertEquals("FINISHEDANDSYNCRO_3_" + PORT, read(client("GlucoMenAreo2kDriver", "7"), "X", "", 3));
        assertEquals(3, backend.results.size());
    }

    @Test
    public void aRecordThatCantBeParsedEndsTheReadAndSendsNothing() throws Exception {
        // "HI" is not a number, so parsing the value fails and the read is expected to end with
        // #ERROR#.
        meter("normal", "GLU,2612170830,HI,mg/dL\n");
        assertEquals("#ERROR#", read(client("GlucoMenAreo2kDriver", "7"), "X", "", 3));
        tearDown();
        meter("normal", "GLU,2612170830,HI,mg/dL\n");
        assertEquals("#ERROR#", read(client("GlucoMenLX3Driver", "7"), "X", "", 3));
        assertTrue(backend.results.isEmpty());
    }

    @Test
    public void anUploadThatFailsEndsInErrorAndLeavesTheClock() throws Exception {
        int closedPort;
        // Binding a loopback socket and then closing it yields a port where nothing listens, so
        // the upload is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        for (String driverClassName : new String[]{"GlucoMenAreo2kDriver", "GlucoMenLX3Driver"}) {
            meter("normal", READINGS);
            // The clock is taken before the read; an unchanged clock shows the read stopped at the
            // failed upload, before the sync frame.
            String clock = meter.clock;
            assertEquals("#ERROR#", read(client(driverClassName, "7", "http://localhost:" + closedPort + "/app/page.html"), "X", "", 3));
            assertEquals(clock, meter.clock);
            tearDown();
        }
        meter(null, null);
        Fcr fcr = new Fcr();
        fcr.vEsami = new Vector(Arrays.asList(new Fcr.Esame()));
        try {
            // sendResults is called directly, on the test thread, so its exception reaches the
            // test instead of msgString.
            client("GlucoMenLX3Driver", "7", "file:/app/page.html").driver.sendResults(new Date(), fcr);
            fail();
        } catch (IOException e) {
            // no HTTP connection for a page loaded from a file
        }
    }

    @Test
    public void noMeterAnsweringIsNotFound() throws Exception {
        meter(null, null);
        // One attempt per port keeps the failing search short, since each attempt waits out the
        // receive timeout.
        assertEquals("#NOT_FIND#", read(client("GlucoMenAreo2kDriver", "7"), "X", "", 1));
    }

    @Test
    public void aMissingPreferredPortFallsBackToTheOthers() throws Exception {
        meter("normal", READINGS);
        // PORT+"X" is not in the rxtx list, so the first search finds nothing and the second
        // search, over every port, is expected to find the meter.
        assertEquals("FINISHEDANDSYNCRO_3_" + PORT, read(client("GlucoMenLX3Driver", "7"), "X", PORT + "X", 1));
    }

    void assertReplay(String driverClassName) throws Exception {
        meter("normal", READINGS);
        // The id "replay" is expected to make the driver write the bytes it receives to
        // /torrovia_trace_replay.txt, which is copied before the next read can overwrite it.
        Client client = client(driverClassName, "replay");
        read(client, "X", "", 3);
        File copy = new File(DIR, "trace.txt");
        Files.copy(Paths.get("/torrovia_trace_replay.txt"), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        tearDown();
        // A second read with a different reading rewrites the trace, so the replay can give the
        // first read's three results only from the copy.
        meter("normal", "GLU,2612010700,99,mg/dL\n");
        read(client, "X", "", 3);
        // Results are cleared so that only the replay's uploads are counted.
        backend.results.clear();
        client.readFromFile(copy.getPath());
        // finish joins ricezione, so the replay is expected to run on the read thread like a live
        // read.
        assertEquals("FINISHEDANDSYNCRO_3_" + PORT, finish(client));
        assertEquals("replay GM0012345678 GLU 105.0 1 2612170830 JSESSIONID=S1", backend.results.get(0));
        assertEquals(3, backend.results.size());
    }

    @Test
    public void lx3ReplaysATrace() throws Exception {
        assertReplay("GlucoMenLX3Driver");
    }

    @Test
    public void areo2kReplaysATrace() throws Exception {
        assertReplay("GlucoMenAreo2kDriver");
    }

    @Test
    public void aParityErrorSwitchesToTheAlternativeParity() throws Exception {
        meter(null, null);
        GlucoMenAreo2kDriver d = new GlucoMenAreo2kDriver();
        // These are the settings sendStartChar uses. The test expects parity value 1 after
        // opening, and a parity-error event to switch it to 0.
        d.init("", "S", "", PORT, 9600, 8, 1, 1, "");
        d.openComm(false, true, true);
        assertEquals(1, d.serialPort.getParity());
        d.serialEvent(new SerialPortEvent(d.serialPort, SerialPortEvent.PE, false, true));
        assertEquals(0, d.serialPort.getParity());
        d.closeComm();
    }

    @Test
    public void tcpModeReadsTheSocketAndTracesIt() throws Exception {
        meter(null, null);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            GlucoMenLX3Driver d = new GlucoMenLX3Driver();
            d.id_strumento = "tcp";
            // Mode "T" with a host and port opens a TCP socket; the id "tcp" is expected to name
            // the trace file checked at the end.
            d.init("", "T", "localhost", "" + server.getLocalPort(), 9600, 8, 1, 0, "");
            d.openComm(false, true);
            try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                out.write("OK\r\n".getBytes());
                // _read works the same over the socket as over the serial port.
                assertEquals("OK\r\n", "" + d._read() + d._read() + d._read() + d._read());
            }
            d.closeComm();
            // The trace is read only after closeComm, which is expected to have written it out.
            assertEquals("OK\r\n", new String(Files.readAllBytes(Paths.get("/torrovia_trace_tcp.txt"))));
        }
    }
}
