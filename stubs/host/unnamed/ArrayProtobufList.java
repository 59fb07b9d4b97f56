// Stand-in for protobuf's array-backed list of a message's repeated field (protobuf's own is package-private): an
// ArrayList that remembers the capacity it was made with and refuses additions once made immutable.
package unnamed;

import java.util.ArrayList;
import java.util.Collection;

public class ArrayProtobufList extends ArrayList implements ProtobufInternal.ProtobufList {
    public final int capacity;
    private boolean modifiable = true;

    public ArrayProtobufList(int capacity, Collection items) {
        super(capacity);
        this.capacity = capacity;
        super.addAll(items);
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
