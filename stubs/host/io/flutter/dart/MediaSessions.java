// Stand-in for the system's media session service, which Robolectric answers with empty proxies: each session the
// app creates gets a session binder that records whether it is active, and a controller binder that hands every
// transport call (play, pause, stop, commands ...) to the session's own callbacks, as the service does. A media key
// goes to the newest active session (Phone.mediaKey). Registered in robolectric.properties.
package io.flutter.dart;

import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BiFunction;

@Implements(MediaSessionManager.class)
public class MediaSessions extends ShadowMediaSessionManager {
    /** Callbacks of the active sessions, newest first. */
    static final Deque<MediaSession.CallbackStub> ACTIVE = new ArrayDeque<>();

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callbacks, String tag, Bundle sessionInfo) {
        ISessionController controller = binder(ISessionController.class, (method, args) -> {
            // play(pkg) -> onPlay(pkg, pid, uid), sendCommand(pkg, ...) -> onCommand(pkg, pid, uid, ...)
            String name = "on" + Character.toUpperCase(method.getName().charAt(0)) + method.getName().substring(1);
            for (Method on : MediaSession.CallbackStub.class.getMethods()) {
                if (!on.getName().equals(name) || args == null || on.getParameterCount() != args.length + 2) continue;
                Object[] values = new Object[args.length + 2];
                values[0] = args[0];
                values[1] = Process.myPid();
                values[2] = Process.myUid();
                System.arraycopy(args, 1, values, 3, args.length - 1);
                try {
                    return on.invoke(callbacks, values);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return null;
        });
        return binder(ISession.class, (method, args) -> {
            if (method.getName().equals("getController")) return controller;
            if (method.getName().equals("setActive")) {
                ACTIVE.remove(callbacks);
                if ((Boolean) args[0]) ACTIVE.push(callbacks);
            }
            if (method.getName().equals("destroySession")) ACTIVE.remove(callbacks);
            return null;
        });
    }

    /** A binder interface answered by the function; unanswered calls return the type's default. */
    private static <T> T binder(Class<T> type, BiFunction<Method, Object[], Object> answer) {
        Binder binder = new Binder();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("asBinder")) return binder;
            if (method.getDeclaringClass() == Object.class) return method.invoke(binder, args);
            Object value = answer.apply(method, args);
            Class<?> returns = method.getReturnType();
            return value == null && returns.isPrimitive() && returns != void.class ? Array.get(Array.newInstance(returns, 1), 0) : value;
        }));
    }

    @Resetter
    public static void reset() {
        ACTIVE.clear();
        ShadowMediaSessionManager.reset();
    }
}
