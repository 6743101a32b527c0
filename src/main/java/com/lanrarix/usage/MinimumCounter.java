package com.lanrarix.usage;

/**
 * Implements a counter that returns the minimum ever such amount that a value
 * has been reset to. The "total" value will be the minimum such value since the
 * counter was created.
 * 
 */
class MinimumCounter implements Counter
{
  private long lastValue;
  private long committedValue;
  private long minimum;

  /**
   * Starting at MAX_VALUE means the first reset or add always becomes the minimum.
   */
  public MinimumCounter()
  {
    lastValue = Long.MAX_VALUE;
    committedValue = Long.MAX_VALUE;
    minimum = Long.MAX_VALUE;
  }

  @Override
  public void reset(long baseValue)
  {
    lastValue = baseValue;
    if (baseValue < minimum)
    {
      minimum = baseValue;
      committedValue = baseValue;
    }
    else
    {
      // A higher reset leaves the minimum unchanged and reports it as the base: with minimum 5,
      // reset(9) gives a base of 5.
      lastValue = minimum;
    }
  }

  @Override
  public void commit()
  {
    committedValue = minimum;
  }

  @Override
  public void add(long value)
  {
    // The argument is a candidate value, not a change to apply.
    if (value < minimum)
    {
      minimum = value;
    }
  }

  @Override
  public long getBaseValue()
  {
    return lastValue;
  }

  @Override
  public long getTotal()
  {
    return minimum;
  }

  @Override
  public long getPending()
  {
    return minimum;
  }

  @Override
  public boolean hasPending()
  {
    return minimum != committedValue;
  }
}
