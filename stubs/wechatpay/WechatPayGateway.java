/*
 * Stand-in for WeChat Pay, which the shop's WechatPayPaymentMethodProvider calls through the
 * WeChat Pay SDK. The SDK's hosts are fixed, but its HTTP client goes through the JVM's HTTPS
 * proxy: start the server with -Dhttps.proxyHost=localhost -Dhttps.proxyPort=<port> and every
 * call of the SDK reaches this stand-in, which refuses it with 403. No payment is ever made
 * here: every order stays unpaid. Run it with: java stubs/wechatpay/WechatPayGateway.java [port]
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class WechatPayGateway {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8098;
        try (var server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("WeChat Pay stand-in refusing every call on port " + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    var in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.ISO_8859_1));
                    var requestLine = in.readLine();
                    System.out.println("Refused: " + requestLine);
                    socket.getOutputStream().write(("HTTP/1.1 403 Forbidden\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        }
    }
}
