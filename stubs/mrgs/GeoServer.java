package mrgs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the MRGS GEO server (a game's server, not in reach here): an HTTP server on
 * 127.0.0.1 that answers every GET with {"country":"<code>"} for the country it was started
 * with, or 500 while told to fail. By hand: java stubs/mrgs/GeoServer.java DE [port]
 */
public class GeoServer {

    private final HttpServer server;
    private final String json;
    private final AtomicInteger failures = new AtomicInteger();
    private final AtomicInteger requests = new AtomicInteger();


    private GeoServer(String countryCode, int port) throws IOException {
        this.json = "{\"country\":\"" + countryCode + "\"}";
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        this.server.start();
    }


    /**
     * Starts a server for the country on a free port.
     */
    public static GeoServer start(String countryCode) throws IOException {
        return new GeoServer(countryCode, 0);
    }

    /**
     * Base address, e.g. "http://127.0.0.1:41234".
     */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The next count answers are 500 errors.
     */
    public void failNext(int count) {
        failures.set(count);
    }

    /**
     * Requests received so far.
     */
    public int getRequestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        final byte[] body;
        final int status;
        if (failures.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
            status = 500;
            body = "{\"error\":\"told to fail\"}".getBytes(StandardCharsets.UTF_8);
        } else {
            status = 200;
            body = json.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * args: country code [port]. Prints the address to give MRGService.init.
     */
    public static void main(String[] args) throws IOException {
        final GeoServer server = new GeoServer(args.length > 0 ? args[0] : "DE",
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("MRGS GEO stand-in at " + server.getAddress() + " (GEO: " + server.getAddress() + "/geo)");
    }
}
