/*
 * Stand-in for the analytics helper's GaGtmSystemSetting, which can't be had here. The real one copies the system's
 * analytics setting into Google Analytics; there is no such setting and no Google Analytics here.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;

public final class GaGtmSystemSetting {

    private GaGtmSystemSetting() {
    }

    public static void readAndSetGaEnabled(Context context) {
    }
}
