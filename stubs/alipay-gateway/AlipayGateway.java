/*
 * Stand-in for the Alipay open-API gateway (/gateway.do) that 011's AliPagePayService queries.
 * Billing is not rebuilt: every trade is unpaid (alipay.trade.query answers WAIT_BUYER_PAY,
 * alipay.trade.precreate a QR code to nowhere, anything else "trade not found"), each answer
 * signed RSA2 with a key made at start, whose public key it prints: put that in the provider's
 * publicKey setting, with protocol "http". The gateway host is fixed in the code, so the server
 * reaches this stand-in as its HTTP proxy: start it with
 *   java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=8088 -jar server/target/halo-pro.jar
 * Run it with: java stubs/alipay-gateway/AlipayGateway.java [port]
 */

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlipayGateway {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/gateway.do", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String form = new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8);
            String params = URLDecoder.decode(query + "&" + form, StandardCharsets.UTF_8);
            String method = find(params, "method=([a-z.]+)");
            String tradeNo = find(params, "\"out_trade_no\":\"([^\"]*)\"");
            String node = method == null ? "error_response" : method.replace('.', '_') + "_response";
            String content = switch (String.valueOf(method)) {
                case "alipay.trade.query" -> "{\"code\":\"10000\",\"msg\":\"Success\","
                    + "\"out_trade_no\":\"" + tradeNo + "\",\"trade_status\":\"WAIT_BUYER_PAY\","
                    + "\"total_amount\":\"0.00\"}";
                case "alipay.trade.precreate" -> "{\"code\":\"10000\",\"msg\":\"Success\","
                    + "\"out_trade_no\":\"" + tradeNo + "\",\"qr_code\":\"http://localhost:"
                    + port + "/qr/" + tradeNo + "\"}";
                default -> "{\"code\":\"40004\",\"msg\":\"Business Failed\","
                    + "\"sub_code\":\"ACQ.TRADE_NOT_EXIST\"}";
            };
            byte[] body = ("{\"" + node + "\":" + content + ",\"sign\":\"" + sign(keys, content)
                + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Alipay gateway stand-in (every trade unpaid) on port " + port
            + "; its public key: "
            + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String sign(KeyPair keys, String content) throws IOException {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
