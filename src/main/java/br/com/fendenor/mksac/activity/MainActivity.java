/*
 * Hosts the app's WebView screen and the native work its pages ask for. onCreate builds a
 * JavascriptBridge, configures the WebView through it and picks the first page from the launch
 * intent's extras. onActivityResult receives the results of the camera, selfie, card-scan and
 * code-scan activities and hands them back to the page by calling named JavaScript functions
 * through the bridge. Camera photos are re-encoded as JPEG and moved into private storage. Selfies
 * are rotated upright and uploaded in the background. Any unmatched request code goes to the
 * bridge's login callback. On first run a home-screen shortcut is added once.
 */
package br.com.fendenor.mksac.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import br.com.fendenor.mksac.R;
import br.com.fendenor.mksac.gcm.MKGcmListenerService;
import br.com.fendenor.mksac.helper.WebrunConnector;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe do Processo principal default do app.
 */


@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity{

    protected static final String TAG = "MainActivity";
    /**
     * Only the presence of this extra matters: it selects the notification page in loadUrl, and
     * its value is never read here.
     */
    public static final String NOTIFICACAO_KEY = "notificacao_id";

    private static final String PROMOCAO_COD = "cod";
    private static final String ID = "ID";
    private static final String PROMOCAO_LINK = "linkPromocao";
    private static final String AUTO_LOGIN = "auto_login";
    private static final String SITE_INICIAL = "site_inicial";

    public static final String PROMOCAO = "abrirPromocao";

	/**
	 * The presence of this extra selects the connection branch of loadUrl; onNewIntent only logs
	 * its boolean value.
	 */
	public static final String MAPA_ZONA = "abrirMapa";
    /**
     * The presence of this extra selects the evaluation page in loadUrl.
     */
    public static final String AVALIAR = "tipo_msg";
	/**
	 * Static, so every instance of this activity shares it, and each run of initWeb replaces it.
	 */
	private static WebView webview;

    private JavascriptBridge javascriptBridge;
    /**
     * Request code for the card scanner; onActivityResult also handles 100, 555 and 5009, and
     * passes any other code to the bridge.
     */
    private static final int MY_SCAN_REQUEST_CODE = 1;
    /**
     * Holds the last scanned address after normalization; the Runnable posted in onActivityResult
     * reads this static field when it runs, not when it is posted.
     */
    public static String urlSite = "";
    private String linkPromocao;
	private String id;
	private String auto_login;
	private String site_inicial;

	/**
	 * Default shared preferences; its isAppInstalled flag keeps the home-screen shortcut from
	 * being added twice.
	 */
	public SharedPreferences appPreferences;
	//declaring camera:

    public Camera camera =null;


    //declare an image path
    public String mCurrentPhotoPath;
    /**
     * Both capture codes make onActivityResult read the photo back from mCurrentPhotoPath, not
     * from the result intent.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int CAPTURE_IMAGE_SELFIE_ACTIVITY_REQUEST_CODE = 555;

	public static int contrato;

    private String tipo_msg;
    private String categoria_msg;
	private String cd_integracao;

	public MainActivity() {}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);


        // The bridge must exist before initWeb runs, because initWeb calls configWeb on it.
        javascriptBridge = new JavascriptBridge(this);
        javascriptBridge.getGeofenceList();
        javascriptBridge.buildGoogleApiClient();

        getActionBar().hide();
        initWeb();


        /***
         * Check Permissions
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }

        // inicia o gcm.
		MKGcmListenerService.init(this);

        // The flag is committed before addShortcut, so later launches skip the shortcut even if
        // the broadcast has no effect.
        appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        isAppInstalled = appPreferences.getBoolean("isAppInstalled",false);

        if(!isAppInstalled) {
            SharedPreferences.Editor editor = appPreferences.edit();
            editor.putBoolean("isAppInstalled", true);
            editor.commit();
            addShortcut();
        }

	}

    /**
     * Returns a timestamped JPEG file under a fixed external folder, or null when that folder
     * cannot be created. Names have one-second resolution, so two calls within the same second
     * give the same file.
     */
    private static File getOutputMediaFile() {
        File mediaStorageDir = new File("/sdcard/", "JCG Camera");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        return mediaFile;
    }

    boolean isAppInstalled=false ;
    /**
     * If any one of the five permissions is missing, the whole set is requested at once with
     * request code 0.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void checkPermissions(){

        if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                !=PackageManager.PERMISSION_GRANTED
                ||(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ||(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)
                ||(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
                ||(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED))
                {
            requestPermissions(new
                    String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                     Manifest.permission.READ_PHONE_STATE,
                     Manifest.permission.WRITE_EXTERNAL_STORAGE,
                     Manifest.permission.ACCESS_FINE_LOCATION,
                     Manifest.permission.ACCESS_COARSE_LOCATION
                    },0);
        }

    }

    /**
     * Paired with onStop, so the bridge runs only between onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        javascriptBridge.start();
    }

    /**
     * The new intent is not stored with setIntent, so later getIntent calls still return the
     * launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "Abrir mapa? "+intent.getBooleanExtra(MAPA_ZONA,false));
    }

    @Override
    protected void onStop() {
        super.onStop();
        javascriptBridge.stop();
    }

    /**
     * The view must be found and configured before loadUrl, which loads straight into it.
     */
    @SuppressLint("NewApi")
    private void initWeb(){
        webview = findViewById(R.id.conteudo_wbv);
        javascriptBridge.configWeb();
        loadUrl(webview);
    }


    /**
     * Picks one page from the launch intent's extras. The checks run in a fixed order, so an
     * intent carrying both NOTIFICACAO_KEY and PROMOCAO opens the notification page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadUrl(WebView wv) {
        int nid;
        if (getIntent().hasExtra(NOTIFICACAO_KEY)) {
           nid = 1;

        }else if (getIntent().hasExtra(MAPA_ZONA)){
            nid = 2;
            this.id = getIntent().getExtras().getString(ID);
            javascriptBridge.cod =  getIntent().getExtras().getString(PROMOCAO_COD);
            this.site_inicial = getIntent().getExtras().getString(SITE_INICIAL);
            this.auto_login = getIntent().getExtras().getString(AUTO_LOGIN);

        }else if(getIntent().hasExtra(PROMOCAO)){
            nid = 3;
            javascriptBridge.cod =  getIntent().getExtras().getString(PROMOCAO_COD);
            this.linkPromocao = getIntent().getExtras().getString(PROMOCAO_LINK);

        }else if(getIntent().hasExtra(AVALIAR)){
            nid = 4;
            // The extras are stored crosswise: "mensagem" goes to categoria_msg, "cd_integracao"
            // to tipo_msg and "cd_os" to cd_integracao. They become the msg, tipo and cd query
            // parameters of the evaluation page.
            this.categoria_msg = getIntent().getExtras().getString("mensagem");
            this.tipo_msg =      getIntent().getExtras().getString("cd_integracao");
            this.cd_integracao = getIntent().getExtras().getString("cd_os");
        }else{nid = 0;}

        switch (nid) {
            case 1:
                wv.loadUrl("file:///android_asset/htmls/notificacao.html");
                break;
            case 2:
                if("S".equalsIgnoreCase(auto_login)){
					javascriptBridge.autoLogin(javascriptBridge.cod);
					String url = site_inicial;
					if(!url.startsWith("https://") && !url.startsWith("http://")){
						url = "http://" + url;
					}
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}else{
					wv.loadUrl("file:///android_asset/htmls/conectar.html?id="+Uri.encode(this.id));
				}

                break;
            case 3:
                // Uri.encode escapes each value, so characters such as & or = inside a link cannot
                // split the query string.
                wv.loadUrl("file:///android_asset/htmls/promocao.html?link="+Uri.encode(this.linkPromocao) +"&cod="+ Uri.encode(javascriptBridge.cod));
                break;
            case 4:
	            wv.loadUrl("file:///android_asset/htmls/avaliar.html?cd="+Uri.encode(this.cd_integracao) +"&tipo="+ Uri.encode(tipo_msg) + "&msg=" + Uri.encode(categoria_msg));
	            break;

            default:
            	// With the login callback extra, the six values open the login page as encoded
            	// query parameters, and the break skips the index page.
            	if(getIntent().hasExtra("fbCallbackFunction")) {
		            Bundle bundle = getIntent().getExtras();
		            wv.loadUrl("file:///android_asset/htmls/login.html?" +
				            "fbCallbackFunction=" + Uri.encode(bundle.getString("fbCallbackFunction")) +
				            "&id=" + Uri.encode(bundle.getString("id")) +
				            "&email=" + Uri.encode(bundle.getString("email")) +
				            "&fbToken=" + Uri.encode(bundle.getString("fbToken")) +
				            "&fbName=" + Uri.encode(bundle.getString("fbName")) +
				            "&fbImgUrl=" + Uri.encode(bundle.getString("fbImgUrl")));
	            	break;
	            }
                wv.loadUrl("file:///android_asset/htmls/index.html");
                break;
        }

    }

    //method to decode a bitmap
	public static Bitmap decodeSampledBitmapFromFile(String imgPath, int reqWidth, int reqHeight) {

		//first decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight; no pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, options);
		final int photoHeight = options.outHeight;
		final int photoWidth = options.outWidth;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// Determine how much to scale down the image
		int scaleFactor = 1;
		// Height sets the first factor; width replaces it only if the image is still too wide
		// after that. For 4000x1000 with a 800x600 request, height gives round(1000/600)=2,
		// 4000/2=2000 exceeds 800, so the factor becomes round(4000/800)=5.
		if (photoHeight > reqHeight) {
			scaleFactor = Math.round((float) photoHeight / reqHeight);
		}
		if (photoWidth / scaleFactor > reqWidth) {
			scaleFactor = Math.round((float) photoWidth / reqWidth);
		}
		options.inSampleSize = scaleFactor;// Decode the image file into a Bitmap sized to fill the view
		// The second pass decodes real pixels with the chosen factor and the 16-bit RGB_565 format
		// set above.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(imgPath, options);
	}

    public String getmCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }

    /**
     * Must be given the capture's target path before the camera or selfie activity starts. Both
     * capture branches of onActivityResult open the photo only from this path.
     */
    public void setmCurrentPhotoPath(String mCurrentPhotoPath) {
        this.mCurrentPhotoPath = mCurrentPhotoPath;
    }

    /**
     * Only delegates; all setup is in the single-argument onCreate.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState){
        super.onCreate(savedInstanceState, persistentState);
    }

	/**
	 * Dispatches on request code: 100 camera photo, 555 selfie, 1 card scan, 5009 code scan; any
	 * other code goes to the bridge's login callback.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        Bitmap bm;

        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {

            if (resultCode == RESULT_OK) {
                File imgFile = null;
                // A capture with a preset output path may return no intent. With no saved path
                // either, there is nothing to read, so the method returns.
                if( data == null && getmCurrentPhotoPath() != null){
                    imgFile = new  File(getmCurrentPhotoPath());
                    Log.i("FOTO-OS-DADOS-NULL",getmCurrentPhotoPath());
                }else if (data == null) {
                    return;
                }else{
                    // The result intent does not carry the path; the photo is at the path
                    // saved before the capture.
                    String mCurrentPhotoPath = getmCurrentPhotoPath();
                    Log.i("FOTO - OS", mCurrentPhotoPath);
                    imgFile = new  File(mCurrentPhotoPath);
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                FileInputStream fis = null;
                try {
                    fis = new FileInputStream (imgFile);
                    // Decodes at full resolution in ARGB_8888; an unreadable file leaves bm null
                    // through the catch.
                    bm = BitmapFactory.decodeStream (fis, null, options);
                    fis.close();
                } catch (IOException e) {
                    bm = null;
                    e.printStackTrace();
                }

                boolean res=false;
                // bm is null when the file could not be opened or decoded. Otherwise the pixels
                // are rewritten to the same file as JPEG and moved into private storage. The new
                // path, which is null if the move failed, goes to the page's atualizar function.
                if (bm instanceof Bitmap) {
                    res = salvarBitmap(bm, imgFile);
                    String path = galleryAddPic(imgFile, "1");
                    javascriptBridge.callJavaScript("atualizar", path, 1);

                }else {
                    Log.i("IMAGEM","Imagem não encontrada");
                }
            }
        }else if(requestCode == CAPTURE_IMAGE_SELFIE_ACTIVITY_REQUEST_CODE){
            // Reads the file the same way as the camera branch, then rotates and uploads it
            // instead of moving it.
            if (resultCode == RESULT_OK) {
                File imgFile = null;
                if( data == null && getmCurrentPhotoPath() != null){
                    imgFile = new  File(getmCurrentPhotoPath());
                    Log.i("FOTO-OS-DADOS-NULL",getmCurrentPhotoPath());
                }else if (data == null) {
                    return;
                }else{
                    String mCurrentPhotoPath = getmCurrentPhotoPath();
                    Log.i("FOTO - OS", mCurrentPhotoPath);
                    imgFile = new  File(mCurrentPhotoPath);
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                FileInputStream fis = null;
                try {
                    fis = new FileInputStream (imgFile);
                    bm = BitmapFactory.decodeStream (fis, null, options);
                    fis.close();
                } catch (IOException e) {
                    bm = null;
                    e.printStackTrace();
                }

                boolean res=false;
                if (bm instanceof Bitmap) {
                    try
                    {
                        // The EXIF tag is read from the file as captured, before the decoded
                        // pixels (which carry no EXIF) are written back, and the rotated bitmap
                        // is written over it again.
                        ExifInterface ei = new ExifInterface(imgFile.getAbsolutePath());
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        // Only ROTATE_90, ROTATE_180 and ROTATE_270 map to a non-zero angle; every
                        // other tag gives 0.
                        int rotate = exifToDegrees(orientation);
                        res = salvarBitmap(bm, imgFile);

                        Matrix matrix = new Matrix();
                        // An undefined orientation leaves the matrix as identity. For ROTATE_90
                        // the bitmap is turned 90 degrees before it is saved again.
                        if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                            matrix.preRotate(rotate);
                        }
                        // Filtering is on, so the rotated pixels are smoothed; the new bitmap
                        // overwrites the file written just above.
                        res = salvarBitmap(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true),imgFile);

                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }


                    // The upload still runs when the EXIF step threw; the file then holds whatever
                    // was last written.
                    WebrunConnector webrunConnector = new WebrunConnector(getApplicationContext());
                    Map<String, String> hashMap = new HashMap <String, String>();
                    // The token and contract are read from the launch intent's extras; a missing
                    // one is left null.
                    hashMap.put("token",getIntent().getStringExtra("token"));
                    hashMap.put("contrato",getIntent().getStringExtra("contrato"));
                    hashMap.put("local_aceite","APPSAC");
                    // The absolute file path is passed as the key argument, which the bridge uses
                    // to locate the selfie for the upload.
                    this.sendSelfieAsync(webrunConnector.getBaseUrl(),imgFile.getAbsolutePath(),hashMap);

                }else {
                    Log.i("IMAGEM","Imagem não encontrada");
                }
            }
        }else if(requestCode == MY_SCAN_REQUEST_CODE) {
            // Runs only when the scanner returned a result extra; cancelled scans leave the page
            // untouched.
            if (data != null
                    && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                // msg is built only for the log line below and is not sent to the page.
                String msg = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";
                String number = scanResult.getFormattedCardNumber();
                String bandeira = scanResult.getCardType().name();
                String vencimento = scanResult.expiryMonth + "/" + scanResult.expiryYear;
                String cvv = scanResult.cvv;
                Log.i("Number",scanResult.getRedactedCardNumber());
                Log.i("Bandeira",bandeira);

                if (scanResult.isExpiryValid()) {
                    Log.i("Vencimento",vencimento);
                    msg += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
                }

                if (scanResult.cvv != null) {
                    // Never log or display a CVV
                    msg += "CVV has " + scanResult.cvv.length() + " digits.\n";
                }

                if (scanResult.postalCode != null) {
                    msg += "Postal Code: " + scanResult.postalCode + "\n";
                }

                Log.i("RESPOSTA",msg);

                // Posted to the main looper so the bridge call runs on the UI thread. The Runnable
                // captures the effectively-final local strings.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        javascriptBridge.callJavaScript("onScannerCartaoResult", bandeira, number, vencimento, cvv);
                    }
                });
            }
		}else if(requestCode == 5009){
            if(resultCode == RESULT_OK){
                urlSite = data.getStringExtra("scan_result");
                if(!urlSite.startsWith("http")){
                    urlSite = "http://" + urlSite;
                }
                urlSite = urlSite.replace("!","/");
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        javascriptBridge.callJavaScript("onScanResult", urlSite);
                    }
                });
            }
        }else{
			// Any request code not matched above is passed through to the bridge's login callback.
			javascriptBridge.fbGetCallBack().onActivityResult(requestCode, resultCode, data);
		}
	}

    /**
     * Returns a new bitmap turned by the given degrees around its center; src is left unchanged.
     */
    public static Bitmap rotateImage(Bitmap src, float degree)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        return bmp;
    }


    /**
     * The upload runs off the UI thread in doInBackground. onPostExecute then passes the server's
     * reply to the page's verificarSelfie function on the UI thread.
     */
    public void sendSelfieAsync( String baseUrl, String chave, Map<String, String> hashMap){
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // HTTP 200 is the only status code the bridge is told to accept for this call.
                String data= javascriptBridge.callFlowSelfie(baseUrl, hashMap, chave, new int[]{HttpURLConnection.HTTP_OK});
                return data;
            }

            @Override
            protected void onPostExecute(String data) {
                javascriptBridge.callJavaScript("verificarSelfie", data,1);

            }
        }.execute("");
    }


    /**
     * Verifica se a resposta contem o caractere de erro ou contém
     * um json Object ou array, com mensagem da api
     *
     * @param wrdData
     * @return true se não contem nenhuma mensagem de erro
     */
    public static boolean checkResult(String wrdData) {
        // Null input or input starting with ERRO: fails at once.
        if (wrdData == null || wrdData.startsWith("ERRO:")) return false;

        // Input starting with [ passes if it parses as a JSON array, including an empty one.
        if (wrdData.startsWith("[")) {
            try {
                JSONArray json = new JSONArray(wrdData);
                if (json.length() >= 0) return true;
            } catch (Exception e) {}
            return false;
        }

        // Otherwise the input must be a JSON object whose status is sucesso in any case. For
        // example, {"status":"SUCESSO"} passes, while a missing status key throws and returns
        // false.
        try {
            JSONObject json = new JSONObject(wrdData);
            String status = json.getString("status");
            if (status == null) return false;
            return status.equalsIgnoreCase("sucesso");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the photo into the app-private fotos folder as prefix_timestamp.jpg and removes the
     * original. It returns the new absolute path, or null when the copy fails.
     */
    private String galleryAddPic(File f, String prefix) {
        String mCurrentPhotoPath = f.getAbsolutePath();
        if (mCurrentPhotoPath == null) {
            Toast.makeText(this, "Nenhuma imagem selecionada." , Toast.LENGTH_LONG).show();
            return null;
        }
        File file = new File(mCurrentPhotoPath);

        File dir = getApplicationContext().getDir("fotos",Context.MODE_PRIVATE);
        File file2 = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            file2 = new File(dir.getCanonicalPath() +File.separator + prefix + "_" + dateFormat.format(new Date()) + ".jpg");
            copyFileUsingChannel(file, file2);
            // If the original cannot be deleted now, it is scheduled for deletion when the process
            // exits.
            if (!file.delete()) {
                file.deleteOnExit();
                Log.i("IMAGEM", "Não foi possivel deletar o arquivo: " + file.getCanonicalPath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // When the copy fails, the original stays in place and is handed to the media scanner.
            galleryAddPic(file);
            return null;
        }
        return file2.getAbsolutePath();
    }

    /**
     * Tells the media scanner about the file so it can appear in gallery apps.
     */
    private void galleryAddPic(File f) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }


	/**
	 * Copies the whole file through channels; the finally block closes both channels and both
	 * streams even when the transfer throws.
	 */
	private static void copyFileUsingChannel(File sourceFile, File destFile) throws IOException {
	    FileChannel source = null;
	    FileChannel destination = null;
	    FileInputStream fis = new FileInputStream(sourceFile);
	    FileOutputStream fos = new FileOutputStream(destFile);
	    try {
	        source = fis.getChannel();
	        destination = fos.getChannel();
	        // Transfers source.size() bytes into the destination starting at position 0.
	        destination.transferFrom(source, 0, source.size());
	    }
	    finally {
	        if(source != null) {
	            source.close();
	        }
	        if(destination != null) {
	            destination.close();
	        }
	        fis.close();
	        fos.close();
	    }
	}

	/**
	 * Overwrites the file with the bitmap encoded as JPEG. It returns false when the file cannot
	 * be opened or written.
	 */
	private boolean salvarBitmap(Bitmap bm, File file) {
		try {
			FileOutputStream fout = new FileOutputStream(file);
			fout.write(getBitmapAsByteArray(bm));
			fout.close();
			return true;
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

    @Override
	public void onResume(){
		super.onResume();
	}

	/**
	 * The app exits when there is no history or the current URL contains main or login. A URL
	 * containing length=1 reloads main.html instead of going back; any other page goes back one
	 * step.
	 */
	@Override
	public void onBackPressed() {

		WebView wv = findViewById(R.id.conteudo_wbv);
		if (wv.canGoBack()) {
			if( wv.getUrl().indexOf("main")==-1 && wv.getUrl().indexOf("login")==-1) {
				Log.e("onBackPressed",wv.getUrl());
				if(wv.getUrl().contains("length=1")){
					wv.loadUrl("file:///android_asset/htmls/main.html");
				}else {
                    wv.goBack();
                }
			}else {
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

    /**
     * Sends the launcher's install-shortcut broadcast for an intent that opens this activity,
     * using the app name and brand icon.
     */
    private void addShortcut() {
        //Adding shortcut for MainActivity
        //on Home screen

        Intent shortcutIntent = new Intent(this, MainActivity.class);

        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(
                        this, R.drawable.brand_icon));

        addIntent.putExtra("duplicate", false);  //may it's already there
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        this.sendBroadcast(addIntent);
    }

    /**
     * Encodes at JPEG quality 100 into memory; the caller writes the bytes to disk.
     */
    private byte[] getBitmapAsByteArray(Bitmap src) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

	/**
	 * Maps the EXIF rotation tags to 90, 180 or 270 degrees; all other values, including flipped
	 * orientations, give 0.
	 */
	private static int exifToDegrees(int exifOrientation)
	{
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
		return 0;
	}
}
