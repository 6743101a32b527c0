/*
 * Loads a user's payment plan, together with the per-user hard-limit flags, in a single joined
 * query and wraps both in a ProductPlan.
 */
package com.lanrarix.billing.plan;

import com.lanrarix.service.data.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a user's plan (user_payment_plans joined to payment_plans).
 */
public class ProductPlanLookup
{
  /**
   * @return the user's plan, or null when the user has none
   */
  public static ProductPlan forUser(long userId)
  {
    try (Connection con = Database.getConnection();
        PreparedStatement ps = con.prepareStatement("select pp.*, upp.page_hard_limit_reached, "
            + "upp.document_hard_limit_reached, upp.email_hard_limit_reached from user_payment_plans upp, "
            + "payment_plans pp where upp.payment_plan_id = pp.id and upp.user_id = ?"))
    {
      ps.setLong(1, userId);
      try (ResultSet rs = ps.executeQuery())
      {
        // No joined row means the user has no plan row, or the row points at no plan. If several
        // rows match, only the first is used.
        if (!rs.next())
        {
          return null;
        }
        // The limit columns are read as numbers, and any non-zero value counts as reached, so 1
        // and 2 both give true.
        return new ProductPlan(new PaymentPlan(rs), rs.getLong("page_hard_limit_reached") != 0,
            rs.getLong("document_hard_limit_reached") != 0, rs.getLong("email_hard_limit_reached") != 0);
      }
    }
    catch (SQLException e)
    {
      // SQL errors become unchecked, so callers cannot tell a database failure from a missing plan
      // except by the exception.
      throw new IllegalStateException("Unable to read the plan of user " + userId, e);
    }
  }

  /**
   * Same result as forUser.
   */
  public static ProductPlan findPlan(long userId)
  {
    return forUser(userId);
  }
}
