/*
 * Reacts to the transport type spinner by giving StartActivity's line spinner the line list for
 * the chosen type and then enabling it.
 */
package com.beltetra.app.berlinkontrolle;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.beltetra.berlinkontrolle.R;

class TransportTypeListener implements AdapterView.OnItemSelectedListener {
    /**
     * Used directly for its lineSpinner and createAdapter.
     */
    final StartActivity activity;

    TransportTypeListener(StartActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        String itemAtPosition = (String) adapterView.getItemAtPosition(pos);
        Log.w("BVG", "itemAtPosition: " + itemAtPosition);
        // Matching is on the item's text, so these labels must equal the type spinner's entries
        // exactly; an unmatched label keeps the previous adapter, yet the spinner is still enabled
        // below.
        switch(itemAtPosition){
            case "S-Bahn":
                activity.lineSpinner.setAdapter(activity.createAdapter(R.array.sBahnLines));
                break;
            case "U-Bahn":
                activity.lineSpinner.setAdapter(activity.createAdapter(R.array.uBahnLines));
                break;
            case "MetroBus":
                activity.lineSpinner.setAdapter(activity.createAdapter(R.array.metroBusLines));
                break;
            case "Bus":
                activity.lineSpinner.setAdapter(activity.createAdapter(R.array.busLines));
                break;
            case "Tram":
                activity.lineSpinner.setAdapter(activity.createAdapter(R.array.tramLines));
                break;
            case "MetroTram":
                activity.lineSpinner.setAdapter(activity.createAdapter(R.array.metroTramLines));
                break;
        }
        activity.lineSpinner.setEnabled(true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
