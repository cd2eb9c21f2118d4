/*
 * Stand-in for the OpenIAB in-app billing library. Billing is not rebuilt here: no purchase is
 * ever pending or paid, so the helper handles no activity result.
 */
package com.openiab;

import android.content.Intent;

public final class OpenIAB {

    private static final OpenIAB INSTANCE = new OpenIAB();
    private final Helper _Helper = new Helper();

    public static OpenIAB instance() {
        return INSTANCE;
    }

    public Helper getHelper() {
        return _Helper;
    }

    public static final class Helper {
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            return false;
        }
    }
}
