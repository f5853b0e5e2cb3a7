/*
 * Static wrapper over one SMSLib instance: init must run before prepay, pay or getPrice. prepay
 * records the order id and the item that getPrice then prices, and pay stores its result as the
 * paid status that isPaid reports.
 */
package unnamed;

import com.npc.lib.SMSLib;

import javax.microedition.midlet.MIDlet;

public final class SmsPayment {

    public static void init(MIDlet midlet) {
        sms = new SMSLib();
        sms.init(midlet);
    }

    public static boolean isPaid() {
        return stat;
    }

    public static void prepay(int itemId, int mode) {
        orderId = sms.prepay(itemId, mode);
        SmsPayment.itemId = itemId;
    }

    public static boolean pay() {
        return stat = sms.pay();
    }

    public static int getPrice() {
        return sms.getPrice(itemId);
    }

    public static void markPaid(boolean freeMode) {
        stat = true;
    }

    private static boolean stat = false;

    private static SMSLib sms = null;

    private static int itemId = 0;

    public static String orderId;

}
