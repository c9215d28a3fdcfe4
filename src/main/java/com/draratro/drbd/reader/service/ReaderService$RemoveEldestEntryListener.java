package com.draratro.drbd.reader.service;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * RemoveEldestEntryListener
 * Listen for removeEldestEntry callback from ReaderService cache implementation.
 */
interface ReaderService$RemoveEldestEntryListener
{
  /**
   * The client-side event handler routine.
   * @param  map the Map that contains the eldest entry for possible removal.
   * @param  eldest_entry the collection's current insertion-ordered eldest entry.
   * @return  true if the eldest entry should be removed from the map; false if it should be retained.
   */
  public boolean onRemoveEldestEntryEvent(LinkedHashMap  map,
    Map.Entry  eldest_entry);

} // end interface RemoveEldestEntryListener
