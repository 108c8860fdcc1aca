/**
 * Stand-in for the operator billing helper. It works the charge data out of its arguments: a free
 * registration message to the service's number, then the total price in paid messages of 2 yuan (1
 * yuan for an odd total) to the service's number extended by the charge code, each carrying the
 * channel, item and code.
 */
public final class Billing
{
  public static final ChargeInfo getChargeInfo(String service, String channel, String item, String code, String price)
  {
    ChargeInfo info = new ChargeInfo();
    int total = Integer.parseInt(price);
    info.freeNumber = "1066" + service;
    info.freeContent = "ZC" + channel + item;
    info.price = total % 2 == 0 ? 2 : 1;
    info.messageCount = total / info.price;
    info.paidNumber = "1066" + service + code;
    info.paidContent = channel + item + code;
    // "Charged by the operator: {total} yuan"
    info.notice = "\u8fd0\u8425\u5546\u4ee3\u6536\u8d39\uff1a" + total + "\u5143";
    return info;
  }
}
