/*
 * Stand-in for the licence server that 002's LicenseServiceImpl reports and unbinds licence codes
 * at (build.licenseServer in META-INF/build-info.properties). It refuses every call with 403: no
 * licence is ever granted here. Run it with: java stubs/license-server/LicenseServer.java [port]
 */

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"title\":\"Forbidden\",\"status\":403,\"detail\":\"This licence"
                + " server grants no licence.\",\"instance\":\""
                + exchange.getRequestURI().getPath() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/problem+json");
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Licence server stand-in refusing every call on port " + port);
    }
}
