// Stand-in for android.support.v4.f.b, the obfuscated name of the support library's ArraySet
// (android.support.v4.util.ArraySet). AudioCacheService uses it only as a Set<String>; this one keeps
// its elements in the platform's android.util.ArraySet.
package android.support.v4.f;

import android.util.ArraySet;

import java.util.AbstractSet;
import java.util.Iterator;

public final class b<E> extends AbstractSet<E> {

    private final ArraySet<E> items = new ArraySet<>();

    public b() {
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
