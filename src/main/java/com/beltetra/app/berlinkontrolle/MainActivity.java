/*
 * Main screen for one chosen vehicle and line. It lists the stored inspection reports, lets the
 * user report an inspection at a selected station, and keeps the list in step with
 * InspectionService. onCreate starts or reconnects the service with the device SIMSN and the
 * chosen ride, and registers MainActivityReceiver. Single reports go through addReport and batches
 * through mergeReports, and both rewrite ReportStorage and then reload the adapter from it.
 * onPause and onResume flip ActivityState.visible, which decides whether the service raises a
 * notification.
 */
package com.beltetra.app.berlinkontrolle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.beltetra.app.berlinkontrolle.model.InspectionReport;
import com.beltetra.berlinkontrolle.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
    private TextView vehicleText;
    private TextView lineText;

    private Spinner stationSpinner;
    private TransportDatabase stations;

    private TelephonyManager telephonyManager;
    private ArrayAdapter reportAdapter;

    private BroadcastReceiver reportReceiver;
    private AdView adView;

    /**
     * Batch records are parsed, merged with what is stored, and saved as one sorted set. Unlike
     * addReport, no limit of 10 is applied here.
     */
    void mergeReports(ArrayList<String> msg) {
        Set<InspectionReport> newReports = new HashSet<>();
        for (String record : msg) {
            newReports.add(InspectionReport.parseRecord(record));
        }

        Set<InspectionReport> storedReports = ReportStorage.loadReports(this);

        // Transform all reports to TreeSet
        SortedSet<InspectionReport> newReportsSet = new TreeSet<>();
        newReportsSet.addAll(storedReports);
        newReportsSet.addAll(newReports);
        ReportStorage.saveReports(this, newReportsSet);

        // The adapter is refilled from storage rather than from the local set, so the list shows
        // exactly what was saved.
        reportAdapter.clear();
        if (ReportStorage.sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
            for (InspectionReport r : ReportStorage.loadReports(this)) {
                reportAdapter.add(r);
            }
        } else {
            reportAdapter.addAll(ReportStorage.loadReports(this));
        }
        reportAdapter.notifyDataSetChanged();
    }

    void addReport(String msg) {
        try {
            JSONObject reportJson = new JSONObject(msg);
            String label = String.valueOf(R.string.inspectionIn) + reportJson.get("vehicle") + " "
                    + reportJson.get("line") + " um " + new Date() + " @ " + reportJson.get("station");

            // Add a new inspection report
            InspectionReport report = InspectionReport.fromJson(reportJson, InspectionReport.truncateToMinute(new Date()));
            Set<InspectionReport> reports = ReportStorage.loadReports(this);
            SortedSet<InspectionReport> newReports = new TreeSet<>();
            newReports.addAll(reports);
            newReports.add(report);

            // Keep max 10 notifications
            while (newReports.size() > 10) {
                newReports.remove(newReports.last());
            }
            ReportStorage.saveReports(this, newReports);

            // ArrayAdapter.addAll() is only available from API level 11
            reportAdapter.clear();

            if (ReportStorage.sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
                for (InspectionReport r : ReportStorage.loadReports(this)) {
                    reportAdapter.add(r);
                }
            } else {
                reportAdapter.addAll(ReportStorage.loadReports(this));
            }
            reportAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error when reading inspection report", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Hands this activity to the shared InspectionTimer, which reportInspection later starts
        // counting down.
        ActivityState.getTracker().setActivity(this);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        reportReceiver = new MainActivityReceiver(this);

        Intent intent = getIntent();
        vehicleText = (TextView) findViewById(R.id.vehicleText);
        vehicleText.setText(intent.getStringExtra("EXTRA_VEHICLE"));

        lineText = (TextView) findViewById(R.id.lineText);
        lineText.setText(intent.getStringExtra("EXTRA_LINE"));

        // Cached so that FaveClickListener can attach the same SIMSN to fave requests.
        ReportStorage.cache.put("SIMSN", telephonyManager.getSimSerialNumber());

        Intent startServiceIntent = new Intent(this, InspectionService.class);
        startServiceIntent.putExtra("SIMSN", telephonyManager.getSimSerialNumber());
        startServiceIntent.putExtra("VEHICLE", intent.getStringExtra("EXTRA_VEHICLE"));
        startServiceIntent.putExtra("LINE", intent.getStringExtra("EXTRA_LINE"));

        // The starter decides whether to start the service with this intent or to send its data as
        // a reconnect to a service that is already running.
        new InspectionServiceStarter(this).execute(startServiceIntent);

        stations = new TransportDatabase(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(reportReceiver, new IntentFilter("BERLIN_KONTROLLE_BROADCAST_RECEIVED"));

        // Look up the AdView as a resource and load a request.
        adView = (AdView) this.findViewById(R.id.adViewMain);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        adView.loadAd(adRequest);

        stationSpinner = (Spinner) findViewById(R.id.selectStationSpinner);
        // Stations are queried with the EXTRA_LINE value, and the spinner shows their "name"
        // column.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item,
                stations.queryStationsByVehicle(intent.getStringExtra("EXTRA_LINE")),
                new String[]{"name"},
                new int[]{android.R.id.text1},
                0);

        stationSpinner.setAdapter(adapter);

        // While a report timer is still running from an earlier report, the report button stays
        // disabled when the screen is recreated.
        if (ReportStorage.remainingMillis > 0) {
            Button button = (Button) findViewById(R.id.reportInspectionButton);
            button.setEnabled(false);
        }

        ListView notifications = (ListView) findViewById(R.id.receivedNotifications);
        // The list is seeded from storage. Copying it into a new ArrayList gives the adapter a
        // list it can clear and add to.
        reportAdapter = new ReportAdapter(this, new ArrayList<>(ReportStorage.loadReports(this)));
        notifications.setAdapter(reportAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityState.markPaused();
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityState.markResumed();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reportReceiver);
        ((SimpleCursorAdapter) stationSpinner.getAdapter()).getCursor().close();
        stations.close();
        super.onDestroy();
    }

    public void reportInspection(View view) {
        // Disabled at once so one tap sends one report. onCreate keeps it disabled while
        // ReportStorage.remainingMillis is positive.
        view.setEnabled(false);

        ReportStorage.startTimer();
        ActivityState.getTracker().startCountdown();

        Toast.makeText(this, R.string.inspectionReportedToast, Toast.LENGTH_SHORT).show();
        JSONObject message = new JSONObject();
        try {
            message.put("vehicle", vehicleText.getText());
            message.put("line", lineText.getText());
            // The string in column 1 of the selected station row is sent as the station.
            message.put("station", ((Cursor) stationSpinner.getSelectedItem()).getString(1));
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error when creating inspection report", Toast.LENGTH_SHORT).show();
        }

        // This message carries no fn field, unlike the connect and fave messages.
        // InspectionService's sender thread forwards it to the socket unchanged.
        Intent intent = new Intent("BERLIN_KONTROLLE_BROADCAST_SEND");
        intent.putExtra("message", message.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
