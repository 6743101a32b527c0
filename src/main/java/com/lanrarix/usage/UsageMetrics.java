package com.lanrarix.usage;

/**
 * The names of the usage figures kept per user and month (the stat column of user_stats).
 */
public class UsageMetrics
{
  // figures the plan limits are checked against
  public static final String COUNT_PAGES = "COUNT_PAGES";
  public static final String COUNT_DOCUMENTS = "COUNT_DOCUMENTS";
  public static final String COUNT_EMAILS = "COUNT_EMAILS";
  /** A sub-account's quota is a number of documents. */
  public static final String RENDER_QUOTA = COUNT_DOCUMENTS;

  // requests
  public static final String RENDERS = "RENDERS";
  public static final String JSON_RENDERS = "JSON_RENDERS";
  public static final String XML_RENDERS = "XML_RENDERS";
  public static final String MULTIPART_RENDERS = "MULTIPART_RENDERS";
  public static final String FORM_RENDERS = "FORM_RENDERS";
  public static final String DATA_SIZE_PEAK = "DATA_SIZE_PEAK";
  public static final String DATA_SIZE_TOTAL = "DATA_SIZE_TOTAL";
  public static final String DATA_SIZE_COUNT = "DATA_SIZE_COUNT";

  // renders
  public static final String TEMPLATE_NAME = "TEMPLATE_NAME";
  public static final String SOURCE_TYPE = "SOURCE_TYPE";
  public static final String DATA_FORMAT = "DATA_FORMAT";
  public static final String CALLER_REFERENCE = "CALLER_REFERENCE";
  public static final String DRAFT_RENDERS = "DRAFT_RENDERS";
  public static final String EMAIL_RENDERS = "EMAIL_RENDERS";
  public static final String SUCCESSFUL_RENDERS = "SUCCESSFUL_RENDERS";
  public static final String SUCCESS_DURATION = "SUCCESS_DURATION";
  public static final String SUCCESS_DURATION_SUM = "SUCCESS_DURATION_SUM";
  public static final String SUCCESS_DURATION_LAST = "SUCCESS_DURATION_LAST";
  public static final String LAST_SUCCESS_TIME = "LAST_SUCCESS_TIME";
  public static final String ERRORS = "ERRORS";
  public static final String TRANSIENT_ERRORS = "TRANSIENT_ERRORS";
  public static final String PERMANENT_ERRORS = "PERMANENT_ERRORS";
  public static final String FAILED_RENDER_ATTEMPTS = "FAILED_RENDER_ATTEMPTS";
  public static final String FAILED_DURATION = "FAILED_DURATION";
  public static final String FAILED_DURATION_SUM = "FAILED_DURATION_SUM";
  public static final String FAILED_DURATION_LAST = "FAILED_DURATION_LAST";

  /**
   * @return whether the figure keeps the value last given rather than a sum
   */
  public static boolean keepsLast(String key)
  {
    return key.equals(SUCCESS_DURATION_LAST) || key.equals(FAILED_DURATION_LAST);
  }

  /**
   * The figure for one value of a category, such as one template name.
   */
  public static String keyFor(String prefix, String value)
  {
    return prefix + ":" + value;
  }

  /**
   * A figure split by a detail, such as the host that served the request.
   */
  public static String withDetail(String key, String detail)
  {
    return key + "[" + detail + "]";
  }
}
