/*
 * Stand-in for the app's messaging server, which can't be had here: a small HTTP server on this
 * machine. It keeps an SMS and email balance per device ID, each new device starting from the
 * counts the server was started with. Every request is a JSON POST with the device's ID:
 * /balance answers the balance; /sms charges (length - 1) / 67 + 1 SMS and /email one email;
 * /purchase credits a paid pack such as "sms_10". It refuses (4xx) a message with no recipient or
 * no text, one the balance can't pay, and a purchase with no token. It can't deliver messages, so
 * it records each one it accepts in `messages`. Every answer that succeeds is the device's new
 * balance, {"sms": n, "email": n}.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageServer {
    private static final Pattern PACK = Pattern.compile("(sms|email)_(\\d+)");

    /**
     * A message the server accepted; sender and subject are set for emails only.
     */
    public static class Message {
        public final String device, to, text, sender, subject;

        Message(String device, String to, String text, String sender, String subject) {
            this.device = device;
            this.to = to;
            this.text = text;
            this.sender = sender;
            this.subject = subject;
        }
    }

    private static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public final List<Message> messages = new CopyOnWriteArrayList<>();
    private final Map<String, int[]> balances = new HashMap<>();
    private final int startSms;
    private final int startEmail;
    private final HttpServer server;

    public MessageServer(int port, int startSms, int startEmail) throws IOException {
        this.startSms = startSms;
        this.startEmail = startEmail;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The device's balance, {SMS, emails}; changes to the array change the balance.
     */
    public synchronized int[] balance(String device) {
        return balances.computeIfAbsent(device, newDevice -> new int[]{startSms, startEmail});
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), new JSONObject(read(exchange.getRequestBody()))).toString();
        } catch (JSONException e) {
            status = 400;
            answer = error(e.getMessage());
        } catch (Refused e) {
            status = e.status;
            answer = error(e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String path, JSONObject request) throws JSONException, Refused {
        String device = request.optString("device");
        int[] balance = balance(device);
        switch (path) {
            case "/balance":
                break;
            case "/sms": {
                String to = required(request, "to");
                String text = required(request, "text");
                charge(balance, 0, (text.length() - 1) / 67 + 1);
                messages.add(new Message(device, to, text, null, null));
                break;
            }
            case "/email": {
                String to = required(request, "to");
                String text = required(request, "text");
                charge(balance, 1, 1);
                messages.add(new Message(device, to, text, request.optString("sender"), request.optString("subject")));
                break;
            }
            case "/purchase": {
                Matcher pack = PACK.matcher(required(request, "pack"));
                required(request, "token");
                if (!pack.matches()) {
                    throw new Refused(400, "unknown pack");
                }
                balance[pack.group(1).equals("sms") ? 0 : 1] += Integer.parseInt(pack.group(2));
                break;
            }
            default:
                throw new Refused(404, "no such path");
        }
        return new JSONObject().put("sms", balance[0]).put("email", balance[1]);
    }

    private static String required(JSONObject request, String name) throws Refused {
        String value = request.optString(name);
        if (value.isEmpty()) {
            throw new Refused(400, "no " + name);
        }
        return value;
    }

    private static void charge(int[] balance, int kind, int count) throws Refused {
        if (balance[kind] < count) {
            throw new Refused(402, "balance too low");
        }
        balance[kind] -= count;
    }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
