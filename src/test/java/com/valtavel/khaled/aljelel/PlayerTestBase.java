package com.valtavel.khaled.aljelel;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.valtavel.khaled.aljelel.host.Host;
import com.valtavel.khaled.aljelel.host.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/**
 * Runs the screen as a user does: launched, with its services run by the host and the stream
 * server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
    static final String REMOTE = "http://127.0.0.1:26754/remote.wav";
    static final String STREAM = "http://127.0.0.1:26754/stream";

    StreamServer server;
    ActivityController<Audio626754> controller;
    Audio626754 screen;

    @Before
    public void startDevice() throws IOException {
        // each test is a new process, without the caches of the last
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        server = new StreamServer()
                .serve("/remote.wav", Host.asset("evening.wav"), "audio/wav")
                .serveLive("/stream", Host.asset("morning.wav"))
                .serveFigures(12, 1, 40, 100, 9, 128, "Morning show");
        Host.install();
    }

    @After
    public void stopDevice() {
        if (controller != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        Host.shutdown();
        server.close();
    }

    /**
     * Launch the screen and let it settle: the shipped list is expanded, so it shows after the
     * playlist manager's answer.
     */
    Audio626754 open() {
        controller = Robolectric.buildActivity(Audio626754.class,
                new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), Audio626754.class));
        screen = controller.setup().get();
        Host.idle();
        return screen;
    }

    /**
     * Close the screen and open it again, as after a restart.
     */
    Audio626754 reopen() {
        controller.pause().stop().destroy();
        Host.idle();
        return open();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // bring the row on screen, as a user scrolls to it
        list.scrollToPosition(index);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
        assertNotNull("row " + index, holder);
        return holder.itemView;
    }

    String rowText(int index, int id) {
        return ((TextView) row(index).findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        Host.idle();
    }

    /**
     * Open the row's context menu, as a long press does.
     */
    ContextMenuBuilder contextMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        return menu;
    }

    /**
     * @return The context menu's item of the group, or null when the menu does not offer it
     */
    static MenuItem item(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Choose the group's item in the row's context menu.
     */
    void choose(int index, int group) {
        MenuItem item = item(contextMenu(index), group);
        assertNotNull("context item " + group + " of row " + index, item);
        screen.onContextItemSelected(item);
        Host.idle();
    }
}
