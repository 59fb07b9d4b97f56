// Stand-in for the Dart side, as a console: the start command. Reads calls from standard input, one per line,
//   <channel> <method> [<JSON arguments>]   a method call, as Dart would send it
//   <channel> listen                        subscribes to an event channel
//   !wait <ms>                              lets time pass so asynchronous replies and events arrive
//   !<directive> ...                        sets host state (devices in range and the like), see DIRECTIVES
//   # ...                                   a comment
// with $cache and $files in a call line replaced by the app's cache and files folders, and prints each reply
// (<- channel method: ...), each call to Dart (-> ...), each event (~> ...) and each activity the app started
// (=> activity <action>; for a chooser, -> its target's action, type, text, subject and stream URIs).
package io.flutter.dart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DartConsole {
    /** A console directive: the words after its name. */
    public interface Directive {
        void run(Context context, String[] words) throws Exception;
    }

    /** Directives by name; the longest name that starts a line wins. */
    public static final Map<String, Directive> DIRECTIVES = new LinkedHashMap<>();

    static {
        DIRECTIVES.put("wait", (context, words) -> Dart.pass(Long.parseLong(words[0])));
        DIRECTIVES.put("device earphone", (context, words) -> EarphoneHost.putInRange(words));
        DIRECTIVES.put("device send", (context, words) -> EarphoneHost.send(words));
        DIRECTIVES.put("location", Phone::location);
        DIRECTIVES.put("bonded", Phone::bonded);
        DIRECTIVES.put("output", Phone::output);
        DIRECTIVES.put("content", Phone::content);
        DIRECTIVES.put("effect", Phone::effect);
        DIRECTIVES.put("mediakey", Phone::mediaKey);
        DIRECTIVES.put("device played", (context, words) -> EarphoneHost.played(words));
        DIRECTIVES.put("device recording-card", standin.RecordingCard::putInRange);
        DIRECTIVES.put("server check-dev", standin.CheckDevServer::start);
    }

    public static void main(String[] args) {
        for (Failure failure : new JUnitCore().run(DartConsole.class).getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        Dart dart = new Dart();
        Application app = RuntimeEnvironment.getApplication();
        dart.setPrinter(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                if (line.startsWith("!")) {
                    directive(line.substring(1));
                } else {
                    String[] parts = line.replace("$cache", app.getCacheDir().getPath())
                            .replace("$files", app.getFilesDir().getPath()).split("\\s+", 3);
                    Object arguments = parts.length > 2 ? Dart.fromJson(parts[2]) : null;
                    dart.call(parts[0], parts[1], arguments, System.out::println);
                }
            } catch (Exception e) {
                System.out.println("!! " + line + ": " + e);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println(describe(intent));
            }
            System.out.flush();
        }
        Dart.pass(100);
    }

    /** One line for a started activity: its action; for a chooser also its target's action, type and extras. */
    private static String describe(Intent intent) {
        StringBuilder line = new StringBuilder("=> activity ").append(intent.getAction());
        Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        if (target != null) {
            line.append(" -> ").append(target.getAction()).append(' ').append(target.getType());
            Bundle extras = target.getExtras();
            for (String key : new String[]{Intent.EXTRA_TEXT, Intent.EXTRA_SUBJECT, Intent.EXTRA_STREAM}) {
                Object value = extras == null ? null : extras.get(key);
                if (value == null) continue;
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1).toLowerCase()).append(' ')
                        .append(Dart.toJson(value instanceof Uri ? List.of(value) : value));
            }
        }
        return line.toString();
    }

    private static void directive(String line) throws Exception {
        String name = null;
        for (String candidate : DIRECTIVES.keySet()) {
            if ((line.equals(candidate) || line.startsWith(candidate + " "))
                    && (name == null || candidate.length() > name.length())) {
                name = candidate;
            }
        }
        if (name == null) throw new IllegalArgumentException("unknown directive");
        String rest = line.substring(name.length()).trim();
        DIRECTIVES.get(name).run(RuntimeEnvironment.getApplication(), rest.isEmpty() ? new String[0] : rest.split("\\s+"));
    }
}
