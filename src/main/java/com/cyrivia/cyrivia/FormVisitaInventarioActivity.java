/*
 * Lets the user pick a person from a server-loaded list, shows the creation time, and fills in a
 * geocoded address, then opens ListaSimActivity with the person's name and code, the time and the
 * coordinates as extras. onCreate shows a progress dialog, requests the list through
 * obtenerUsuarios and installs the location tap handler. That handler and LocationWaitTask share
 * mLastLocation, latitude, longitude and errorGeoposicion, with getAddress writing the address
 * field. The list callback fills lista_usuarios and tmp_list_usuarios, which the Aceptar button
 * and goToListaSims read. Until the list arrives, lista_usuarios is null and every submit is
 * rejected.
 */
package com.cyrivia.cyrivia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives Google API connection callbacks and permission results. Each one either forwards to
 * locationHelper or caches the location it returns.
 */
public class FormVisitaInventarioActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Points at the most recently created instance of this screen. It is assigned in onCreate.
     */
    public static Activity form_visita_activity;
    private AutoCompleteTextView edt_usuario;
    private EditText edt_fecha_hora, edt_geoposicion;
    private Dialogs dialogos;
    /**
     * Stays null until a successful response with a non-empty REGISTROS. Each entry has the form
     * "NOMBRE - (CODIGO)", and that exact text is what the autocomplete field offers.
     */
    private String lista_usuarios[];
    /**
     * Written only in the error branch of obtenerUsuarios, from ERRORES or AVISOS.
     */
    private JSONArray arrayobj;
    /**
     * These stay 0.0 until a location is read. The address field is only filled after they are
     * set, so the submit checks keep the 0.0 pair from being sent.
     */
    private double latitude = 0.0, longitude = 0.0;
    private Location mLastLocation;
    private Context context = this;
    private LocationHelper locationHelper;
    /**
     * Set by getAddress when geocoding returns null. Read and cleared by
     * LocationWaitTask.onPostExecute.
     */
    private boolean errorGeoposicion = false;
    /**
     * Maps each trimmed code to its untrimmed name. A repeated code keeps the last name seen.
     */
    private Map<String, String> tmp_list_usuarios;
    private String mensaje;
    /**
     * Holds the elapsedRealtime, in milliseconds, of the last accepted submit.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_visita_inventario);
        showToolbar(getResources().getString(R.string.title_toolbar_visita_inventario),true);
        form_visita_activity = this;
        dialogos = new Dialogs(this);
        edt_usuario = findViewById(R.id.edtUsuarioVisitaInventario);
        edt_fecha_hora = findViewById(R.id.edtFechaHoraVisitaInventario);
        edt_geoposicion = findViewById(R.id.edtGeoposicionVisitaInventario);
        // Hidden again in the obtenerUsuarios callbacks or in LocationWaitTask.onPostExecute.
        dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_obtener_montos));
        locationHelper = new LocationHelper(this);
        locationHelper.checkPermission();
        // With TYPE_NULL the keyboard does not open for this field. Its text only comes from
        // getAddress.
        edt_geoposicion.setInputType(InputType.TYPE_NULL);
        Date currentTime = new Date();
        // Uses a 12-hour clock with an English AM/PM marker. The value is taken once, at creation,
        // and is sent unchanged as FECHA_HORA.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a", Locale.ENGLISH);
        String dateString = sdf.format(currentTime);
        edt_fecha_hora.setText(dateString);

        // The request runs asynchronously. obtenerUbicacion only installs the tap handler and does
        // not read a location itself.
        obtenerUsuarios();
        obtenerUbicacion();

        Button btnAceptar = findViewById(R.id.btnAceptarVisitaInventario);
        btnAceptar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // When lista_usuarios is still null, containsCaseInsensitive shows the generic
                // error and returns false, so this unknown-user alert follows it.
                if(!containsCaseInsensitive(edt_usuario.getText().toString().trim(), lista_usuarios)){
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_error_usuario_desconocido));
                }else if(edt_geoposicion.getText().toString().isEmpty()){
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_error_geolocalizacion_vacio));
                } else if(Funciones.isNetworkAvailable(context, getResources().getString(R.string.msn_not_conexion))){
                    // The double-click guard runs only after every check passes, so rejected
                    // attempts do not reset the 2 s window.
                    if(isNotDoubleClick()){
                        goToListaSims();
                    }
                }
            }
        });

        // The Google API client is built only when checkPlayServices returns true.
        if(locationHelper.checkPlayServices()){
            locationHelper.buildGoogleApiClient();
        }
    }

    /**
     * Hides the default action bar title and writes the title into the layout's own TextView.
     * upButton shows the home arrow, which onOptionsItemSelected answers by finishing the screen.
     */
    public void showToolbar(String title,boolean upButton){

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView textView = findViewById(R.id.titleToolbar);
        textView.setText(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){

            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Compares item against each entry, ignoring case, and skips null entries. A null array throws
     * while iterating; that is caught, the generic error alert is shown, and the method returns
     * false.
     */
    public boolean containsCaseInsensitive(String item, String[] items) {

        try{
            for (String i : items) {
                if (i != null && i.equalsIgnoreCase(item)) {
                    return true;
                }
            }

            return false;
        }catch (NullPointerException ex){
            dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void getAddress() {

        Address locationAddress = locationHelper.getAddress(latitude,longitude);

        if(locationAddress!= null) {
            String address = locationAddress.getAddressLine(0);
            String address1 = locationAddress.getAddressLine(1);
            String city = locationAddress.getLocality();

            String currentLocation = "";

            if (!TextUtils.isEmpty(address)) {
                currentLocation = address;

                if (!TextUtils.isEmpty(address1))
                    currentLocation += "\n" + address1;

                if (!TextUtils.isEmpty(city)) {
                    currentLocation += "\n" + city;
                }
            }

            edt_geoposicion.setText(currentLocation);
        }else{
            // The field is left untouched here. LocationWaitTask reads this flag to show the error
            // toast.
            errorGeoposicion = true;
        }
    }

    /**
     * Hands every result to locationHelper without calling super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        locationHelper.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The returned value is ignored here. The check is repeated on each resume.
        locationHelper.checkPlayServices();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The result may be null. The tap handler and LocationWaitTask retry when it is.
        mLastLocation = locationHelper.getLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Asks locationHelper to reconnect the API client whenever the connection is suspended.
        locationHelper.connectApiClient();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i("Connection failed:", " ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String permissions[],@NonNull int[] grantResults) {
        locationHelper.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    /**
     * Repeats the button's checks, then pulls the code out of the chosen entry and resolves it
     * against tmp_list_usuarios to get the name and code to send.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void goToListaSims(){

        if(!containsCaseInsensitive(edt_usuario.getText().toString().trim(), lista_usuarios)){
            dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_error_usuario_desconocido));
        }else if(edt_geoposicion.getText().toString().isEmpty()){
            dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_error_geolocalizacion_vacio));
        }else if(Funciones.isNetworkAvailable(context, getResources().getString(R.string.msn_not_conexion))){

            String usuario_nombre = "";
            String usuario_codigo = "";

            // The entry has the form "NOMBRE - (CODIGO)"
            String usuario_enviado = edt_usuario.getText().toString().trim();
            // The entry has the form "NOMBRE - (CODIGO)", so the text after the last "(" and before
            // ")" is the code. For "ANA - (A12)", the first split gives ["ANA - ", "A12)"] and the
            // second gives ["A12"]. The checks above only let through text that matched a list
            // entry, so a "(" is present.
            String[] codigo_usuario = usuario_enviado.split("\\(");
            codigo_usuario = codigo_usuario[codigo_usuario.length - 1].split("\\)");

            // The check above ignored case, and so does the lookup; the extras take the loaded
            // name and code. If no key matches, they stay empty strings.
            for (Map.Entry<String, String> entry : tmp_list_usuarios.entrySet()){

                if(entry.getKey().equalsIgnoreCase(codigo_usuario[0])){
                    usuario_nombre =  entry.getValue();
                    usuario_codigo =  entry.getKey();
                    break;
                }
            }

            // Hides the keyboard opened by the autocomplete field before the next screen starts.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edt_usuario.getWindowToken(), 0);

            Intent sim = new Intent(context, ListaSimActivity.class);
            sim.putExtra("USUARIO", usuario_nombre.trim());
            sim.putExtra("CODIGO", usuario_codigo.trim());
            sim.putExtra("FECHA_HORA", edt_fecha_hora.getText().toString());
            // Coordinates are packed into one string. For example, -12.0 and -77.0 become
            // "latitud:-12.0|longitud:-77.0".
            sim.putExtra("GEOPOSICION", "latitud:" + latitude + "|" + "longitud:" + longitude);
            startActivity(sim);
        }
    }

    /**
     * The session values come from the "datosLogin" preferences and default to empty strings when
     * absent. Retrofit delivers the callbacks on the main thread, so views and dialogs are updated
     * directly.
     */
    public void obtenerUsuarios(){

        SharedPreferences preferences = getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        String usuarioID = preferences.getString("usuarioID", "");
        String fechaHora = preferences.getString("fechaHora", "");

        new RestApiAdapter().getClientService().listadoUsuariosInventario(usuarioID, fechaHora).enqueue(new Callback<JsonObject>()
        {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.isSuccessful()) {

                    try {

                        JsonElement resObj = response.body();
                        // The Gson body is converted through its JSON text so that org.json's
                        // getters can be used. A missing "success" key throws JSONException, which
                        // the catch below handles.
                        JSONObject objrespuesta = new JSONObject(String.valueOf(resObj));
                        String success = objrespuesta.getString("success");

                        if ("true".equals(success)) {

                            // The records sit under RETURN.PARAMS. A missing key here yields null
                            // and throws rather than reaching the catch.
                            resObj = resObj.getAsJsonObject().get("RETURN").getAsJsonObject().get("PARAMS");
                            JSONObject objregistros = new JSONObject(String.valueOf(resObj));

                            // When REGISTROS is an object, getString returns its JSON text, which
                            // is non-empty. An empty string leaves the list unset and the progress
                            // dialog is closed below.
                            if(!objregistros.getString("REGISTROS").isEmpty()){

                                JSONObject registrosDetalle = objregistros.getJSONObject("REGISTROS");
                                Iterator<?> it_size = registrosDetalle.keys();
                                // Two iterators over the same keys are needed: one counts entries
                                // so the array can be sized, and the other fills it.
                                Iterator<?> it = registrosDetalle.keys();
                                int size = 0;

                                // First pass: count the entries that carry a name
                                while(it_size.hasNext()){

                                    String key = (String)it_size.next();

                                    // Records whose value is the text "0" are skipped in both
                                    // passes, so the count and the fill stay in step.
                                    if(!registrosDetalle.get(key).toString().equals("0")) {

                                        JSONObject userObjectNew = new JSONObject(registrosDetalle.get(key).toString());

                                        if(userObjectNew.has("NOMBRE")){
                                            size++;
                                        }
                                    }
                                }

                                tmp_list_usuarios = new HashMap<>();
                                lista_usuarios = new String[size];

                                int indexCounter = 0;

                                while(it.hasNext()){

                                    String key = (String)it.next();
                                    if(!registrosDetalle.get(key).toString().equals("0")) {

                                        JSONObject userObject = new JSONObject(registrosDetalle.get(key).toString());

                                        if(userObject.has("NOMBRE")){

                                            String nombre = userObject.getString("NOMBRE");
                                            String codigo = userObject.getString("CODIGO");

                                            // For NOMBRE "ANA " and CODIGO " A12" the entry is
                                            // "ANA - (A12)". goToListaSims splits on the
                                            // parentheses to recover "A12".
                                            lista_usuarios[indexCounter] = nombre.trim() + " - (" + codigo.trim() + ")";
                                            tmp_list_usuarios.put(codigo.trim(), nombre); 
                                            indexCounter++;
                                        }
                                    }
                                }

                                agregarListaUsuarios(lista_usuarios);
                            }

                        } else {

                            // Without MSGS there is no server message to show, so the generic
                            // error is used.
                            if (!objrespuesta.has("MSGS")){
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            } else {

                                resObj = response.body();
                                resObj = resObj.getAsJsonObject().get("MSGS");
                                JSONObject json_resp = new JSONObject(String.valueOf(resObj));
                                String codigoerror = "";

                                // ERRORES is used if present, otherwise AVISOS. If both are
                                // missing, getJSONArray throws and the catch shows the generic
                                // error.
                                if (!json_resp.isNull("ERRORES")) {
                                    arrayobj = json_resp.getJSONArray("ERRORES");
                                } else {
                                    arrayobj = json_resp.getJSONArray("AVISOS");
                                }

                                // Only the last message and code in the array are kept. An empty
                                // array leaves the generic message and an empty code, so the plain
                                // alert is shown.
                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                for (int i = 0; i < arrayobj.length(); i++) {
                                    mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                    codigoerror = arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                // A session-expired code shows the message, and dismissing it runs
                                // Funciones.cerrarSesion.
                                if (codigoerror.equals(getResources().getString(R.string.code_response_sesion_expira))) {

                                    dialogos.alertCallback(getResources().getString(R.string.msn_alert_error), mensaje,new AlertCallback() {
                                        @Override
                                        public void callback() {
                                            Funciones.cerrarSesion(context);
                                        }
                                    });

                                } else {
                                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), mensaje);
                                }
                            }
                        }

                    } catch (JSONException e) {

                        e.printStackTrace();
                        // This also hides the progress dialog. The call after the if/else runs
                        // again on this path.
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                    }

                } else {
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                }

                // This runs on every response path. The dialog from onCreate therefore closes once
                // the list request ends, whatever the location state.
                dialogos.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable throwable) {
                // On a network or conversion failure, the dialog is closed and the generic error
                // is shown.
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });
    }

    /**
     * Installs the touch handler on the address field. A location is only requested when the user
     * taps.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void obtenerUbicacion(){

            // A tap on the right-hand drawable fills in the current location
            edt_geoposicion.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean value = false;
                    if (event.getAction() == MotionEvent.ACTION_UP){
                        // Index 2 of getCompoundDrawables is the right-hand drawable. Only an
                        // ACTION_UP that lands within that drawable's width from the right edge
                        // counts.
                        if (event.getX() >= (edt_geoposicion.getWidth() - edt_geoposicion.getCompoundDrawables()[2].getBounds().width())) {
                            // Returning true consumes the touch. Any other touch is passed on to
                            // the field.
                            value = true;
                            String coords = edt_geoposicion.getText().toString().trim();

                            // Once the field holds an address, further taps do nothing. Location
                            // lookup only happens while it is empty.
                            if(coords.isEmpty()){
                                locationHelper.checkPermission();

                                if (mLastLocation == null) {
                                    mLastLocation = locationHelper.getLocation();
                                }

                                if (mLastLocation != null) {
                                    latitude = mLastLocation.getLatitude();
                                    longitude = mLastLocation.getLongitude();
                                    getAddress();
                                } else {
                                    Toast.makeText(context, getResources().getString(R.string.msn_alert_error_obtener_gps), Toast.LENGTH_SHORT).show();
                                }
                                // The task runs even when a location was just found. It then
                                // repeats getAddress after its first 3 s sleep, or shows the
                                // geocoding error toast if errorGeoposicion was set.
                                new LocationWaitTask().execute();
                            }
                        }
                    }
                    return value;
                }
            });
    }

    /**
     * Polls in the background for a location, then updates the address on the main thread in
     * onPostExecute. The returned string is never read.
     */
    @SuppressLint("StaticFieldLeak")
    private class LocationWaitTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // Up to five tries, 3 s apart, so about 15 s at most before giving up. The first
            // non-null location ends the loop early.
            for(int i = 0; i < 5; i++){
                try {
                    Thread.sleep(3000);

                    if (mLastLocation == null) {
                        mLastLocation = locationHelper.getLocation();
                    }

                    if(mLastLocation != null){
                        return "Executed";
                    }else{
                        Log.d("Test", "No se pudo obtener la geoposición");
                    }

                } catch (InterruptedException e) {
                    // This clears the interrupt flag and the loop carries on with the next try.
                    Thread.interrupted();
                }
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            // If no location was found after all tries, the GPS error toast is shown and the
            // coordinates stay as they were.
            if (mLastLocation == null) {
                Toast toast = Toast.makeText(context, getResources().getString(R.string.msn_alert_error_obtener_gps), Toast.LENGTH_LONG);
                toast.show();

            } else {

                // The geocoding failure reported by getAddress is shown once, and the flag is
                // reset so the next tap can try again.
                if(errorGeoposicion){
                    Toast toast = Toast.makeText(context, "Ha ocurrido un error al obtener la ubicación", Toast.LENGTH_SHORT);
                    toast.show();
                    errorGeoposicion = false;
                }else{
                    latitude = mLastLocation.getLatitude();
                    longitude = mLastLocation.getLongitude();
                    getAddress();
                }
            }

            dialogos.hideProgressDialog();
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected void onProgressUpdate(Void... values) { }
    }


    public void agregarListaUsuarios(String[] usuarios){
        // Each "NOMBRE - (CODIGO)" entry becomes an autocomplete suggestion for the person field.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_expandable_list_item_1, usuarios);
        edt_usuario.setAdapter(adapter);
    }

    /**
     * Accepts a click only if at least 2000 ms have passed since the last accepted one, and
     * records the time only on acceptance. Example: accepted at 10000, a click at 11500 is refused
     * (1500 < 2000), and one at 12100 is accepted and becomes the new timestamp.
     */
    public boolean isNotDoubleClick(){

        if(SystemClock.elapsedRealtime() - lastClickTime < 2000){
            return false;
        }

        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }
}
