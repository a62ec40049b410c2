// Stand-in for the subscription (licence) server that au.Authorize_HOST asks: it refuses every request.
// Run with `java stubs/LicenceServer.java [port]`; the JAD's auth-value and surl point at it (port 18808).

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenceServer
{
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18808;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Authorize_HOST reads an answer that starts with '0' as subscribed; anything else is a refusal.
        server.createContext("/", exchange -> {
            byte[] refusal = "1".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, refusal.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(refusal);
            }
        });
        server.start();
        System.out.println("licence stand-in refusing every request on 127.0.0.1:" + port);
    }
}
