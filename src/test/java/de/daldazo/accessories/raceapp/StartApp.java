/*
 * Launches MainActivity under Robolectric with native graphics and prints its window's visible
 * view tree, plus the tree of a dialog showing on top. It then lays the window out at 480 by 800
 * pixels, draws it into a bitmap and saves that as a PNG. The print helper walks the views depth
 * first and adds two spaces of indent per level.
 */
package de.daldazo.accessories.raceapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.present.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app as the Android host would (Robolectric launches MainActivity), prints what the
 * screen shows and writes a screenshot to target/screenshot.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(screen, "  ");
        // ShadowDialog returns only the most recently created dialog, so an older dialog that is
        // still showing underneath is not printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        // Measuring with EXACTLY specs and laying out again sets the view to the bitmap's size, so
        // the drawing fills the whole bitmap.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the stream throws if no target folder
        // exists there.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            // getResourceEntryName throws for an id that no resource declares, such as a generated
            // one, so the catch keeps just the class name.
            try {
                name += " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception ignored) {
                // a view without a resource name
            }
        }
        // Non-empty text takes precedence over the content description, so an empty TextView falls
        // back to its description.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            name += " \"" + ((TextView) view).getText() + "\"";
        } else if (view.getContentDescription() != null) {
            name += " [" + view.getContentDescription() + "]";
        }
        System.out.println(indent + name);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
