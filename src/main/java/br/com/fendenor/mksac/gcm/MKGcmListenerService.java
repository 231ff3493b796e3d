package br.com.fendenor.mksac.gcm;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.fendenor.mksac.R;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Serviço do app que recebe as mensagens do GCM.
 */
public class MKGcmListenerService extends GcmListenerService {

	private static final String TAG = "MKGcmListenerService";
	public static final String GCM_TOKEN = "gcm_token";

	/**
	 * Registra o app no GCM: fora da thread principal pede o token de registro e o guarda nas
	 * preferências do app.
	 */
	public static void init(Context context) {
		// The thread keeps only the application context, never the caller.
		final Context app = context.getApplicationContext();
		// getToken blocks on the network, so it must not run on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_sender_id),
							GoogleCloudMessaging.INSTANCE_ID_SCOPE);
					// Tests wait for this key. On IOException nothing is stored and an older token
					// stays.
					PreferenceManager.getDefaultSharedPreferences(app).edit().putString(GCM_TOKEN, token).commit();
					Log.i(TAG, "GCM registrado: " + token);
				} catch (IOException e) {
					Log.e(TAG, "Falha ao registrar no GCM", e);
				}
			}
		}).start();
	}
}
