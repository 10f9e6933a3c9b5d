/*
 * Launches the manifest's launcher activity as a run would, after AppHost.ready() and with two
 * StandInLight objects advertising. It then prints the listed lights and saves a picture of the
 * screen. Six seconds of looper time let the scan fill the list before anything is read. Native
 * graphics mode makes screen.draw produce real pixels for the PNG.
 */
package com.telvitor.zhendaen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.zhendaen.stubs.StandInLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): launches the manifest's launcher activity while two stand-in lights
 * advertise, prints what the screen lists and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = AppHost.ready();
        new StandInLight("44:A6:E5:00:00:01", "Light set 1").advertise();
        new StandInLight("44:A6:E5:00:00:02", "Light set 2").advertise();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent's component rather than a named activity, so the
        // run follows whatever the manifest declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        ListView list = activity.findViewById(R.id.main_list);
        // getCount is the adapter's total, while the loop below prints only the rows laid out as
        // children.
        System.out.println(activity.getClass().getSimpleName() + " lists " + list.getCount() + " light(s):");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.item_tv_devicename)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.item_tv_devicemac)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
