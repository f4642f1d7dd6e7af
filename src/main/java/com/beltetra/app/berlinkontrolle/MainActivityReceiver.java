/*
 * Routes report broadcasts from InspectionService into MainActivity. An intent with an isBulk
 * extra holds a list of record strings for mergeReports, and any other intent holds one JSON
 * message for addReport.
 */
package com.beltetra.app.berlinkontrolle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

class MainActivityReceiver extends BroadcastReceiver {
    final MainActivity activity;

    MainActivityReceiver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the extra's presence is checked; the service always sets it to true on bulk
        // broadcasts.
        if (intent.hasExtra("isBulk")) {
            ArrayList<String> msg = intent.getStringArrayListExtra("message");
            activity.mergeReports(msg);
        } else {
            String msg = intent.getStringExtra("message");
            activity.addReport(msg);
        }
    }
}
