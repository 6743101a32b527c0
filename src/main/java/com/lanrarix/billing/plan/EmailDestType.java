package com.lanrarix.billing.plan;

/**
 * Where a plan lets rendered documents be e-mailed.
 */
public enum EmailDestType
{
  /** No e-mail at all. */
  NONE,
  /** Only to the account's own address. */
  SELF,
  /** To any address. */
  ANY
}
