/*
 * Generic mapping contract: store, look up and remove a mapped value by key.
 */
package com.pelvitec.Z7.service.eas.dao;

public interface IKeyMap<K, V> {

    public void put(K key, V value);

    public V getMappedKey(K key);

    public V remove(K key);
}
