/*
 * Shows a SIM's details from the launching intent and, when the accept button is pressed, runs one
 * of three flows. An empty ESTADO leads to a confirmation popup and then an activation request. A
 * non-empty ESTADO either posts a sale at once or opens the recharge screen with the number and
 * amount. Both requests read the user id and timestamp from the "datosLogin" preferences, run
 * asynchronously through Retrofit, hide the progress dialog shown before them and report through
 * dialogs. Success opens a result screen or returns to the main screen, and the server's
 * expired-session code ends the session.
 */
package com.cyrivia.cyrivia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrivia.cyrivia.extras.AlertCallback;
import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShowDataSimActivity extends AppCompatActivity {

    /**
     * Held as a field so the anonymous listeners and callbacks can pass this activity to
     * Funciones, the dialogs and intents.
     */
    private Context  context     = this ;
    /**
     * Read from the ESQUEMA extra; when ESTADO is non-empty it decides between an immediate sale
     * and the recharge screen.
     */
    private String schema;
    /**
     * Code of the last entry in a failed sale's message list, reset before each parse and matched
     * in the switch of realizarVenta.
     */
    private String sCodigoError;
    /**
     * Static handle set in onCreate so other screens can reach this activity; it holds the latest
     * instance until another one replaces it or it is destroyed.
     */
    @SuppressLint("StaticFieldLeak")
    public static Activity show_data_sim_activity;
    /**
     * Uptime in milliseconds of the last click that passed the guard. Starting at 0 lets the first
     * click through once the device has been up more than a second.
     */
    private long lastClickTime = 0;
    /**
     * Both come from intent extras. monto may carry a "$", which realizarVenta strips before
     * sending.
     */
    private String get_numero, monto;
    /**
     * Holds either the ERRORES or the AVISOS array of the latest failed response. Both callbacks
     * overwrite it, so it is only meaningful inside the callback that filled it.
     */
    private JSONArray arrayobj;
    /**
     * Shared with the callbacks. realizarVenta stores the raw "success" value and both callbacks
     * store the message picked from the error list.
     */
    private String mensaje, success;
    /**
     * One Dialog reused by both popups. Each popup method calls setContentView again, which
     * replaces the previous layout and its listeners.
     */
    private Dialog popupDialog;
    /**
     * Helper that owns the progress dialog and alert dialogs used around the network calls.
     */
    private Dialogs dialogos;

    /**
     * Reads all extras, fills the labels and wires the accept button. Nothing is sent until that
     * button is pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_data_sim);
        show_data_sim_activity = this;
        String title = getResources().getString(R.string.app_name);
        showToolbar(title,true);
        // The click handler calls equals on this value, so the launching intent is expected to
        // supply ESTADO. An empty string selects the confirmation path.
        String get_estado = getIntent().getStringExtra("ESTADO");
        get_numero = getIntent().getStringExtra("NUMERO");
        String get_Sim = getIntent().getStringExtra("ICCID");
        schema = getIntent().getStringExtra("ESQUEMA");
        monto = getIntent().getStringExtra("MONTO");

        dialogos = new Dialogs(this);
        popupDialog = new Dialog(this);


        TextView codigo = findViewById(R.id.tvCodigoLabelDataSim);
        TextView numeroSim = findViewById(R.id.tvICCIDDataSim);
        TextView numero = findViewById(R.id.tvTelefonoDataSim);
        Button btnAceptar = findViewById(R.id.btnAceptarDataSim);

        // The code label and the ICCID label both show the ICCID.
        codigo.setText(get_Sim);
        numeroSim.setText(get_Sim);
        numero.setText(get_numero);


        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A non-empty ESTADO bypasses both the double-click guard and the confirmation
                // popup.
                if(!get_estado.equals("")){
                    // With schema "Recarga_Cyrivia" the sale is sent at once with a fixed NIP.
                    // Any other schema forwards the number to the recharge menu.
                    if(schema.equals("Recarga_Cyrivia")) {

                        // The progress dialog is opened here because realizarVenta's callbacks
                        // hide it but never show it.
                        dialogos.showProgressDialog("Activando ...");
                        realizarVenta("9999");

                    }else {

                        // goMenuRecargas also forwards the monto field read in onCreate.
                        goMenuRecargas(get_numero);
                    }

                }else{

                    // The && short-circuits, so the click timestamp is updated even when the
                    // network check then fails. A second tap within one second is ignored either
                    // way.
                    if(isNotDoubleClick() && Funciones.isNetworkAvailable(context,  getResources().getString(R.string.msn_not_conexion))) {

                        showConfirmAction();
                    }

                }

            }
        });




    }//Cierre onCreate()

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A finished screen is not kept alive through the static handle.
        if (show_data_sim_activity == this)
            show_data_sim_activity = null;
    }

    /**
     * Starts the recharge screen tagged "ACTIVACION" with the given number and the amount from
     * this screen's intent. This activity is not finished, so it stays on the back stack.
     */
    public void goMenuRecargas(String numero){

        Intent menuRecargas = new Intent(ShowDataSimActivity.this, RecargaActivity.class);

        menuRecargas.putExtra("TIPO_RECARGA", "ACTIVACION");

        menuRecargas.putExtra("NUMERO", numero);
        menuRecargas.putExtra("MONTO", monto);

        startActivity(menuRecargas);

    }

    /**
     * The toolbar's up arrow closes only this screen. Other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the layout's own title TextView and turns off the action bar title so the text is not
     * shown twice. getSupportActionBar is non-null once setSupportActionBar has run.
     */
    public void showToolbar(String title,boolean upButton){
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleToolbar = findViewById(R.id.titleToolbar) ;
        titleToolbar.setText(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }

    /**
     * Sends the activation with a fixed "0000" first argument and the phone number. On success it
     * reads MONTO, FOLIO and BONIFICACION from RETURN.PARAMS and opens the success screen.
     * Otherwise it alerts with the server's message or a generic error.
     */
    public void activarSim(){

        SharedPreferences datosLogin = getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        String usuarioId = datosLogin.getString("usuarioID", "");
        String fechaHora = datosLogin.getString("fechaHora", "");

        RestApiAdapter apiAdapter = new RestApiAdapter();
        Call<JsonObject> call = apiAdapter.getClientService().activacionSims("0000",get_numero,usuarioId,fechaHora);


        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Non-2xx HTTP statuses skip parsing and go to the generic alert below.
                if (response.isSuccessful()) {
                    try {
                        JsonElement json = response.body();
                        JSONObject jresp = new JSONObject(String.valueOf(json));
                        String success = jresp.getString("success");
                        // getString turns a JSON boolean true into "true", so both a boolean and a
                        // string "true" pass this test.
                        if ("true".equals(success)) {
                            JsonObject result = json.getAsJsonObject().get("RETURN").getAsJsonObject();
                            JsonElement params = result.get("PARAMS");
                            JSONObject jsonParams = new JSONObject(String.valueOf(params));
                            String montoRecarga =       jsonParams.getString("MONTO");
                            String folio =              jsonParams.getString("FOLIO");
                            String bonificacion =       jsonParams.getString("BONIFICACION");
                            // org.json returns the text "null" for a JSON null, so a null bonus
                            // becomes an empty string. For example {"BONIFICACION":null} gives "".
                            String bonificacionTexto = bonificacion.equals("null") ? "" : bonificacion;
                            goToRecargaExitosa(montoRecarga,folio,get_numero,bonificacionTexto);
                        }else{
                            // Without a MSGS object there is no server message to show, so the
                            // unknown-error text is used.
                            if(!jresp.has("MSGS")){
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            }else{
                                String codigo = "";
                                JsonElement result = json.getAsJsonObject().get("MSGS");
                                JSONObject jsonResult = new JSONObject(String.valueOf(result));
                                // isNull is also true when ERRORES is absent. Then getJSONArray
                                // throws if AVISOS is missing too, and the catch below shows the
                                // generic error.
                                if(!jsonResult.isNull("ERRORES")) {
                                    arrayobj = jsonResult.getJSONArray("ERRORES");
                                }else {
                                    arrayobj = jsonResult.getJSONArray("AVISOS");
                                }
                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                // Only the last entry survives the loop. With an empty array
                                // codigo stays "" and mensaje is the unknown error.
                                for (int i = 0; i < arrayobj.length(); i++) {
                                    mensaje =     arrayobj.getJSONObject(i).getString("MENSAJE");
                                    codigo =      arrayobj.getJSONObject(i).getString("CODIGO");
                                }
                                // Only the code equal to the session-expired resource logs the
                                // user out, and only after the alert's callback runs. Every other
                                // code just shows the message.
                                if (codigo.equals(getResources().getString(R.string.code_response_sesion_expira))){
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
                        // The dialog is hidden again at the end of onResponse, so the alert
                        // appears without the progress overlay on every path.
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                        e.printStackTrace();
                    }
                }else{
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                }
                // Reached after success, server error, parse failure and HTTP error alike.
                dialogos.hideProgressDialog();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network or conversion failures give no detail to the user, only the
                // unknown-error alert.
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });




    }

    /**
     * Non-cancelable alert whose OK button closes this activity, so after a sale error the user
     * leaves this screen. realizarVenta uses it for every error it reports itself.
     */
    public void Alert(String title, String message, final Context ctx){
        AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        alertDialog.show();
    }

    /**
     * Tags the result with ORIGEN "ACTIVACION" and passes the phone number as DESTINO. The bonus
     * arrives already mapped from "null" to "".
     */
    public void goToRecargaExitosa(String monto, String folio, String destino, String bonificacion){
        Intent recargaExitosa = new Intent(context, RecargaExitosaActivity.class);

        recargaExitosa.putExtra("DESTINO", destino);
        recargaExitosa.putExtra("MONTO", monto);
        recargaExitosa.putExtra("FOLIO", folio);
        recargaExitosa.putExtra("BONIFICACION", bonificacion);
        recargaExitosa.putExtra("ORIGEN", "ACTIVACION");

        startActivity(recargaExitosa);
    }

    /***
     * Popup para la confirmación de la activación
     */
    public void showConfirmAction(){

        // Non-cancelable, so back and outside taps do nothing and only the two text buttons close
        // it.
        popupDialog.setContentView(R.layout.popup_visita);
        popupDialog.setCancelable(false);

        // elementos dentro del popup
        TextView title     = popupDialog.findViewById(R.id.tvTitlePopUp);
        TextView aceptar   = popupDialog.findViewById(R.id.tvBtnAceptarPopUp);
        TextView cancelar  = popupDialog.findViewById(R.id.tvBtnCancelPopUp);
        ImageView image    = popupDialog.findViewById(R.id.imgPopUp);

        // aplicamos estilos
        image.setBackgroundResource(R.drawable.ic_question);
        title.setText(getResources().getString(R.string.popup_texto_pregunta_action_express));

        // acción del botón Aceptar
        aceptar.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){

                // The popup is closed before the progress dialog opens so the two do not stack.
                // activarSim then hides the progress when its callback runs.
                popupDialog.dismiss();
                dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_activando_sim));
                activarSim();

            }
        });

        // acción del botón cancelar
        cancelar.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){

                popupDialog.dismiss();
            }
        });

        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.show();
    }

    /***
     * Popup para solicitar el NIP del usuario
     */
    public void goToValidateNip(){

        // Uses the same shared Dialog as showConfirmAction, so only one of the two popups can be
        // shown at a time.
        popupDialog.setContentView(R.layout.popup_activacion_nip);
        popupDialog.setCancelable(false);

        // elementos dentro del popup
        final TextView nip_field = popupDialog.findViewById(R.id.confirmNipActivation);
        ImageView img            = popupDialog.findViewById(R.id.nipClosePopupAct);
        TextView aceptar         = popupDialog.findViewById(R.id.btAcptarNipActivacion);


        // acción del botón Aceptar
        aceptar.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){

                popupDialog.dismiss();

                // An empty NIP just closes the popup. No request is sent and no progress dialog is
                // shown.
                if(!nip_field.getText().toString().equals("")){

                    dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_activando_sim));
                    realizarVenta(nip_field.getText().toString());

                }

            }
        });

        // acción de la imagen para cerrar
        img.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){

                popupDialog.dismiss();
            }
        });

        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.show();
    }

    /***
     * Prevencion de doble click
     */
    private boolean isNotDoubleClick() {
        //Preventing double, using threshold of 1000 ms
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            // A rejected click does not move lastClickTime, so the window is measured from the
            // last accepted click.
            return false;
        }
        // Example: accepted at 5000 ms, a tap at 5600 is rejected (600 < 1000), and a tap at 6100
        // is accepted (1100 ms after 5000).
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Posts the sale for get_numero with the amount stripped of "$" ("$50" becomes "50"), fixed
     * literal arguments, the NIP, and the stored user id and timestamp. Results are reported
     * through this class's own alert methods.
     */
    public void realizarVenta(String nip) {

        String montoSinSimbolo = monto.replace("$", "");

        SharedPreferences datosLogin = getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        String usuarioId = datosLogin.getString("usuarioID", "");
        String fechaHora = datosLogin.getString("fechaHora", "");

        RestApiAdapter apiAdapter = new RestApiAdapter();
        Call<JsonObject> call = apiAdapter.getClientService().ventaTelcel(get_numero,montoSinSimbolo,"TELCEL",nip,"1",usuarioId,fechaHora);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.isSuccessful()) {

                    // Hidden before parsing so any alert below appears without the progress
                    // overlay.
                    dialogos.hideProgressDialog();

                    try {
                        JsonElement json = response.body();

                        JSONObject jresp = new JSONObject(String.valueOf(json));
                        success = jresp.getString("success");

                        if ("true".equals(success)) {

                            JsonObject result = json.getAsJsonObject().get("RETURN").getAsJsonObject();
                            JsonElement params = result.get("PARAMS");
                            JSONObject jsonParams = new JSONObject(String.valueOf(params));
                            String numero = jsonParams.getString("DESTINO");
                            String monto = jsonParams.getString("MONTO");
                            String folioPrepa = jsonParams.getString("FOLIO");
                            String saldo = jsonParams.getString("SALDO");
                            String bonificacion = jsonParams.getString("BONIFICACION");

                            String bonificacionTexto = bonificacion.equals("null") ? "" : bonificacion;


                            // A successful sale only shows a confirmation. Its OK button sends the
                            // user back to the main screen through Funciones.comeBackMain.
                            AlertSuccess("",getResources().getString(R.string.msn_recarga_exitosa),context);


                        }else{

                            // A missing MSGS object gives the generic error, and this alert's OK
                            // closes the screen.
                            if (!jresp.has("MSGS")){
                                Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido),context);
                            }else{
                                JsonElement result = json.getAsJsonObject().get("MSGS");
                                JSONObject jsonResult = new JSONObject(String.valueOf(result));
                                if(!jsonResult.isNull("ERRORES")) {
                                    arrayobj = jsonResult.getJSONArray("ERRORES");
                                }else {
                                    arrayobj = jsonResult.getJSONArray("AVISOS");
                                }
                                // Both fields are reset before the loop so values from an earlier
                                // response cannot leak in. With an empty array the switch sees ""
                                // and falls to the default with the unknown-error message.
                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                sCodigoError = "";
                                for (int i = 0; i < arrayobj.length(); i++) {
                                    mensaje =     arrayobj.getJSONObject(i).getString("MENSAJE");
                                    sCodigoError =      arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                // The first listed code shows nothing and leaves the screen open.
                                // The session code logs out after its alert. Any other code shows
                                // the message under the sale-cancelled title and closes the
                                // screen.
                                switch (sCodigoError){
                                    case "PYXTER_CYRIVIA_EXT1_EXT:C5S.EXT.CONTROL.DOCUMENTOS.VENTA.CHIP_ANTIGUO":
                                        break;
                                    case "PYXTER_CYRIVIA_EXT1_EXT:C5C.EXT.SHARED.HTML_TOOLS.PYXTER_C5C_LOGUEADO.SESION_EXPIRADA":
                                        dialogos.alertCallback(getResources().getString(R.string.msn_error_title_venta_cancelada), mensaje, new AlertCallback() {
                                            @Override
                                            public void callback() {
                                                Funciones.cerrarSesion(context);
                                            }
                                        });
                                        break;
                                    default:
                                        Alert(getResources().getString(R.string.msn_error_title_venta_cancelada), mensaje,context);

                                        break;
                                }


                            }
                        }

                    } catch (JSONException e) {
                        // The JSONException path also covers a missing AVISOS array and missing
                        // fields in RETURN.PARAMS.
                        dialogos.hideProgressDialog();
                        Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido),context);
                        e.printStackTrace();
                    }

                }else{

                    // Non-2xx HTTP statuses give the generic error, and OK closes this screen.
                    Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido),context);

                }

                // Repeats the earlier hide so every onResponse path ends with the progress dialog
                // closed.
                dialogos.hideProgressDialog();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // Failures from the network or from body conversion end in the generic alert that
                // closes the screen.
                dialogos.hideProgressDialog();
                Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido),context);
            }
        });


    }

    /**
     * Non-cancelable alert for a completed sale. Its OK dismisses it and calls
     * Funciones.comeBackMain with the given context instead of only finishing this activity.
     */
    public void AlertSuccess(String title, String message, final Context ctx){
        AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Funciones.comeBackMain(ctx);
                    }
                });
        alertDialog.show();
    }

}
