package com.valtavel.khaled.aljelel.host;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * STAND-IN for the part of Android's activity manager that runs services, under Robolectric
 * (named in robolectric.properties): every startService and bindService of the app reaches a real
 * instance of the service through Host, as on a device. Robolectric itself only records them.
 */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {
    @Override
    protected ComponentName startService(Intent intent) {
        return Host.start(intent);
    }

    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return Host.bind(intent, connection, flags);
    }

    @Override
    protected void unbindService(ServiceConnection connection) {
        Host.unbind(connection);
    }
}
