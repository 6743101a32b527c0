/*
 * Stamps flag columns on user_payment_plans rows with a timestamp when a plan nears its end date
 * or when the current month's usage passes a plan limit. A container timer calls scheduledUpdate,
 * which works out the time, year and one-based month and passes them, with two system-property
 * settings, to updateLimitFlags. That method runs ten UPDATE statements on one connection in
 * order: the end-date warning, then hard, soft and warning checks for documents, pages and emails.
 * Each flag is written only while it is still 0, so a row keeps the time it was first stamped.
 */
package com.lanrarix.billing.plan;

import com.lanrarix.service.data.Database;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;

import javax.annotation.Resource;
import javax.ejb.EJBContext;
import javax.ejb.Schedule;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * With REQUIRED, each business call runs in a container transaction. scheduledUpdate's direct call
 * to updateLimitFlags runs inside that same transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class PlanLimitUpdater
{
  private static final Logger logger = LogManager.getLogger(PlanLimitUpdater.class);

  /**
   * Injected by the container and used only to mark the current transaction rollback-only when an
   * update fails.
   */
  @Resource
  private EJBContext ejbContext;

  /**
   * Run by the container's timer: stamps the plans from this month's usage. The expiry trigger
   * (plan.expiryTriggerMillis, default 7 days) and the soft limit factor (plan.softLimitFactor,
   * default 0.8) are settings. A failure rolls every update back and waits for the next run.
   */
  @Schedule(hour = "*", minute = "*/15", persistent = false)
  public void scheduledUpdate()
  {
    // Calendar.MONTH is zero-based, hence the +1 below: January is passed as 1, the form the SQL
    // compares with user_stats.month.
    Calendar now = Calendar.getInstance();
    try
    {
      // Long.getLong returns the default when the property is absent or not a valid long; 7 days
      // is 604,800,000 ms. Float.parseFloat has no such fallback, and only SQLException is caught
      // below.
      updateLimitFlags(now.getTimeInMillis(), now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
          Long.getLong("plan.expiryTriggerMillis", 7L * 24 * 60 * 60 * 1000),
          Float.parseFloat(System.getProperty("plan.softLimitFactor", "0.8")));
    }
    catch (SQLException e)
    {
      // Logged and not rethrown, so the timer method returns normally.
      logger.error("Plan limit flags not updated", e);
    }
  }

  // Stamps user plans with the given timestamp where the plan is about to expire
  // or the month's usage has passed a limit (or the warning fraction of a soft limit).
  public void updateLimitFlags(
          long timestamp, long year, long month, long expiryTriggerMilliSeconds,
          float softLimitFactor) throws SQLException
  {
    // The connection serves every statement and is closed in finally whatever the outcome.
    Connection con = Database.getConnection();
    Statement stmt = null;
    try
    {
      stmt = con.createStatement();
      StringBuilder sql = new StringBuilder();
      // Stamps rows not yet warned whose end_date is before now plus the trigger, which includes
      // end dates already past. For example, at timestamp T with the default trigger, any end_date
      // below T + 604,800,000 matches. A null end_date never matches.
      sql.append("update user_payment_plans set end_date_warned=").append(timestamp);
      sql.append(" where end_date_warned = 0 and end_date is not null and end_date < ");
      sql.append(timestamp + expiryTriggerMilliSeconds);
      stmt.executeUpdate(sql.toString());

      // Empties the builder so that each statement is built from scratch.
      sql.setLength(0);
      // ifnull counts a user with no COUNT_DOCUMENTS row for this year and month as 0, and != -1
      // leaves unlimited plans out. Usage must strictly exceed the limit: 100 documents against a
      // limit of 100 is not stamped.
      sql.append("update user_payment_plans upp, payment_plans pp set upp.document_hard_limit_reached=");
      sql.append(timestamp);
      sql.append(" where upp.payment_plan_id = pp.id and pp.document_hard_limit != -1 and ");
      sql.append("upp.document_hard_limit_reached = 0 and ifnull((select value from user_stats where user_id = upp.user_id and stat='COUNT_DOCUMENTS' ");
      sql.append("and year=");
      sql.append(year);
      sql.append(" and month=");
      sql.append(month);
      sql.append("), 0) > pp.document_hard_limit");
      stmt.executeUpdate(sql.toString());

      sql.setLength(0);
      // Runs after the hard-limit update because its hard_limit_reached = 0 test then skips rows
      // stamped a moment ago. A user past both limits in one run gets only the hard flag.
      sql.append("update user_payment_plans upp, payment_plans pp set upp.document_soft_limit_reached=");
      sql.append(timestamp);
      sql.append(" where upp.payment_plan_id = pp.id and pp.document_soft_limit != -1 and ");
      sql.append("upp.document_hard_limit_reached = 0 and upp.document_soft_limit_reached = 0 and ifnull((select value from user_stats where user_id = upp.user_id and stat='COUNT_DOCUMENTS' ");
      sql.append("and year=");
      sql.append(year);
      sql.append(" and month=");
      sql.append(month);
      sql.append("), 0) > pp.document_soft_limit");
      stmt.executeUpdate(sql.toString());

      sql.setLength(0);
      // The threshold is the soft limit times softLimitFactor, appended as text. With a limit of
      // 1000 and a factor of 0.8, usage of 850 passes 850 > 800 and is stamped warned. Usage of
      // 1001 was already stamped soft-reached in the step before, so it is skipped here.
      sql.append("update user_payment_plans upp, payment_plans pp set upp.document_soft_limit_warned=");
      sql.append(timestamp);
      sql.append(" where upp.payment_plan_id = pp.id and pp.document_soft_limit != -1 and ");
      sql.append("upp.document_hard_limit_reached = 0 and upp.document_soft_limit_reached = 0 and upp.document_soft_limit_warned = 0 and ifnull((select value from user_stats where user_id = upp.user_id and stat='COUNT_DOCUMENTS' ");
      sql.append("and year=");
      sql.append(year);
      sql.append(" and month=");
      sql.append(month);
      sql.append("), 0) > (pp.document_soft_limit * ");
      sql.append(softLimitFactor);
      sql.append(")");
      stmt.executeUpdate(sql.toString());

      // Update Page provisioning status.....
      sql.setLength(0);
      // Page checks repeat the document sequence against COUNT_PAGES and the page limits, in the
      // same hard, soft, warned order.
      sql.append("update user_payment_plans upp, payment_plans pp set upp.page_hard_limit_reached=");
      sql.append(timestamp);
      sql.append(" where upp.payment_plan_id = pp.id and pp.page_hard_limit != -1 and ");
      sql.append("upp.page_hard_limit_reached = 0 and ifnull((select value from user_stats where user_id = upp.user_id and stat='COUNT_PAGES' ");
      sql.append("and year=");
      sql.append(year);
      sql.append(" and month=");
      sql.append(month);
      sql.append("), 0) > pp.page_hard_limit");
      stmt.executeUpdate(sql.toString());

      sql.setLength(0);
      sql.append("update user_payment_plans upp, payment_plans pp set upp.page_soft_limit_reached=");
      sql.append(timestamp);
      sql.append(" where upp.payment_plan_id = pp.id and pp.page_soft_limit != -1 and ");
      sql.append("upp.page_hard_limit_reached = 0 and upp.page_soft_limit_reached = 0 and ifnull((select value from user_stats where user_id = upp.user_id and stat='COUNT_PAGES' ");
      sql.append("and year=");
      sql.append(year);
      sql.append(" and month=");
      sql.append(month);
      sql.append("), 0) > pp.page_soft_limit");
      stmt.executeUpdate(sql.toString());

      sql.setLength(0);
      sql.append("update user_payment_plans upp, payment_plans pp set upp.page_soft_limit_warned=");
      sql.append(timestamp);
      sql.append(" where upp.payment_plan_id = pp.id and pp.page_soft_limit != -1 and ");
      sql.append("upp.page_hard_limit_reached = 0 and upp.page_soft_limit_reached = 0 and upp.page_soft_limit_warned = 0 and ifnull((select value from user_stats where user_id = upp.user_id and stat='COUNT_PAGES' ");
      sql.append("and year=");
      sql.append(year);
      sql.append(" and month=");
      sql.append(month);
      sql.append("), 0) > (pp.page_soft_limit * ");
      sql.append(softLimitFactor);
      sql.append(")");
      stmt.executeUpdate(sql.toString());

      // Update Email provisioning status.....
      sql.setLength(0);
      // Email checks follow the same order against COUNT_EMAILS and the email limits.
      sql.append("update user_payment_plans upp, payment_plans pp set upp.email_hard_limit_reached=");
      sql.append(timestamp);
      sql.append(" where upp.payment_plan_id = pp.id and pp.email_hard_limit != -1 and ");
      sql.append("upp.email_hard_limit_reached = 0 and ifnull((select value from user_stats where user_id = upp.user_id and stat='COUNT_EMAILS' ");
      sql.append("and year=");
      sql.append(year);
      sql.append(" and month=");
      sql.append(month);
      sql.append("), 0) > pp.email_hard_limit");
      stmt.executeUpdate(sql.toString());

      sql.setLength(0);
      sql.append("update user_payment_plans upp, payment_plans pp set upp.email_soft_limit_reached=");
      sql.append(timestamp);
      sql.append(" where upp.payment_plan_id = pp.id and pp.email_soft_limit != -1 and ");
      sql.append("upp.email_hard_limit_reached = 0 and upp.email_soft_limit_reached = 0 and ifnull((select value from user_stats where user_id = upp.user_id and stat='COUNT_EMAILS' ");
      sql.append("and year=");
      sql.append(year);
      sql.append(" and month=");
      sql.append(month);
      sql.append("), 0) > pp.email_soft_limit");
      stmt.executeUpdate(sql.toString());

      sql.setLength(0);
      sql.append("update user_payment_plans upp, payment_plans pp set upp.email_soft_limit_warned=");
      sql.append(timestamp);
      sql.append(" where upp.payment_plan_id = pp.id and pp.email_soft_limit != -1 and ");
      sql.append("upp.email_hard_limit_reached = 0 and upp.email_soft_limit_reached = 0 and upp.email_soft_limit_warned = 0 and ifnull((select value from user_stats where user_id = upp.user_id and stat='COUNT_EMAILS' ");
      sql.append("and year=");
      sql.append(year);
      sql.append(" and month=");
      sql.append(month);
      sql.append("), 0) > (pp.email_soft_limit * ");
      sql.append(softLimitFactor);
      sql.append(")");
      stmt.executeUpdate(sql.toString());
    }
    catch (SQLException e)
    {
      // Marks the container transaction rollback-only so the container will not commit it, then
      // rethrows the same exception.
      logger.error("Rolling back transaction", e);
      ejbContext.setRollbackOnly();
      throw e;
    }
    finally
    {
      // Runs on both success and failure, so the statement is always closed and the connection
      // returned.
      if (stmt != null)
      {
        stmt.close();
      }
      con.close();
    }
  }
}
