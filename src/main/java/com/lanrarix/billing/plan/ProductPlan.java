package com.lanrarix.billing.plan;

/**
 * A user's payment plan together with the limit stamps PlanLimitUpdater has put on it.
 */
public class ProductPlan
{
  private final PaymentPlan plan;
  private final boolean pageLimitExceeded;
  private final boolean documentLimitExceeded;
  private final boolean emailLimitExceeded;

  public ProductPlan(PaymentPlan plan, boolean pageLimitExceeded, boolean documentLimitExceeded,
      boolean emailLimitExceeded)
  {
    this.plan = plan;
    this.pageLimitExceeded = pageLimitExceeded;
    this.documentLimitExceeded = documentLimitExceeded;
    this.emailLimitExceeded = emailLimitExceeded;
  }

  public boolean isPageLimitExceeded()
  {
    return pageLimitExceeded;
  }

  public boolean isDocumentLimitExceeded()
  {
    return documentLimitExceeded;
  }

  public boolean isEmailLimitExceeded()
  {
    return emailLimitExceeded;
  }

  public boolean isEmailForbidden()
  {
    return plan.getEmailDestType() == EmailDestType.NONE;
  }

  /**
   * @return null when the plan lets the documents go to every recipient, else why not
   */
  public String checkRecipients(String userEmail, String[] recipients)
  {
    if (plan.getEmailDestType() == EmailDestType.SELF)
    {
      for (String recipient : recipients)
      {
        if (!recipient.trim().equalsIgnoreCase(userEmail))
        {
          return "Your plan only permits emailing documents to your own address (" + userEmail + ").";
        }
      }
    }
    return null;
  }

  /**
   * @return the documents a month the plan allows; -1 or 0 for no limit
   */
  public long getQuota()
  {
    return plan.getDocumentHardLimit();
  }
}
