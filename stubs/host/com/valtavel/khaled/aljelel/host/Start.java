/*
 * Unlike a launcher on a device, which leaves the app running, this runs a single Robolectric test
 * and then exits. The test starts the local stream server and opens the screen with the launch
 * intent. It then calls Host.advance(2000), prints the screen and writes the optional screenshot.
 * Finally it closes the server and exits with status 0 only if the test passed.
 */
package com.valtavel.khaled.aljelel.host;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valtavel.khaled.aljelel.Audio626754;
import com.valtavel.khaled.aljelel.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * STAND-IN for launching the app on a device: the README's start command runs this. It opens the
 * screen under Robolectric as the launcher would (with -Dtrack=N as the launch intent's
 * AutoPlayTrack extra), with the services run by Host and the stream server on this machine,
 * lets two seconds pass, prints what the screen shows and writes a screenshot (-Dscreenshot).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        try (StreamServer server = new StreamServer()) {
            // what the station on the internet would serve
            server.serve("/remote.wav", Host.asset("evening.wav"), "audio/wav")
                    .serveLive("/stream", Host.asset("morning.wav"))
                    .serveFigures(12, 1, 40, 100, 9, 128, "Morning show");
            Host.install();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, Audio626754.class);
            int track = Integer.getInteger("track", -1);
            if (track >= 0) {
                launch.putExtra("AutoPlayTrack", track);
            }
            Audio626754 screen = Robolectric.buildActivity(Audio626754.class, launch).setup().get();
            Host.idle();
            Host.advance(2000);
            print(screen);
            String screenshot = System.getProperty("screenshot");
            if (screenshot != null) {
                View root = screen.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(screenshot)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screenshot: " + screenshot);
            }
        }
    }

    private static void print(Audio626754 screen) {
        System.out.println("== " + screen.getSupportActionBar().getTitle() + " ==");
        System.out.println("Now playing: " + text(screen, R.id.track_title));
        System.out.println("Time: " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String state = ((TextView) row.findViewById(R.id.row_state)).getText().toString();
            System.out.println((i + 1) + ". " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.row_description)).getText()
                    + (state.isEmpty() ? "" : "  [" + state + "]"));
        }
    }

    private static String text(Audio626754 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
