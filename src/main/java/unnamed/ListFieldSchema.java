package unnamed;

import java.util.List;

/**
 * Operations on a repeated field of a message, found at a field offset.
 */
public interface ListFieldSchema {
    void mergeListsAt(Object obj, Object source, long offset);

    void makeImmutableListAt(Object obj, long offset);

    List mutableListAt(Object obj, long offset);
}
