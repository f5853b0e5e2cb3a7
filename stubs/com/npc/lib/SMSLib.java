package com.npc.lib;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside SMS billing library, which cannot be had. It sends nothing and always answers
 * unpaid; only a test's own call to {@link #answer(boolean)} makes it answer paid.
 */
public class SMSLib {
    private static boolean answer = false;

    /** the tariff this stand-in quotes for every item, in yuan */
    private static final int PRICE = 2;

    public static void answer(boolean paid) {
        answer = paid;
    }

    public void init(MIDlet midlet) {
    }

    public String prepay(int itemId, int mode) {
        return itemId + "-" + mode;
    }

    public boolean pay() {
        return answer;
    }

    public int getPrice(int itemId) {
        return PRICE;
    }
}
