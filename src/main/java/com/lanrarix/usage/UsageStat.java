/*
 * Plain holder for one usage statistic: its name, its value, and the year and month it belongs to,
 * with no checks on any field.
 */
package com.lanrarix.usage;

public class UsageStat
{
  private String stat;
  private long value;
  private int year;
  private int month;

  public String getStat()
  {
    return stat;
  }

  public void setStat(String stat)
  {
    this.stat = stat;
  }

  public long getValue()
  {
    return value;
  }

  public void setValue(long value)
  {
    this.value = value;
  }

  public int getYear()
  {
    return year;
  }

  public void setYear(int year)
  {
    this.year = year;
  }

  public int getMonth()
  {
    return month;
  }

  public void setMonth(int month)
  {
    this.month = month;
  }
}
