/*
 * Both getView and getDropDownView delegate to createRowView, so the closed spinner and its list
 * are built from identical rows: it reuses or inflates a row, finds the rowTV TextView, picks a
 * left icon by exact match on the label string and then sets the label. The constructor keeps the
 * same array it passes to ArrayAdapter, and that array alone decides each row's text and icon. The
 * constructor needs an Activity as its Context.
 */
package com.beltetra.app.berlinkontrolle;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beltetra.berlinkontrolle.R;

/**
 * Shows each transport type with its icon, using the same row for the closed spinner and its
 * drop-down list.
 */
public class VehicleAdapter extends ArrayAdapter {
    /**
     * Obtained once from the Context's LAYOUT_INFLATER_SERVICE and reused for every row.
     */
    private LayoutInflater inflater;
    private String[] vehicles;
    private Activity activity;

    public VehicleAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
        Log.w("BVG", "CONTEXT IS " + context);
        // The cast requires an Activity context, and any other Context throws ClassCastException.
        this.activity = (Activity)context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.w("BVG", "LayoutInflater IS " + this.inflater);
        this.vehicles = objects;
    }

    private TextView createRowView(int position, View convertView, ViewGroup parent){
        // Reuses the recycled row when one is given and inflates R.layout.row only otherwise.
        View row = (convertView == null) ? inflater.inflate(R.layout.row, parent, false) : convertView;
        TextView rowText = row.findViewById(R.id.rowTV);
        // position indexes vehicles, the same array passed to the superclass, so both stay aligned.
        switch(vehicles[position]){
            case "S-Bahn":
                // Drawable ids are given as left, top, right, bottom; 0 means no drawable on that
                // side.
                rowText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sbahn, 0, 0, 0);
                break;
            case "U-Bahn":
                rowText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ubahn, 0, 0, 0);
                break;
            case "MetroBus":
                rowText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.metrobus, 0, 0, 0);
                break;
            case "Bus":
                rowText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bus, 0, 0, 0);
                break;
            case "Tram":
                rowText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tram, 0, 0, 0);
                break;
            case "MetroTram":
                rowText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.metrotram, 0, 0, 0);
                break;
        }
        // Label text is set for every row, whether or not an icon case matched.
        rowText.setText(vehicles[position]);
        return rowText;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createRowView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createRowView(position, convertView, parent);
    }
}
