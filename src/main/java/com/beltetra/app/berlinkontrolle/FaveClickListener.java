/*
 * Handles a tap on a report's star. It marks the row as faved on screen, adds one to the shown
 * count, and broadcasts a "fave" request that InspectionService forwards over its socket.
 */
package com.beltetra.app.berlinkontrolle;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.beltetra.berlinkontrolle.R;

import org.json.JSONException;
import org.json.JSONObject;

class FaveClickListener implements View.OnClickListener {
    final ReportAdapter adapter;
    private final ImageButton starButton;
    private final TextView countView;

    FaveClickListener(ReportAdapter adapter, ImageButton starButton, TextView countView) {
        this.adapter = adapter;
        this.starButton = starButton;
        this.countView = countView;
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(adapter.context, "Thank you", Toast.LENGTH_SHORT).show();
        starButton.setImageResource(R.drawable.star_full);
        starButton.setClickable(false);

        // The count is read back from the view's text, so that text must be a plain integer: "3"
        // becomes 4, and non-numeric text throws NumberFormatException.
        int newCount = Integer.parseInt(String.valueOf(countView.getText())) + 1;

        countView.setText(String.valueOf(newCount));
        Intent intent = new Intent("BERLIN_KONTROLLE_BROADCAST_SEND");
        JSONObject object = new JSONObject();
        try {
            object.put("fn", "fave");
            // SIMSN comes from the shared cache that MainActivity fills in onCreate. rid is the id
            // that ReportAdapter stored on the button's tag when it bound the row.
            object.put("SIMSN", ReportStorage.cache.get("SIMSN"));
            object.put("rid", starButton.getTag(R.id.REPORT_ID_TAG));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("message", object.toString());
        adapter.broadcastManager.sendBroadcast(intent);
    }
}
