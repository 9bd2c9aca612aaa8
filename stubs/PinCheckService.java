// Stand-in for the PIN check service, a licence service that can't be had here. It reads the PIN
// of each request and refuses every one: it answers "false", whatever the PIN.
// Start: java stubs/PinCheckService.java <port> (the app's pin_check_url setting names 8731).
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PinCheckService {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String pin = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("refused PIN '" + pin + "'");
            byte[] answer = "false".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("PIN check stand-in listening on 127.0.0.1:" + port);
    }
}
