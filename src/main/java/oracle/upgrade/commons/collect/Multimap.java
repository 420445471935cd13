/*
 * A map that holds several values per key.
 */
package oracle.upgrade.commons.collect;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Multimap<K, V> {

    /**
     * Adds the value under the key, after the values already there.
     */
    void put(K key, V value);

    /**
     * Removes the first entry with this key and value.
     *
     * @return true when an entry was removed
     */
    boolean remove(K key, V value);

    /**
     * @return the keys, in the order they were first put
     */
    Set<K> keySet();

    /**
     * @return the values of the key in the order they were put; empty for an unknown key
     */
    List<V> values(K key);

    /**
     * @return every entry in the order it was put
     */
    Collection<Map.Entry<K, V>> entries();
}
