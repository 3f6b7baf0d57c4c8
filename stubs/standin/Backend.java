// Stand-in for the web backend's risposte.jsp (a server, not rebuilt): it reads what
// Driver.sendResults posts and prints a line per result. Argument: the port, on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;

import torrovia.client.Fcr;

public class Backend {

    /** The lines printed, one a result received. */
    public final List<String> results = new Vector<>();

    private final HttpServer server;

    public Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new Backend(Integer.parseInt(args[0]));
        System.out.println("backend on http://127.0.0.1:" + args[0] + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().endsWith("/risposte.jsp")) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String answer;
        try {
            Object[] request = (Object[]) new ObjectInputStream(ex.getRequestBody()).readObject();
            Fcr fcr = (Fcr) request[2];
            for (Object o : fcr.vEsami) {
                Fcr.Esame e = (Fcr.Esame) o;
                String line = request[0] + " " + fcr.serial + " " + e.tipo + " " + e.valore + " " + e.um + " "
                        + new SimpleDateFormat("yyMMddHHmm").format(e.data) + " " + ex.getRequestHeaders().getFirst("Cookie");
                System.out.println("backend: " + line);
                results.add(line);
            }
            answer = "##OK";
        } catch (Exception e) {
            answer = "##ERROR " + e;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(body)) {
            oos.writeObject(answer);
        }
        ex.sendResponseHeaders(200, body.size());
        try (OutputStream os = ex.getResponseBody()) {
            body.writeTo(os);
        }
    }
}
