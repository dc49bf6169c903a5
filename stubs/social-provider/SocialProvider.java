/*
 * Stand-in for the sign-in services that 013's social sign-in talks to: an OAuth2 provider and
 * WeChat Work. It keeps a few members (named on the command line, "alice" when none is) and
 * answers the authorize redirect, the token and user calls of both:
 *   GET  /oauth2/authorize      302 to redirect_uri with a one-time code and the state
 *                               (login_hint picks the member, else the first)
 *   POST /oauth2/token          code (with the same redirect_uri and client) for a Bearer token
 *   GET  /oauth2/userinfo       {sub, login, name, email} of the token's member
 *   GET  /cgi-bin/gettoken, /cgi-bin/auth/getuserinfo, POST /cgi-bin/auth/getuserdetail,
 *   GET  /cgi-bin/user/get      WeChat Work's own-app sign-in
 *   POST /cgi-bin/service/get_suite_token, GET /cgi-bin/service/auth/getuserinfo3rd,
 *   POST /cgi-bin/service/auth/getuserdetail3rd   WeChat Work's third-party-app sign-in
 * Run it with: java stubs/social-provider/SocialProvider.java [port] [member ...]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocialProvider {

    record Grant(String member, String clientId, String redirectUri) {
    }

    static List<String> members;
    static final Map<String, Grant> codes = new ConcurrentHashMap<>();
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    static final Map<String, String> tickets = new ConcurrentHashMap<>();
    static final Set<String> corpTokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8097;
        members = args.length > 1 ? List.of(Arrays.copyOfRange(args, 1, args.length))
            : List.of("alice");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, "{\"error\":\"invalid_request\",\"error_description\":"
                    + quote(String.valueOf(e.getMessage())) + "}");
            }
        });
        server.start();
        System.out.println("Sign-in provider stand-in on port " + port + " for " + members);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        switch (path) {
            case "/oauth2/authorize" -> {
                String member = query.getOrDefault("login_hint", members.getFirst());
                require(members.contains(member), "unknown member " + member);
                String redirectUri = required(query, "redirect_uri");
                String clientId = query.getOrDefault("client_id", query.get("appid"));
                String code = newValue();
                codes.put(code, new Grant(member, clientId, redirectUri));
                exchange.getResponseHeaders().set("Location", redirectUri
                    + (redirectUri.contains("?") ? "&" : "?") + "code=" + code + "&state="
                    + URLEncoder.encode(query.getOrDefault("state", ""),
                        StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            }
            case "/oauth2/token" -> {
                Map<String, String> params = form(body);
                String clientId = params.get("client_id");
                String basic = exchange.getRequestHeaders().getFirst("Authorization");
                if (basic != null && basic.startsWith("Basic ")) {
                    String pair = new String(Base64.getDecoder().decode(basic.substring(6)),
                        StandardCharsets.UTF_8);
                    clientId = URLDecoder.decode(pair.substring(0, pair.indexOf(':')),
                        StandardCharsets.UTF_8);
                }
                Grant grant = codes.remove(required(params, "code"));
                require(grant != null, "unknown or used code");
                require(grant.redirectUri().equals(params.get("redirect_uri")),
                    "redirect_uri differs from the authorize request");
                require(grant.clientId() == null || grant.clientId().equals(clientId),
                    "code issued to another client");
                String token = newValue();
                tokens.put(token, grant.member());
                send(exchange, 200, "{\"access_token\":\"" + token
                    + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
            }
            case "/oauth2/userinfo" -> {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String member = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
                if (member == null) {
                    send(exchange, 401, "{\"error\":\"invalid_token\"}");
                    return;
                }
                send(exchange, 200, json(Map.of("sub", member, "login", member,
                    "name", displayName(member), "email", member + "@example.com")));
            }
            case "/cgi-bin/gettoken" -> {
                required(query, "corpid");
                required(query, "corpsecret");
                String token = newValue();
                corpTokens.add(token);
                send(exchange, 200, json(Map.of("errcode", 0, "errmsg", "ok",
                    "access_token", token, "expires_in", 7200)));
            }
            case "/cgi-bin/service/get_suite_token" -> {
                required(fields(body), "suite_ticket");
                String token = newValue();
                corpTokens.add(token);
                send(exchange, 200, json(Map.of("suite_access_token", token,
                    "expires_in", 7200)));
            }
            case "/cgi-bin/auth/getuserinfo", "/cgi-bin/service/auth/getuserinfo3rd" -> {
                checkCorpToken(query);
                Grant grant = codes.remove(required(query, "code"));
                require(grant != null, "invalid code");
                String ticket = newValue();
                tickets.put(ticket, grant.member());
                Map<String, Object> reply = new HashMap<>(Map.of("errcode", 0, "errmsg", "ok",
                    "userid", grant.member(), "user_ticket", ticket));
                if (path.endsWith("3rd")) {
                    reply.put("corpid", "wwcorp");
                    reply.put("open_userid", "open-" + grant.member());
                }
                send(exchange, 200, json(reply));
            }
            case "/cgi-bin/auth/getuserdetail", "/cgi-bin/service/auth/getuserdetail3rd" -> {
                checkCorpToken(query);
                String member = tickets.get(required(fields(body), "user_ticket"));
                require(member != null, "invalid user_ticket");
                send(exchange, 200, json(Map.of("errcode", 0, "errmsg", "ok",
                    "userid", member, "mobile", "1380000" + (1000 + members.indexOf(member)),
                    "email", member + "@example.com", "biz_mail", member + "@corp.example.com",
                    "avatar", "http://localhost/avatars/" + member + ".png")));
            }
            case "/cgi-bin/user/get" -> {
                checkCorpToken(query);
                String member = required(query, "userid");
                require(members.contains(member), "no member " + member);
                send(exchange, 200, json(Map.of("errcode", 0, "errmsg", "ok",
                    "userid", member, "name", displayName(member))));
            }
            default -> send(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    static void checkCorpToken(Map<String, String> query) {
        String token = query.getOrDefault("access_token", query.get("suite_access_token"));
        require(token != null && corpTokens.contains(token), "invalid access_token");
    }

    static String displayName(String member) {
        return Character.toUpperCase(member.charAt(0)) + member.substring(1);
    }

    static String newValue() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        require(value != null && !value.isEmpty(), "missing " + name);
        return value;
    }

    static Map<String, String> form(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq),
                        StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1),
                        StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The string fields of a flat JSON object. */
    static Map<String, String> fields(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        return fields;
    }

    static String json(Map<String, ?> values) {
        List<String> parts = new ArrayList<>();
        values.forEach((k, v) -> parts.add(quote(k) + ":"
            + (v instanceof Number ? v.toString() : quote(String.valueOf(v)))));
        return "{" + String.join(",", parts) + "}";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
