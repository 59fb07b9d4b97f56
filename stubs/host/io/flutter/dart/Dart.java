// Stand-in for the Dart side of the app (the Flutter UI is not part of this project). It starts the real
// MainActivity under Robolectric, sends method calls through the engine's messenger exactly as Dart would,
// and collects what native code sends back: replies, calls to Dart and events.
package io.flutter.dart;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvotor.audioassistant.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

public final class Dart {
    public final ActivityController<MainActivity> activity;
    public final DartExecutor executor;
    /** Calls and events from native code, in the order they arrived, as the console prints them. */
    public final List<String> received = new ArrayList<>();
    private Consumer<String> printer = line -> { };

    public Dart() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(com.jieli.audio.media_player.MediaHost::info);
        // A new start is a new process: FileProvider's static roots would still name the last test's folders, and
        // the media session service would still hold the last test's sessions.
        MediaSessions.reset();
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        executor = activity.get().getFlutterEngine().getDartExecutor();
        executor.setDartSide((channel, message) -> {
            String line = message instanceof MethodCall
                    ? "-> " + channel + " " + ((MethodCall) message).method + " " + toJson(((MethodCall) message).arguments)
                    : "~> " + channel + " " + toJson(message);
            received.add(line);
            printer.accept(line);
        });
    }

    public void setPrinter(Consumer<String> printer) {
        this.printer = printer;
    }

    /** A reply that may come later; envelope is ["success", v], ["error", code, msg, details] or null. */
    public static final class Reply {
        public boolean arrived;
        public Object envelope;

        /** Lets up to maxMillis pass until the reply arrives; returns the envelope. */
        public Object await(long maxMillis) {
            for (long t = 0; !arrived && t < maxMillis; t += 10) pass(10);
            if (!arrived) throw new AssertionError("no reply within " + maxMillis + " ms");
            return envelope;
        }

        /** The value of a success reply, failing on any other. */
        public Object value(long maxMillis) {
            Object e = await(maxMillis);
            if (!(e instanceof List) || !"success".equals(((List<?>) e).get(0))) {
                throw new AssertionError("not a success: " + toJson(e));
            }
            return ((List<?>) e).get(1);
        }
    }

    public Reply call(String channel, String method, Object arguments, Consumer<String> onReply) {
        Reply reply = new Reply();
        executor.handleMessageFromDart(channel, new MethodCall(method, arguments), envelope -> {
            reply.arrived = true;
            reply.envelope = envelope;
            onReply.accept("<- " + channel + " " + method + ": " + describe(envelope));
        });
        idle();
        return reply;
    }

    public Reply call(String channel, String method, Object arguments) {
        return call(channel, method, arguments, line -> { });
    }

    public Reply listen(String channel) {
        return call(channel, "listen", null);
    }

    public static String describe(Object envelope) {
        if (envelope == null) return "notImplemented";
        List<?> e = (List<?>) envelope;
        if ("success".equals(e.get(0))) return "success " + toJson(e.get(1));
        return "error " + e.get(1) + " " + e.get(2);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper while background threads run in real time. */
    public static void pass(long millis) {
        for (long t = 0; t < millis; t += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    public static String toJson(Object value) {
        if (value == null) return "null";
        if (value instanceof Boolean || value instanceof Number) return String.valueOf(value);
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) value) hex.append(String.format("%02x", b));
            return "{\"$bytes\":\"" + hex + "\"}";
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (out.length() > 1) out.append(',');
                out.append(JSONObject.quote(String.valueOf(entry.getKey()))).append(':').append(toJson(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof Object[]) value = Arrays.asList((Object[]) value);
        if (value instanceof int[]) value = Arrays.stream((int[]) value).boxed().toList();
        if (value instanceof Iterable) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (Iterable<?>) value) {
                if (out.length() > 1) out.append(',');
                out.append(toJson(item));
            }
            return out.append(']').toString();
        }
        return JSONObject.quote(String.valueOf(value));
    }

    /** Reads arguments as Dart's codec would deliver them; {"$bytes":"0a0b"} becomes byte[]. */
    public static Object fromJson(String text) throws Exception {
        return convert(new JSONTokener(text).nextValue());
    }

    private static Object convert(Object json) throws Exception {
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.length() == 1 && object.has("$bytes")) {
                String hex = object.getString("$bytes");
                byte[] bytes = new byte[hex.length() / 2];
                for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                return bytes;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, convert(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(convert(array.get(i)));
            return list;
        }
        return json;
    }
}
