/*
 * Tracks a base value plus added deltas under the object's lock. add collects pending deltas,
 * commit folds them into an accumulated amount, and reset sets a new base and clears only the
 * accumulated part.
 */
package com.lanrarix.usage;

/**
 * A synchronized counter implementation, designed for when updates may occur
 * across threads.
 * 
 */
class SynchronizedCounter implements Counter
{
  private long baseValue;
  private long pendingDelta;
  private long accumulated;

  public SynchronizedCounter()
  {}

  @Override
  public synchronized void reset(long baseValue)
  {
    this.baseValue = baseValue;
    accumulated = 0;
  }

  @Override
  public synchronized void commit()
  {
    accumulated = accumulated + pendingDelta;
    pendingDelta = 0;
  }

  @Override
  public synchronized void add(long delta)
  {
    pendingDelta += delta;
  }

  @Override
  public synchronized long getBaseValue()
  {
    return baseValue;
  }

  @Override
  public synchronized long getTotal()
  {
    // For example, reset(10), add(3), commit(), add(2) gives 10 + 2 + 3 = 15.
    return baseValue + pendingDelta + accumulated;
  }

  @Override
  public synchronized long getPending()
  {
    return pendingDelta;
  }

  @Override
  public synchronized boolean hasPending()
  {
    return pendingDelta != 0;
  }
}
