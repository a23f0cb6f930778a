package com.gartatec.meguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver that ignores every intent it receives.
 */
public class SoundboardIntentReceiver extends BroadcastReceiver {
    /**
     * Every broadcast delivered here is dropped, and nothing is read from the intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
