/*
 * Stand-in for the GCM client's GcmListenerService (com.google.android.gms:play-services-gcm, which no
 * registry reachable here serves). It only lets the app's listener service exist; no push arrives here.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
