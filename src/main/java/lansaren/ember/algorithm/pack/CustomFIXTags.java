/*
 * Holds integer tag numbers for custom FIX fields, grouped as order-related keys plus a
 * counterparty key. All values fall in the 5000 to 9999 range the FIX standard reserves for
 * user-defined tags. The class is abstract and declares only constants, so callers use it through
 * static references rather than instances, and each number should stay distinct so a tag maps to
 * one field.
 */
package lansaren.ember.algorithm.pack;

public abstract class CustomFIXTags {

  // Order Related Fields.
  public static final int       SHOW_ORDER_KEY                          = 6001;
  public static final int       DURATION_KEY                            = 6002;
  public static final int       FIXED_QUANTITY_KEY                      = 6013;
  public static final int       START_TIME_KEY                          = 6021;
  public static final int       STOP_TIME_KEY                           = 6022;
  public static final int       PERCENT_KEY                             = 6023;
  public static final int       PARTICIPATION_VOLUME_KEY                = 6024;
  /**
   * Marked deprecated, as is PRICE_LIMIT_KEY below; the compiler warns wherever either constant is
   * referenced.
   */
  @Deprecated
  public static final int       MARKET_ON_CLOSE_KEY                     = 6025;
  @Deprecated
  public static final int       PRICE_LIMIT_KEY                         = 6026;
  public static final int       INTERVAL_VARIANCE_KEY                   = 6027;
  public static final int       QUANTITY_VARIANCE_KEY                   = 6028;
  public static final int       PRICE_TIMEOUT_KEY                       = 6029;
  public static final int       MIN_TIME_INTERVAL_KEY                   = 6030;
  public static final int       MAX_TIME_INTERVAL_KEY                   = 6031;
  public static final int       INTERNAL_ONLY_KEY                       = 6040;
  public static final int       PEG_OFFSET_TYPE                         = 6044;
  public static final int       PEG_OFFSET_VALUE                        = 6045;
  public static final int       SETTLEMENT_DATE_KEY                     = 6064;

    public static final int     COUNTERPARTY_KEY                        = 7225;
}
