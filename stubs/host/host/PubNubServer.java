// Stand-in for PubNub's network, which can't be reached here: a server on 127.0.0.1 and a free port that
// answers what pubnub-gson 5.0.0 asks for. Subscribe's handshake gives the current timetoken and its
// long poll gives the messages published after the given timetoken to the subscribed channels (or none
// after a bounded wait); publish keeps the message under a new timetoken; presence leave and heartbeat
// are acknowledged. Messages are kept in memory.
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PubNubServer {
    /**
     * One second, far shorter than PubNub's own long poll, so an idle subscribe returns an empty
     * batch quickly.
     */
    private static final long LONG_POLL_MILLIS = 1000;

    private static class Message {
        final String subscribeKey;
        final String channel;
        final String payload;
        final String publisher;
        final long timetoken;

        Message(String subscribeKey, String channel, String payload, String publisher, long timetoken) {
            this.subscribeKey = subscribeKey;
            this.channel = channel;
            this.payload = payload;
            this.publisher = publisher;
            this.timetoken = timetoken;
        }
    }

    private final List<Message> messages = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;
    private long lastTimetoken;

    public PubNubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** What the client's origin setting takes. */
    public String origin() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        String body = null;
        try {
            // Any subscribe or publish key is accepted here, while PubNub rejects keys it does not
            // know; presence events are never published, so presence channels stay empty.
            if (path.length == 6 && path[1].equals("v2") && path[2].equals("subscribe")) {
                String tt = query(exchange, "tt");
                body = subscribe(path[3], decode(path[4]).split(","), tt == null ? 0 : Long.parseLong(tt));
            } else if (path.length == 8 && path[1].equals("publish")) {
                long timetoken = publish(path[3], decode(path[5]), decode(path[7]), query(exchange, "uuid"));
                body = "[1,\"Sent\",\"" + timetoken + "\"]";
            } else if (path.length == 8 && path[2].equals("presence") && path[7].equals("leave")) {
                body = "{\"status\":200,\"message\":\"OK\",\"action\":\"leave\",\"service\":\"Presence\"}";
            } else if (path.length == 8 && path[2].equals("presence") && path[7].equals("heartbeat")) {
                body = "{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"}";
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Every other request, such as history or time, gets a 404 here, though PubNub serves
        // those.
        byte[] bytes = (body == null ? "{\"status\":404,\"error\":true}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized long publish(String subscribeKey, String channel, String payload, String publisher) {
        // Timetokens count tenths of a microsecond and never repeat.
        lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10000);
        messages.add(new Message(subscribeKey, channel, payload, publisher, lastTimetoken));
        notifyAll();
        return lastTimetoken;
    }

    private synchronized String subscribe(String subscribeKey, String[] channels, long timetoken) throws InterruptedException {
        long next = Math.max(lastTimetoken, System.currentTimeMillis() * 10000);
        JsonArray found = new JsonArray();
        if (timetoken != 0) {
            next = timetoken;
            long end = System.currentTimeMillis() + LONG_POLL_MILLIS;
            while (true) {
                for (Message message : messages) {
                    if (message.timetoken > timetoken && message.subscribeKey.equals(subscribeKey)
                            && Arrays.asList(channels).contains(message.channel)) {
                        JsonObject publish = new JsonObject();
                        publish.addProperty("t", Long.toString(message.timetoken));
                        publish.addProperty("r", 1);
                        JsonObject entry = new JsonObject();
                        entry.addProperty("a", "1");
                        entry.addProperty("f", 0);
                        entry.addProperty("i", message.publisher);
                        entry.add("p", publish);
                        entry.addProperty("k", message.subscribeKey);
                        entry.addProperty("c", message.channel);
                        entry.add("d", JsonParser.parseString(message.payload));
                        found.add(entry);
                        next = Math.max(next, message.timetoken);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (found.size() > 0 || left <= 0) {
                    break;
                }
                wait(left);
            }
        }
        JsonObject cursor = new JsonObject();
        cursor.addProperty("t", Long.toString(next));
        cursor.addProperty("r", 1);
        JsonObject envelope = new JsonObject();
        envelope.add("t", cursor);
        envelope.add("m", found);
        return envelope.toString();
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) {
                return kv.length > 1 ? decode(kv[1]) : "";
            }
        }
        return null;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
