/**
 * Stand-in for the operator billing helper's charge data (what Billing.getChargeInfo returns): the
 * optional free first message, the paid messages and the notice shown with them.
 */
public final class ChargeInfo
{
  /** Number of the free first message; null when there is none. */
  public String freeNumber;
  public String freeContent;
  /** Price of one paid message, in yuan. */
  public int price;
  /** Paid messages needed. */
  public int messageCount;
  public String paidNumber;
  public String paidContent;
  public String notice;
}
