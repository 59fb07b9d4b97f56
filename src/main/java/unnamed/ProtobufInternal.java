package unnamed;

import java.util.List;
import java.util.RandomAccess;

public final class ProtobufInternal {
    private ProtobufInternal() {
    }

    /**
     * A message's list field: modifiable until makeImmutable is called.
     */
    public interface ProtobufList extends List, RandomAccess {
        void makeImmutable();

        boolean isModifiable();

        ProtobufList mutableCopyWithCapacity(int capacity);
    }
}
