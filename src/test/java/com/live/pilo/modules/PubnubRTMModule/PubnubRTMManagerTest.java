package com.live.pilo.modules.PubnubRTMModule;

import static org.junit.Assert.*;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.live.pilo.modules.ModulesPackage;
import com.pubnub.api.PubNub;

import host.PubNubServer;
import host.ReactHost;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PubnubRTMManagerTest {
    private static final Map<String, Object> LOBBY = Map.of("channelId", "lobby");

    private final ReactHost host = new ReactHost();
    /**
     * Looked up by its registered name, so the cast fails if the package registers some other type
     * under that name.
     */
    private final PubnubRTMManager pubnub = (PubnubRTMManager) host.modules(new ModulesPackage()).get("PubnubRTMManager");
    private final PubNubServer server;
    /**
     * Slot 0 receives the promise's resolve value and slot 1 its reject value; they are never
     * cleared, so each test can use send only once.
     */
    private final Object[] settled = new Object[2];

    public PubnubRTMManagerTest() throws IOException {
        server = new PubNubServer();
    }

    @After
    public void tearDown() {
        // The client is a private field, read by reflection; the null check covers a test that
        // never initializes, and forceDestroy shuts the client down before the server it polls
        // stops.
        PubNub client = ReflectionHelpers.getField(pubnub, "pubnub");
        if (client != null) {
            client.forceDestroy();
        }
        server.stop();
        host.destroy();
    }

    /**
     * origin is host and port with no scheme, the form PubNubServer.origin gives, so requests go
     * to the local server; the keys are arbitrary strings.
     */
    private void initialize(String origin) throws Exception {
        pubnub.initializePubnub(Arguments.makeNativeMap(Map.of(
                "publishKey", "pub-key", "subscribeKey", "sub-key", "userId", "user-1", "origin", origin)));
    }

    private void connect() throws Exception {
        initialize(server.origin());
        pubnub.joinChannel(Arguments.makeNativeMap(LOBBY));
        // The first PubnubRTMStatusSuccessful event is taken as the sign that the subscribe is
        // live, so messages sent afterwards are delivered; the wait is bounded at 5 seconds.
        assertTrue(ReactHost.await(() -> !host.data("PubnubRTMStatusSuccessful").isEmpty(), 5000));
    }

    private boolean send(Map<String, Object> message) throws Exception {
        pubnub.sendMessage(Arguments.makeNativeMap(Map.of("channelId", "lobby", "message", message)),
                new PromiseImpl(args -> settled[0] = args[0], args -> settled[1] = args[0]));
        // True once the promise settles either way within 5 seconds; callers then check which slot
        // was set.
        return ReactHost.await(() -> settled[0] != null || settled[1] != null, 5000);
    }

    @Test
    public void joinAndLeaveAChannel() throws Exception {
        connect();
        PubNub client = ReflectionHelpers.getField(pubnub, "pubnub");
        assertEquals(List.of("lobby"), client.getSubscribedChannels());
        pubnub.leaveChannel(Arguments.makeNativeMap(LOBBY));
        // Checked right after leaveChannel with no wait, so the unsubscribe must update this list
        // synchronously.
        assertTrue(client.getSubscribedChannels().isEmpty());
    }

    @Test
    public void aSentMessageReachesSubscribersConverted() throws Exception {
        connect();
        // A nested map and a list go out as JSON and must come back converted into ReadableMap and
        // ReadableArray.
        assertTrue(send(Map.of("text", "hello", "count", 3, "sender", Map.of("name", "Ann"), "tags", List.of("new", "vip"))));
        // A successful publish resolves with an empty string.
        assertEquals("", settled[0]);
        assertTrue(ReactHost.await(() -> !host.data("PubnubRTMMessageReceived").isEmpty(), 5000));
        ReadableMap received = (ReadableMap) host.data("PubnubRTMMessageReceived").get(0);
        assertEquals("hello", received.getString("text"));
        // React maps hold numbers as doubles, so 3 comes back as 3.0 and is compared with a delta
        // of 0.
        assertEquals(3, received.getDouble("count"), 0);
        assertEquals("Ann", received.getMap("sender").getString("name"));
        assertEquals("vip", received.getArray("tags").getString(1));
    }

    @Test
    public void afterLogoutAMessageEmitsNothing() throws Exception {
        connect();
        pubnub.logout();
        assertTrue(send(Map.of("text", "hello")));
        // The publish still settles, as the assertion above requires, but no message event may
        // arrive within 1 second.
        assertFalse(ReactHost.await(() -> !host.data("PubnubRTMMessageReceived").isEmpty(), 1000));
    }

    @Test
    public void aFailedPublishRejectsThePromiseAndIsNotResent() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port; every request is counted and answered 500 with
        // no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        initialize("127.0.0.1:" + failing.getAddress().getPort());
        assertTrue(send(Map.of("text", "hello")));
        assertNull(settled[0]);
        assertNotNull(settled[1]);
        // The half second gives any retried publish time to arrive; a count of exactly 1 means no
        // resend.
        Thread.sleep(500);
        failing.stop(0);
        assertEquals(1, requests.get());
    }

    @Test
    public void emptyJsonConvertsToNullAndOtherTypesAreSkipped() throws Exception {
        // An empty object or array converts to null, not to an empty container.
        assertNull(PubnubRTMManager.jsonToWritableMap(new JSONObject()));
        assertNull(PubnubRTMManager.jsonArrayToWritableArray(new JSONArray()));
        // 10000000000 is beyond int range and must be dropped, true must stay a boolean, and an
        // empty array, which itself converts to null, is stored as null.
        WritableMap map = PubnubRTMManager.jsonToWritableMap(new JSONObject("{\"big\":10000000000,\"on\":true,\"empty\":[]}"));
        assertFalse(map.hasKey("big"));
        assertTrue(map.getBoolean("on"));
        assertTrue(map.isNull("empty"));
        WritableArray array = PubnubRTMManager.jsonArrayToWritableArray(new JSONArray("[10000000000,{\"n\":1}]"));
        // Inside arrays the oversized number is skipped as well, leaving only the nested map at
        // index 0.
        assertEquals(1, array.size());
        assertEquals(1, array.getMap(0).getInt("n"));
    }
}
