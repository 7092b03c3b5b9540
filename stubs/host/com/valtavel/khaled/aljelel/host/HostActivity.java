package com.valtavel.khaled.aljelel.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * STAND-IN for the device's managed dialogs, under Robolectric (named in robolectric.properties):
 * showDialog, dismissDialog and removeDialog run Android's own Activity code, so a managed dialog is
 * prepared on every show and is saved and shown again across a recreation, as on a device.
 * Robolectric's ShadowActivity keeps its own map instead, which prepares a dialog only when it
 * creates it and keeps nothing across a recreation.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
