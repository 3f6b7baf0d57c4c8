/*
 * Base for instrument drivers that read from a serial port or a TCP socket and send results to a
 * web server. getInstance builds a subclass by reflection. init stores the connection settings,
 * finds the serial port and opens a trace file. Subclasses implement start and stop and use
 * openComm and closeComm in between. Input passes through a WrappedInputStream that also gets the
 * trace stream. sendResults maps each exam's unit through the table that buildUM fills, then posts
 * the results to risposte.jsp beside the client's document base. init must run before openComm,
 * because openComm reads mode.
 */
package torrovia.client;

import centrosistemi.lang.CSString;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.awt.Component;
import java.awt.TextArea;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TooManyListenersException;

public abstract class Driver implements SerialPortEventListener
{    
    Hashtable letti = new Hashtable();

    Client client; // ref. al client chiamante
    
    /**
     * Writes into a LimitedStringWriter bound to txtConsole with a 500000 limit, so log output
     * appears in the component that getConsole returns.
     */
    public PrintWriter log;  
    
    /**
     * "S" selects the serial port; any other value selects TCP, where host and port name the
     * socket endpoint.
     */
    String mode;
    String host;
    String port;
    
    String id_strumento;
    String barcode;
    String path;
    
    int baudrate;
    int dataBits;
    int stopBits;
    int parity;

    CommPortIdentifier portId;
    SerialPort serialPort;
    
    Socket sock = null;
    
    OutputStream outputStream;
    InputStream inputStream;

    boolean active;

    TextArea txtConsole = new TextArea();    
    
    /**
     * Parity that serialEvent switches to on a parity error; 0 unless a subclass sets it.
     */
    int parityAlternative = 0;
    boolean checkParity=false;
    
    private OutputStream commTrace;    
    
    /**
     * Milliseconds that portId.open waits for the port when the caller gives no timeout.
     */
    private final int _TIMEOUT = 2000;

    public Driver() {
        StringWriter sw = new LimitedStringWriter(txtConsole,500000);
        log = new PrintWriter(sw);
        txtConsole.setEditable(false);
    }
    
    /**
     * A name without a dot is looked up in this package, so "GlucoFixTech2kDriver" loads
     * torrovia.client.GlucoFixTech2kDriver. The class needs a public no-argument constructor.
     */
    public static Driver getInstance(String driverClassName, Client client, String id_strumento) throws Exception
    {
        // The message names the parameter as the instrument id followed by "_driverClassName".
        if(driverClassName == null || driverClassName.length()==0)
            throw new IllegalArgumentException("Parameter '"+id_strumento+"_driverClassName' cannot be null");        
        
        driverClassName = driverClassName.trim();
        if(driverClassName.indexOf('.')==-1)
            driverClassName = "torrovia.client."+driverClassName;

        // A class that is not a Driver fails here with a ClassCastException; client and
        // id_strumento are set only after construction, so a constructor cannot use them.
        Driver driver = (Driver)Class.forName(driverClassName).newInstance();
        driver.client = client;
        driver.id_strumento = id_strumento;
        return driver;
    }

    public void init(
                String barcode,
                String mode, 
                String host, 
                String port,                 
                int baudrate, 
                int dataBits, 
                int stopBits,
                int parity,
                String path) throws IOException
    {
        this.mode = mode;
        this.host = host;
        this.port = port;
        this.baudrate = baudrate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        this.barcode = barcode;
        this.path = path;

        // Only serial mode looks up a port; it picks the first serial-type identifier whose name
        // equals port exactly, so TCP mode leaves portId untouched.
        if(mode.equals("S")) {
            portId = null;
            Enumeration portList = CommPortIdentifier.getPortIdentifiers();
            while (portList.hasMoreElements()) {
                CommPortIdentifier id = (CommPortIdentifier) portList.nextElement();

                if (id.getPortType() == CommPortIdentifier.PORT_SERIAL && id.getName().equals(port)) {
                    portId = id;
                    break;
                }
            }
            if (portId == null)
                throw new IllegalArgumentException("Serial port '" + port + "' not found in the system.");
        }

        // trace file goes to the root of the filesystem holding java.home
        File root;
        // Climbs to the topmost parent, e.g. /usr/lib/jvm/jre becomes /. The trace file is
        // truncated on every init, and the previous one is closed. If it cannot be created,
        // commTrace keeps its previous value.
        for (root = new File(System.getProperty("java.home")); root.getParentFile() != null; root = root.getParentFile());
        try {
            // The new trace file is opened before the old one is closed, so a failed open leaves
            // the earlier trace in use.
            OutputStream trace = new FileOutputStream(new File(root, "torrovia_trace_" + id_strumento + ".txt"));
            if (commTrace != null) commTrace.close();
            commTrace = trace;
        } catch (Exception ex) {/*ignore*/}
    }

    public Component getConsole() {
        return txtConsole;
    }

    public abstract void start() throws Throwable;

    public abstract void stop() throws Throwable;
    
    /**
     * Recorded input waiting to be replayed; the next openComm puts it ahead of the live port or
     * socket input and then clears it.
     */
    InputStream tempStream=null;
    
    /**
     * Restarts the driver so that the file's contents are read first. If the file cannot be
     * opened, the exception is thrown after stop has already run, so the driver stays stopped.
     */
    public void readFromFile(File f) throws FileNotFoundException
    {
        try {
        	stop();
        } catch (Throwable ex) {
            ex.printStackTrace(log);
        }
        
		tempStream = new FileInputStream(f);
	    
		try {
            start();
        } catch (Throwable ex) {
            ex.printStackTrace(log);
        }
    }

    public void openComm(boolean async, boolean useOutput) throws PortInUseException, IOException, UnsupportedCommOperationException, TooManyListenersException{
        openComm(async,useOutput,_TIMEOUT);
    }

    public void openComm(boolean async, boolean useOutput,int timeout) throws PortInUseException, IOException, UnsupportedCommOperationException, TooManyListenersException{
        openComm(async,useOutput,timeout,false);
    }
    
    public void openComm(boolean async, boolean useOutput, boolean checkParity) throws PortInUseException, IOException, UnsupportedCommOperationException, TooManyListenersException{
        openComm(async,useOutput, _TIMEOUT,checkParity);
    }
    
    /**
     * With recorded input pending, the serial stream is used unbuffered behind it; otherwise it is
     * wrapped in a BufferedInputStream. If this method throws before its end, tempStream stays set
     * for the next call.
     */
    public void openComm(boolean async, boolean useOutput,int timeout, boolean checkParity) throws PortInUseException, IOException, UnsupportedCommOperationException, TooManyListenersException {        
    	if(mode.equals("S")) {
    		if (portId == null)
                throw new NullPointerException("Port not initialized.");
            serialPort = (SerialPort) portId.open("torrovia", timeout);
            if (useOutput)
                outputStream = serialPort.getOutputStream();
            InputStream[] streams;
            if(tempStream!=null)
                streams = new InputStream[]{
            	    tempStream,
            	    serialPort.getInputStream()
                };
            else
                streams = new InputStream[]{
                    new BufferedInputStream(serialPort.getInputStream())
                };
            inputStream = new WrappedInputStream(streams, commTrace);
            // The listener is registered when either data or parity events are wanted, because
            // serialEvent handles both.
            if (async || checkParity) {
                serialPort.addEventListener(this);
                if(async)
                    serialPort.notifyOnDataAvailable(true);
                if(checkParity)
                	serialPort.notifyOnParityError(true);
            }
            // Port parameters are set after the listener is attached, so a parity error raised at
            // this point reaches serialEvent.
            serialPort.setSerialPortParams(baudrate, dataBits, stopBits, parity);
        } else { // modalità tcp
            // The port string must parse as an int here; anything else throws
            // NumberFormatException.
            sock = new Socket(host,Integer.parseInt(port));
            if (useOutput)
                outputStream = sock.getOutputStream();
            InputStream[] streams;
            if(tempStream!=null)
                streams = new InputStream[]{
            	    tempStream,
            	    sock.getInputStream()
                };
            else 
                streams = new InputStream[]{
                    sock.getInputStream()
                };
            inputStream = new WrappedInputStream(streams, commTrace);
            
        }
    	tempStream=null;
        
    }

    public void closeComm()
    {
    	// In serial mode with no port found, there is nothing to release.
    	if (mode.equals("S")) {
    		if (portId == null){
    			return;
    		}
    		serialPort.notifyOnDataAvailable(false);
    		serialPort.removeEventListener();
    		serialPort.close();
    	}
    	else{
    		try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}    	    		
    }

    /**
     * Only DATA_AVAILABLE and PE change state; every other event type is only printed.
     */
    public void serialEvent(SerialPortEvent event) {
        switch (event.getEventType()) {        
            case SerialPortEvent.DATA_AVAILABLE: 
                serialDataAvailable(event);
                System.out.println("###### Data available");
                break;
            case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
            	System.out.println("Event OUTPUT_BUFFER_EMPTY");
            	break;
            case SerialPortEvent.CTS:
            	System.out.println("Event CTS");
            	break;
            case SerialPortEvent.DSR:
            	System.out.println("Event DSR");
            	break;
            case SerialPortEvent.RI:
            	System.out.println("Event RI");
            	break;
            case SerialPortEvent.CD:
            	System.out.println("Event CD");
            	break;
            case SerialPortEvent.OE:
            	System.out.println("Event OE");
            	break;
            // Every parity error sets the port to parityAlternative with the other settings
            // unchanged.
            case SerialPortEvent.PE:
            	System.out.println("Errore parit\u00e0: parit\u00e0 sostituita con "+parityAlternative);
            	try {
					serialPort.setSerialPortParams(baudrate,dataBits,stopBits, parityAlternative);
				} catch (UnsupportedCommOperationException e) {
					System.out.println("Errore  modifica serial port per errore parit\u00e0");
				}
            	break;
            case SerialPortEvent.FE:
            	System.out.println("Error FE");            	
            	break;
            case SerialPortEvent.BI:
            	System.out.println("Event BI");
            	break;            
            default: 
                // gestione eventi da definire/implementare
        }
    }
    
    /**
     * Empty hook that a subclass can override to read inputStream when async data arrives.
     */
    public void serialDataAvailable(SerialPortEvent event) {
        
    }
    
    /**
     * Returns without contacting the server when there are no exams. Otherwise each exam's um is
     * replaced by its id from getUM, or by null when nothing matches, and fcr keeps that change
     * even if sending fails.
     */
    public void sendResults(Date dt_esame, Fcr fcr) throws IOException {
    	System.out.println("********** while (isRunning) -> sendResults...");
        if(fcr.vEsami==null) return;
        System.out.println("********** while (isRunning) -> sendResults -> fcr.vEsami: "+fcr.vEsami.size());
        if(fcr.vEsami.size()<=0) return;
        System.out.println("********** while (isRunning) -> sendResults!!!");
        
        for(int i=0; i<fcr.vEsami.size(); i++) {        	
        	Fcr.Esame e = (Fcr.Esame)fcr.vEsami.get(i);
        	System.out.print(" UNITA' == "+e.um);
        	e.um = getUM(e.um); // map the um string to the corresponding um_id
        	System.out.println(" ---> "+e.um);
        }
        
        HttpURLConnection conn = getUrlConnection("risposte.jsp?version=1.0");
        
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;

        try {
            // If getUrlConnection returned null, this line throws a NullPointerException, which
            // the catch below turns into "results not sent".
            oos = new ObjectOutputStream(conn.getOutputStream());
            oos.writeObject(new Object[]{ id_strumento, dt_esame, fcr });
            oos.flush();
            oos.close();
            // The reply may contain only a String; any other class, or a proxy, makes readObject
            // throw InvalidClassException.
            ois = new ObjectInputStream(conn.getInputStream()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!String.class.getName().equals(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "unexpected type in response");
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("proxy", "unexpected type in response");
                }
            };
            String s = (String) ois.readObject();
            System.out.println(s);
            // Only "##OK" means accepted; any other reply means the results were not stored.
            if(!s.equals("##OK")) {
                throw new IOException("results refused: " + s);
            }
            ois.close();
        } catch(Throwable t) {
            t.printStackTrace();
            try {
                if(oos!=null) oos.close();
            } catch(Throwable ignore) {/*ignore*/}
            try {
                if(ois!=null) ois.close();
            } catch(Throwable ignore) {/*ignore*/}
            // The caller learns that the results were not delivered.
            throw new IOException("results not sent", t);
        } finally {
            if (conn != null) conn.disconnect();
        }


    }
    
    /**
     * Resolves urlPage against the directory of the document base. For example, path
     * /app/page.html gives lastIndexOf 4, so the URL path becomes /app/risposte.jsp?version=1.0. A
     * path with no slash gives -1, which Math.max turns into 0, so the result is
     * /risposte.jsp?version=1.0. Returns null when the URL cannot be built or opened.
     */
    public HttpURLConnection getUrlConnection(String urlPage) {
        HttpURLConnection connection = null;
        URL url = null;
        URL docBase = this.client.getDocumentBase();
        System.out.println("docBase->" + docBase);
        try {
            String path = docBase.getPath();
            url = new URL(
                    docBase.getProtocol(),
                    docBase.getHost(),
                    docBase.getPort(),
                    path.substring(0, Math.max(path.lastIndexOf('/'), 0)) + "/" + urlPage);
        } catch (Exception e) {
            return null;
        }
        try {
            connection = (HttpURLConnection) url.openConnection();
        } catch (Exception ioex) {
            return null;
        }
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        System.out.println("sessionId->"+client.jSessionId);
        // Sends the client's session id so that the server treats the request as part of that
        // session.
        connection.setRequestProperty("Cookie", "JSESSIONID=" + this.client.jSessionId);        
        return connection;
    }

    
    /**
     * Maps each unit id to its description, as filled by buildUM.
     */
    protected HashMap<String , String> hm_um = new HashMap<String , String>();
    
    
    /*
     * Builds the hashtable of ums.
     */
	public void buildUM(String umz) {		
		
		// Input with no '|' is ignored entirely, so a single entry such as "5^mg/dL" adds nothing.
		if (umz.indexOf("|")==-1){ // è una stringa vuota -- nessuna unità ancora definita a backend
			return;
		}
		
		// For example, "1^mg/dL|2^mmol/L|" yields 1 to mg/dL and 2 to mmol/L. The trailing empty
		// piece, which the -1 limit keeps, has no '^' and is skipped. Entries are split at the
		// first '^'. A repeated id overwrites the earlier entry, and the map is never cleared, so
		// repeated calls add to it.
		String[] arr = umz.split("\\|", -1);
		for (String s:arr) {
			if(s.indexOf('^') != -1){				
				hm_um.put(s.substring(0,s.indexOf('^')), s.substring(s.indexOf('^') + 1)); // k: um.um_id, v: um.description				
			}			
		}
	}
	
	/*
	 * Returns the um_ID corresponding to a um string
	 */
	protected String getUM(String um) {
		
	    String res=null;	    
	    //mappatura um string - um_id
	    um = CSString.trim(um);
	    // The first pass looks for a case-insensitive exact match with a description. HashMap
	    // order is unspecified, so when two descriptions match, either id may be returned.
	    for(Map.Entry<String , String> umm: hm_um.entrySet()){
    		if (umm.getValue().equalsIgnoreCase(um)) {    			    			
    			res=umm.getKey();
    			break;
    		}    		    		
    	}		
	    
	    //se la mappatura non ha funzionato come me lo aspetto (match del 100% fra um trovata e um recuperata da backend)
	    //tento una mappatura meno stringente (l'um di backend è contenuta nell'um cercata)
	    if (res==null){
	    	// The second pass accepts a description contained in the unit. For example, "mg/dL
	    	// plasma" matches "mg/dl". An empty description matches any unit here. Returns null
	    	// when neither pass finds a match.
	    	for(Map.Entry<String , String> umm: hm_um.entrySet()){
	    		if (um.toLowerCase().contains(umm.getValue().toLowerCase())) {    			    			
	    			res=umm.getKey();
	    			break;
	    		}    		    		
	    	}		
	    }	    
	    
		return res;
	}

}
