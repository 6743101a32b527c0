package com.lanrarix.usage;

import com.lanrarix.service.data.Database;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.WebServerContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Usage figures per user, kept in memory and, in cloud mode, written to user_stats for the
 * current year and month on each flush. Counts and totals are summed, recorded values keep their
 * minimum, timestamps and *_LAST figures keep the latest value set.
 */
public class UsageStatistics
{
  private static final Logger logger = LogManager.getLogger(UsageStatistics.class);

  private static final String UPSERT = "insert into user_stats (user_id, stat, year, month, value) values (?, ?, ?, ?, ?) "
      + "on duplicate key update value = ";

  private static final Map<String, Counter> counters = new ConcurrentHashMap<String, Counter>();
  private static ScheduledExecutorService flusher;

  private static Counter counter(long userId, String key, Class<? extends Counter> kind)
  {
    return counters.computeIfAbsent(userId + "\t" + key, k -> {
      if (kind == BasicCounter.class)
      {
        return new BasicCounter();
      }
      return kind == MinimumCounter.class ? new MinimumCounter() : new SynchronizedCounter();
    });
  }

  private static void apply(long userId, String key, Class<? extends Counter> kind, long value)
  {
    Counter counter = counter(userId, key, kind);
    synchronized (counter)
    {
      counter.add(value);
    }
  }

  /** Adds to a count; a figure that keeps its last value takes the value given. */
  public static void increment(long userId, String key, long delta)
  {
    apply(userId, key, UsageMetrics.keepsLast(key) ? BasicCounter.class : SynchronizedCounter.class, delta);
  }

  /** Adds to a total. */
  public static void accumulate(long userId, String key, long amount)
  {
    apply(userId, key, SynchronizedCounter.class, amount);
  }

  public static void add(long userId, String key, long amount)
  {
    accumulate(userId, key, amount);
  }

  /** Records a value; the figure keeps the smallest one. */
  public static void record(long userId, String key, long value)
  {
    apply(userId, key, MinimumCounter.class, value);
  }

  /** Sets the figure to the given time. */
  public static void setTimestamp(long userId, String key, long time)
  {
    apply(userId, key, BasicCounter.class, time);
  }

  /**
   * @return this month's stored figure plus what is pending in memory
   */
  public static long getUsage(long userId, String key)
  {
    Counter counter = counter(userId, key, SynchronizedCounter.class);
    synchronized (counter)
    {
      if (WebServerContext.isCloud())
      {
        counter.reset(readStored(userId, key));
      }
      return counter.getTotal();
    }
  }

  private static long readStored(long userId, String key)
  {
    LocalDate now = LocalDate.now();
    try (Connection con = Database.getConnection();
        PreparedStatement ps = con.prepareStatement(
            "select value from user_stats where user_id = ? and stat = ? and year = ? and month = ?"))
    {
      ps.setLong(1, userId);
      ps.setString(2, key);
      ps.setInt(3, now.getYear());
      ps.setInt(4, now.getMonthValue());
      try (ResultSet rs = ps.executeQuery())
      {
        return rs.next() ? rs.getLong(1) : 0;
      }
    }
    catch (SQLException e)
    {
      throw new IllegalStateException("Unable to read usage", e);
    }
  }

  /**
   * Writes every pending figure to user_stats (cloud mode only).
   */
  public static synchronized void flush()
  {
    if (!WebServerContext.isCloud())
    {
      return;
    }
    LocalDate now = LocalDate.now();
    try (Connection con = Database.getConnection())
    {
      for (Map.Entry<String, Counter> entry : counters.entrySet())
      {
        Counter counter = entry.getValue();
        synchronized (counter)
        {
          if (!counter.hasPending())
          {
            continue;
          }
          String sql = UPSERT + "value + values(value)";
          long value = counter.getPending();
          if (counter instanceof BasicCounter)
          {
            sql = UPSERT + "values(value)";
            value = counter.getTotal();
          }
          else if (counter instanceof MinimumCounter)
          {
            sql = UPSERT + "least(value, values(value))";
            value = counter.getTotal();
          }
          String[] userAndKey = entry.getKey().split("\t", 2);
          try (PreparedStatement ps = con.prepareStatement(sql))
          {
            ps.setLong(1, Long.parseLong(userAndKey[0]));
            ps.setString(2, userAndKey[1]);
            ps.setInt(3, now.getYear());
            ps.setInt(4, now.getMonthValue());
            ps.setLong(5, value);
            ps.executeUpdate();
          }
          counter.commit();
        }
      }
    }
    catch (SQLException e)
    {
      logger.error("Unable to write usage statistics", e);
    }
  }

  /**
   * Flushes every periodSeconds until stop.
   */
  public static synchronized void start(long periodSeconds)
  {
    if (flusher == null)
    {
      flusher = Executors.newSingleThreadScheduledExecutor();
      flusher.scheduleAtFixedRate(UsageStatistics::flush, periodSeconds, periodSeconds, TimeUnit.SECONDS);
    }
  }

  /**
   * Stops the timer and flushes what is pending.
   */
  public static synchronized void stop()
  {
    if (flusher != null)
    {
      flusher.shutdown();
      flusher = null;
    }
    flush();
  }
}
