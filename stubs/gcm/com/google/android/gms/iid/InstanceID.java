/*
 * Stand-in for the GCM client's InstanceID (play-services-gcm is not served here). There is no push
 * service to register with: it hands out one token per app, sender and scope, and keeps it in the
 * app's own storage, so the same app asking again gets the same token.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        SharedPreferences tokens = context.getSharedPreferences("instance_id_stub", Context.MODE_PRIVATE);
        String key = authorizedEntity + "|" + scope;
        String token = tokens.getString(key, null);
        if (token == null) {
            token = context.getPackageName() + ":" + UUID.randomUUID();
            tokens.edit().putString(key, token).commit();
        }
        return token;
    }
}
