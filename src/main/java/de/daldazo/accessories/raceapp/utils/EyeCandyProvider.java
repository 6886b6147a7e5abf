/*
 * Gives an ImageView short click feedback: it is drawn at alpha 127 of 255 and set back to full
 * opacity by a Runnable posted 150 ms later.
 */
package de.daldazo.accessories.raceapp.utils;

import android.widget.ImageView;

public class EyeCandyProvider {

    private final int imageAlpha;

    public EyeCandyProvider(){
        this.imageAlpha = 255;
    }

    public void changeAlphaOnClick(final ImageView v) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                v.setImageAlpha(imageAlpha);
            }
        };

        v.setImageAlpha(127);
        v.postDelayed(action, 150);
    }
}
