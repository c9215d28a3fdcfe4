/*
 * A LinkedHashMap kept in insertion order that delegates eviction to a listener. After each put,
 * LinkedHashMap calls removeEldestEntry, and the oldest entry is dropped when the listener returns
 * true. Without a listener, nothing is ever evicted.
 */
package com.draratro.drbd.reader.service;

import java.util.LinkedHashMap;
import java.util.Map;

// Extending  LinkedHashMap  allows   us  to   override  its
// removeEldestEntry() method.
class ReaderService$DownloadNotificationCache
extends LinkedHashMap
{
  final ReaderService  service;
  private ReaderService$RemoveEldestEntryListener remove_eldest_entry_listener
  = null;
  private int max_size = 0;
  public ReaderService$DownloadNotificationCache(
    ReaderService service,
    ReaderService$RemoveEldestEntryListener remove_listener, int maxsize)
  {
    // The initial capacity is one more than the limit; only the listener's answer decides
    // eviction, not the capacity.
    super(maxsize+1);
    this.service = service;
    remove_eldest_entry_listener = remove_listener;
    max_size = maxsize;
  }
  
  @Override
  protected boolean removeEldestEntry(Map.Entry eldest_entry)
  {
    // Call the client-provided event listener (if any):
    if (remove_eldest_entry_listener != null) {
      return remove_eldest_entry_listener.onRemoveEldestEntryEvent(this, eldest_entry);
    }
    return false;  // default behavior
  }
} // end class ReaderService$DownloadNotificationCache
