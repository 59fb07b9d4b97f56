// Stand-in for protobuf's array-backed list of a message's repeated field (protobuf's own is package-private): an
// ArrayList that remembers the capacity it was made with and refuses additions once made immutable. offsetOf finds a
// message field's offset, as protobuf's schema does for ListFieldAccessor.
package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

import sun.misc.Unsafe;

public class ArrayProtobufList extends ArrayList implements ProtobufInternal.ProtobufList {
    public final int capacity;
    private boolean modifiable = true;

    public ArrayProtobufList(int capacity, Collection items) {
        super(capacity);
        this.capacity = capacity;
        super.addAll(items);
    }

    public static long offsetOf(Class<?> type, String field) throws ReflectiveOperationException {
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        return ((Unsafe) theUnsafe.get(null)).objectFieldOffset(type.getField(field));
    }

    @Override
    public boolean addAll(Collection items) {
        if (!modifiable) throw new UnsupportedOperationException();
        return super.addAll(items);
    }

    @Override
    public void makeImmutable() {
        modifiable = false;
    }

    @Override
    public boolean isModifiable() {
        return modifiable;
    }

    @Override
    public ProtobufInternal.ProtobufList mutableCopyWithCapacity(int capacity) {
        return new ArrayProtobufList(capacity, this);
    }
}
