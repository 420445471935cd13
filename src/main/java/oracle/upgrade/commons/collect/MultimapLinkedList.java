/*
 * Multimap on one linked list of entries, so every view keeps the order in which the entries were
 * put, across keys too. The views are copies, not live.
 */
package oracle.upgrade.commons.collect;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MultimapLinkedList<K, V> implements Multimap<K, V> {

    /**
     * Entries of every key share one list in put order; a repeated key-value pair stays as
     * separate entries.
     */
    private final LinkedList<Map.Entry<K, V>> entries = new LinkedList<>();

    MultimapLinkedList() {
    }

    public static <K, V> MultimapLinkedList<K, V> create() {
        return new MultimapLinkedList<>();
    }

    @Override
    public void put(K key, V value) {
        // SimpleImmutableEntry makes setValue throw, so an entry handed out by entries() cannot
        // change a value held here.
        entries.add(new AbstractMap.SimpleImmutableEntry<>(key, value));
    }

    @Override
    public boolean remove(K key, V value) {
        // Linear scan where Objects.equals lets null keys and values match; only the earliest
        // match goes, so after put(k, v) twice one remove(k, v) leaves one.
        Iterator<Map.Entry<K, V>> it = entries.iterator();
        while (it.hasNext()) {
            Map.Entry<K, V> e = it.next();
            if (Objects.equals(e.getKey(), key) && Objects.equals(e.getValue(), value)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<K> keySet() {
        // LinkedHashSet drops repeats but keeps first-put order: puts under a, b, a give [a, b].
        Set<K> keys = new LinkedHashSet<>();
        entries.forEach(e -> keys.add(e.getKey()));
        return keys;
    }

    @Override
    public List<V> values(K key) {
        // Walks every entry on each call; an unknown key gives a new empty list.
        List<V> values = new ArrayList<>();
        for (Map.Entry<K, V> e : entries) {
            if (Objects.equals(e.getKey(), key)) {
                values.add(e.getValue());
            }
        }
        return values;
    }

    @Override
    public Collection<Map.Entry<K, V>> entries() {
        // A copy holding the same entries, so later puts and removes do not show in it.
        return new ArrayList<>(entries);
    }
}
