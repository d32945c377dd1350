/*
 * A stand-in for uTorrent's WebUI, which can't be had here: just the getfiles and setprio calls
 * that TelmeVo makes, on one torrent whose files download by themselves at a set rate.
 *
 * java [-Drate=BYTES_PER_SECOND] stubs/webui/WebUiStub.java PORT USER PASS HASH NAME:SIZE[:DOWNLOADED] ...
 */
package webui;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves one torrent at 127.0.0.1 behind HTTP Basic auth; every second each unfinished file
 * whose priority is above 0 gains rate bytes.
 */
public class WebUiStub
{
    private final String authorization;
    private final String hash;
    private final String[] names;
    private final int[] sizes;
    private final int[] downloaded;
    private final int[] priorities;
    private final HttpServer server;

    /**
     * Starts the stand-in; files are NAME:SIZE or NAME:SIZE:DOWNLOADED, all at priority 0
     * (skipped), so that nothing downloads before PrilaNia sets the order.
     * @param port Port to listen on, 0 for any free one
     * @param rate Bytes each downloading file gains a second
     */
    public WebUiStub(int port, String user, String pass, String hash, int rate, String... files) throws IOException
    {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes());
        this.hash = hash;
        names = new String[files.length];
        sizes = new int[files.length];
        downloaded = new int[files.length];
        priorities = new int[files.length];
        for(int i=0;i<files.length;i++)
        {
            String[] parts = files[i].split(":");
            names[i] = parts[0];
            sizes[i] = Integer.parseInt(parts[1]);
            downloaded[i] = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gui/", this::handle);
        server.start();
        if(rate > 0)
        {
            new Timer(true).scheduleAtFixedRate(new TimerTask()
            {
                public void run()
                {
                    download(rate);
                }
            }, 1000, 1000);
        }
    }

    /**
     * @return The port the stand-in listens on
     */
    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /**
     * @return The priority last set for the file
     */
    public synchronized int getPriority(int file)
    {
        return priorities[file];
    }

    /**
     * Waits up to ten seconds for the file to be set to the priority.
     * @return The file's priority when that is done or the time is up
     */
    public synchronized int awaitPriority(int file, int priority) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while(priorities[file] != priority && System.currentTimeMillis() < end)
            wait(100);
        return priorities[file];
    }

    private synchronized void download(int rate)
    {
        for(int i=0;i<sizes.length;i++)
        {
            if(priorities[i] > 0)
                downloaded[i] = Math.min(sizes[i], downloaded[i] + rate);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        int status = 200;
        String body = "{}";
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for(String pair : (rawQuery == null ? "" : rawQuery).split("&"))
        {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        String action = query.get("action");
        if(!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")))
            status = 401;
        else if(!hash.equals(query.get("hash")))
            status = 400;
        else if("getfiles".equals(action))
        {
            StringBuilder json = new StringBuilder("{\"files\":[\"" + hash + "\",[");
            for(int i=0;i<names.length;i++)
            {
                json.append(i > 0 ? "," : "").append("[\"")
                        .append(names[i].replace("\\", "\\\\").replace("\"", "\\\"")).append("\",")
                        .append(sizes[i]).append(',').append(downloaded[i]).append(',').append(priorities[i]).append(']');
            }
            body = json.append("]]}").toString();
        }
        else if("setprio".equals(action))
        {
            try {
                int file = Integer.parseInt(query.get("f"));
                int priority = Integer.parseInt(query.get("p"));
                if(file >= 0 && file < priorities.length)
                    priorities[file] = priority;
                else
                    status = 400;
            } catch (NumberFormatException ex) {
                status = 400;
            }
        }
        else
            status = 400;
        StringBuilder line = new StringBuilder(status + " " + exchange.getRequestURI());
        for(int i=0;i<names.length;i++)
        {
            line.append(i > 0 ? " | " : "   ").append(names[i]).append(' ').append(downloaded[i])
                    .append('/').append(sizes[i]).append(" p").append(priorities[i]);
        }
        System.out.println(line);
        byte[] bytes = (status == 200 ? body : "").getBytes();
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Runs the stand-in until the process is stopped.
     * @param args PORT USER PASS HASH NAME:SIZE[:DOWNLOADED] ...
     */
    public static void main(String[] args) throws IOException
    {
        WebUiStub stub = new WebUiStub(Integer.parseInt(args[0]), args[1], args[2], args[3],
                Integer.getInteger("rate", 100), Arrays.copyOfRange(args, 4, args.length));
        System.out.println("WebUI stand-in on 127.0.0.1:" + stub.getPort());
    }
}
