/*
 * Finds every activity the manifest lists as a launcher entry and starts each through
 * Robolectric's full startup sequence. After two seconds of wall time it prints the activity's
 * visible view tree and renders its window into a PNG. The PNGs go to the folder named by the
 * screenshots system property, or target/screenshots, one per activity named after its class.
 * print walks the tree depth first, so output follows layout order.
 */
package com.quaririo.masteranburungkenari;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start, not a test (surefire's default names leave it out): opens each screen of the
 * app under Robolectric, the host, through the manifest's launcher entries, prints what it shows
 * and saves a screenshot. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // setPackage limits the query to this app's own activities.
        List<ResolveInfo> entries = context.getPackageManager().queryIntentActivities(launcher, 0);
        Host host = new Host();
        File folder = new File(System.getProperty("screenshots", "target/screenshots")).getAbsoluteFile();
        folder.mkdirs();
        for (ResolveInfo entry : entries) {
            Intent intent = new Intent(launcher).setClassName(context, entry.activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
            // setup() runs create, start, post-create, resume and visible, so the screen is
            // showing before anything is read.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // settles once the started services, such as a playlist manager, have answered
            long settled = System.currentTimeMillis() + 2000;
            host.await(() -> System.currentTimeMillis() > settled);
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + entry.activityInfo.name + ": " + activity.getTitle());
            print(root, "  ");
            // Lays the window out at exactly 480 by 800 pixels, so the bitmap of the same size
            // holds the whole screen.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(folder, screen.getSimpleName() + ".png");
            // An earlier PNG of the same name is replaced.
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + png);
        }
    }

    /** Prints the texts, images and seek bars that are shown, in layout order. */
    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = "";
        try {
            // Ids of 0 or less, such as View.NO_ID (-1), get no name lookup and print as "".
            id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (android.content.res.Resources.NotFoundException generatedId) {
            // a view id made at run time has no name
        }
        // Empty texts are not printed, and an ImageView is printed as a button only when it has a
        // named id.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + "text " + id + ": " + ((TextView) view).getText());
        else if (view instanceof SeekBar)
            System.out.println(indent + "seekbar " + id + ": " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax());
        else if (view instanceof ImageView && !id.isEmpty())
            System.out.println(indent + "button " + id);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), id.equals("recycler") ? indent + "  row " + i + " " : indent);
        }
    }
}
