/*
 * Drives the start screen. The vehicle spinner's two rows come from VehicleAdapter with text and a
 * left icon. The line spinner stays disabled until a type is chosen and is then filled from the
 * matching line array. The ride button starts MainActivity with EXTRA_VEHICLE and EXTRA_LINE.
 */
package com.beltetra.app.berlinkontrolle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.beltetra.berlinkontrolle.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void startScreenOffersBothTypesWithIconsAndNoLineYet() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).create().get();
        Spinner types = activity.findViewById(R.id.spinnerVehicle);
        assertFalse(activity.lineSpinner.isEnabled());
        assertEquals(2, types.getCount());
        for (int i = 0; i < 2; i++) {
            // VehicleAdapter returns the rowTV TextView itself, which is what makes this cast
            // hold.
            TextView row = (TextView) types.getAdapter().getView(i, null, types);
            assertEquals(i == 0 ? "S-Bahn" : "U-Bahn", row.getText().toString());
            // Index 0 of getCompoundDrawables is the left drawable set by VehicleAdapter.
            assertEquals(i == 0 ? R.drawable.sbahn : R.drawable.ubahn,
                    shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
        }
        // The stub AdView sets this text only in loadAd, so the check shows the ad was requested
        // during onCreate.
        assertEquals("Anzeige", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_settings));
    }

    @Test
    public void choosingATypeFillsAndEnablesTheLineSpinner() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinnerVehicle)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.lineSpinner.isEnabled());
        String[] lines = new String[activity.lineSpinner.getCount()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = activity.lineSpinner.getItemAtPosition(i).toString();
        }
        // Position 1 is U-Bahn, so the items must equal uBahnLines in order.
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.uBahnLines)), Arrays.asList(lines));
    }

    @Test
    public void rideButtonOpensTheMainScreenForTheChosenLine() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Spinner types = activity.findViewById(R.id.spinnerVehicle);
        types.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 of the U-Bahn lines is U8, as the extras check below shows.
        activity.lineSpinner.setSelection(1);
        ((ViewGroup) types.getParent()).getChildAt(2).performClick();

        Intent ride = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), ride.getComponent().getClassName());
        assertEquals("U-Bahn", ride.getStringExtra("EXTRA_VEHICLE"));
        assertEquals("U8", ride.getStringExtra("EXTRA_LINE"));
    }
}
