/*
 * Launches the manifest's launcher activity under Robolectric at a fixed phone-sized configuration
 * and writes its first frame to a PNG. start resolves the activity class from an
 * ACTION_MAIN/LAUNCHER intent, drives it through setup, then measures, lays out and draws the
 * window's decor view into a bitmap. printTexts then walks that same view tree depth-first.
 */
package com.fenlatix.btslyricswallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does: the manifest's MAIN/LAUNCHER activity, drawn to
 * target/start.png, with the texts on the screen printed. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // setPackage restricts resolution to this app's own activities.
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // If no activity matches, resolveActivity returns null and this line throws, failing the
        // test.
        final String name = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        // setup runs the lifecycle through resume, so the views exist before drawing.
        final Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main)
                .setup().get();
        final View root = activity.getWindow().getDecorView();
        // The qualifiers give 360dp at xhdpi's density of 2, so w is 720 and h is 1280.
        final int w = app.getResources().getDisplayMetrics().widthPixels;
        final int h = app.getResources().getDisplayMetrics().heightPixels;
        // Drawing needs measure and layout first, and EXACTLY makes the decor view fill the
        // bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + name + "; screen in target/start.png; texts shown:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Invisible or gone views are skipped with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses such as Button print too, while empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
