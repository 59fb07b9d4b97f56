/*
 * Static get and put of object fields through sun.misc.Unsafe, at offsets the caller supplies.
 */
package unnamed;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Reads and writes object fields by their offset.
 */
public final class UnsafeUtil {
    private static final Unsafe UNSAFE = getUnsafe();

    private UnsafeUtil() {
    }

    private static Unsafe getUnsafe() {
        try {
            // Unsafe.getUnsafe refuses callers outside the boot class path, so the static
            // theUnsafe field is read by reflection.
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            // Thrown during class initialization, so UnsafeUtil then fails to load.
            throw new IllegalStateException(e);
        }
    }

    public static Object getObject(Object target, long offset) {
        return UNSAFE.getObject(target, offset);
    }

    public static void putObject(Object target, long offset, Object value) {
        UNSAFE.putObject(target, offset, value);
    }
}
