/*
 * Stand-in for BinLife's online score server, which is not to be had: a plain HTTP server on
 * localhost that keeps a table of names and scores in memory. It reads each request line itself,
 * so names come in with every character the game sends (the mode marks [ \ ] too, and # as %23).
 * Each request's query parameters n0, s0, n1, s1, ... (the names and scores Sync scores posts)
 * are merged into the table, and the answer is its best six rows, one "NAME-*-SCORE" line each
 * (CRLF), then an empty line.
 *
 * Start: java -cp target/binlife-stubs.jar ScoreServer [port]   (8642 when no port is given)
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer implements Runnable
{
    private final ServerSocket serverSocket;
    private final List<String> names = new ArrayList<String>();
    private final List<Integer> scores = new ArrayList<Integer>();

    private ScoreServer(ServerSocket serverSocket)
    {
        this.serverSocket = serverSocket;
    }

    public static void start(int port) throws IOException
    {
        new Thread(new ScoreServer(new ServerSocket(port, 50, InetAddress.getByName("localhost")))).start();
    }

    public static void main(String[] args) throws IOException
    {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
    }

    public void run()
    {
        while (true)
        {
            try (Socket socket = serverSocket.accept())
            {
                handle(socket.getInputStream(), socket.getOutputStream());
            }
            catch (IOException | RuntimeException e)
            {
                System.err.println("ScoreServer: " + e);
            }
        }
    }

    private void handle(InputStream in, OutputStream out) throws IOException
    {
        String requestLine = readLine(in);
        // skip the headers (Sync scores sends no body)
        while (!readLine(in).isEmpty())
            ;

        String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
        String query = target.substring(target.indexOf('?') + 1);
        for (int i = 0; parameter(query, "n" + i) != null; i++)
            merge(URLDecoder.decode(parameter(query, "n" + i), "ISO-8859-1"), Integer.parseInt(parameter(query, "s" + i)));

        StringBuffer reply = new StringBuffer();
        for (int i = 0; i < names.size() && i < 6; i++)
            reply.append(names.get(i)).append("-*-").append(scores.get(i)).append("\r\n");
        byte[] body = reply.append("\r\n").toString().getBytes("ISO-8859-1");
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
            + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    /** Reads a line of the request, without its CRLF. */
    private static String readLine(InputStream in) throws IOException
    {
        StringBuffer line = new StringBuffer();
        for (int c; (c = in.read()) != '\n'; )
        {
            if (c == -1)
                throw new IOException("request cut off");
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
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
