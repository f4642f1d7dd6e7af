/*
 * First screen: the user picks a vehicle type, then a line, from two spinners, and chooseRide
 * opens MainActivity with both choices. The line spinner starts disabled. TransportTypeListener is
 * given this activity and receives the vehicle spinner's selection changes. Creating this screen
 * clears the stored reports.
 */
package com.beltetra.app.berlinkontrolle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.beltetra.berlinkontrolle.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class StartActivity extends ActionBarActivity {
    private Spinner vehicleSpinner;
    /**
     * Package-visible, unlike the other fields, so that other classes in the package can reach it.
     */
    Spinner lineSpinner;
    private AdView adView;

    private String[] vehicles = new String[]{"S-Bahn", "U-Bahn"};
    private String[] lines = new String[]{"Bus", "MetroBus", "Tram", "MetroTram"};

    /**
     * Builds a spinner adapter from a string-array resource, using the platform's spinner item and
     * dropdown layouts.
     */
    ArrayAdapter createAdapter(int resource) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, resource, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    public void chooseRide(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        // Both selections are passed as strings. MainActivity reads them back as EXTRA_VEHICLE and
        // EXTRA_LINE and uses them for the service and the station query.
        intent.putExtra("EXTRA_VEHICLE", (String) vehicleSpinner.getSelectedItem());
        intent.putExtra("EXTRA_LINE", (String) lineSpinner.getSelectedItem());
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        vehicleSpinner = (Spinner) findViewById(R.id.spinnerVehicle);
        vehicleSpinner.setOnItemSelectedListener(new TransportTypeListener(this));

        // Vehicle rows are drawn by VehicleAdapter using R.layout.row and the vehicles array.
        VehicleAdapter vehicleAdapter = new VehicleAdapter(this, R.layout.row, vehicles);
        vehicleSpinner.setAdapter(vehicleAdapter);

        Log.w("BVG", "MainActivity after setting adapter");

        lineSpinner = (Spinner) findViewById(R.id.spinnerLine);
        lineSpinner.setEnabled(false);

        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        .build();
        adView.loadAd(adRequest);

        // Stored reports are wiped each time this screen is created, so MainActivity starts with
        // an empty list unless the service sends reports.
        ReportStorage.clearReports(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.start, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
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
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
