// Stand-in for the internet probe's address (Google's generate_204, which no machine here reaches):
// a small HTTP server on this machine's loopback that answers every request with an empty 204.
package probe;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class Generate204Responder {
    private static HttpServer server;

    /** Starts the responder once and gives the address to point CheckInternetAsyncTask.ProbeUrl at. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                exchange.getResponseHeaders().set("Content-Length", "0");
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/generate_204";
    }
}
