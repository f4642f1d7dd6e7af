// Stand-in for the ad service's banner: a plain grey banner that shows once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fetches nothing; the real AdView loads an ad asynchronously.
     */
    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
        setText("Anzeige");
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
