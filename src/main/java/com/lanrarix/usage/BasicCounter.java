package com.lanrarix.usage;

/**
 * Implements the normal counter behaviour in which the total value is simply
 * set to the new value passed in to it. There is no "holding" of a previous
 * count to determine a net change - you could think of it as always being a
 * positive amount.
 * 
 */
class BasicCounter implements Counter
{
  private long lastValue;
  private long committedValue;
  private long total;

  @Override
  public void reset(long baseValue)
  {
    lastValue = baseValue;
    // The counter rebases only when nothing is pending. Otherwise an uncommitted total survives a
    // reset and only the base value changes.
    if (committedValue == total)
    {
      // no time window in which the incoming value is not included.
      total = baseValue;
      committedValue = baseValue;
    }
  }

  @Override
  public void commit()
  {
    committedValue = total;
  }

  @Override
  public void add(long value)
  {
    // This replaces rather than adds: add(5) then add(3) leaves a total of 3.
    total = value;
  }

  @Override
  public long getBaseValue()
  {
    return lastValue;
  }

  @Override
  public long getTotal()
  {
    return total;
  }

  @Override
  public long getPending()
  {
    return total;
  }

  @Override
  public boolean hasPending()
  {
    return total != committedValue;
  }
}
