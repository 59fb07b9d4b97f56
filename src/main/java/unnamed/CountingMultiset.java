/*
 * Counts occurrences of items while keeping a list of every added item and a set of the distinct
 * ones, all changed under one lock. Writers never edit the list or set in place; they build copies
 * and swap in unmodifiable wrappers. A set returned by getDistinct or an iterator taken earlier
 * therefore keeps showing the old snapshot. The counts map holds only items whose count is at
 * least 1.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CountingMultiset implements Iterable{

    public final Map counts;

    public final Object lock = new Object();

    public Set distinctItems;

    public List items;

    public CountingMultiset() {
        this.counts = new HashMap();
        this.distinctItems = Collections.emptySet();
        this.items = Collections.emptyList();
    }

    public final void add(Object item) {
        synchronized (this.lock) {
            ArrayList arrayList = new ArrayList(this.items);
            arrayList.add(item);
            this.items = Collections.unmodifiableList(arrayList);
            Integer count = (Integer) this.counts.get(item);
            if (count == null) {
                HashSet hashSet = new HashSet(this.distinctItems);
                hashSet.add(item);
                this.distinctItems = Collections.unmodifiableSet(hashSet);
            }
            // Adding "a" twice: the first call finds no count, puts "a" into the distinct set and
            // stores 1; the second finds 1 and stores 2.
            this.counts.put(item, count != null ? count + 1 : 1);
        }
    }

    public final int getCount(Object item) {
        synchronized (this.lock) {
            if (this.counts.containsKey(item)) {
                return (Integer) this.counts.get(item);
            }
            return 0;
        }
    }

    public final Set getDistinct() {
        synchronized (this.lock) {
            return this.distinctItems;
        }
    }

    public final void remove(Object item) {
        synchronized (this.lock) {
            Integer count = (Integer) this.counts.get(item);
            if (count == null) {
                // Removing an item that was never added, or is already gone, leaves the list, set
                // and counts unchanged.
                return;
            }
            ArrayList arrayList = new ArrayList(this.items);
            // ArrayList.remove(Object) drops only the first equal occurrence, so the list loses
            // exactly one copy, matching the decrement below.
            arrayList.remove(item);
            this.items = Collections.unmodifiableList(arrayList);
            // At count 1 the key is removed, not set to 0, so getCount falls back to 0 through
            // containsKey and the item leaves the distinct set.
            if (count == 1) {
                this.counts.remove(item);
                HashSet hashSet = new HashSet(this.distinctItems);
                hashSet.remove(item);
                this.distinctItems = Collections.unmodifiableSet(hashSet);
            } else {
                this.counts.put(item, count - 1);
            }
        }
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        synchronized (this.lock) {
            // The iterator walks the unmodifiable snapshot current at this moment: later adds and
            // removes are not seen, and its remove is unsupported.
            return this.items.iterator();
        }
    }
}
