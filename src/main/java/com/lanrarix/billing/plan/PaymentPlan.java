/*
 * Holds one payment plan's settings, copied from the current row of a JDBC ResultSet when the
 * object is built: identity, dates, monthly document, page and email limits, storage and template
 * quotas, activation email text and branding. The constructor reads each column with a typed
 * getter or with one of two helpers that turn SQL NULL into a null date or a false flag. The
 * remaining accessors only return or replace field values. The static branding helpers fall back
 * to fixed defaults when there is no plan or no branding value.
 */
package com.lanrarix.billing.plan;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class PaymentPlan
{
  private long planId;
  private String planCode;
  private String planName;
  private String planDescription;
  /**
   * startDate and endDate are null when their columns are SQL NULL; otherwise they are Dates built
   * from the stored epoch milliseconds.
   */
  private Date startDate;
  private Date endDate;
  /**
   * Read with getInt, which returns 0 for SQL NULL, so a missing value and an explicit 0 look the
   * same.
   */
  private int expiresAfterMonths;
  /**
   * accessKeyHidden and userSelectable go through readBoolean, so each is true only when its
   * column holds exactly 1.
   */
  private boolean accessKeyHidden;
  private boolean userSelectable;
  private float lanrarixStorageQuotaGb;
  /**
   * Set true for any nonzero integer in its column, unlike the readBoolean flags; for example, 2
   * gives true here but false there.
   */
  private boolean storeToExternalS3Enabled;
  private int maxTemplates;
  private boolean activationUrlDelimDisabled;
  private String activationEmailSubject;
  private String activationEmailBody;

  private float chargeAmt;
  /**
   * Each soft and hard limit comes from the column of the same name. SQL NULL reads as 0, and
   * PlanLimitUpdater leaves a limit of -1 out of its usage checks.
   */
  private long documentSoftLimit;
  private long documentHardLimit;
  private long pageSoftLimit;
  private long pageHardLimit;
  private long emailSoftLimit;
  private long emailHardLimit;
  private EmailDestType emailDestType;
  private long vendorProductId;
  private String brandingName;
  private String brandingContactDetails;
  private String brandingDescriptionInternal;

  /**
   * Copies the row that rs is currently positioned on. Every column named below must be present,
   * or the matching getter throws SQLException and no plan is built.
   */
  public PaymentPlan(ResultSet rs) throws SQLException
  {
    setPlanId(rs.getLong("id"));
    setPlanCode(rs.getString("code"));
    setPlanName(rs.getString("name"));
    setPlanDescription(rs.getString("description"));
    setStartDate(readDate(rs, "start_date"));
    setEndDate(readDate(rs, "end_date"));
    setExpiresAfterMonths(rs.getInt("expires_after_months"));
    setChargeAmt(rs.getFloat("charge_amt"));
    setDocumentSoftLimit(rs.getLong("document_soft_limit"));
    setDocumentHardLimit(rs.getLong("document_hard_limit"));
    setPageSoftLimit(rs.getLong("page_soft_limit"));
    setPageHardLimit(rs.getLong("page_hard_limit"));
    setEmailSoftLimit(rs.getLong("email_soft_limit"));
    setEmailHardLimit(rs.getLong("email_hard_limit"));
    // Enum.valueOf needs the column text to equal a constant name exactly, case included. SQL NULL
    // throws NullPointerException and unknown text throws IllegalArgumentException.
    setEmailDestType(EmailDestType.valueOf(rs.getString("email_dest_type")));
    setAccessKeyHidden(readBoolean(rs, "access_key_hidden"));
    setUserSelectable(readBoolean(rs, "user_selectable"));
    setVendorProductId(rs.getLong("vendor_product_id"));
    // Assigned directly rather than through the setters, which has the same effect because those
    // setters only store the value.
    brandingName = rs.getString("branding_name");
    brandingContactDetails = rs.getString("branding_contact_details");
    brandingDescriptionInternal = rs.getString("branding_description_internal");
    // The three activation fields have no setters, so they keep the values read here for the
    // object's lifetime.
    activationUrlDelimDisabled = readBoolean(rs, "activation_url_delim_disabled");
    activationEmailSubject = rs.getString("activation_email_subject");
    activationEmailBody = rs.getString("activation_email_body");
    setLanrarixStorageQuotaGb(rs.getFloat("lanrarix_storage_quota_gb"));
    setStoreToExternalS3Enabled(rs.getInt("store_to_external_s3_enabled") != 0);
    setMaxTemplates(rs.getInt("max_templates"));
  }

  /**
   * Maps SQL NULL to false, 1 to true and every other integer to false. wasNull reports on the
   * most recent get, so it must come straight after getInt.
   */
  private boolean readBoolean(ResultSet rs, String field) throws SQLException
  {
    boolean result = false;
    int value = rs.getInt(field);
    if (!rs.wasNull())
    {
      result = value == 1;
    }
    return result;
  }

  /**
   * Needed because getLong returns 0 for SQL NULL, which would otherwise become the epoch instant.
   * With wasNull, NULL gives null, while any stored value, including 0, becomes new Date(value).
   */
  private Date readDate(ResultSet rs, String field) throws SQLException
  {
    Date result = null;
    long value = rs.getLong(field);
    if (!rs.wasNull())
    {
      result = new Date(value);
    }
    return result;
  }

  public long getPlanId()
  {
    return planId;
  }

  public void setPlanId(long planId)
  {
    this.planId = planId;
  }

  public String getPlanCode()
  {
    return planCode;
  }

  public void setPlanCode(String planCode)
  {
    this.planCode = planCode;
  }

  public String getPlanDescription()
  {
    return planDescription;
  }

  public void setPlanDescription(String planDescription)
  {
    this.planDescription = planDescription;
  }

  public Date getStartDate()
  {
    return startDate;
  }

  public void setStartDate(Date startDate)
  {
    this.startDate = startDate;
  }

  public Date getEndDate()
  {
    return endDate;
  }

  public void setEndDate(Date endDate)
  {
    this.endDate = endDate;
  }

  public int getExpiresAfterMonths()
  {
    return expiresAfterMonths;
  }

  public void setExpiresAfterMonths(int expiresAfterMonths)
  {
    this.expiresAfterMonths = expiresAfterMonths;
  }

  public float getChargeAmt()
  {
    return chargeAmt;
  }

  public void setChargeAmt(float chargeAmt)
  {
    this.chargeAmt = chargeAmt;
  }

  public long getDocumentSoftLimit()
  {
    return documentSoftLimit;
  }

  public void setDocumentSoftLimit(long documentSoftLimit)
  {
    this.documentSoftLimit = documentSoftLimit;
  }

  public long getDocumentHardLimit()
  {
    return documentHardLimit;
  }

  public void setDocumentHardLimit(long documentHardLimit)
  {
    this.documentHardLimit = documentHardLimit;
  }

  public long getPageSoftLimit()
  {
    return pageSoftLimit;
  }

  public void setPageSoftLimit(long pageSoftLimit)
  {
    this.pageSoftLimit = pageSoftLimit;
  }

  public long getPageHardLimit()
  {
    return pageHardLimit;
  }

  public void setPageHardLimit(long pageHardLimit)
  {
    this.pageHardLimit = pageHardLimit;
  }

  public long getEmailSoftLimit()
  {
    return emailSoftLimit;
  }

  public void setEmailSoftLimit(long emailSoftLimit)
  {
    this.emailSoftLimit = emailSoftLimit;
  }

  public long getEmailHardLimit()
  {
    return emailHardLimit;
  }

  public void setEmailHardLimit(long emailHardLimit)
  {
    this.emailHardLimit = emailHardLimit;
  }

  public EmailDestType getEmailDestType()
  {
    return emailDestType;
  }

  public void setEmailDestType(EmailDestType emailDestType)
  {
    this.emailDestType = emailDestType;
  }

  public boolean isAccessKeyHidden()
  {
    return accessKeyHidden;
  }

  public void setAccessKeyHidden(boolean accessKeyHidden)
  {
    this.accessKeyHidden = accessKeyHidden;
  }

  public boolean isUserSelectable()
  {
    return userSelectable;
  }

  public void setUserSelectable(boolean userSelectable)
  {
    this.userSelectable = userSelectable;
  }

  public String getBrandingName()
  {
    return brandingName;
  }

  public void setBrandingName(String brandingName)
  {
    this.brandingName = brandingName;
  }

  public String getBrandingContactDetails()
  {
    return brandingContactDetails;
  }

  public void setBrandingContactDetails(String brandingContactDetails)
  {
    this.brandingContactDetails = brandingContactDetails;
  }

  public String getBrandingDescriptionInternal()
  {
    return brandingDescriptionInternal;
  }

  public void setBrandingDescriptionInternal(String brandingDescriptionInternal)
  {
    this.brandingDescriptionInternal = brandingDescriptionInternal;
  }

  public long getVendorProductId()
  {
    return vendorProductId;
  }

  public void setVendorProductId(long vendorProductId)
  {
    this.vendorProductId = vendorProductId;
  }

  public String getPlanName()
  {
    return planName;
  }

  public void setPlanName(String planName)
  {
    this.planName = planName;
  }

  public boolean isActivationUrlDelimDisabled()
  {
    return activationUrlDelimDisabled;
  }

  public String getActivationEmailSubject()
  {
    return activationEmailSubject;
  }

  public String getActivationEmailBody()
  {
    return activationEmailBody;
  }

  public float getLanrarixStorageQuotaGb()
  {
    return lanrarixStorageQuotaGb;
  }

  public void setLanrarixStorageQuotaGb(float lanrarixStorageQuotaGb)
  {
    this.lanrarixStorageQuotaGb = lanrarixStorageQuotaGb;
  }

  public boolean isStoreToExternalS3Enabled()
  {
    return storeToExternalS3Enabled;
  }

  public void setStoreToExternalS3Enabled(boolean storeToExternalS3Enabled)
  {
    this.storeToExternalS3Enabled = storeToExternalS3Enabled;
  }

  public int getMaxTemplates()
  {
    return maxTemplates;
  }

  public void setMaxTemplates(int maxTemplates)
  {
    this.maxTemplates = maxTemplates;
  }

  /**
   * Delegates to the static helper with this plan, so the result is either the branding name or
   * the fixed default, never null.
   */
  public String getBrandingNameOrDefault()
  {
    return brandingNameOrDefault(this);
  }

  public String getBrandingUrlOrDefault()
  {
    return brandingUrlOrDefault(this);
  }

  /**
   * A null plan, a null name and an empty name all fall back to the fixed default. Any other
   * string, even one that is only whitespace, is returned unchanged.
   */
  public static String brandingNameOrDefault(PaymentPlan usersPlan)
  {
    String name = "Example Document Platform";
    if (usersPlan != null)
    {
      if (usersPlan.getBrandingName() != null && !usersPlan.getBrandingName().isEmpty())
      {
        name = usersPlan.getBrandingName();
      }
    }
    return name;
  }

  /**
   * Uses the same fallback rule as brandingNameOrDefault, applied to the branding contact details,
   * so whatever text that column holds is returned.
   */
  public static String brandingUrlOrDefault(PaymentPlan usersPlan)
  {
    String name = "http://www.vendor.example";
    if (usersPlan != null)
    {
      if (usersPlan.getBrandingContactDetails() != null && !usersPlan.getBrandingContactDetails().isEmpty())
      {
        name = usersPlan.getBrandingContactDetails();
      }
    }
    return name;
  }
}
