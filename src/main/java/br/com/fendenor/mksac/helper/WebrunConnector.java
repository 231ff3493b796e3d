/*
 * Sends requests to a server that exposes named flows as URLs ending in ".rule", and turns their
 * JSON or error-string replies into results. Each public operation builds a sorted attribute map,
 * usually with the stored access token. It passes the map to callFlow, which adds the fixed system
 * code and an optional data connection, then posts a URL-encoded form through callUrl and
 * executeMethod, or a multipart upload when a file comes with it. checkResult reduces a reply to a
 * boolean, and most operations run their request in an AsyncTask. The access token is shared
 * state: it is read at construction, cleared on an HTTP 403 or logout, and saved through
 * Preferences when a Context exists.
 */
package br.com.fendenor.mksac.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ParseException;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import br.com.fendenor.mksac.R;
import br.com.fendenor.mksac.geofences.Constants;
import br.com.fendenor.mksac.utils.StringUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebrunConnector {

	protected static final String TAG = "WebrunConnector";

	/**
	 * Null when built with the URL-and-token constructor; then no data connection is added to
	 * requests and a changed token is kept only in memory.
	 */
	private Context context;

	/**
	 * Sent as the "token" attribute; executeMethod clears it when the server answers 403.
	 */
	private String tokenAcesso = null;

	private static final String FLUXO_AUTENTICAR = "WSMobileAutenticarOS";

	/**
	 * Flow names; callFlow turns FLUXO_CONFIRMAR_RECEBIMENTO into getBaseUrl() +
	 * "WSMobileGcmConfirma.rule".
	 */
	private static final String FLUXO_CONFIRMAR_RECEBIMENTO = "WSMobileGcmConfirma";
	private static final String FLUXO_MOBILE_ZONA_WIFI = "WSSacAnuncios";
	private static final String FLUXO_ANUNCIO_DIVULGADO = "WSSacAnunciosDivulgado";
 	private static final String FLUXO_ACEITE_ASSINATURA = "WSSacContratosAceite3";

	public interface SyncProgressListener {
		void onSyncStart();
		void onSyncStop(Boolean success, String msg2toast);
		void onUpdateTasks();
	}
	public interface UpdateViews {
		void onUpdateViews();
	}

	private String baseUrl;

	/**
	 * URL and token are read once here, so later preference changes are not seen by this instance.
	 */
	public WebrunConnector(Context context) {
		this.context = context;
		Preferences prefs = Preferences.getInstance(context);
		this.baseUrl = prefs.getServerUrl();
		this.tokenAcesso = prefs.getTokenAcesso();
	}

	public WebrunConnector(String baseUrl, String tokenAcesso) {
		this.baseUrl = baseUrl;
		this.tokenAcesso = tokenAcesso;
	}

	/**
	 * Only checks that a token is held locally, not that the server still accepts it.
	 */
	public boolean isLogged() {
		return !StringUtils.isEmpty(tokenAcesso);
	}
	private String callFlow(String nomeFluxo, Map<String, String> atributos) {
		return callFlow(nomeFluxo, atributos, null, null);
	}
	private String callFlow(String nomeFluxo, Map<String, String> atributos, String idDocumento, String path) {
		// Checked before getBaseUrl, which dereferences baseUrl; the returned JSON has status
		// "error", so checkResult gives false.
		if (!this.hasValidUrl()) {
			return "{\"status\": \"error\", \"mensagem\": \"Servidor não configurado.\" }";
		}
		String fullFlowUrl = this.getBaseUrl() + nomeFluxo + ".rule";

		// Writes into the caller's map, so a caller that returns its map, as aceite does, hands
		// back these extra keys too.
		atributos.put("sys", getSystemCode());

		String dataconn = context == null ? null : context.getString(R.string.webrun_dataconnection);
		if (!StringUtils.isEmpty(dataconn)) {
			atributos.put("dataConnection", dataconn);
		}
		// A document id selects the multipart path, and path must then name a readable file; a
		// missing file is logged and null returned, which checkResult treats as failure.
		if(idDocumento!=null){
			File myFile = new File(path);
			try {
				// acceptedCodes is null, so the reply body is returned whatever its status, and
				// "error" on any exception.
				return multipartRequest(fullFlowUrl, atributos, new FileInputStream(myFile), idDocumento, null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return null;
		} else {
			return callUrl(fullFlowUrl, atributos);
		}

	}

	/**
	 * Returns the attribute map when the server reports success and null otherwise; the upload
	 * runs on the calling thread.
	 */
	public Map<String, String> aceite(String token, String contrato, String assinatura) {

		Map<String, String> atributos = new TreeMap<>();
		atributos.put("token", token);
		atributos.put("contrato", contrato);
		atributos.put("assinatura", assinatura);

		// Expects assinatura as "prefix,base64data"; without a comma this throws
		// ArrayIndexOutOfBoundsException. The map already holds the full original string.
		assinatura = assinatura.split(",")[1];
		final byte[] decodedString = Base64.decode(assinatura, Base64.DEFAULT);

		byte[] decodedByte;
		try {
			// If decoding or rotating fails, the unrotated decoded bytes are written instead.
			decodedByte = imageRotate(decodedString, 90);
		} catch (Exception e) {
			e.printStackTrace();
			decodedByte = decodedString;
		}

		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		// The name carries a timestamp to the second, so two signatures saved within the same
		// second share one file.
		File myFile = new File(context.getDir("ass", Context.MODE_PRIVATE) + File.separator + "ass_" + df.format(new Date()) + ".jpg");

		try {
			FileOutputStream fOut = new FileOutputStream(myFile);
			fOut.write(decodedByte);
			fOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String retorno = callFlow(FLUXO_ACEITE_ASSINATURA, atributos, "assinatura", myFile.getAbsolutePath());

		// The temporary file is removed right after the upload, whether it succeeded or not.
		if(myFile.exists()){
			if(myFile.delete()) {
				System.out.println("file Deleted :" + myFile.getAbsolutePath());
			} else {
				System.out.println("file not Deleted :" + myFile.getAbsolutePath());
			}
		}

		if(!checkResult(retorno)){
			return null;
		}

		return atributos;

	}

	/**
	 * Rotates by angle degrees with filtering and re-encodes as PNG at quality 100; a 90-degree
	 * turn makes a 200x100 image 100x200. Undecodable data gives a null bitmap, so getWidth
	 * throws, which aceite catches.
	 */
	public final byte[] imageRotate(byte[] data, float angle) throws Exception {
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
		final int width = bm.getWidth();
		final int height = bm.getHeight();

		final Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap resource = Bitmap.createScaledBitmap(bm, width, height, true);
		Bitmap image = Bitmap.createBitmap(resource, 0, 0, resource.getWidth(), resource.getHeight(), matrix, true);

		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, b);
		return b.toByteArray();
	}

	public boolean associaFace(final String nome_facebook, final String token_facebook, final String path_url_img, final String id_face, final String email) {

		AsyncTask<String, Void, Boolean> asy = new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... strings) {

				Map<String, String> atributos = new TreeMap<>();
				atributos.put("token", tokenAcesso);
				atributos.put("nome_facebook", nome_facebook);
				atributos.put("token_facebook", token_facebook);
				atributos.put("path_url_img", path_url_img);
				atributos.put("id_face", id_face);
				atributos.put("email", email);

				String retorno = callFlow("WSSacAssociaFace", atributos);

				return checkResult(retorno);
			}
		};

		// Blocks the calling thread up to 5000 ms for the background result; a timeout,
		// interruption or error gives false, while the task itself keeps running.
		boolean ok;
		try {
			ok = asy.execute(new String[]{""}).get(5000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			e.printStackTrace();
			ok = false;
		}

		return ok;
	}

	public void confirmarRecebimento(final String cd_evento) {

		AsyncTask<String, Void, Boolean> asy = new AsyncTask<String, Void, Boolean>() {
		@Override
		protected Boolean doInBackground(String... strings) {

			Map<String, String> atributos = new TreeMap<>();

			atributos.put("token", tokenAcesso);
			atributos.put("cd_evento", cd_evento);

			String retorno = callFlow(FLUXO_CONFIRMAR_RECEBIMENTO, atributos);

			return checkResult(retorno);
		}
	};
		// Returns at once; no caller learns whether the confirmation succeeded.
		asy.execute(new String[]{""});

	}

	public void entrouZonaInformarMK(final String cod, final String operacao) {

		AsyncTask<String, Void, Boolean> asy = new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... strings) {

				Map<String, String> atributos = new TreeMap<>();

				atributos.put("token", tokenAcesso);
				atributos.put("cod", cod);
				atributos.put("operacao", operacao);

				String retorno = callFlow(FLUXO_ANUNCIO_DIVULGADO, atributos);

				return checkResult(retorno);
			}
		};
		// Fire and forget, like confirmarRecebimento.
		asy.execute(new String[]{""});

	}

	public void callMeExecute(final Activity activity, final String phoneNumber) {

		AsyncTask<String, Void, Boolean> asy = new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {

				// Posts to a separate call-me server straight through callUrl, so sys is set here
				// and no data connection is added.
				Map<String, String> parametros = new TreeMap<>();
				parametros.put("dst", phoneNumber);
				parametros.put("sys", "UR0");
				parametros.put("ordem_solicitacao", "MKMOBILE");

				Preferences prefs = Preferences.getInstance(context);
				String base = prefs.getCallMeServerUrl();
				String retorno = callUrl(base + "/ura_inicia_ligacao_ligue_me_agora.rule", parametros);

				return checkResult(retorno);
			}
			@Override
			protected void onPostExecute(Boolean aBoolean) {
				// Runs on the UI thread after doInBackground, so showing a Toast here is allowed.
				if (aBoolean) {
					Toast.makeText(activity, "Solicitação enviada com sucesso.", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(activity, "Falha ao tentar contactar a central.", Toast.LENGTH_LONG).show();
				}
			}
		};

		asy.execute(new String[]{this.tokenAcesso});
	}

	public String getBaseUrl() {
		if (!baseUrl.endsWith("/")) {
			return baseUrl + "/";
		}

		return baseUrl;
	}

	private boolean hasValidUrl() {
		return !StringUtils.isEmpty(baseUrl);
	}

	/**
	 * synchronized serializes requests made through the same instance. Exceptions are returned as
	 * their message text instead of thrown, and callers pass that text to checkResult like any
	 * reply.
	 */
	private synchronized String callUrl(String url, Map<String, String> atributos) {

		try {
			HttpPost httppost = new HttpPost(url);

			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);

			for (String key : atributos.keySet()) {
				nameValuePairs.add(new BasicNameValuePair(key, atributos.get(key)));
			}

			// Form values are encoded as ISO-8859-1.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "ISO-8859-1"));

			return executeMethod(httppost);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * 200 gives the body; 403 clears and saves a null token and returns null; any other status
	 * gives e.g. "ERRO: 500"; a protocol, I/O or parse error gives null.
	 */
	private String executeMethod(HttpPost httpMethod) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response;
		String responseString = null;
		try {
			response = httpclient.execute(httpMethod);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				responseString = EntityUtils.toString(response.getEntity());
			} else if (statusLine.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
				this.setTokenAcesso(null);
			} else {
				// Closes the unused body so the connection is released.
				response.getEntity().getContent().close();
				Log.e("MK: SERVER ERROR", "StatusCode: " + statusLine.getStatusCode());
				responseString = "ERRO: " + statusLine.getStatusCode();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return responseString;
	}

	/**
	 * mGeofenceList is appended to, not cleared, so each call adds one geofence per zone id.
	 */
	public void obterZonaWIFI(final List<Geofence> mGeofenceList) {

		AsyncTask<String, Void, String> asy = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... strings) {
				return obterListaDeSinalWIFISync();
			}

			@Override
			protected void onPostExecute(String retorno) {
				try {
					if (retorno != null) {
						if (checkResult(retorno)) {
							JSONArray arr = new JSONArray(retorno);
							// The shared static map and the stored zones are both wiped before
							// refilling, so the server list replaces all earlier zones; a
							// JSONException part way leaves only the zones read so far.
							Constants.ZONAS_WIFI.clear();
							DatabaseHelper db = new DatabaseHelper(context);
							db.removeAllZone();
							int tamanho = arr.length();
							for (int i = 0; i < tamanho; i++) {

								JSONObject o = new JSONObject(arr.get(i).toString());
								// Every entry needs ID, latitude, longitude and cod; a repeated ID
								// overwrites the map entry, giving one geofence per ID.
								Constants.ZONAS_WIFI.put(o.getString("ID"), new LatLng(o.getDouble("latitude"), o.getDouble("longitude")));

								// Entries with link_anuncio are stored as ads with the hotspot
								// fields blank; others are stored as hotspots with the ad fields
								// blank.
								if (o.has("link_anuncio")) {
									db.insertZone(o.getString("ID"), o.getString("link_anuncio"), o.getString("msg_anuncio"), "", "", o.getString("cod"), "", "", "");
								} else {
									db.insertZone(o.getString("ID"), "", "", o.getString("auto_login"), o.getString("ssid"), o.getString("cod"), o.getString("token_hotspot"), o.getString("dns_hotspot"), o.getString("site_inicial"));
								}

							}
							// Built from the whole map with the fixed radius, never expiring and
							// firing on both entry and exit.
							for (Map.Entry<String, LatLng> entry : Constants.ZONAS_WIFI.entrySet()) {
								mGeofenceList.add(new Geofence.Builder()
										.setRequestId(entry.getKey())
										.setCircularRegion(
												entry.getValue().latitude,
												entry.getValue().longitude,
												Constants.GEOFENCE_RADIUS_IN_METERS
										).setExpirationDuration(Geofence.NEVER_EXPIRE)
										.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
												| Geofence.GEOFENCE_TRANSITION_EXIT)
										.build());
							}


							Log.d(TAG, "ZONAS DE WIFI Carregadas: " + arr.length());
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onPostExecute(retorno);
			}
		};
		asy.execute(new String[]{""});

	}

	/**
	 * Performs the network call on the calling thread; obterZonaWIFI calls it from a background
	 * task.
	 */
	public String obterListaDeSinalWIFISync() {

		Map<String, String> atributos = new TreeMap<>();
		atributos.put("token", tokenAcesso);
		try {
			return callFlow(FLUXO_MOBILE_ZONA_WIFI, atributos);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Null or "ERRO:" text fails; text starting with "[" succeeds whenever it parses as an array,
	 * even "[]". Otherwise it must be a JSON object whose status equals "sucesso" ignoring case,
	 * so {"status":"SUCESSO"} passes, while a missing status or text such as "error" fails.
	 */
	private boolean checkResult(String retorno) {


		if (retorno == null || retorno.startsWith("ERRO:")) {
			return false;
		} else if (retorno.startsWith("[")) {
			try {
				return new JSONArray(retorno).length() >= 0;
			} catch (Exception e) {
				return false;
			}
		}
		try {
			String status = new JSONObject(retorno).getString("status");

			if (status == null) {
				return false;
			}
			return status.equalsIgnoreCase("sucesso");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Envia a imagem e os campos num só pedido multipart. Com acceptedCodes, devolve null quando o
	 * status da resposta não é um deles.
	 */
	public static String multipartRequest(String urlTo, Map<String, String> params, InputStream filestream, String id_documento, int[] acceptedCodes) {
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		InputStream inputStream = null;

		String twoHyphens = "--";
		// The current time in milliseconds makes the boundary unlikely to appear inside the file
		// bytes.
		String boundary = "----FormBoundary" + Long.toString(System.currentTimeMillis()) + "*****";
		String lineEnd = "\r\n";

		String result = "";

		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;
		int maxBufferSize = 1024 * 1024;

		try {
			URL url = new URL(urlTo);
			connection = (HttpURLConnection) url.openConnection();

			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			outputStream = new DataOutputStream(connection.getOutputStream());

			//send image
			String head = twoHyphens + boundary + lineEnd;
			// The file part comes first, named by id_documento; "assinatura" gives filename
			// "assinatura.jpg".
			head += "Content-Disposition: form-data; name=\"" + id_documento + "\"; filename=\"" + id_documento + ".jpg\"" + lineEnd;
			head += "Content-Type: image/jpeg" + lineEnd;
			head += "Content-Transfer-Encoding: binary" + lineEnd;
			head += lineEnd;

			outputStream.writeBytes(head);

			// Copies in chunks of at most 1 MiB, sized by available(); the loop ends when a read
			// returns 0 or -1, so an empty stream sends an empty part.
			bytesAvailable = filestream.available();
			bufferSize = Math.min(bytesAvailable, maxBufferSize);
			buffer = new byte[bufferSize];

			bytesRead = filestream.read(buffer, 0, bufferSize);
			while (bytesRead > 0) {
				outputStream.write(buffer, 0, bytesRead);
				bytesAvailable = filestream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = filestream.read(buffer, 0, bufferSize);
			}
			outputStream.writeBytes(lineEnd);

			// Each parameter becomes its own text/plain part after the file.
			Iterator<String> it = params.keySet().iterator();
			while(it.hasNext()){

				String key = it.next();
				head = twoHyphens + boundary + lineEnd;
				head += "Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd;
				head += "Content-Type: text/plain" + lineEnd;
				head += lineEnd;
				outputStream.writeBytes(head);
				outputStream.writeBytes(params.get(key));
				outputStream.writeBytes(lineEnd);

			}

			// Multipart Form footer
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			// getResponseCode sends the body and waits for the reply. With acceptedCodes {200}, a
			// 500 reply returns null; with null, getInputStream throws for error statuses and the
			// catch returns "error".
			if (acceptedCodes != null && !isAccepted(connection.getResponseCode(), acceptedCodes)) {
				filestream.close();
				return null;
			}
			inputStream = connection.getInputStream();
			result = StringUtils.convertStreamToString(inputStream);
			filestream.close();

			inputStream.close();

			outputStream.flush();
			outputStream.close();

			return result;

		} catch (Exception e) {
			// A bad URL, a network failure or any other exception all give the literal "error".
			Log.e("MultipartRequest", "Multipart Form Upload Error", e);
			e.printStackTrace();
			return "error";
		}
	}

	/**
	 * Linear scan; an empty array accepts no status.
	 */
	private static boolean isAccepted(int status, int[] acceptedCodes) {
		for (int code : acceptedCodes) {
			if (code == status) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears the token in memory and, when a Context exists, in saved preferences, so isLogged
	 * turns false.
	 */
	public void logOut() {
		setTokenAcesso(null);
	}

	private void setTokenAcesso(String tokenAcesso) {
		this.tokenAcesso = tokenAcesso;
		if (context == null) {
			return;
		}

		Preferences prefs = Preferences.getInstance(context);
		prefs.setTokenAcesso(this.tokenAcesso);
		prefs.save();
	}

	/**
	 * Sent as the "sys" attribute on every callFlow request.
	 */
	public String getSystemCode() {
		return "MK0";
	}
}
