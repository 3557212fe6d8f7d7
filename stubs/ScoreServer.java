/*
 * Stand-in for BinLife's online score server, which is not to be had: an HTTP server (the JDK's)
 * on localhost that keeps a table of names and scores in memory. Each request's query parameters
 * n0, s0, n1, s1, ... (the names and scores Sync scores posts) are merged into the table, and the
 * answer is its best six rows, one "NAME-*-SCORE" line each (CRLF), then an empty line.
 *
 * Start: java -cp target/binlife-stubs.jar ScoreServer [port]   (8642 when no port is given)
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler
{
    private final List<String> names = new ArrayList<String>();
    private final List<Integer> scores = new ArrayList<Integer>();

    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        for (int i = 0; query != null && parameter(query, "n" + i) != null; i++)
            merge(parameter(query, "n" + i), Integer.parseInt(parameter(query, "s" + i)));

        StringBuffer reply = new StringBuffer();
        for (int i = 0; i < names.size() && i < 6; i++)
            reply.append(names.get(i)).append("-*-").append(scores.get(i)).append("\r\n");
        byte[] body = reply.append("\r\n").toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Adds a row the table lacks, keeping the table sorted by score, best first. */
    private void merge(String name, int score)
    {
        int i = 0;
        while (i < names.size() && scores.get(i) >= score)
        {
            if (scores.get(i) == score && names.get(i).equals(name))
                return;
            i++;
        }
        names.add(i, name);
        scores.add(i, score);
    }

    private static String parameter(String query, String key)
    {
        for (String pair : query.split("&"))
            if (pair.startsWith(key + "="))
                return pair.substring(key.length() + 1);
        return null;
    }
}
