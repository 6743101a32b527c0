package com.lanrarix.usage;

/**
 * One usage figure held in memory: a base value read from the store, and what has been added to it
 * since, committed or pending.
 */
interface Counter
{
  void reset(long baseValue);

  void commit();

  void add(long delta);

  long getBaseValue();

  long getTotal();

  long getPending();

  boolean hasPending();
}
