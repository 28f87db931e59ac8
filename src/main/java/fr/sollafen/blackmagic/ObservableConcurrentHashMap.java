/*
 * A concurrent map that tells registered listeners about a change after the change is applied, on
 * the thread that made it. Events come from the three overridden methods.
 */
package fr.sollafen.blackmagic;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A ConcurrentHashMap that tells its listeners of each put, remove and clear. */
public class ObservableConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {
    public interface OnEventListener<K, V> {
        void onPut(ObservableConcurrentHashMap<K, V> map, K key, V value);

        void onRemove(ObservableConcurrentHashMap<K, V> map, K key, V value);

        void onClear(ObservableConcurrentHashMap<K, V> map);
    }

    /**
     * Copy-on-write, so a listener may add or remove listeners during an event.
     */
    private final transient List<OnEventListener<K, V>> listeners = new CopyOnWriteArrayList<>();

    public void addOnEventListener(OnEventListener<K, V> listener) {
        listeners.add(listener);
    }

    public void remOnEventListener(OnEventListener<K, V> listener) {
        listeners.remove(listener);
    }

    @Override
    public V put(K key, V value) {
        V old = super.put(key, value);
        // onPut fires on every put, even when the value is unchanged.
        for (OnEventListener<K, V> l : listeners) l.onPut(this, key, value);
        return old;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V remove(Object key) {
        V old = super.remove(key);
        // Removing a missing key returns null and fires nothing.
        if (old != null) for (OnEventListener<K, V> l : listeners) l.onRemove(this, (K) key, old);
        return old;
    }

    @Override
    public void clear() {
        super.clear();
        for (OnEventListener<K, V> l : listeners) l.onClear(this);
    }
}
