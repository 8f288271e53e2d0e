/*
 * Android screen that collects a new user's name, username, transfer amount, three percentages,
 * location and PIN and sends them in one Retrofit call. onCreate finds the fields, prefills the
 * percentages from intent extras and installs the listeners. The debounced add button and the PIN
 * keyboard's Enter or Done both go to doAction, which checks connectivity, shows a progress dialog
 * and calls agregarUsuario. Location comes from LocationHelper: onConnected caches mLastLocation,
 * and tapping the location field's right icon fills latitude, longitude and a geocoded address,
 * while LocationWaitTask retries in the background. Back and Up both open ResultUsuariosActivity
 * and finish this one.
 */
package com.cyrivia.cyrivia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrivia.cyrivia.extras.AlertCallback;
import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.extras.LocationUtil.LocationHelper;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormUsuariosActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Holds this activity so the anonymous listeners, alert callbacks and the inner task can pass
     * it to toasts, intents and the logout call.
     */
    private Context context = this;
    /**
     * Scratch values for parsing a response; each response overwrites them.
     */
    private String success;
    private JSONArray arrayobj;
    private String mensaje;
    private Dialogs dialogos;
    private EditText edt_nombre;
    private EditText edt_usuario;
    private EditText edt_traspaso;
    private EditText edt_recarga;
    private EditText edt_util_t;
    private EditText edt_util_m;
    private EditText edt_geoposicion;
    private EditText edt_nip;
    /**
     * True while the PIN is shown as visible digits; only showHideNip's touch listener flips it.
     */
    private boolean flagSeePass = false;
    /**
     * Set by getAddress when geocoding returns null; LocationWaitTask.onPostExecute reports it and
     * resets it to false.
     */
    private boolean errorGeoposicion = false;
    /**
     * Elapsed-realtime time of the last accepted click; it starts at 0, so the first click always
     * passes the 1000 ms check.
     */
    private long lastClickTime = 0;
    private LocationHelper locationHelper;
    private Location mLastLocation;
    /**
     * Sent unchanged in the request, so they stay 0.0 unless a location was obtained.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * Kept from the intent so the form can be reset to these defaults after a successful
     * submission.
     */
    private String porcentajeActivacion;
    private String porcentajeTelcel;
    private String porcentajeMultimarca;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_usuarios);
        showToolbar(getResources().getString(R.string.title_toolbar_agregar_usuario), true);

        // getStringExtra returns null when an extra is absent, and that null then goes to setText
        // below.
        porcentajeActivacion = getIntent().getStringExtra("PORCENTAJE_ACTIVACION");
        porcentajeTelcel = getIntent().getStringExtra("PORCENTAJE_TELCEL");
        porcentajeMultimarca = getIntent().getStringExtra("PORCENTAJE_MULTIMARCA");

        dialogos = new Dialogs(this);

        edt_nombre = findViewById(R.id.edtNombreUsuarios);
        edt_usuario = findViewById(R.id.edtUsuarioUsuarios);
        edt_traspaso = findViewById(R.id.edtTraspasoUsuarios);
        edt_recarga = findViewById(R.id.edtRecargaUsuarios);
        edt_util_t = findViewById(R.id.edtUtilTUsuarios);
        edt_util_m = findViewById(R.id.edtUtilMUsuarios);
        edt_geoposicion = findViewById(R.id.edtGeoposicionUsuarios);
        edt_nip = findViewById(R.id.edtNipUsuarios);
        Button btn_agregar = findViewById(R.id.btnAgregarUsuario);

        edt_recarga.setText(porcentajeActivacion);
        edt_util_t.setText(porcentajeTelcel);
        edt_util_m.setText(porcentajeMultimarca);

        // This activity also receives the GoogleApiClient connection callbacks, permission results
        // and activity results, and it forwards the last two back to the helper.
        locationHelper = new LocationHelper(this);
        locationHelper.checkPermission();

        // TYPE_NULL keeps the soft keyboard from editing this field; its text is set by getAddress
        // from the icon tap.
        edt_geoposicion.setInputType(InputType.TYPE_NULL);

        // These listeners capture the fields, so they must be installed after the findViewById
        // calls above.
        showHideNip();
        capturaTraspaso();
        obtenerUbicacion();

        enterAction();

        btn_agregar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNotDoubleClick()) {
                    doAction();
                }
            }
        });

        // The API client is built only when the Play services check passes; otherwise onConnected
        // never runs, and mLastLocation is filled only by icon taps or LocationWaitTask.
        if (locationHelper.checkPlayServices()) {
            locationHelper.buildGoogleApiClient();
        }
    }

    /**
     * When the network is available, this hides the keyboard, shows the progress dialog and starts
     * the asynchronous request, whose callbacks hide the dialog later. When it is not, nothing
     * else happens here. An exception hides the dialog so it is not left on screen.
     */
    public void doAction(){
        try {
            if(Funciones.isNetworkAvailable(this, getResources().getString(R.string.msn_not_conexion))){
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edt_nip.getWindowToken(), 0);
                dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_agregando_usuario));
                agregarUsuario();
            }
        }catch (Exception e) {
            dialogos.hideProgressDialog();
            e.printStackTrace();
        }
    }

    /**
     * Reads usuarioID and the value stored under "fechaHora" from the private "datosLogin"
     * preferences, with "" when either is missing, and sends them with the raw field texts and
     * coordinates. Only the location text is trimmed. The callbacks run on the main thread, so
     * they can update the views directly.
     */
    public void agregarUsuario(){

        SharedPreferences datosLogin = getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        String distribuidoraId = datosLogin.getString("usuarioID", "");
        String token = datosLogin.getString("fechaHora", "");

        RestApiAdapter adapter = new RestApiAdapter();
        Call<JsonObject> call = adapter.getClientService().usuarios(edt_nombre.getText().toString(), edt_usuario.getText().toString(), edt_traspaso.getText().toString(), edt_recarga.getText().toString(), edt_util_t.getText().toString(), edt_util_m.getText().toString(), latitude, longitude, edt_geoposicion.getText().toString().trim(), edt_nip.getText().toString(), distribuidoraId, token);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The body is parsed again as org.json to read "success" as a string, and only the
                // exact text "true" counts as success.
                if(response.isSuccessful()){
                    try {
                        JsonElement element = response.body();
                        JSONObject user = new JSONObject(String.valueOf(element));
                        success = user.getString("success");

                        if("true".equals(success)){
                            // The confirmation text comes from RETURN.PARAMS.CONFIRMACION. A
                            // missing CONFIRMACION key throws JSONException and leads to the
                            // unknown-error alert. On success the fields are cleared, but the
                            // three percentages go back to their intent defaults rather than to
                            // empty.
                            JsonElement params = element.getAsJsonObject().get("RETURN").getAsJsonObject().get("PARAMS");
                            JSONObject respuesta = new JSONObject(String.valueOf(params));

                            String confirmacion = respuesta.getString("CONFIRMACION");

                            edt_nombre.setText("");
                            edt_usuario.setText("");
                            edt_traspaso.setText("");
                            edt_recarga.setText(porcentajeActivacion);
                            edt_util_t.setText(porcentajeTelcel);
                            edt_util_m.setText(porcentajeMultimarca);
                            edt_geoposicion.setText("");
                            edt_nip.setText("");

                            dialogos.Alert(getResources().getString(R.string.title_toolbar_usuarios), confirmacion);
                        }else {
                            // Without MSGS the user sees the generic unknown error. Otherwise
                            // ERRORES is used, and AVISOS only when ERRORES is absent or null.
                            if(!user.has("MSGS")) {
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            }else {
                                JsonElement elemento = element.getAsJsonObject().get("MSGS");
                                JSONObject obj = new JSONObject(String.valueOf(elemento));
                                String codigo = "";
                                if(!obj.isNull("ERRORES"))
                                    arrayobj = obj.getJSONArray("ERRORES");
                                else
                                    arrayobj = obj.getJSONArray("AVISOS");

                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                // Only the last entry's MENSAJE and CODIGO survive the loop,
                                // because earlier entries are overwritten. With an empty array,
                                // codigo stays "" and the plain alert shows the unknown error.
                                for(int i=0;i<arrayobj.length();i++){
                                    mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                    codigo = arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                // A code equal to the session-expired resource shows an alert
                                // whose callback logs out through Funciones.cerrarSesion. Any
                                // other code shows a plain error alert.
                                if(codigo.equals(getResources().getString(R.string.code_response_sesion_expira))){
                                    dialogos.alertCallback(getResources().getString(R.string.msn_alert_error), mensaje, new AlertCallback() {
                                        @Override
                                        public void callback() {
                                            Funciones.cerrarSesion(context);
                                        }
                                    });
                                }else {
                                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), mensaje);
                                }
                            }
                            // The PIN is cleared after every unsuccessful result, so the user has
                            // to type it again before retrying.
                            edt_nip.setText("");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The dialog is hidden here and again after the if/else, which hides it a
                        // second time on this path.
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                    }

                }else
                {
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                }
                // Reached after every branch of onResponse, so the progress dialog never outlives
                // a received response.
                dialogos.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A transport failure, such as no connection or a timeout, closes the dialog and
                // shows the generic error.
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });

    }

    /**
     * The built-in action bar title is hidden, so the title is shown only in the layout's own
     * TextView.
     */
    public void showToolbar(String title, boolean upButton){
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleToolbar = findViewById(R.id.titleToolbar);
        titleToolbar.setText(title);
        setSupportActionBar(toolbar);
        // Ocultar titulo en el action bar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Mostrar boton de regreso en la toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // Up behaves like back: it opens the user list and finishes this screen.
            case android.R.id.home:
                startActivity(new Intent(context, ResultUsuariosActivity.class));
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The default back behaviour is replaced, so the user always lands on a new
     * ResultUsuariosActivity.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(context, ResultUsuariosActivity.class));
        finish();
    }

    /**
     * A touch that ends within the right icon's width from the field's right edge toggles the PIN
     * between hidden and visible digits. Index 2 is the right drawable in getCompoundDrawables
     * order (left, top, right, bottom). For example, with a 600 px field and a 48 px icon, only
     * ACTION_UP events at x >= 552 toggle. Returning true consumes the touch, and other touches
     * return false so normal editing continues.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showHideNip(){

        edt_nip.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(event.getX() >= (edt_nip.getWidth() - edt_nip.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        if(!flagSeePass) {
                            edt_nip.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            // The selection is set after each input-type change so the caret stays
                            // after the last digit.
                            edt_nip.setSelection(edt_nip.getText().length());
                            edt_nip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.state_icon_eye_visible, 0);
                            flagSeePass = true;
                        }
                        else {
                            edt_nip.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            edt_nip.setSelection(edt_nip.getText().length());
                            edt_nip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.state_icon_eye_invisible, 0);
                            flagSeePass = false;
                        }
                        // The default typeface is applied after each switch so both states show
                        // the same font.
                        edt_nip.setTypeface(Typeface.DEFAULT);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * When the transfer field loses focus, its number is rewritten with two decimals using
     * Locale.US, so the separator is a dot. For example, "5" becomes "5.00" and "7.5" becomes
     * "7.50". A lone "." becomes "0.00", empty text stays empty, and unparsable text is left as
     * typed.
     */
    public void capturaTraspaso(){

        edt_traspaso.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    if(!edt_traspaso.getText().toString().equals(".")){
                        if (!edt_traspaso.getText().toString().isEmpty()) {
                            try {
                                double resultado = Double.parseDouble(edt_traspaso.getText().toString());
                                edt_traspaso.setText(String.format(Locale.US, "%.2f", resultado));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }else {
                        edt_traspaso.setText("0.00");
                    }
                }
            }
        });
    }

    /**
     * Enter and Done on the PIN field submit the form. Returning false lets the default editor
     * handling continue.
     */
    public void enterAction() {
        edt_nip.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Hardware Enter arrives with a KeyEvent, while Done can come with a null event,
                // hence the null check before getKeyCode.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    doAction();
                }
                return false;
            }
        });
    }

    /**
     * The right icon acts only while the field is empty. It rechecks permission, reuses the cached
     * location or asks the helper for one, and either fills the coordinates and address at once or
     * shows a GPS toast.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void obtenerUbicacion(){
        edt_geoposicion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(event.getX() >= (edt_geoposicion.getWidth() - edt_geoposicion.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        if(edt_geoposicion.getText().toString().trim().isEmpty()){
                            locationHelper.checkPermission();

                            if (mLastLocation == null)
                                mLastLocation = locationHelper.getLocation();

                            if (mLastLocation != null) {
                                latitude = mLastLocation.getLatitude();
                                longitude = mLastLocation.getLongitude();
                                getAddress();

                            } else Toast.makeText(context, getResources().getString(R.string.msn_alert_error_obtener_gps), Toast.LENGTH_SHORT).show();
                            // The wait task starts even when a location was just found, so its
                            // onPostExecute can geocode again and overwrite the address.
                            new LocationWaitTask().execute();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public void getAddress() {
        Address locationAddress = locationHelper.getAddress(latitude,longitude);
        String address = "";

        // The address joins the first two address lines and the locality with newlines, and only
        // when the first line is non-empty; otherwise the field is set to "". A null result leaves
        // the field untouched and sets errorGeoposicion, which LocationWaitTask reports and resets.
        if(locationAddress!= null) {
            String address1 = locationAddress.getAddressLine(0);
            String address2 = locationAddress.getAddressLine(1);
            String city = locationAddress.getLocality();

            if (!TextUtils.isEmpty(address1)) {
                address = address1;
                if (!TextUtils.isEmpty(address2))
                    address = address + "\n" + address2;
                if (!TextUtils.isEmpty(city))
                    address = address + "\n" + city;
            }

            edt_geoposicion.setText(address);
        }else
            errorGeoposicion = true;
    }


    /**
     * Rejects a click that comes less than 1000 ms after the last accepted one. For example, with
     * lastClickTime 5000 a click at 5600 is rejected and the stored time stays 5000, while a click
     * at 6000 is accepted and stored. Rejected clicks therefore do not extend the window.
     */
    public boolean isNotDoubleClick(){
        long tiempoActual = SystemClock.elapsedRealtime();

        if (tiempoActual - lastClickTime < 1000){
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Caches the location once the client connects, so a later icon tap can use it without
        // waiting.
        mLastLocation = locationHelper.getLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Asks the helper to reconnect the API client after a suspension.
        locationHelper.connectApiClient();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i("Connection failed:", " ConnectionResult.getErrorCode() = "
                + connectionResult.getErrorCode());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results go to the helper, which made the request through checkPermission.
        locationHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent locationData) {
        // Activity results, such as a location settings dialog, are handled by the helper.
        locationHelper.onActivityResult(requestCode,resultCode, locationData);
    }

    /**
     * LocationWaitTask polls for a location up to five times, 3 s apart, which is at most 15 s, and
     * stops early once one is available. It always returns "Executed", so onPostExecute decides
     * from mLastLocation.
     */
    @SuppressLint("StaticFieldLeak")
    private class LocationWaitTask extends AsyncTask<String, Void, String> {

        /**
         * Runs on a worker thread and writes mLastLocation, which the UI thread also reads and
         * writes. Each attempt sleeps first, so even an available location is reported after at
         * least 3 s. An interruption clears the interrupted flag, and the loop goes on to its next
         * attempt.
         */
        @Override
        protected String doInBackground(String... params) {
            // Reintenta obtener la ubicacion varias veces
            for (int x = 0; x < 5; x++) {
                try {
                    Thread.sleep(3000);
                    if (mLastLocation == null)
                        mLastLocation = locationHelper.getLocation();
                    if (mLastLocation != null)
                        return "Executed";
                    else Log.d("Test","No se pudo obtener la geoposici\u00f3n");
                } catch (InterruptedException e) {
                    Thread.interrupted();
                }
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            // Runs on the UI thread. With no location it shows the GPS toast. If an earlier
            // geocoding failed, it shows that error and clears the flag without retrying.
            // Otherwise it refreshes the coordinates and address.
            if(mLastLocation == null){
                Toast.makeText(context, getResources().getString(R.string.msn_alert_error_obtener_gps), Toast.LENGTH_LONG).show();
            } else {
                if(errorGeoposicion){
                    Toast.makeText(context, "Ha ocurrido un error al obtener la ubicaci\u00f3n", Toast.LENGTH_SHORT).show();
                    errorGeoposicion = false;
                }
                else {
                    latitude = mLastLocation.getLatitude();
                    longitude = mLastLocation.getLongitude();
                    getAddress();
                }
            }

            // Hides the progress dialog even though this path never shows one itself.
            dialogos.hideProgressDialog();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

}
