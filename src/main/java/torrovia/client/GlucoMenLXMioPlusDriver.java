package torrovia.client;

import centrosistemi.lang.CSDate;
import centrosistemi.lang.CSString;

import gnu.io.CommPortIdentifier;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Base meter driver: it finds the meter on the serial ports, reads its settings, glucose results
 * and ketone results, sends them to the backend and sets the meter clock. Progress and outcome
 * are reported only through msgString.
 */
public class GlucoMenLXMioPlusDriver extends Driver {

    String modello;
    String serial;
    String firstPortSearch;

    /**
     * Assigned only in ricevi. While it is 0, the handshake loop makes no attempt and fails.
     */
    int num_tentativi;

    String msgString = "";
    String oldMsgString = "";

    boolean isRunning;
    Thread ricezione;

    boolean finded;
    String porta;

    /** Results read so far; it hides Driver's letti. */
    int letti;

    boolean leggiGlicemia;
    boolean leggiKetoni;

    public GlucoMenLXMioPlusDriver(String modello) {
        this.modello = modello;
    }

    /** One byte of the meter; a read that gets nothing within the receive timeout throws. */
    char _read() throws IOException {
        int c = inputStream.read();
        if (c == -1)
            throw new IOException("Timeout: nothing received");
        return (char) c;
    }

    /** The sum of the bytes, unsigned, mod 256. */
    int _checksum(byte[] b) {
        int sum = 0;
        for (byte x : b)
            sum += x & 0xFF;
        return sum % 256;
    }

    /**
     * Parses one record: the config record while the glucose block is not read yet, else a result
     * record. Returns true, with msgString "#ERROR#", when the record can't be parsed.
     */
    boolean _elabora(Fcr fcr, String line) {
        try {
            String[] campi = line.split(",");
            if (!leggiGlicemia) {
                fcr.serial = campi[0];
                return false;
            }
            Fcr.Esame esame = new Fcr.Esame();
            esame.tipo = leggiKetoni ? "KET" : "GLU";
            esame.data = new SimpleDateFormat("yyMMddHHmm").parse(campi[1]);
            esame.valore = Double.parseDouble(campi[2].trim());
            esame.um = campi[3];
            if (fcr.vEsami == null)
                fcr.vEsami = new Vector();
            fcr.vEsami.add(esame);
            letti++;
            msgString = "READ_" + letti + "_" + porta;
            return false;
        } catch (Exception ex) {
            log.println("Record not valid: " + line);
            ex.printStackTrace(log);
            msgString = "#ERROR#";
            return true;
        }
    }

    /**
     * Stops at the first serial port whose sendStartChar gives true, trying only firstPortSearch
     * when it is set.
     */
    void searchAnalyser() {
        finded = false;
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        while (!finded && portList.hasMoreElements()) {
            CommPortIdentifier id = (CommPortIdentifier) portList.nextElement();
            if (id.getPortType() != CommPortIdentifier.PORT_SERIAL
                    || firstPortSearch != null && firstPortSearch.length() > 0 && !firstPortSearch.equals(id.getName()))
                continue;
            if (sendStartChar(id)) {
                finded = true;
                porta = id.getName();
            }
        }
    }

    /**
     * Opens the port at 9600 baud, sends GETCONFIG and reads the reply up to ']'. The port is
     * closed only on failure.
     */
    protected boolean sendStartChar(CommPortIdentifier id) {
        boolean b = false;
        try {
            init("", "S", "", id.getName(), 9600, 8, 1, 1, "");
            openComm(false, true, true);
            serialPort.enableReceiveTimeout(3000);
            for (int r = 1; r <= num_tentativi && !b; r++) {
                outputStream.write(162);
                outputStream.flush();
                try {
                    while (_read() != ']');
                    b = true;
                } catch (IOException timeout) {
                    System.out.println(" ---> sendStartChar(" + id.getName() + ") -> " + timeout);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (!b)
            closeComm();
        return b;
    }

    /**
     * Starts one background thread that reads the meter. A call while the thread is alive starts
     * nothing. port is the port tried first; serial "GETSN" only reads the meter serial.
     */
    public void ricevi(String serial, String port, int num_tentativi) {
        this.serial = serial;
        this.firstPortSearch = port;
        this.num_tentativi = num_tentativi;
        oldMsgString = "";
        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                isRunning = true;
                if (ricezione == null || !ricezione.isAlive()) {
                    ricezione = new Thread() {
                        @Override
                        public void run() {
                            leggi();
                        }
                    };
                    ricezione.start();
                }
                return null;
            }
        });
    }

    private void leggi() {
        active = true;
        try {
            msgString = "SEARCHING";
            searchAnalyser();
            if (!finded && firstPortSearch != null && firstPortSearch.length() > 0) { firstPortSearch = null; searchAnalyser(); }
            if (!finded) {
                msgString = "#NOT_FIND#";
            } else {
                try {
                    msgString = "READ_0_" + porta;
                    letti = 0;
                    // The two chars after the handshake's ']'.
                    _read();
                    _read();
                    Fcr fcr = new Fcr();
                    leggiGlicemia = false;
                    leggiKetoni = false;
                    if (!leggiBlocco(fcr, 162))
                        return;
                    leggiGlicemia = true;
                    if (!leggiBlocco(fcr, 128))
                        return;
                    leggiKetoni = true;
                    if (!leggiBlocco(fcr, 168))
                        return;
                    sendResults(new Date(), fcr);
                    msgString = "SYNCRO_DATETIME";
                    try {
                        String data = new SimpleDateFormat("yyMMddHHmm").format(CSDate.getDate());
                        String s = "[\r\n" + data + "\r\n";
                        String crc = CSString.right("0" + Integer.toHexString(_checksum(s.getBytes("UTF8"))), 2);
                        s = '\u00a1' + s + crc + "\r\n]\r\n";
                        outputStream.write(s.getBytes("ISO8859_1"));
                        outputStream.flush();
                        msgString = (_read() == 'P' ? "FINISHEDANDSYNCRO_" : "FINISHEDANDERROR_") + letti + "_" + porta;
                    } catch (Exception e) {
                        e.printStackTrace();
                        msgString = "FINISHEDANDERROR_" + letti + "_" + porta;
                    }
                } finally {
                    closeComm();
                }
            }
        } catch (Throwable t) {
            msgString = "#ERROR#";
            t.printStackTrace();
        } finally {
            active = false;
        }
    }

    /**
     * Sends cmd and reads its block up to ']' and the CR LF after it; a block whose CRC fails is
     * asked for once more, with the results as they were before it. False when the read ends
     * here, with msgString telling why.
     */
    private boolean leggiBlocco(Fcr fcr, int cmd) throws IOException {
        Vector esami = fcr.vEsami == null ? null : new Vector(fcr.vEsami);
        int lettiPrima = letti;
        for (int tentativi = 0; ; tentativi++) {
            outputStream.write(cmd);
            outputStream.flush();
            String line = "";
            String crcString = "";
            boolean crcOk = true;
            char c;
            while ((c = _read()) != ']') {
                crcString = crcString + c;
                if (c == '\r')
                    continue;
                if (c != '\n') {
                    line = line + c;
                    continue;
                }
                if (line.length() >= 30) {
                    if (_elabora(fcr, line))
                        return false;
                    if (serial.equals("GETSN")) {
                        msgString = fcr.serial;
                        return false;
                    }
                } else if (line.length() == 2) {
                    // The CRC covers the block from '[' up to the CR LF before the CRC line.
                    String block = crcString.substring(crcString.indexOf('['), crcString.length() - 4);
                    String calcCrc = CSString.right("0" + Integer.toHexString(_checksum(block.getBytes("UTF8"))), 2);
                    crcOk = line.equalsIgnoreCase(calcCrc);
                }
                line = "";
            }
            _read();
            _read();
            if (crcOk)
                return true;
            if (tentativi > 0) {
                msgString = "#ERROR_DIRTY_DATA#";
                return false;
            }
            fcr.vEsami = esami;
            letti = lettiPrima;
            msgString = "READ_" + letti + "_" + porta;
        }
    }

    /** Reads again with the last serial, port and attempts. */
    public void start() {
        ricevi(serial, firstPortSearch, num_tentativi);
    }

    public void stop() {
        isRunning = false;
    }

    /** The state of the read; a new value is also printed once on the console log. */
    public String getMsgString() {
        if (!msgString.equals(oldMsgString)) {
            log.println(msgString);
            log.flush();
            oldMsgString = msgString;
        }
        return msgString;
    }
}
