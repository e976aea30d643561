package com.ca.usm.plugins.apis;

import java.util.List;

/**
 * Key-value cache a plugin gets from the host (see CacheServiceProvider).
 */
public interface CacheService {

  boolean containsKey(Object key);

  void put(Object key, Object value);

  <X> X get(Object key);

  void remove(Object key);

  int getSize();

  List<?> getKeys();
}
