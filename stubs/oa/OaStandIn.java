/*
 * 替身（stand-in）：接收待办的 OA 系统。只用于测试和本地运行，不进服务端的 jar。
 * 应答 ThirdApiEnum 的各路径，形式如 ThirdApiServiceImpl 所读：
 *   POST /seeyon/rest/token（userName、password）答 {"id":令牌}；
 *   推送单个/多个待办、更新待办（请求头 token）答 {"success":true|false}，无令牌为 false。
 * 收到的每个请求都保留，GET /received 以 JSON 数组读回（path、token、tokenIssued、body、answer）。
 *
 *   java stubs/oa/OaStandIn.java [port]     （默认 8099，即 thirdhttp.url=http://127.0.0.1:8099）
 */
package com.dortera.stubs.oa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OaStandIn {

    private static final String TOKEN_PATH = "/seeyon/rest/token";
    private static final Set<String> TODO_PATHS = Set.of(
            "/seeyon/rest/thirdpartyPending/receive",
            "/seeyon/rest/thirdpartyPending/receive/pendings",
            "/seeyon/rest/thirdpartyPending/updatePendingState");
    private static final Pattern USER_NAME = Pattern.compile("\"userName\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private final List<Map<String, Object>> received = new ArrayList<>();
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    private OaStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** 启动；port 为 0 时由系统选端口，见 port() */
    public static OaStandIn start(int port) throws IOException {
        OaStandIn standIn = new OaStandIn(port);
        standIn.server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** 收到的请求（副本），每项含 path、token、tokenIssued、body、answer */
    public synchronized List<Map<String, Object>> received() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        if ("GET".equals(method) && "/received".equals(path)) {
            answer = receivedJson();
        } else if ("POST".equals(method) && TOKEN_PATH.equals(path)) {
            Matcher m = USER_NAME.matcher(body);
            // Only userName is checked: the password in the body is never read, so any non-blank
            // user name gets a fresh token and a blank or missing one gets 401, where a real login
            // would verify the credentials.
            if (m.find() && !m.group(1).isBlank()) {
                String token = UUID.randomUUID().toString();
                issuedTokens.add(token);
                answer = "{\"id\":\"" + token + "\",\"bindingUser\":{\"loginName\":\"" + esc(m.group(1)) + "\"}}";
            } else {
                status = 401;
                answer = "{\"message\":\"用户名为空\"}";
            }
            record(path, null, body, answer);
        } else if ("POST".equals(method) && TODO_PATHS.contains(path)) {
            String token = exchange.getRequestHeaders().getFirst("token");
            // Any non-blank token header counts as valid, even one this server never issued; only
            // the recorded tokenIssued flag tells them apart, so tests must read that flag to
            // catch a stale or made-up token.
            boolean ok = token != null && !token.isBlank();
            answer = ok ? "{\"success\":true,\"message\":\"\"}" : "{\"success\":false,\"message\":\"token无效\"}";
            record(path, token, body, answer);
        } else {
            status = 404;
            answer = "{\"message\":\"not found\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized void record(String path, String token, String body, String answer) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("path", path);
        item.put("token", token);
        item.put("tokenIssued", token != null && issuedTokens.contains(token));
        item.put("body", body);
        item.put("answer", answer);
        received.add(item);
    }

    private synchronized String receivedJson() {
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, Object> item : received) {
            sb.append(sb.length() > 1 ? "," : "").append("{");
            int i = 0;
            for (Map.Entry<String, Object> e : item.entrySet()) {
                Object v = e.getValue();
                sb.append(i++ > 0 ? "," : "").append("\"").append(e.getKey()).append("\":")
                        .append(v == null ? "null" : v instanceof Boolean ? v.toString() : "\"" + esc(v.toString()) + "\"");
            }
            sb.append("}");
        }
        return sb.append("]").toString();
    }

    private static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        OaStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("OA stand-in listening on http://127.0.0.1:" + standIn.port());
    }
}
