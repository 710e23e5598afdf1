/*
 * Stand-in for the network relay board, a device that is not here. It is a small HTTP server on
 * this machine that keeps the board's state (device label, 8 relays with name, ON/OFF and on-time,
 * the Wake-on-LAN MAC, the auto-refresh flag) and answers every request with its page, in the
 * format that relaysActivity.parse_answer reads. It switches nothing and wakes no PC.
 *
 * Start: java stubs/board/Board.java 8080    (tests start it in-process with new Board(0))
 */
package board;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Board implements HttpHandler {

    // The page's device marker: the device label starts 25 characters after its first letter.
    static final String MARKER = "Talon6 IP-Switch V";

    public String device = "Stand-in board";
    public final String[] names = new String[8];
    public final boolean[] on = new boolean[8];
    public final String[] times = new String[8];
    public String mac = "00:11:22:33:44:55";
    public boolean refresh = false;
    // every request as "METHOD body", oldest first
    public final List<String> requests = new CopyOnWriteArrayList<>();

    final HttpServer server;

    public Board(int port) throws IOException {
        for (int n = 0; n < 8; n++) {
            names[n] = "Relay " + (n + 1);
            times[n] = "0";
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + body);
        String page = "POST".equals(exchange.getRequestMethod()) ? command(body) : page();
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    // A body such as "&Pcrly=&relon3=OFF&val=10": only the WoL MAC comes URL-encoded.
    String command(String body) {
        String key = "", val = "";
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0 || pair.startsWith("Pcrly"))
                continue;
            if (pair.startsWith("val="))
                val = pair.substring(4);
            else
                key = pair.substring(0, eq) + "=" + pair.substring(eq + 1).trim();
        }
        if (key.startsWith("relon") || key.startsWith("relof")) {
            int n = Integer.parseInt(key.substring(5, key.indexOf('='))) - 1;
            on[n] = key.startsWith("relon");
            times[n] = val;
        } else if (key.equals("submit=WoL")) {
            mac = URLDecoder.decode(val, StandardCharsets.UTF_8);
        } else if (key.equals("submit=Reset")) {
            Arrays.fill(on, false);
        } else if (key.equals("submit=Refresh")) {
            refresh = !refresh;
        } else if (key.equals("submit=Logout")) {
            return "<html><body>Logged out</body></html>";
        }
        return page();
    }

    String page() {
        StringBuilder sb = new StringBuilder("<html><body>\n<h1>" + MARKER + "1.00 - " + device + "</h1>\n");
        sb.append("<form method='post'><input type='hidden' name='Pcrly'>\n<table>\n");
        for (int n = 0; n < 8; n++) {
            sb.append("<tr><td>" + names[n] + "</td>");
            sb.append(on[n] ? "<td><input type='submit' name='relof" + (n + 1) + "' value='ON'></td>"
                            : "<td><input type='submit' name='relon" + (n + 1) + "' value='OFF'></td>");
            sb.append("<td><input type='text' name='t" + (n + 1) + "' value='" + times[n] + "'></td></tr>\n");
        }
        sb.append("</table>\nMAC <input type='text' name='val' value='" + mac + "'>\n");
        sb.append("<input type='submit' name='submit' value='WoL'>\n");
        sb.append("<input type='submit' name='submit' value='Refresh' style='background-color:"
                + (refresh ? "#80FF00" : "#D6D7D7") + ";'>\n");
        sb.append("<input type='submit' name='submit' value='Reset'>\n");
        sb.append("<input type='submit' name='submit' value='Logout'>\n</form>\n");
        return sb.append("<a href='/config'>Config</a>\n</body></html>\n").toString();
    }

    public static void main(String[] args) throws IOException {
        Board board = new Board(Integer.parseInt(args[0]));
        System.out.println("Stand-in relay board at " + board.url());
    }
}
