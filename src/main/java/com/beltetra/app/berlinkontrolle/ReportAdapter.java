/*
 * Renders each InspectionReport as a row showing time, date, label and fave count, and wires the
 * star button so that a tap sends a fave through FaveClickListener. context and broadcastManager
 * are package-visible so that the listener can show toasts and send its broadcast.
 */
package com.beltetra.app.berlinkontrolle;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.beltetra.app.berlinkontrolle.model.InspectionReport;
import com.beltetra.berlinkontrolle.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class ReportAdapter extends ArrayAdapter<InspectionReport> {
    /**
     * This is the same list passed to the superclass, so getView reads the rows that clear and add
     * change.
     */
    private List<InspectionReport> reports;
    final Context context;
    /**
     * Two-digit hour and minute, and a day.month date with a trailing dot, for example 14:05 and
     * 03.11.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.");
    LocalBroadcastManager broadcastManager;

    public ReportAdapter(Context context, List<InspectionReport> reports) {
        super(context, R.layout.rowlayout, reports);
        this.reports = reports;
        this.context = context;
        broadcastManager = LocalBroadcastManager.getInstance(this.context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a given convertView is reused, so every child view below must be set
        // again for the current report.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.rowlayout, parent, false);
        }

        TextView time = (TextView) convertView.findViewById(R.id.riTime);
        TextView date = (TextView) convertView.findViewById(R.id.riDate);
        TextView details = (TextView) convertView.findViewById(R.id.riDetailedInfo);
        final ImageButton starButton = (ImageButton) convertView.findViewById(R.id.riImageButton);
        final TextView countView = (TextView) convertView.findViewById(R.id.faveCount);

        InspectionReport report = reports.get(position);

        time.setText(timeFormat.format(report.getDate()));
        date.setText(dateFormat.format(report.getDate()));
        details.setText(report.getDisplayLabel());
        countView.setText(String.valueOf(report.getFaveCount()));

        // The report id travels on the button's tag so that FaveClickListener can read it at tap
        // time.
        starButton.setTag(R.id.REPORT_ID_TAG, report.getId());
        // Both branches set the image, since a recycled row may still show another report's star.
        if (report.isHasFaved()) {
            starButton.setImageResource(R.drawable.star_full);
            starButton.setClickable(false);
        } else {
            starButton.setImageResource(R.drawable.star_empty);
            // A new listener on each bind ties the tap to this row's own button and count view.
            starButton.setOnClickListener(new FaveClickListener(this, starButton, countView));
        }

        return convertView;
    }
}
