/*
 * Starts InspectionService, or asks it to reconnect if it already runs, off the main thread while
 * a progress dialog is shown. onPreExecute shows the dialog, doInBackground delegates to
 * startOrReconnect, and onPostExecute dismisses it.
 */
package com.beltetra.app.berlinkontrolle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

public class InspectionServiceStarter extends AsyncTask<Intent, Void, Void> {
    private ProgressDialog progressDialog;
    private Activity activity;

    public InspectionServiceStarter(Activity activity) {
        this.activity = activity;
    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // The service is matched by class name among every service the ActivityManager reports.
        // Integer.MAX_VALUE asks for all of them.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (InspectionService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Void doInBackground(Intent... params) {
        return startOrReconnect(params);
    }

    protected Void startOrReconnect(Intent...intents) {
        // A running service never handles a second start intent, so the same connect data is sent
        // as a reconnect broadcast instead. Only the first intent's extras are copied, and the
        // stored reports are then cleared.
        if (isServiceRunning()) {
            Intent intentToWebSocket = new Intent("BERLIN_KONTROLLE_BROADCAST_SEND");
            intentToWebSocket.putExtra("reconnect", true);

            JSONObject payload = new JSONObject();
            try {
                payload.put("SIMSN", intents[0].getStringExtra("SIMSN"));
                payload.put("vehicle", intents[0].getStringExtra("VEHICLE"));
                payload.put("line", intents[0].getStringExtra("LINE"));
                payload.put("fn", "connect");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            intentToWebSocket.putExtra("message", payload.toString());
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intentToWebSocket);

            ReportStorage.clearReports(activity);
        } else {
            // Only intents[0] is used. It carries the SIMSN, VEHICLE and LINE extras that
            // onHandleIntent reads.
            activity.startService(intents[0]);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void o) {
        dismissProgress(o);
    }

    protected void dismissProgress(Void unused) {
        // progressDialog is assigned in onPreExecute, which AsyncTask always runs before
        // onPostExecute.
        progressDialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(activity, "Loading...", "");
    }
}
