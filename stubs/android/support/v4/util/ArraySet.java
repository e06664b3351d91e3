// Stand-in for android.support.v4.util.ArraySet (Android support library, not served by any registry here).
// AudioCacheService uses it only as a Set<String>; this one keeps its elements in the platform's
// android.util.ArraySet.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {

    /**
     * The platform ArraySet needs API 23, unlike the support one.
     */
    private final android.util.ArraySet<E> items = new android.util.ArraySet<>();

    public ArraySet() {
    }

    @Override
    public boolean add(E e) {
        return items.add(e);
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    @Override
    public boolean remove(Object o) {
        return items.remove(o);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
