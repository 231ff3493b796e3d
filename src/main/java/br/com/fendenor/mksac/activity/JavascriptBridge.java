/*
 * Links MainActivity's WebView to native work: it configures the WebView, calls page functions
 * from Java, posts selfie uploads, and joins a Wi-Fi zone read from the local database and logs
 * into it. It also manages a location client. buildGoogleApiClient must run before start or stop,
 * which only connect and disconnect that client; its three callbacks just log. callJavaScript
 * moves evaluation onto the UI thread, so code running on background threads can call it directly.
 * autoLogin reads the zone row that DatabaseHelper stores and does the hotspot login on a thread
 * of its own.
 */
package br.com.fendenor.mksac.activity;

import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.fendenor.mksac.R;
import br.com.fendenor.mksac.helper.DatabaseHelper;
import br.com.fendenor.mksac.helper.WebrunConnector;

import com.facebook.CallbackManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Ponte entre as páginas HTML da WebView e o Java.
 */
public class JavascriptBridge implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	protected static final String TAG = "JavascriptBridge";
	private static final String FLUXO_SELFIE = "WSSacContratosAceiteSelfie";

	private final MainActivity activity;
	/**
	 * Handed to WebrunConnector.obterZonaWIFI, which fills it with geofences built from the
	 * server's zones.
	 */
	private final List<Geofence> mGeofenceList = new ArrayList<>();
	private GoogleApiClient mGoogleApiClient;
	private CallbackManager callbackManager;

	public String cod;

	public JavascriptBridge(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Looked up on each call instead of being cached, so it only finds the view once the
	 * activity's layout has been set.
	 */
	private WebView getWebView() {
		return activity.findViewById(R.id.conteudo_wbv);
	}

	/** Carrega do servidor as zonas WIFI na lista de geofences. */
	public void getGeofenceList() {
		new WebrunConnector(activity).obterZonaWIFI(mGeofenceList);
	}

	public void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	public void start() {
		mGoogleApiClient.connect();
	}

	public void stop() {
		mGoogleApiClient.disconnect();
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		Log.i(TAG, "GoogleApiClient conectado");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i(TAG, "GoogleApiClient suspenso: " + cause);
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result) {
		Log.i(TAG, "GoogleApiClient falhou: " + result.getErrorCode());
	}

	public void configWeb() {
		WebView wv = getWebView();
		WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		wv.setWebViewClient(new WebViewClient());
	}

	/**
	 * Created on first use, so every caller shares one Facebook callback manager.
	 */
	public CallbackManager fbGetCallBack() {
		if (callbackManager == null) {
			callbackManager = CallbackManager.Factory.create();
		}
		return callbackManager;
	}

	/** Chama function(args) na página da WebView, na thread de UI. */
	public void callJavaScript(String function, Object... args) {
		// Numbers and null are written bare and everything else as a JSON string literal. For
		// example, ("atualizar", "a\"b", 1) builds atualizar("a\"b",1). JSONObject.quote also
		// escapes each slash, which is why paths reach the page with \/.
		StringBuilder js = new StringBuilder(function).append('(');
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			js.append(i > 0 ? "," : "");
			js.append(arg == null || arg instanceof Number ? String.valueOf(arg) : JSONObject.quote(arg.toString()));
		}
		// The script is fixed into a final local because the Runnable runs later, and
		// evaluateJavascript has to run on the UI thread.
		final String script = js.append(')').toString();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWebView().evaluateJavascript(script, null);
			}
		});
	}

	/** Envia a selfie e os campos ao fluxo de selfie; a resposta só vale com um dos códigos aceitos. */
	public String callFlowSelfie(String baseUrl, Map<String, String> fields, String path, int[] acceptedCodes) {
		try {
			// The file stream is opened here and passed as the part named selfie. A missing file
			// is logged and returns null instead of throwing.
			return WebrunConnector.multipartRequest(baseUrl + FLUXO_SELFIE + ".rule", fields,
					new FileInputStream(path), "selfie", acceptedCodes);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Selfie não encontrada: " + path, e);
			return null;
		}
	}

	/** Conecta ao hotspot da zona com este código e faz o login nele. */
	public void autoLogin(String cod) {
		// A null code is never queried. A code with no matching row ends the same way: it is
		// logged and the Wi-Fi settings are left untouched.
		final ContentValues zona = cod == null ? null : new DatabaseHelper(activity).getZoneByCod(cod);
		if (zona == null) {
			Log.w(TAG, "Zona não encontrada: " + cod);
			return;
		}
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects the SSID wrapped in double quotes, so SAC-WIFI is stored as
		// "SAC-WIFI".
		config.SSID = "\"" + zona.getAsString("ssid") + "\"";
		// KeyMgmt.NONE describes an open network with no password.
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// addNetwork returns the new network id. Passing true to enableNetwork disables the other
		// networks so the device switches to this one.
		wifi.enableNetwork(wifi.addNetwork(config), true);

		// Network calls are not allowed on the main thread, so the login runs on its own thread;
		// any failure there is only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection con = (HttpURLConnection) new URL("http://" + zona.getAsString("dns_hotspot") + "/login").openConnection();
					con.setRequestMethod("POST");
					con.setDoOutput(true);
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					try (OutputStream out = con.getOutputStream()) {
						// The body is a single form field; for a zone whose token_hotspot is hs-2
						// it is token=hs-2.
						out.write(("token=" + URLEncoder.encode(zona.getAsString("token_hotspot"), "UTF-8")).getBytes("UTF-8"));
					}
					Log.i(TAG, "Login no hotspot: " + con.getResponseCode());
					con.disconnect();
				} catch (Exception e) {
					Log.e(TAG, "Falha no login do hotspot", e);
				}
			}
		}).start();
	}
}
