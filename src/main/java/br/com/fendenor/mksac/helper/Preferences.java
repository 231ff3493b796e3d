/*
 * Reads app settings from the default SharedPreferences; the two server URLs fall back to string
 * resources and the access token falls back to null. Writes are batched: setTokenAcesso stages the
 * value in an editor created on first use, and nothing is stored until save commits it and drops
 * the editor.
 */
package br.com.fendenor.mksac.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import br.com.fendenor.mksac.R;

/**
 * Configurações do app guardadas nas SharedPreferences: o servidor Webrun, o servidor do
 * "ligue-me" e o token de acesso.
 */
public class Preferences {

	public static final String SERVER_URL = "server_url";
	public static final String CALL_ME_SERVER_URL = "call_me_server_url";
	public static final String TOKEN_ACESSO = "token_acesso";

	private final Context context;
	private final SharedPreferences prefs;
	/**
	 * Non-null only between the first set call and the next save.
	 */
	private SharedPreferences.Editor editor;

	private Preferences(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static Preferences getInstance(Context context) {
		return new Preferences(context);
	}

	public String getServerUrl() {
		return prefs.getString(SERVER_URL, context.getString(R.string.webrun_server_url));
	}

	public String getCallMeServerUrl() {
		return prefs.getString(CALL_ME_SERVER_URL, context.getString(R.string.callme_server_url));
	}

	public String getTokenAcesso() {
		return prefs.getString(TOKEN_ACESSO, null);
	}

	public void setTokenAcesso(String tokenAcesso) {
		if (editor == null) {
			editor = prefs.edit();
		}
		editor.putString(TOKEN_ACESSO, tokenAcesso);
	}

	public void save() {
		if (editor != null) {
			editor.commit();
			editor = null;
		}
	}
}
