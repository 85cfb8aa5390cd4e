// Stand-in for the bank's back end that WXGeeTestModule reaches (the bank's server is not to be
// had): an HTTP server on this machine's loopback. POST /geetest/token issues a single-use token
// for the TransCode in ReqBody (GenerateChallenge or ValidateChallenge); POST /geetest/api1 takes a
// GenerateChallenge token and issues a captcha challenge for the MobileNo of ReqHeader; POST
// /geetest/api2 takes a ValidateChallenge token and validates that challenge for the MobileNo in
// ReqBody, once. Requests carry ReqHeader (with DateTime yyyyMMddHHmmss) and ReqBody; answers carry
// RspHeader.ResultCode ("AAAAAAA" when done, EGT0000 malformed request, EGT0001 unknown TransCode,
// EGT0002 token unknown, used or for another TransCode, EGT0003 challenge unknown or used, EGT0004
// challenge issued to another MobileNo) and RspBody. GET /ip answers the caller's address as text
// (for DeviceInfo.getExternalIp's belnevex.externalIpUrl). Other paths answer 404.
package bankserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BankServer {

    private static final String OK = "AAAAAAA";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final String captchaId = randomHex();
    /** token -> the TransCode it was issued for */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** challenge -> the MobileNo it was issued for */
    private final Map<String, String> challenges = new ConcurrentHashMap<>();

    private BankServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on the loopback at that port (0: a free one). */
    public static BankServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        BankServer bank = new BankServer(http);
        http.createContext("/geetest/token", exchange -> bank.answer(exchange, "token"));
        http.createContext("/geetest/api1", exchange -> bank.answer(exchange, "api1"));
        http.createContext("/geetest/api2", exchange -> bank.answer(exchange, "api2"));
        http.createContext("/ip", exchange -> send(exchange, 200,
                exchange.getRemoteAddress().getAddress().getHostAddress()));
        http.start();
        return bank;
    }

    /** "http://127.0.0.1:port/" */
    public String baseUrl() {
        return "http://" + hostAndPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private String hostAndPort() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange, String api) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/geetest/" + api)) {
            send(exchange, 404, "");
            return;
        }
        JSONObject response = new JSONObject();
        JSONObject header = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            response.put("RspHeader", header);
            response.put("RspBody", body);
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject reqHeader = request.getJSONObject("ReqHeader");
            JSONObject reqBody = request.getJSONObject("ReqBody");
            new SimpleDateFormat("yyyyMMddHHmmss").parse(reqHeader.getString("DateTime"));
            header.put("ResultCode", api.equals("token") ? token(reqBody, body)
                    : api.equals("api1") ? api1(reqHeader, reqBody, body) : api2(reqBody, body));
        } catch (org.json.JSONException | ParseException e) {
            try {
                header.put("ResultCode", "EGT0000");
                header.put("ResultMsg", String.valueOf(e.getMessage()));
            } catch (org.json.JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        send(exchange, 200, response.toString());
    }

    private String token(JSONObject reqBody, JSONObject body) throws org.json.JSONException {
        String transCode = reqBody.optString("TransCode");
        if (!transCode.equals("GenerateChallenge") && !transCode.equals("ValidateChallenge")) {
            return "EGT0001";
        }
        String token = randomHex();
        tokens.put(token, transCode);
        body.put("Token", token);
        return OK;
    }

    private String api1(JSONObject reqHeader, JSONObject reqBody, JSONObject body) throws org.json.JSONException {
        if (!tokens.remove(reqBody.optString("Token"), "GenerateChallenge")) {
            return "EGT0002";
        }
        String challenge = randomHex();
        challenges.put(challenge, reqHeader.optString("MobileNo"));
        JSONObject data = new JSONObject();
        data.put("success", 1);
        data.put("gt", captchaId);
        data.put("challenge", challenge);
        data.put("api_server", hostAndPort());
        data.put("static_servers", new JSONArray().put(hostAndPort()));
        body.put("data", new JSONArray().put(data));
        return OK;
    }

    private String api2(JSONObject reqBody, JSONObject body) throws org.json.JSONException {
        String code;
        if (!tokens.remove(reqBody.optString("Token"), "ValidateChallenge")) {
            code = "EGT0002";
        } else {
            String mobileNo = challenges.remove(reqBody.optString("challenge"));
            code = mobileNo == null ? "EGT0003" : mobileNo.equals(reqBody.optString("MobileNo")) ? OK : "EGT0004";
        }
        body.put("status", code.equals(OK) ? 0 : 1);
        return code;
    }

    private static String randomHex() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] reply = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
