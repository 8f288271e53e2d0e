/*
 * Collects either a user or an ICCID in a form, checks it, asks the server for an inventory report
 * and opens ResultadoReporteInventarioActivity with the returned data. onCreate shows a progress
 * dialog and starts obtenerUsuarios. Its callback fills lista_usuarios with the labels shown in
 * the autocomplete and tmp_list_usuarios with a code-to-name map, then hides the dialog.
 * clickVerReporte validates the form against lista_usuarios and calls mostrarReporte. That method
 * pulls the code back out of the label, looks it up in tmp_list_usuarios and sends it with the
 * ICCID and the values saved in the datosLogin preferences. eventosCampos keeps the other field
 * disabled while one of them has text.
 */
package com.cyrivia.cyrivia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrivia.cyrivia.extras.AlertCallback;
import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormInventarioReporteActivity extends AppCompatActivity {

    /**
     * Kept as a field so the anonymous callbacks can reach the activity when logging out through
     * Funciones.cerrarSesion.
     */
    private Context context = this;
    private Dialogs dialogos;
    /**
     * Shared by both callbacks: it holds whichever array was parsed last, either the user DATA
     * array or an ERRORES/AVISOS array, and each reply overwrites it.
     */
    private JSONArray arrayobj;
    /**
     * Autocomplete labels such as "Ana - (123)"; null until the user list reply is parsed, in
     * which case containsCaseInsensitive takes its NullPointerException path.
     */
    private String[] lista_usuarios;
    /**
     * Maps each trimmed user code to its name; mostrarReporte reads it to turn a chosen label back
     * into the code sent to the server.
     */
    private Map<String, String> tmp_list_usuarios;
    private AutoCompleteTextView edt_usuario;
    private EditText edt_iccid;
    private String mensaje;
    /**
     * Time of the last accepted tap in SystemClock.elapsedRealtime milliseconds; starting at 0
     * lets the first tap through.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_inventario_reporte);

        showToolbar(getResources().getString(R.string.title_toolbar_reportes_inventario), true);

        dialogos = new Dialogs(this);

        edt_usuario = findViewById(R.id.edtUsuarioInventarioReporte);
        edt_iccid = findViewById(R.id.edtIccidInventarioReporte);

        // The dialog shown here is hidden by obtenerUsuarios's callback, on both success and
        // failure.
        dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_obtener_montos));
        obtenerUsuarios();
        eventosCampos();

    }

    /**
     * Writes the title into the layout's titleToolbar TextView and turns off the action bar's own
     * title, so only the custom text shows; upButton enables the home arrow handled in
     * onOptionsItemSelected.
     */
    public void showToolbar(String title, boolean upButton) {

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView textView = findViewById(R.id.titleToolbar);
        textView.setText(title);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow only closes this screen, returning to whatever started it.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs its checks in order: tap throttle, network, both fields empty, unknown user. Any
     * failure returns before the progress dialog is shown, so no dialog is left open.
     */
    public void clickVerReporte(View view) {

        // Taps within 5 seconds of the last accepted one are ignored.
        if(!isNotDoubleClick()){
            return;
        }

        if (!Funciones.isNetworkAvailable(context, getResources().getString(R.string.msn_not_conexion))) {
            return;
        }

        // Closes the soft keyboard so it does not cover the alerts or the progress dialog that
        // follow.
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(edt_iccid.getWindowToken(), 0);

        String usuario = this.edt_usuario.getText().toString().trim();
        String iccid = this.edt_iccid.getText().toString().trim();

        // At least one filter is required; because eventosCampos disables the other field while
        // one has text, normally only one of them is filled.
        if (usuario.isEmpty() && iccid.isEmpty()) {
            dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_error_inv_rep_campos_vacios));
            return;
        }

        // The typed text must equal a whole label, ignoring case: "ana - (123)" matches "Ana -
        // (123)", but "123" alone is rejected.
        if (!usuario.isEmpty()) {
            if(!containsCaseInsensitive(this.edt_usuario.getText().toString().trim(), this.lista_usuarios)){
                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_error_usuario_desconocido));
                return;
            }
        }


        // mostrarReporte's callback hides this dialog.
        dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_ver_reporte));
        mostrarReporte();

    }

    /**
     * Sends the chosen user code or the ICCID to the inventarioReporte service. On success it
     * opens the result screen. When success is anything else, it shows the last message found in
     * MSGS, and a session-expiry code logs the user out through the alert's callback.
     */
    public void mostrarReporte() {

        String usuario = "";

        if (!this.edt_usuario.getText().toString().trim().isEmpty()) {

            // Takes the text between the last "(" and the following ")". For example, "Ana -
            // (123)" gives "123".
            String[] splitCodigo = this.edt_usuario.getText().toString().trim().split("\\(");
            // If the text has no "(", the split leaves the whole text, and that is taken as the
            // code.
            String[] codigo = splitCodigo[splitCodigo.length - 1].split("\\)");
            // usuario is sent only when the parsed code is a key of the loaded map, ignoring case;
            // otherwise it stays "".
            Iterator it = this.tmp_list_usuarios.entrySet().iterator();
            // When reached from clickVerReporte with a user, the list has loaded, so
            // tmp_list_usuarios is not null here.
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                if (((String) pair.getKey()).equalsIgnoreCase(codigo[0])) {
                    usuario = (String) pair.getKey();
                    break;
                }
            }

        }

        // Values saved under datosLogin; a missing key is read as "" and sent as it is.
        SharedPreferences preferences = getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        final String usuarioID = preferences.getString("usuarioID", "");
        final String token = preferences.getString("fechaHora", "");

        RestApiAdapter restApiAdapter = new RestApiAdapter();

        // The ICCID text is sent even when empty, and an empty usuario means no user filter.
        Call<JsonObject> call = restApiAdapter.getClientService().inventarioReporte(usuario, this.edt_iccid.getText().toString().trim(), usuarioID, token);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.isSuccessful()) {
                    try {
                        JsonElement jsonElementRoot = response.body();
                        // The Gson body is parsed again with org.json; a missing success key makes
                        // getString throw, and the catch below turns that into the generic alert.
                        JSONObject jsonRootObject = new JSONObject(String.valueOf(jsonElementRoot));

                        String success_response = jsonRootObject.getString("success");

                        if ("true".equals(success_response)) {

                            JsonElement jsonElement = jsonElementRoot.getAsJsonObject().get("RETURN");
                            JSONObject respuesta = new JSONObject(String.valueOf(jsonElement));

                            // If the reply arrives more than 5 s after the tap, this restarts the
                            // throttle window from now; otherwise it changes nothing.
                            isNotDoubleClick();

                            // The RETURN object is passed on as JSON text without further parsing
                            // here.
                            goMostrarReporte(String.valueOf(respuesta));

                        } else {

                            if (!jsonRootObject.has("MSGS")) {
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            } else {
                                JsonElement jsonElementObj = jsonElementRoot.getAsJsonObject().get("MSGS");
                                JSONObject jsonObject = new JSONObject(String.valueOf(jsonElementObj));
                                String codigo_error = "";

                                // ERRORES is used when present and not null; otherwise AVISOS is
                                // read, and if that is missing too, getJSONArray throws into the
                                // catch.
                                if (!jsonObject.isNull("ERRORES")) {
                                    arrayobj = jsonObject.getJSONArray("ERRORES");
                                } else {
                                    arrayobj = jsonObject.getJSONArray("AVISOS");
                                }

                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                // Each entry overwrites mensaje and codigo_error, so only the last
                                // one is shown; an empty array keeps the generic message and an
                                // empty code, which leads to a plain alert.
                                for (int i = 0; i < arrayobj.length(); i++) {
                                    mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                    codigo_error = arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                // Only the session-expiry code gets the callback that ends the
                                // session; any other code just shows the message.
                                if(codigo_error.equals(getResources().getString(R.string.code_response_sesion_expira))){
                                    dialogos.alertCallback(getResources().getString(R.string.msn_alert_error), mensaje, new AlertCallback() {
                                        @Override
                                        public void callback() {
                                            Funciones.cerrarSesion(context);
                                        }
                                    });
                                }else{
                                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), mensaje);
                                }
                            }


                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                    }

                } else {
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                }

                // Runs on every onResponse path, after either the new screen is started or an
                // alert is shown.
                dialogos.hideProgressDialog();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });

    }

    /**
     * Starts ResultadoReporteInventarioActivity with the report JSON text in the REGISTROS extra.
     */
    public void goMostrarReporte(String cadena) {
        Intent i = new Intent(context, ResultadoReporteInventarioActivity.class);
        i.putExtra("REGISTROS", cadena);
        startActivity(i);
    }

    /**
     * Loads the type "1" user list for the autocomplete. A non-empty REGISTROS must be an object
     * holding a DATA array, and each item there must have NOMBRE and CODIGO; otherwise a
     * JSONException leads to the generic alert.
     */
    public void obtenerUsuarios() {

        SharedPreferences preferences = getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        final String usuario = preferences.getString("usuarioID", "");
        final String token = preferences.getString("fechaHora", "");

        RestApiAdapter restApiAdapter = new RestApiAdapter();

        String tipo_usuario = "1";

        Call<JsonObject> call = restApiAdapter.getClientService().listadoUsuarios(tipo_usuario, usuario, token);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.isSuccessful()) {
                    try {
                        JsonElement jsonElementRoot = response.body();
                        JSONObject jsonRootObject = new JSONObject(String.valueOf(jsonElementRoot));

                        String success_response = jsonRootObject.getString("success");

                        if ("true".equals(success_response)) {
                            JsonElement jsonElement = jsonElementRoot.getAsJsonObject().get("RETURN").getAsJsonObject().get("PARAMS");
                            JSONObject params = new JSONObject(String.valueOf(jsonElement));

                            String registros = params.getString("REGISTROS");

                            // REGISTROS is read as text first; an empty string means no users, and
                            // both lists stay unset.
                            if (!registros.isEmpty()) {

                                params = params.getJSONObject("REGISTROS");
                                arrayobj = params.getJSONArray("DATA");

                                tmp_list_usuarios = new HashMap<String, String>();

                                lista_usuarios = new String[arrayobj.length()];


                                for (int i = 0; i < arrayobj.length(); i++) {

                                    String nombre = arrayobj.getJSONObject(i).getString("NOMBRE");
                                    String codigo = arrayobj.getJSONObject(i).getString("CODIGO");
                                    // Example: NOMBRE " Ana " and CODIGO "123 " give "Ana -
                                    // (123)"; mostrarReporte later splits this exact format to
                                    // recover "123".
                                    lista_usuarios[i] = nombre.trim() + " - (" + codigo.trim() + ")";

                                    // For a duplicate code the map keeps the last name, while
                                    // lista_usuarios keeps every label.
                                    tmp_list_usuarios.put(codigo.trim(), nombre);
                                }

                                // Until this runs, edt_usuario offers no suggestions.
                                agregarListaUsuarios(lista_usuarios);
                            }


                        } else {

                            if (!jsonRootObject.has("MSGS")) {
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            } else {


                                JsonElement jsonElementObj = jsonElementRoot.getAsJsonObject().get("MSGS");
                                JSONObject jsonObject = new JSONObject(String.valueOf(jsonElementObj));
                                String mensaje = "";
                                String codigo_error = "";

                                // Same message handling as in mostrarReporte: the last ERRORES or
                                // AVISOS entry decides the text and whether the session is closed.
                                if (!jsonObject.isNull("ERRORES")) {
                                    arrayobj = jsonObject.getJSONArray("ERRORES");
                                } else {
                                    arrayobj = jsonObject.getJSONArray("AVISOS");
                                }

                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                for (int i = 0; i < arrayobj.length(); i++) {
                                    mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                    codigo_error = arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                if(codigo_error.equals(getResources().getString(R.string.code_response_sesion_expira))){
                                    dialogos.alertCallback(getResources().getString(R.string.msn_alert_error), mensaje, new AlertCallback() {
                                        @Override
                                        public void callback() {
                                            Funciones.cerrarSesion(context);
                                        }
                                    });
                                }else{
                                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), mensaje);
                                }
                            }

                            dialogos.hideProgressDialog();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                    }

                } else {
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                }

                dialogos.hideProgressDialog();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });

    }

    /**
     * Builds the adapter from the labels using the platform's simple_expandable_list_item_1 row;
     * the adapter's filter picks suggestions from this array as the user types.
     */
    public void agregarListaUsuarios(String[] lista) {
        // Initialize an array adapter for auto complete text view
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, //Context
                android.R.layout.simple_expandable_list_item_1,
                lista
        );

        edt_usuario.setAdapter(adapter);
    }

    /**
     * Makes the two filters exclusive. Text in one field disables the other, and clearing it
     * enables the other again.
     */
    private void eventosCampos(){

        this.edt_usuario.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Checks the untrimmed text, so a lone space still disables the ICCID field.
                if(!FormInventarioReporteActivity.this.edt_usuario.getText().toString().isEmpty()){
                    FormInventarioReporteActivity.this.edt_iccid.setEnabled(false);
                }else{
                    FormInventarioReporteActivity.this.edt_iccid.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        this.edt_iccid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                if(!FormInventarioReporteActivity.this.edt_iccid.getText().toString().isEmpty()){
                    FormInventarioReporteActivity.this.edt_usuario.setEnabled(false);
                }else{
                    FormInventarioReporteActivity.this.edt_usuario.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    /**
     * Returns true if any non-null item of l equals s, ignoring case. If l is null because the
     * user list has not loaded, the loop throws NullPointerException; the catch then shows the
     * generic error alert and returns false.
     */
    public boolean containsCaseInsensitive(String s, String[] l){
        try {
            for (String string : l){
                if (string != null && string.equalsIgnoreCase(s)) {
                    return true;
                }
            }

            return false;
        }catch (NullPointerException ne){
            dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
            return false;
        }
    }

    /**
     * Accepts a tap only if 5000 ms have passed since the last accepted one, then records its
     * time. Example: with a tap accepted at 10000 ms, a tap at 12000 ms gives 2000 < 5000 and is
     * refused; a tap at 16000 ms passes and becomes the new mark.
     */
    private boolean isNotDoubleClick() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 5000){
            return false;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

}
