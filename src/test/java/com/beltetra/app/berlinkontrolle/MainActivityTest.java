/*
 * Exercises MainActivity without a server. ride builds the screen from the EXTRA_VEHICLE and
 * EXTRA_LINE extras, and row reads a freshly built view of the receivedNotifications list. Reports
 * reach the list from ReportStorage when the screen is created, from addReport as one JSON report,
 * or from mergeReports as a list of '#' records. Stored reports carry over to the next screen
 * until StartActivity is created.
 */
package com.beltetra.app.berlinkontrolle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beltetra.app.berlinkontrolle.model.InspectionReport;
import com.beltetra.berlinkontrolle.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static MainActivity ride(String vehicle, String line) {
        Intent intent = new Intent().putExtra("EXTRA_VEHICLE", vehicle).putExtra("EXTRA_LINE", line);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.receivedNotifications);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void mainScreenShowsTheRideItsStationsAndStoredReports() {
        // Stored before the screen exists, so both rows come from storage when it is created.
        ReportStorage.saveReports(RuntimeEnvironment.getApplication(), new HashSet<>(Arrays.asList(
                InspectionReport.parseRecord("15.12. 10:05#Hermannplatz#U-Bahn#U8#1#3#true"),
                InspectionReport.parseRecord("15.12. 11:30#Kottbusser Tor#U-Bahn#U8#2#0#false"))));

        MainActivity activity = ride("U-Bahn", "U8");

        assertEquals("U-Bahn", ((TextView) activity.findViewById(R.id.vehicleText)).getText().toString());
        assertEquals("U8", ((TextView) activity.findViewById(R.id.lineText)).getText().toString());
        Spinner stations = activity.findViewById(R.id.selectStationSpinner);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < stations.getCount(); i++) {
            // Column 1 of each spinner cursor row holds the station name; the set ignores order.
            names.add(((Cursor) stations.getItemAtPosition(i)).getString(1));
        }
        assertEquals(new HashSet<>(Arrays.asList("Gesundbrunnen", "Rosenthaler Platz", "Alexanderplatz",
                "Kottbusser Tor", "Hermannplatz")), names);

        // Robolectric only records the start, so the service is not run here.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(InspectionService.class.getName(), service.getComponent().getClassName());
        assertEquals("U8", service.getStringExtra("LINE"));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());

        // 11:30 comes before 10:05 because the newest is first, and riTime shows only the time
        // part of the record's time.
        View newest = row(activity, 0);
        assertEquals("11:30", ((TextView) newest.findViewById(R.id.riTime)).getText().toString());
        assertEquals("Kottbusser Tor U-Bahn U8", ((TextView) newest.findViewById(R.id.riDetailedInfo)).getText().toString());
        assertEquals(R.drawable.star_empty, shadowOf(((ImageButton) newest.findViewById(R.id.riImageButton)).getDrawable()).getCreatedFromResId());
        View starred = row(activity, 1);
        assertEquals("3", ((TextView) starred.findViewById(R.id.faveCount)).getText().toString());
        assertEquals(R.drawable.star_full, shadowOf(((ImageButton) starred.findViewById(R.id.riImageButton)).getDrawable()).getCreatedFromResId());
        // The starred row is reused for position 0, whose report is not starred, so the adapter
        // must reset the star rather than keep the full one.
        View recycled = ((ListView) activity.findViewById(R.id.receivedNotifications)).getAdapter().getView(0, starred, null);
        assertEquals(R.drawable.star_empty, shadowOf(((ImageButton) recycled.findViewById(R.id.riImageButton)).getDrawable()).getCreatedFromResId());

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_settings));
    }

    @Test
    public void receivedReportsStayForTheNextMainScreenUntilTheStartScreen() {
        MainActivity first = ride("S-Bahn", "S7");
        // Stored as well as listed, so the next screen below shows it.
        first.addReport("{\"vehicle\":\"S-Bahn\",\"line\":\"S7\",\"station\":\"Ostkreuz\",\"id\":4,\"faveCount\":0,\"hasFaved\":false}");

        MainActivity next = ride("S-Bahn", "S7");
        assertEquals("Ostkreuz S-Bahn S7", ((TextView) row(next, 0).findViewById(R.id.riDetailedInfo)).getText().toString());

        // Creating the start screen alone empties storage, and a new main screen then starts with
        // no rows.
        Robolectric.buildActivity(StartActivity.class).create();
        assertTrue(ReportStorage.loadReports(next).isEmpty());
        assertEquals(0, ((ListView) ride("S-Bahn", "S7").findViewById(R.id.receivedNotifications)).getCount());
    }

    @Test
    public void onlyTheNewestTenReportsAreKept() {
        MainActivity activity = ride("S-Bahn", "S7");
        ArrayList<String> bulk = new ArrayList<>();
        // Hours 10 to 20 give 11 reports, then a 12th is added at 10:15.
        for (int hour = 10; hour < 21; hour++) {
            bulk.add("01.01. " + hour + ":00#Ostkreuz#S-Bahn#S7#" + hour + "#0#false");
        }
        // Under an hour after the first one at the same station: the same inspection.
        bulk.add("01.01. 10:15#Ostkreuz#S-Bahn#S7#99#0#false");
        activity.mergeReports(bulk);
        // 11 rows, not 12: the 10:15 report is taken as the same inspection as 10:00, and merging
        // alone does not cut the list to ten.
        assertEquals(11, ((ListView) activity.findViewById(R.id.receivedNotifications)).getCount());

        activity.addReport("{\"vehicle\":\"S-Bahn\",\"line\":\"S7\",\"station\":\"Warschauer Straße\",\"id\":30,\"faveCount\":0,\"hasFaved\":false}");

        // With the new report there are 12, and only the newest ten stay: 10:00 and 11:00 are
        // dropped, so the oldest one left, at row 9, is 12:00.
        assertEquals(10, ((ListView) activity.findViewById(R.id.receivedNotifications)).getCount());
        assertEquals("Warschauer Straße S-Bahn S7", ((TextView) row(activity, 0).findViewById(R.id.riDetailedInfo)).getText().toString());
        assertEquals("12:00", ((TextView) row(activity, 9).findViewById(R.id.riTime)).getText().toString());
    }
}
