/*
 * Runs a 35-second countdown that keeps the report button disabled and shows the whole seconds
 * left as its label. It copies the remaining time into ReportStorage.remainingMillis; on finish it
 * re-enables the button, restores its label and zeroes that field.
 */
package com.beltetra.app.berlinkontrolle;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.beltetra.berlinkontrolle.R;

public class InspectionTimer extends CountDownTimer {
    private Activity activity;

    public InspectionTimer() {
        super(35*1000,1000);
    }

    public void startCountdown() {
        ((TextView) activity.findViewById(R.id.reportInspectionButton)).setEnabled(false);
        start();
    }

    /**
     * Must be called before startCountdown, as every callback finds the button through this
     * activity.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onFinish() {
        TextView button = activity.findViewById(R.id.reportInspectionButton);
        button.setEnabled(true);
        button.setText(R.string.reportInspection);
        ReportStorage.resetTimer();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        TextView button = activity.findViewById(R.id.reportInspectionButton);
        button.setText(String.valueOf(millisUntilFinished / 1000));
        ReportStorage.remainingMillis = millisUntilFinished;
    }
}
