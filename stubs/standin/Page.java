// Stand-in for the browser page that embeds the applet (a host, not rebuilt): it hands the
// Client its parameters and takes the page script's calls from standard input, one a line:
//   ricevi <serial> <port or -> <attempts>
//   readFromFile <path>
// Arguments: the document base URL, then the applet parameters as name=value.
package standin;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import torrovia.client.Client;

public class Page implements AppletStub {

    private final URL documentBase;
    private final Map<String, String> parameters = new HashMap<>();

    public Page(String[] args) throws Exception {
        documentBase = new URL(args[0]);
        for (int i = 1; i < args.length; i++)
            parameters.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
    }

    public static void main(String[] args) throws Exception {
        Client client = new Client();
        client.setStub(new Page(args));
        try {
            client.init();
        } catch (RuntimeException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        Frame frame = new Frame("torrovia");
        frame.add(client);
        frame.setSize(640, 480);
        frame.setVisible(true);
        client.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] call = line.trim().split("\\s+");
            if (call[0].equals("ricevi"))
                client.ricevi(call[1], call[2].equals("-") ? "" : call[2], Integer.parseInt(call[3]));
            else if (call[0].equals("readFromFile"))
                client.readFromFile(call[1]);
            else
                continue;
            await(client);
        }
        System.exit(0);
    }

    /**
     * Polls the message twice a second, printing each new one, until it is none of SEARCHING,
     * READ_..., ERROR_DATA_READ_... and SYNCRO_DATETIME; gives the last one.
     */
    public static String await(Client client) throws InterruptedException {
        String last = null;
        do {
            Thread.sleep(500);
            String msg = client.getMsgString();
            if (!msg.equals(last))
                System.out.println(msg);
            last = msg;
        } while (last.equals("SEARCHING") || last.startsWith("READ_") || last.startsWith("ERROR_DATA_READ_")
                || last.equals("SYNCRO_DATETIME"));
        return last;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public URL getDocumentBase() {
        return documentBase;
    }

    @Override
    public URL getCodeBase() {
        return documentBase;
    }

    @Override
    public String getParameter(String name) {
        return parameters.get(name);
    }

    @Override
    public AppletContext getAppletContext() {
        return null;
    }

    @Override
    public void appletResize(int width, int height) {
    }
}
