/*
 * Bridges a PubNub real-time messaging client into React Native. initializePubnub builds the
 * shared client and its listener, and every other bridge method uses that client, so it has to be
 * called first. Messages arriving on subscribed channels go from Gson to a string, then to
 * org.json, then through jsonToWritableMap, and reach JS as PubnubRTMMessageReceived device
 * events. Connection and heartbeat statuses become payload-less events. sendMessage publishes
 * asynchronously and settles a JS promise, while joinChannel and leaveChannel only change
 * subscriptions.
 */
package com.live.pilo.modules.PubnubRTMModule;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNHeartbeatNotificationOptions;
import com.pubnub.api.enums.PNOperationType;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult;
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult;
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubnubRTMManager extends ReactContextBaseJavaModule {
    /**
     * Created by initializePubnub. Each other bridge method dereferences it, so calling them first
     * throws, and their catch blocks only log or reject.
     */
    private PubNub pubnub;
    /**
     * Kept so that logout removes the same listener instance that initializePubnub added.
     */
    private SubscribeCallback subscribeCallback;

    public PubnubRTMManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Builds the map key by key and recurses into nested objects and arrays. For example,
     * {"a":1,"b":"x","c":{}} gives a=1, b="x", and c set to the null that an empty object yields.
     */
    public static WritableMap jsonToWritableMap(JSONObject jsonObject){
        WritableMap writableMap = new WritableNativeMap();

        if (jsonObject == null) {
            return null;
        }

        Iterator<String> iterator = jsonObject.keys();
        // An object with no keys yields null instead of an empty map, and callers pass that null
        // on as is.
        if(!iterator.hasNext()){
            return null;
        }
        while(iterator.hasNext()) {
            String key = iterator.next();
            try {
                Object value = jsonObject.get(key);
                // Values of other types, such as Long or JSONObject.NULL, match no branch and are
                // left out of the result.
                if (value == null) {
                    writableMap.putNull(key);
                } else if (value instanceof Boolean) {
                    writableMap.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    writableMap.putInt(key, (Integer) value);
                } else if (value instanceof Double) {
                    writableMap.putDouble(key, (Double) value);
                } else if (value instanceof String) {
                    writableMap.putString(key, (String) value);
                } else if (value instanceof JSONObject) {
                    writableMap.putMap(key, jsonToWritableMap((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    writableMap.putArray(key, jsonArrayToWritableArray((JSONArray) value));
                }

            } catch(JSONException ex) {
                continue;
            }
        }

        return writableMap;
    }

    /**
     * Mirrors jsonToWritableMap for arrays and keeps element order, so [1,"a",[]] gives 1, "a" and
     * a null inner array.
     */
    public static WritableArray jsonArrayToWritableArray(JSONArray array){
        WritableArray writableArray = new WritableNativeArray();

        if(array == null) {
            return null;
        }

        // An empty array yields null, as an empty object does in jsonToWritableMap.
        if(array.length() <= 0) {
            return null;
        }

        for(int index = 0; index < array.length(); index++) {
            try {

                Object value = array.get(index);

                if(value == null){
                    writableArray.pushNull();
                } else if (value instanceof Boolean) {
                    writableArray.pushBoolean((Boolean)value);
                } else if (value instanceof Integer) {
                    writableArray.pushInt((Integer)value);
                } else if (value instanceof Double) {
                    writableArray.pushDouble((Double)value);
                } else if (value instanceof String) {
                    writableArray.pushString((String)value);
                } else if (value instanceof JSONObject) {
                    writableArray.pushMap(jsonToWritableMap((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    writableArray.pushArray(jsonArrayToWritableArray((JSONArray)value));
                }

            } catch(JSONException ex) {
                continue;
            }
        }
        return writableArray;
    }

    /**
     * Emits to JS listeners registered under eventName. Each caller here passes null, so those
     * listeners receive the event with no payload.
     */
    private void sendEvent(String eventName, WritableArray params) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Used for incoming messages, whose payload is an object, so it takes a map where sendEvent
     * takes an array.
     */
    private void sendMapEvent(String eventName, WritableMap params) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @ReactMethod
    public void initializePubnub(ReadableMap params) {
        PNConfiguration pnConfiguration = new PNConfiguration();
        pnConfiguration.setPublishKey(params.getString("publishKey"));
        pnConfiguration.setSubscribeKey(params.getString("subscribeKey"));
        pnConfiguration.setUuid(params.getString("userId"));
        // An optional origin points the client at another PubNub server, over plain HTTP.
        if (params.hasKey("origin")) {
            pnConfiguration.setOrigin(params.getString("origin"));
            pnConfiguration.setSecure(false);
        }
        // FAILURES makes the library report heartbeat statuses to the listener only when a
        // heartbeat fails.
        pnConfiguration.setHeartbeatNotificationOptions(PNHeartbeatNotificationOptions.FAILURES);
        int presenceTimeoutInSeconds = 60;
        // Heartbeats go out about every 29 seconds, so roughly two fit inside each 60-second
        // presence timeout before the server counts the user as gone.
        pnConfiguration.setPresenceTimeoutWithCustomInterval(presenceTimeoutInSeconds, 29); // set custom interval for heartbeats
        // A client from an earlier login is shut down before its replacement starts.
        if (pubnub != null) {
            pubnub.destroy();
        }
        pubnub = new PubNub(pnConfiguration);

        subscribeCallback = new SubscribeCallback() {
            @Override
            public void status(PubNub pubnub, PNStatus status) {
                // Any heartbeat status that reaches here is reported to JS as a failure. An
                // errored one is also retried.
                if (status.getOperation().equals(PNOperationType.PNHeartbeatOperation)) {
                    sendEvent("PubnubRTMHeartbeatFailed", null);
                    if (status.isError()) {
                        status.retry();
                    }
                }
                else {
                    // Connected and reconnected statuses follow a subscribe from joinChannel, and
                    // they tell JS that the channel is live.
                    if (status.getCategory().equals(PNStatusCategory.PNConnectedCategory)
                            || status.getCategory().equals(PNStatusCategory.PNReconnectedCategory)
                    ) {
                        sendEvent("PubnubRTMStatusSuccessful", null);
                    } else if (status.isError()) {
                        sendEvent("PubnubRTMStatusFailed", null);
                    }
                }
            }

            @Override
            public void message(PubNub pubnub, PNMessageResult message) {
                try {
                    Gson gson = new Gson();
                    // getAsJsonObject throws for a payload that is not a JSON object, such as a
                    // bare string. The catch below then only logs it, and JS gets no event.
                    String json = gson.toJson(message.getMessage().getAsJsonObject());
                    WritableMap params = jsonToWritableMap(new JSONObject(json));
                    sendMapEvent("PubnubRTMMessageReceived", params);
                } catch (Exception e) {
                    Log.e("Error", e.toString());
                }
            }

            // Required overrides of the abstract callback. Presence, metadata, membership, signal,
            // message-action and file events are received but ignored.
            @Override
            public void presence(PubNub pubnub, PNPresenceEventResult presence) {

            }

            @Override
            public void membership(PubNub pubNub, PNMembershipResult pnMembershipResult) {

            }

            @Override
            public void channel(PubNub pubNub, PNChannelMetadataResult pnChannelMetadataResult) {

            }

            @Override
            public void uuid(PubNub pubNub, PNUUIDMetadataResult pnUUIDMetadataResult) {

            }

            @Override
            public void signal(PubNub pubnub, PNSignalResult pnSignalResult) {

            }

            @Override
            public void messageAction(PubNub pubnub, PNMessageActionResult pnMessageActionResult) {

            }

            @Override
            public void file(PubNub pubnub, PNFileEventResult pnFileEventResult) {

            }
        };

        // Only registers the listener. Nothing is received until joinChannel subscribes to a
        // channel.
        pubnub.addListener(subscribeCallback);
    }

    @ReactMethod
    public void joinChannel(ReadableMap channel) {
        try {
            // Subscribing is asynchronous. Its result comes back through the status callback, not
            // from this call.
            pubnub.subscribe().channels(Arrays.asList(channel.getString("channelId"))).execute();
        } catch (Exception e) {
            Log.e("Error", e.toString());
        }
    }

    @ReactMethod
    public void leaveChannel(ReadableMap channel) {
        try {
            pubnub.unsubscribe().channels(Arrays.asList(channel.getString("channelId"))).execute();
        } catch (Exception e) {
            Log.e("Error", e.toString());
        }
    }

    @ReactMethod
    public void logout() {
        try {
            // Only detaches the listener, so later messages stop reaching JS. The client is
            // neither destroyed nor unsubscribed here.
            pubnub.removeListener(subscribeCallback);
        } catch (Exception e) {
            Log.e("Error", e.toString());
        }
    }

    @ReactMethod
    public void sendMessage(ReadableMap params, final Promise promise) {
        try {
            // toHashMap turns the "message" value into plain Java maps, lists, strings or numbers,
            // which publish can serialize whatever JSON shape JS sent.
            HashMap<String, Object> paramsMap = params.toHashMap();

            pubnub.publish().channel(params.getString("channelId")).message(paramsMap.get("message")).async(new PNCallback<PNPublishResult>() {
                @Override
                public void onResponse(PNPublishResult result, PNStatus status) {
                    if (status.isError()) {
                        // A publish error rejects the promise; the caller decides whether to resend.
                        status.getErrorData().getThrowable().printStackTrace();
                        // Rejects with the error data's string form as the code and an empty
                        // message.
                        promise.reject(String.valueOf(status.getErrorData()), "");
                    } else {
                        promise.resolve("");
                    }
                }
            });
        } catch (Exception e) {
            Log.e("Error", e.toString());
            // Catches synchronous failures, such as a missing channelId or a client that was never
            // initialized, so that the promise still settles.
            promise.reject(e);
        }
    }

    @Override
    public String getName() {
        // The name under which JS finds this module among the native modules.
        return "PubnubRTMManager";
    }
}
