/*
 * Loads a list of users from a REST service, offers them as autocomplete suggestions and, when the
 * report button is pressed, requests a report for the chosen user and opens a result screen with
 * it. onCreate shows a progress dialog and calls obtenerUsuarios, whose callback fills
 * lista_usuarios and tmp_list_usuarios. verReporteUsuarios later reads both to check and decode
 * the typed entry. Both requests read the user id and token from the "datosLogin" preferences,
 * report server messages through the Dialogs helper and hide the progress dialog when their
 * callback ends.
 */
package com.cyrivia.cyrivia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.cyrivia.cyrivia.extras.AlertCallback;
import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormUsuariosReporteActivity extends AppCompatActivity {

    /**
     * Last parsed JSON array, shared by both callbacks: the DATA user rows on success, or the
     * ERRORES/AVISOS message list on failure.
     */
    private JSONArray arrayobj;
    private Dialogs dialogos;

    private Context context;

    private AutoCompleteTextView edt_usuario;
    /**
     * Maps each trimmed user code to its untrimmed name, so verReporteUsuarios can recover the
     * code with the key's own casing. Stays null until a user list has loaded.
     */
    private Map<String, String> tmp_list_usuarios;
    /**
     * Suggestion strings of the form "nombre - (codigo)" in server order, also used to check the
     * typed text. Stays null until the list arrives.
     */
    private String[] lista_usuarios;

    /**
     * elapsedRealtime of the last accepted click, read and updated by isNotDoubleClick.
     */
    private long lastClickTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_usuarios_reporte);

        context = FormUsuariosReporteActivity.this;

        showToolbar(getResources().getString(R.string.title_toolbar_reportes_usuarios), true);

        dialogos = new Dialogs(this);
        edt_usuario = findViewById(R.id.edtUsuarioReporteUsuarios);

        // The dialog stays up until a callback of obtenerUsuarios hides it.
        dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_obtener_montos));

        obtenerUsuarios();

    }

    /**
     * Hides the action bar's own title and writes the text into the custom titleToolbar view
     * instead; upButton shows the home arrow that onOptionsItemSelected handles.
     */
    public void showToolbar(String title, boolean upButton){

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbar_title = findViewById(R.id.titleToolbar);
        toolbar_title.setText(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Missing preferences turn into empty strings, which are sent as they are; "1" is passed as
     * the user type.
     */
    public void obtenerUsuarios(){
        SharedPreferences settings = getSharedPreferences("datosLogin", MODE_PRIVATE);
        String usuario_id = settings.getString("usuarioID", "");
        String token = settings.getString("fechaHora", "");

        String tipo_usuario = "1";

        RestApiAdapter restApiAdapter = new RestApiAdapter();

        Call<JsonObject> listaUsuarios = restApiAdapter.getClientService().listadoUsuarios(tipo_usuario, usuario_id, token);
        listaUsuarios.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()){
                    try
                    {
                        JsonElement msgElement = response.body();
                        // The Gson body is turned into text and parsed again with org.json, so a
                        // missing key throws a JSONException and lands in the catch below.
                        String json_response = String.valueOf(msgElement);

                        JSONObject obj = new JSONObject(json_response);
                        String param_response = obj.getString("success");

                        if ("true".equals(param_response)){ // respuesta correcta

                            JsonObject jobject = msgElement.getAsJsonObject();
                            JsonElement msgParams = jobject.get("RETURN").getAsJsonObject().get("PARAMS");
                            String json_params = String.valueOf(msgParams);

                            JSONObject obj_params = new JSONObject(json_params);
                            // REGISTROS is read as text first; an empty string means there are no
                            // users, and then no adapter is set and no suggestions appear.
                            String registros = obj_params.getString("REGISTROS");

                            if (!registros.isEmpty()){
                                JSONObject reg = obj_params.getJSONObject("REGISTROS");
                                arrayobj = reg.getJSONArray("DATA");

                                tmp_list_usuarios = new HashMap<String, String>();

                                lista_usuarios = new String[arrayobj.length()];

                                for (int i = 0; i < arrayobj.length(); i++) {
                                    String nombre = arrayobj.getJSONObject(i).getString("NOMBRE");
                                    String codigo = arrayobj.getJSONObject(i).getString("CODIGO");

                                    // For example NOMBRE " Ana " and CODIGO "A12 " give the
                                    // suggestion "Ana - (A12)" and the map entry "A12" to " Ana ".
                                    // A repeated code overwrites its map entry, while both
                                    // suggestions stay in the array.
                                    lista_usuarios[i] = nombre.trim() + " - ("+codigo.trim()+")";

                                    tmp_list_usuarios.put(codigo.trim(), nombre);
                                }

                                agregarListaUsuarios(lista_usuarios);

                            }

                        } else { // respuesta incorrecta

                            // The error branch only reads MSGS when the key is present; otherwise
                            // a generic alert is shown.
                            boolean existe_error_aviso = obj.has("MSGS"); // Evalua si existe tipo avisos o errores en el JSON
                            String msn = "";
                            String code = "";

                            if (existe_error_aviso){

                                JsonObject jobject = msgElement.getAsJsonObject();
                                JsonElement msgParams = jobject.get("MSGS");
                                String json_params = String.valueOf(msgParams);

                                JSONObject obj_params = new JSONObject(json_params);

                                // isNull is true both for a missing key and for JSON null, and in
                                // that case AVISOS must exist or a JSONException is thrown.
                                if (!obj_params.isNull("ERRORES")) {
                                    arrayobj = obj_params.getJSONArray("ERRORES");

                                } else {
                                    arrayobj = obj_params.getJSONArray("AVISOS");
                                }

                                msn = getResources().getString(R.string.msn_alert_error_desconocido);
                                // Only the last entry's message and code survive the loop; an
                                // empty array keeps the unknown-error text and an empty code.
                                for (int i = 0; i<arrayobj.length(); i++){
                                    msn =  arrayobj.getJSONObject(i).getString("MENSAJE");
                                    code = arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                // Evalua si el mensaje corresponde a sesion expirada
                                if (code.equals(getResources().getString(R.string.code_response_sesion_expira))){

                                    dialogos.alertCallback(getResources().getString(R.string.msn_alert_error), msn, new AlertCallback() {
                                        @Override
                                        public void callback() {
                                            Funciones.cerrarSesion(context);
                                        }
                                    });

                                }else{
                                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), msn);
                                }


                            } else{

                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));

                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The dialog is hidden here and again after the try; both calls run on
                        // this path.
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                    }

                } else {
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                }

                // Reached on every onResponse path, so the dialog opened in onCreate or
                // verReporteUsuarios is closed.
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
     * The AutoCompleteTextView filters these strings as the user types.
     */
    public void agregarListaUsuarios(String[] res){

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_expandable_list_item_1, res);

        edt_usuario.setAdapter(adapter);

    }

    /**
     * The View parameter is not read. Empty text is allowed and sends the report request with an
     * empty user code.
     */
    public void verReporteUsuarios(View v){

        // Clicks within five seconds of the last accepted one are dropped.
        if (!isNotDoubleClick()){
            return;
        }

        // Non-empty text must equal one of the suggestions, ignoring case; free text such as only
        // a name is refused.
        if (!edt_usuario.getText().toString().trim().isEmpty() && !containsCaseInsensitive(edt_usuario.getText().toString().trim(), lista_usuarios)){
            dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_error_usuario_desconocido));
            return;
        }

        dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_ver_reporte));

        String codigo_usuario = "";

        if (!edt_usuario.getText().toString().trim().isEmpty()){

            // Text picked from the suggestions has the form "nombre - (codigo)", so the part after
            // the last "(" holds the code with the closing ")". For example "Ana - (A12)" splits
            // into "Ana - " and "A12)", and splitting again on ")" leaves "A12".
            String[] cod = edt_usuario.getText().toString().trim().split("\\(");

            String[] cod_usuario = cod[cod.length - 1].split("\\)");

            // The code stays empty unless the parsed code is one of the keys loaded by
            // obtenerUsuarios, ignoring case as the check above does.
            for (Map.Entry<String, String> pair:tmp_list_usuarios.entrySet()) {
                if(pair.getKey().equalsIgnoreCase(cod_usuario[0])){
                    codigo_usuario = pair.getKey();
                }
            }

        }

        SharedPreferences settings = getSharedPreferences("datosLogin", MODE_PRIVATE);
        String usuario_id = settings.getString("usuarioID", "");
        String token = settings.getString("fechaHora", "");

        RestApiAdapter restApiAdapter = new RestApiAdapter();

        // codigo_usuario is empty when the field was empty or when no key matched.
        Call<JsonObject> reporteUsuario = restApiAdapter.getClientService().usuariosReporte(codigo_usuario, usuario_id, token);

        reporteUsuario.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                    try {

                        JsonElement msgElement = response.body();
                        String json_response = String.valueOf(msgElement);

                        JSONObject obj = new JSONObject(json_response);
                        String param_response = obj.getString("success");

                        if ("true".equals(param_response)){

                                JsonObject jobject = msgElement.getAsJsonObject();
                                JsonElement msgParams = jobject.get("RETURN");
                                String json_params = String.valueOf(msgParams);

                                JSONObject obj_params = new JSONObject(json_params);

                                // The field is cleared before the result screen opens, so coming
                                // back starts with an empty entry.
                                edt_usuario.setText("");

                                // The whole RETURN object is handed over as JSON text.
                                goMostrarReporte(String.valueOf(obj_params));

                        } else { // respuesta incorrecta

                            // MSGS is read without a presence check here. If it is absent,
                            // String.valueOf gives "null", which new JSONObject rejects with a
                            // JSONException, ending in the generic alert.
                            String msn = "";

                            JsonObject jobject = msgElement.getAsJsonObject();
                            JsonElement msgParams = jobject.get("MSGS");
                            String json_params = String.valueOf(msgParams);

                            JSONObject obj_params = new JSONObject(json_params);

                            if (!obj_params.isNull("ERRORES")) {
                                arrayobj = obj_params.getJSONArray("ERRORES");

                            } else {
                                arrayobj = obj_params.getJSONArray("AVISOS");
                            }

                            msn = getResources().getString(R.string.msn_alert_error_desconocido);
                            // As in obtenerUsuarios, the last message in the array is the one
                            // shown.
                            for (int i = 0; i<arrayobj.length(); i++){
                                msn =  arrayobj.getJSONObject(i).getString("MENSAJE");
                            }

                            dialogos.Alert(getResources().getString(R.string.msn_alert_error), msn);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                    }
                }else{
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
     * The result screen receives the report JSON as the string extra "REGISTROS".
     */
    public void goMostrarReporte(String params){

        Intent go_resultado = new Intent (context, ResultadoReporteUsuariosActivity.class);
        go_resultado.putExtra("REGISTROS", params);

        startActivity(go_resultado);

    }

    /**
     * Null entries are skipped. If the array itself is null because the list never loaded,
     * iterating it throws a NullPointerException. That shows an unknown-error alert and returns
     * false, so verReporteUsuarios then also shows its unknown-user alert.
     */
    public boolean containsCaseInsensitive(String s, String[] l){
        try {
            for (String string : l){
                if (string != null && string.equalsIgnoreCase(s)){
                    return true;
                }
            }
            return false;
        }catch (NullPointerException e){
            dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
        }

        return false;
    }

    /**
     * The timestamp moves only on accepted clicks. For example, clicks at 10 s, 12 s and 15 s give
     * accepted, rejected, accepted, since 15 − 10 is 5 and not below 5000 ms.
     */
    private boolean isNotDoubleClick(){
        if (SystemClock.elapsedRealtime() - lastClickTime < 5000){
            return false;
        }else{
            lastClickTime = SystemClock.elapsedRealtime();
        }

        return true;
    }

}
