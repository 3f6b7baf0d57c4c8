/*
 * Talks to a meter over a serial port. sendStartChar probes a port by writing byte 162 and reading
 * the reply up to ']'. ricevi starts a background thread that finds a port through searchAnalyser,
 * then reads three blocks in turn: settings, glucose and ketones. Each block is requested by its
 * own command byte and checked against a two-character CRC line. Two firmware flags are cleared at
 * the start of both methods and set from the shape of the replies; later reads use them to decide
 * where a block ends. Progress and outcome are reported through msgString, and after a good read
 * the results are sent and the meter clock is set.
 */
package torrovia.client;

import centrosistemi.lang.CSDate;
import centrosistemi.lang.CSString;

import gnu.io.CommPortIdentifier;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Inherits port handling, _read, _checksum, _elabora and the shared state fields from its
 * superclasses, and overrides the port probe and the receive loop.
 */
public class GlucoMenAreo2kDriver extends GlucoMenLXMioPlusDriver {

    /**
     * Set when a settings reply stops with a failed read right after a space that follows the
     * fourth comma. While it is set, the receive loop makes up the ']' of the settings block and
     * skips the two reads after every ']'.
     */
    boolean firmwareHardBug = false;    
    /**
     * Set when a space followed by ASCII 14 is seen after the fourth comma of the settings reply.
     * While it is set, a failed read at the start of a glucose or ketone line counts as the end of
     * the block.
     */
    boolean firmwareSoftBug = false;  
    
    /**
     * Calls the other constructor first, so parityAlternative = 0 replaces any value the
     * superclass constructor assigned.
     */
    public GlucoMenAreo2kDriver() {
      this("Areo2k");
      this.parityAlternative = 0;
    }

    /**
     * Leaves parityAlternative as the superclass sets it, unlike the no-argument constructor.
     */
    public GlucoMenAreo2kDriver(String modello) {
        super(modello);        
    }
    
    private boolean isFirmwareHardBug() {
        return firmwareHardBug;
    }
    private void setFirmwareHardBug(boolean firmwareHardBug) {
        this.firmwareHardBug = firmwareHardBug;
    }

    /**
     * Public, unlike the hard-bug accessors, so code outside this class can read or change this
     * flag.
     */
    public boolean isFirmwareSoftBug() {
        return firmwareSoftBug;
    }

    public void setFirmwareSoftBug(boolean firmwareSoftBug) {
        this.firmwareSoftBug = firmwareSoftBug;
    }
    
    /**
     * Tries up to num_tentativi times to get a full reply to byte 162. Returns true when a reply
     * ends with ']' and the parity has not changed, or when a read fails on the hard-bug pattern.
     * Returns false otherwise and closes the port; on success the port is left open.
     */
    @Override
    protected boolean sendStartChar(CommPortIdentifier id) {
        // Both flags are cleared so each probe detects the firmware afresh; the attempt loop may
        // set either one.
        setFirmwareHardBug(false);                
        setFirmwareSoftBug(false);
        
        boolean b = false;
        // Declared outside the loop so the exit log can report the attempt number reached.
        int r = 0;
        
        try {
            System.out.println("GlucoMenAreo2kDriver -> sendStartChar(" + id.getName() + ")");
            init("", "S", "", id.getName(), 9600, 8, 1, 1, "");
            System.out.println(" ---> Check Port->" + id.getName());
            openComm(false, true, true);
            
            // Parity when the reply started. Comparing against it shows whether the parity changed
            // during a read; if it did, the attempt counter restarts.
            int parityTemp = serialPort.getParity();
            
            //il contatore dei tentativi riparte da zero quando cambia la parità
            for (r = 1; r <= num_tentativi; r++)
            {
                System.out.println(" ---> Tentativo: " + r + " -> Parity :" + serialPort.getParity());                           
                
                // Request byte that the log calls GETCONFIG.
                outputStream.write(162);
                outputStream.flush();
                System.out.println(" ---> sendStartChar -> GETCONFIG");
                
                // Limits each wait for a byte to 3000 ms, so a silent device does not block the
                // probe forever.
                serialPort.enableReceiveTimeout(3000);
                
                char    c = 0;
                int     h1 = 0;
                int     h2 = 0;
                
                // Commas seen so far in this reply; both firmware checks apply only once four
                // commas have been seen.
                int     cont_virgole = 0;
                int     uscita_cont_virgole = 4;
                                                
                try {
                
                    // h2 holds the previous character, so the pair (space, ASCII 14) can be
                    // tested. For example, in "a,b,c,d, " followed by char 14, the 14 arrives with
                    // four commas counted and h2 == 32, so the soft flag is set.
                    while ((c = _read()) != ']') 
                    {                                                
                        h1 = c;
                        if (c == ',')
                            cont_virgole++;                    
                        
                        //carattere ASCII 14 preceduto da uno spazio nel quarto campo
                        if (cont_virgole == uscita_cont_virgole  && h1 == 14 && h2 == 32)
                        {
                           setFirmwareSoftBug(true);
                           System.out.println(" -----> while -> setFirmwareSoftBug");                           
                        }                               

                        h2 = h1;
                    }
                    h1 = c;
                
                    // Parity is unchanged, so the reply is accepted and the attempt loop ends.
                    if (parityTemp == serialPort.getParity()) {
                        if (c == ']') {
                            b = true;
                        }
                        break;
                    }
                    
                    //la parità è cambiata durante la lettura: ricomincio
                    if (c == ']') {
                        // The parity changed during a complete reply. Setting r to 0 lets the loop
                        // increment bring it back to 1, so the new parity gets a full
                        // num_tentativi attempts. The two reads discard the two characters that
                        // follow ']'.
                        r = 0;
                        _read();
                        _read();
                    }
                    parityTemp = serialPort.getParity();
                
                } catch (Throwable t) { 

                    // Any exception from a read lands here. If four commas had been seen and the
                    // last character read was a space, the reply is taken as hard-bug firmware.
                    // With the parity unchanged, the probe succeeds at once.
                    if (cont_virgole == uscita_cont_virgole   && h1 == 32)
                    {
                        System.out.println(" ---> FirmwareHardBug :: parityTemp: " + parityTemp +" - Parity :" + serialPort.getParity());
                        //il check sulla parità evita di segnalare
                        //problemi quando non sono problemi
                        if (parityTemp == serialPort.getParity()) {                            
                            setFirmwareHardBug(true);
                            b = true;                            
                            System.out.println(" -----> while -> catch -> setFirmwareHardBug");
                            break;
                        }
                        // The parity changed, so the hard-bug pattern is not trusted and counting
                        // restarts.
                        r = 0;
                    }
                    else  //altrimenti problemi del cavo, dati sporchi
                    {
                        // Any other failure uses up this attempt, unless the parity changed, in
                        // which case counting restarts.
                        t.printStackTrace();                        
                        if (parityTemp != serialPort.getParity())
                            r = 0;
                    }                         
                                        
                    //aggiornare la parità
                    parityTemp = serialPort.getParity();
                }
            }
            
        } catch (Throwable t) {  
            // Failures outside the per-attempt try end the probe, for example while opening the
            // port or writing the request; b keeps the value it had.
            System.out.println(" ---> timeout -> catch");
            t.printStackTrace(); 
        }
        
        System.out.println(" ---> Tentativo uscita :" + r + " -> b: " + b +" -> Parity :" + serialPort.getParity());     
        // The port is closed only on failure; on success it stays open.
        if (!b) {
            closeComm();                  
        }
        return b;
    }

    /**
     * Stores the target serial, first port and attempt count, then starts a receive thread inside
     * doPrivileged unless one is already alive, and returns at once. With serial "GETSN", the
     * thread stops after the first data record and puts fcr.serial in msgString instead of sending
     * results.
     */
    @Override
    public void ricevi(String serial, String port, int num_tentativi) {        
        // Cleared here; sendStartChar, called during the port search, may set them again.
        setFirmwareHardBug(false);
        setFirmwareSoftBug(false);
        
        this.serial = serial;        
        this.firstPortSearch = port;
        this.num_tentativi = num_tentativi;
        
        System.out.println("ricevi  -> numero tentativi "+num_tentativi);        

        System.out.println("serial->" + serial+" | port->" + port);
        
        oldMsgString = "";                
        
        AccessController.doPrivileged(new PrivilegedAction() {
            
            @Override
            public Object run() {
                
                // Set even when a receive thread is still alive; in that case no second thread is
                // started.
                isRunning = true;                                
                
                    if (ricezione == null || !ricezione.isAlive()) {

                        ricezione = new Thread() {
                            
                            @Override
                            public void run() {
                                active = true;
                                try {
                    msgString = "SEARCHING";
                    searchAnalyser();
                    // If the search with the given port finds nothing, it is run once more with
                    // firstPortSearch cleared.
                    if (!finded && firstPortSearch != null && firstPortSearch.length() > 0) { firstPortSearch = null; searchAnalyser(); }                                  
                    
                    // Progress message in the form READ_<records read>_<port>.
                    msgString = "READ_0_" + porta;   
                
                    letti = 0;
                    
                    if (!finded) 
                    {
                        // No port answered; the thread ends without reading.
                        msgString = "#NOT_FIND#";
                    }
                    else                                                                                              
                        while (isRunning) {
                            // Both the normal path and the catch set isRunning to false, so this
                            // loop body runs once, and the finally closes the port on every path.
                            try {
                                
                                // These two reads take the two characters after ']' that a
                                // successful probe leaves unread. With the hard-bug flag set, the
                                // probe ended on a failed read, so they are skipped.
                                if (!isFirmwareHardBug())
                                {
                                    _read();
                                    _read();
                                }                                                       
                                
                                boolean ret;
                                boolean errore = false;
                                
                                String line = "";
                                
                                // Collects what _elabora parses from each data line, including the
                                // result list vEsami.
                                Fcr fcr = new Fcr();                                                                                                                                 
                                
                                //risultati glicemici salvati prima della lettura dei chetoni
                                int lettiGlicemia = 0;
                                // Glucose results saved when the ketone request is sent, so that a
                                // restart of the ketone block can roll back to them.
                                Vector esamiGlicemia = null;    
                            
                                // Every raw character of the current block, CRC line included; the
                                // checksum is taken over part of it.
                                String  crcString = "";
                                int     checksum;
                                // CRC failures in the current phase; a second failure ends the
                                // session as dirty data.
                                int     tentativi = 0;
                                boolean erroreCrc = false;
                                // The phases run in order: settings, then glucose, then ketones.
                                // Each ']' moves to the next phase, and the glucose flag stays
                                // true during the ketone phase.
                                boolean leggiSettings = true;
                                
                                leggiGlicemia = false;
                                leggiKetoni = false;

                                System.out.println("********** ricevi -> GETCONFIG");
                                // Asks for the settings block first.
                                outputStream.write(162);
                                outputStream.flush();                                                                  

                                char    c = 0;                  
                                char    lastChar = '\0';
                                int     cont_virgole = 0;

                                boolean esci = false;
                                // Parity that the current block is read with; if it changes, the
                                // block is requested again.
                                int     parityNow = serialPort.getParity();
                                
                                // The phase of the last CRC line checked, used to reset tentativi
                                // on the first CRC line of a new phase.
                                boolean leggiSettingsTemp = false;
                                boolean leggiGlicemiaTemp = false;
                                boolean leggiKetoniTemp = false;
                                                                                        
                                while (!esci) 
                                {                                                                                                                                                                                               
                                    //controllo parità cambiata o errore CRC
                                    if (parityNow != serialPort.getParity() || erroreCrc && tentativi > 0) 
                                    {                                                                                                                 
                                        // Runs when the parity changed, or after a CRC mismatch
                                        // (erroreCrc && tentativi > 0 binds first). It drops the
                                        // partial line, comma count and CRC buffer, drains
                                        // incoming data, and requests the current block again.
                                        line = ""; 
                                        erroreCrc = false;
                                        parityNow = serialPort.getParity();
                                     
                                        System.out.println("ParityTemp: " + parityNow );
                                        System.out.println("ParityLetta: " + serialPort.getParity() );
                                                                                   
                                        cont_virgole = 0;
                                        lastChar = '\0';
                                        crcString = "";
                                      
                                        boolean fine = false;
                                        //mi legge tutti i dati ricevuti
                                        int conta_pari = 0;
                                      
                                        // Reads until _read throws, so nothing left over from the
                                        // bad block is mixed into the resent one; msgString shows
                                        // how many reads were attempted.
                                        while (!fine) {                                            
                                            try {                                                                                                
                                                _read();   
                                                msgString = "ERROR_DATA_READ_" + conta_pari;
                                             }
                                            catch(Exception exEnd)
                                            {
                                                fine = true;
                                                System.out.println("### end = true ###");
                                            }                                              
                                            conta_pari++;
                                        }  

                                        //riparte nella lettura settaggi
                                        if (leggiSettings) {
                                            // Still in the settings phase, so the settings request
                                            // is sent again.
                                            System.out.println("**********Errore parit\u00e0: ricevi -> GETCONFIG");
                                            outputStream.write(162);
                                        } else 
                                        {
                                            // Partial results of the aborted block are dropped
                                            // before it is requested again.
                                            fcr.vEsami = null;
                                            
                                            if (!leggiKetoni)
                                            {
                                                // Glucose restart: the count and progress message go
                                                // back to zero.
                                                letti = 0;
                                                msgString = "READ_0_"+porta;
                                                
                                                System.out.println("Inizio la lettura del glucosio daccapo");
                                                outputStream.write(128); 
                                            }
                                            else 
                                            {
                                                // Ketone restart: results and count return to the
                                                // glucose snapshot, discarding records from the
                                                // aborted ketone read.
                                                fcr.vEsami = esamiGlicemia;
                                                letti = lettiGlicemia;
                                                msgString = "READ_" + lettiGlicemia + "_" + porta;
                                                
                                                System.out.println("Inizio la lettura del chetoni daccapo");
                                                outputStream.write(168); 
                                            }
                                        }
                                        // Sends the repeated request on either branch.
                                        outputStream.flush();                                                                          
                                    }

                                    // Hard-bug firmware never sends ']' for settings. Settings
                                    // keep counting commas across lines, so a newline after the
                                    // fourth comma is treated as the end of the block and ']' is
                                    // made up without a read.
                                    if ( isFirmwareHardBug() && leggiSettings && cont_virgole == 4 && lastChar == '\n'){                                         
                                        c = ']';
                                        System.out.println("********** FORZATA: "+c + " | leggiSettings: "+leggiSettings);
                                    }                                                                                                                                                                                
                                   else if ( ( isFirmwareHardBug()   || isFirmwareSoftBug()) 
                                             && (leggiGlicemia || leggiKetoni)  && cont_virgole == 0 && lastChar == '\n')
                                    {                                           
                                        // At the start of each glucose or ketone line, with either
                                        // flag set, a failed read is taken as the end of the block
                                        // instead of an error. The comma count is reset after
                                        // every newline in these phases.
                                        try{                                           
                                                c = _read();                                                                                             
                                                crcString = crcString + c;                     
                                        } catch (Exception e) {
                                            c = ']';
                                            System.out.println("********** FORZATA: "+c +" | leggiGlicemia: "+leggiGlicemia+" | leggiKetoni: "+leggiKetoni);
                                        }  
                                    } else {                           
                                            // Normal read; an exception here reaches the session
                                            // catch and gives #ERROR#.
                                            c = _read();
                                            crcString = crcString + c;  
                                    }  
                                    
                                    // Can be the made-up ']'.
                                    lastChar = c;
                                
                                    if (c == ',')
                                        cont_virgole++;
                                                    
                                    // Settings without the soft flag: after the fourth comma, a
                                    // space is appended and the next character is read at once. If
                                    // that read fails, the firmware is marked as hard-bug and a
                                    // newline is used in its place so the line is still processed.
                                    if (leggiSettings && !isFirmwareSoftBug() && cont_virgole == 4 && c == ' '){                                                                     
                                        try{
                                           line = line + c;                                                                                                                                               
                                           c = _read(); 
                                           crcString = crcString + c;                                          
                                        }  catch (Exception e) {   
                                            //porta su nextLine
                                            c = '\n';                                                                                                                                                       
                                            setFirmwareHardBug(true);    
                                            System.out.println("********** FORZATA: "+c);
                                            System.out.println("********** FORZATA -> setFirmwareHardBug");
                                        }  
                                        // Keeps lastChar in step with the character read or
                                        // substituted, which the hard-bug ']' test uses on the
                                        // next pass.
                                        lastChar = c;
                                    }  
                                                               
                                    switch (c) 
                                    {
                                        case '\n':
                                                // Lines of 30 or more characters are data records; a
                                                // true result from _elabora means an error. This
                                                // break only leaves the switch; the break after it
                                                // ends the block loop.
                                                if (line.length() >= 30 && parityNow == serialPort.getParity()) 
                                                {                                                            
                                                    ret = _elabora(fcr, line);                                                                                                 
                                                    errore = errore || ret;
                                                    if (errore) { isRunning = false; break; }                                                                                                    
                                                    // Serial-number request: stop after the first record
                                                    // and report the serial. Setting errore skips
                                                    // sending results and the clock update.
                                                    if (GlucoMenAreo2kDriver.this.serial.equals("GETSN")) {
                                                        isRunning = false;
                                                        errore = true;
                                                        msgString = fcr.serial;
                                                        break; 
                                                    }
                                                }                                                  

                                            //riga del CRC
                                            if (line.length() == 2 && parityNow == serialPort.getParity()) 
                                            {                                                        
                                                // Resets tentativi on the first CRC line of a new
                                                // phase, which allows one retry per phase. For
                                                // example, a settings CRC that fails once makes
                                                // tentativi 1; a later failure in the same phase
                                                // makes it 2, which is over the limit. The glucose
                                                // CRC line starts again from 0.
                                                if (leggiSettings && !leggiSettingsTemp
                                                        || leggiGlicemia && !leggiGlicemiaTemp && !leggiKetoni
                                                        || leggiKetoni && !leggiKetoniTemp)
                                                        tentativi = 0;
                                                
                                                System.out.println("Linea crc: " + line + " lunghezza: " + line.length());  
                                                
                                                String crcLetto = line;
                                                
                                                try {
                                                    //il CRC parte dalla '[' 
                                                    int inPCL = crcString.indexOf('[');
                                                    
                                                    // Starts at '[' and drops the last four characters,
                                                    // the CRC digits and their "\r\n". For
                                                    // "x[\r\nAB\r\n1F\r\n" the checked text is
                                                    // "[\r\nAB\r\n", the same framing the clock update
                                                    // below builds.
                                                    crcString = crcString.substring(inPCL, crcString.length()-4);
                                                    
                                                    checksum = _checksum(crcString.getBytes("UTF8"));                                                    
                                                    // Pads to two hex digits: a checksum of 0xA gives
                                                    // "0a"; the comparison ignores case.
                                                    String calcCrc = CSString.right("0" + Integer.toHexString(checksum), 2);
                                                    
                                                    System.out.println("crcString: " + calcCrc + " lunghezza: " + crcString.length());                               
                                                    if (!crcLetto.equalsIgnoreCase(calcCrc)) {
                                                        tentativi++;
                                                        erroreCrc = true;
                                                    }                                                                     

                                                } catch (Exception ex) {                                                                                                                 
                                                  // Any exception, such as no '[' in the buffer,
                                                  // making substring fail, counts as a CRC mismatch.
                                                  System.out.println("***** Catch crc:"+ex.toString());
                                                  tentativi++;                                                        
                                                  erroreCrc = true;
                                                } 
                                                
                                                System.out.println("ripErroreCrc: " + tentativi);
                                                                                       
                                                // Stops after the second failure in a phase; the
                                                // break leaves the switch and then the block loop.
                                                if (tentativi > 1) 
                                                {                                                                                                     
                                                    isRunning = false;
                                                    errore = true;          
                                                    msgString = "#ERROR_DIRTY_DATA#";                                                  
                                                    
                                                    break;
                                                }
                                                
                                                leggiSettingsTemp = leggiSettings;
                                                leggiGlicemiaTemp = leggiGlicemia;
                                                leggiKetoniTemp = leggiKetoni;
                                            }
                                                
                                            // The line buffer is cleared after every newline. The
                                            // comma count is kept during settings, where the
                                            // fourth-comma tests count across lines.
                                            line = "";                                            
                                            
                                            if (!leggiSettings)
                                            {
                                                cont_virgole = 0;
                                            }
                                            continue;
                                        case '\r':
                                            // Carriage returns stay in crcString but are never
                                            // added to line.
                                            continue;
                                        case ']':
                                            // Normally the two characters after ']' are read into
                                            // crcString. This is skipped when the hard-bug flag is
                                            // set. With the soft flag, it is skipped for a glucose
                                            // or ketone ']' that comes at the start of a line,
                                            // including a made-up one.
                                            if (!isFirmwareHardBug()
                                                    && (!isFirmwareSoftBug()
                                                    || isFirmwareSoftBug() && leggiSettings
                                                    || isFirmwareSoftBug() && (leggiGlicemia || leggiKetoni) && cont_virgole > 0))
                                            {
                                                crcString = crcString + _read();
                                                crcString = crcString + _read();
                                            }
                                            
                                            //fine lettura settaggi
                                            if (leggiSettings)
                                            {
                                                // Settings are done; the current parity becomes the
                                                // baseline for the glucose block.
                                                cont_virgole = 0;
                                                leggiSettings = false;
                                                parityNow = serialPort.getParity();
                                            }
                                            
                                            if (!leggiGlicemia)
                                            {
                                                // Each block's CRC is computed from its own
                                                // characters only.
                                                crcString = "";

                                                System.out.println("********** ricevi -> GETRESULT");
                                                outputStream.write(128);
                                                outputStream.flush();                                                        
                                                leggiGlicemia = true;  
                                                continue;
                                            }
                                            
                                            if (!leggiKetoni)
                                            {
                                                crcString = "";
                                                // Copies the Vector, so later changes to fcr.vEsami
                                                // do not alter the saved glucose results.
                                                esamiGlicemia = fcr.vEsami == null ? null : new Vector(fcr.vEsami);
                                                lettiGlicemia = letti;

                                                System.out.println("********** ricevi -> GETKETRESULT");
                                                outputStream.write(168);
                                                outputStream.flush();                                                       

                                                leggiKetoni=true;
                                                continue;
                                            }
                                            
                                            // The third ']' ends the block loop.
                                            esci = true;
                                            continue;
                                        default:
                                                line = line + c;
                                             continue;
                                    } //switch(c)                
                                    // Reached only through a break inside the switch: an _elabora
                                    // error, GETSN, or too many CRC failures.
                                    break;
                            }//while (!esci)                                                                                                                                                       

                            if (!errore)                                                         
                            {    
                                // Only a read with no error is sent.
                                sendResults(new Date(), fcr);                                              
                                msgString = "SYNCRO_DATETIME";

                                try 
                                {   
                                    //setDate                            
                                    String  data = new SimpleDateFormat("yyMMddHHmm").format(CSDate.getDate());
                                    // Ten digits, year to minute, framed like a received block:
                                    // "[\r\n", data, "\r\n", then the CRC line and "]\r\n".
                                    String  s = "[\r\n" + data + "\r\n";
                                    String  crc = CSString.right("0" + Integer.toHexString(_checksum(s.getBytes("UTF8"))), 2);
                                    // The leading '¡' is sent as one byte by the ISO-8859-1
                                    // encoding below.
                                    s = '¡' + s + crc + "\r\n]\r\n";

                                    outputStream.write(s.getBytes("ISO8859_1"));
                                    outputStream.flush();  

                                    // A one-character reply of "P" means the clock was set; any
                                    // other reply or any exception gives FINISHEDANDERROR.
                                    String retValue =  String.valueOf(_read());                                                                                
                                    System.out.println("GlucoMenAreo2kDriver :: setTime-> date: "+data+" - return: "+retValue);                                        
                                    if (retValue.equalsIgnoreCase("P")) {
                                        msgString = "FINISHEDANDSYNCRO_"+letti+"_"+porta;
                                    } else {                                        
                                        msgString = "FINISHEDANDERROR_"+letti+"_"+porta;                                                                                                                        
                                    }    
                                    
                                } catch (Exception e) { 
                                    e.printStackTrace();  
                                    msgString = "FINISHEDANDERROR_"+letti+"_"+porta;                                                                               
                                }              
                                
                            }
                            
                            // Ends the single-pass outer loop.
                            isRunning = false;
                        }
                        catch (Throwable t) 
                        {      
                            System.out.println("********** while (isRunning) -> catch -> ERROR");
                            // Any failure during the session replaces the progress message with
                            // #ERROR#.
                            msgString = "#ERROR#";
                            isRunning = false;
                            t.printStackTrace();
                        } finally {                                                                                     
                            System.out.println("********** while (isRunning) -> finally");                                                        
                            // Closes the port on success, error and GETSN alike.
                            closeComm();
                        }
                    }
                    
                    active = false;
                                    
                    }catch (Throwable t) 
                    {   
                        System.out.println("********** run() -> catch -> ERROR");
                        // Failures during the port search end here.
                        msgString = "#ERROR#";
                        t.printStackTrace();
                    }
                }
                
                };
                
                ricezione.start();
                
                }
                // The return value is not used.
                return null;
         }
         }
        );                
    }
    
}
