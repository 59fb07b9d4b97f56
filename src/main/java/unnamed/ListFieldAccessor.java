/*
 * Reads and replaces protobuf list fields stored at raw object offsets through UnsafeUtil, and
 * copies a list that is not modifiable before changing it.
 */
package unnamed;

import java.util.List;

public final class ListFieldAccessor implements ListFieldSchema {
    public static ProtobufInternal.ProtobufList getList(Object obj, long offset) {
        return (ProtobufInternal.ProtobufList) UnsafeUtil.getObject(obj, offset);
    }

    @Override // ListFieldSchema
    public final void mergeListsAt(Object obj, Object source, long offset) {
        ProtobufInternal.ProtobufList list = getList(obj, offset);
        ProtobufInternal.ProtobufList sourceList = getList(source, offset);
        int size = list.size();
        int sourceSize = sourceList.size();
        if (size > 0 && sourceSize > 0) {
            if (!list.isModifiable()) {
                // The copy is sized for both lists, for example 3 + 2 = 5, so addAll does not need
                // to grow it.
                list = list.mutableCopyWithCapacity(sourceSize + size);
            }
            list.addAll(sourceList);
        }
        // If the target list is empty, the source's list object itself is stored into obj, so both
        // objects share it. If only the source is empty, the target keeps its own list.
        if (size > 0) {
            sourceList = list;
        }
        UnsafeUtil.putObject(obj, offset, sourceList);
    }

    @Override // ListFieldSchema
    public final void makeImmutableListAt(Object obj, long offset) {
        getList(obj, offset).makeImmutable();
    }

    @Override // ListFieldSchema
    public final List mutableListAt(Object obj, long offset) {
        ProtobufInternal.ProtobufList list = getList(obj, offset);
        if (!list.isModifiable()) {
            int size = list.size();
            // An unmodifiable empty list is replaced by a copy with capacity 10, and one of size 4
            // by a copy with capacity 8. The copy is written back so later calls get it directly.
            ProtobufInternal.ProtobufList copy = list.mutableCopyWithCapacity(size == 0 ? 10 : size * 2);
            UnsafeUtil.putObject(obj, offset, copy);
            return copy;
        }
        return list;
    }
}
