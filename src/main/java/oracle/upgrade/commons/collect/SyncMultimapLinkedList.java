/*
 * Thread-safe MultimapLinkedList: worker threads put and remove while a monitor reads. Every method
 * holds the lock, and the views are copies, so reading never sees a change half done.
 */
package oracle.upgrade.commons.collect;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncMultimapLinkedList<K, V> implements Multimap<K, V> {

    private final MultimapLinkedList<K, V> map = MultimapLinkedList.create();

    private SyncMultimapLinkedList() {
    }

    public static <K, V> SyncMultimapLinkedList<K, V> create() {
        return new SyncMultimapLinkedList<>();
    }

    @Override
    public synchronized void put(K key, V value) {
        map.put(key, value);
    }

    @Override
    public synchronized boolean remove(K key, V value) {
        return map.remove(key, value);
    }

    @Override
    public synchronized Set<K> keySet() {
        return map.keySet();
    }

    @Override
    public synchronized List<V> values(K key) {
        return map.values(key);
    }

    @Override
    public synchronized Collection<Map.Entry<K, V>> entries() {
        return map.entries();
    }
}
