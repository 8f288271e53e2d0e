/*
 * Runs a camera barcode scanner in one of two modes chosen by the SCAN_MODE extra. In "LISTA_SIM"
 * mode each accepted code, or a typed range of serials, is checked with the server through
 * existeSim and added to the "listaSims" SharedPreferences store and the in-memory iccids array,
 * with a running total that goToShowListSims hands on to ConfirmIccidActivity. In any other mode a
 * scanned or typed code is sent to obtenerSimActivacion, and a SIM that is found and not yet
 * active opens ShowDataSimActivity. The scan callback, the manual-entry popups, the network
 * callbacks and the alerts share two fields: opened_popup, which blocks new lookups while a
 * request or popup is pending, and lastText, which suppresses repeated reads of the same code.
 */
package com.cyrivia.cyrivia.extras;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrivia.cyrivia.ConfirmIccidActivity;
import com.cyrivia.cyrivia.R;
import com.cyrivia.cyrivia.ShowDataSimActivity;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScannerListaSims extends AppCompatActivity implements DecoratedBarcodeView.TorchListener {

    /**
     * Holds the activity itself, so anonymous listeners and callbacks can build toasts, dialogs
     * and intents without qualifying this.
     */
    private Context context = this;
    /**
     * Written by both network error handlers with the last message taken from the server's ERRORES
     * or AVISOS array before it is shown in an alert.
     */
    private String mensaje;
    /**
     * ICCIDs accepted in this screen, checked by validarIccidRepetido; onStart rebuilds it from
     * the stored values, so a stored range appears here in its "serie*diferencia" form.
     */
    private JSONArray iccids = new JSONArray();
    /**
     * Only assigned in LISTA_SIM mode in onCreate; every method that writes through it runs in
     * that mode's flow.
     */
    private SharedPreferences.Editor editor;
    /**
     * Scratch array shared by both error handlers; it holds whichever message list the last failed
     * response carried.
     */
    private JSONArray arrayobj;
    private Toast toast;
    private DecoratedBarcodeView barcodeView;
    /**
     * The mode string from the launching intent; the toolbar, the manual-entry button, the back
     * handling and the scan callback all branch on whether it equals "LISTA_SIM".
     */
    private String scan_mode;
    /**
     * popupDialog is the series or range entry popup of list mode, and popupActivacion is the
     * single-code entry popup of the other mode; Alert checks whether either is still showing.
     */
    private Dialog popupDialog,popupActivacion;
    private TextView tv_total;
    private TextView edt_serie1,edt_serie2,edt_codigo;
    private LinearLayout lny_serie2;
    private Dialogs dialogos;
    /**
     * True while a lookup is in flight or a manual-entry popup is open; the scan callback ignores
     * new codes while it is set. Success paths, popup close buttons, Alert's OK button and onStart
     * reset it.
     */
    private boolean opened_popup =false;

    /**
     * Set in onCreate to the current instance, so code outside this class can reach the most
     * recently created scanner activity.
     */
    public static Activity scanner_activity;
    /**
     * Text of the last barcode passed to a lookup; an identical read is dropped at once. It is
     * cleared to "" to allow the same code to be scanned again.
     */
    private String lastText;
    private boolean isFlashLightOn = false;
    /**
     * Uptime in milliseconds of the last click that isNotDoubleClick accepted; starting at 0 lets
     * the first click through.
     */
    private long lastClickTime=0;

    /**
     * Count of SIMs captured. A range adds every serial it spans, so it can be larger than the
     * number of stored entries.
     */
    private int cont_iccid = 0;

    //Codigo de barras configuración
    private BarcodeCallback callback = new BarcodeCallback() {
        // Kept on the callback object and overwritten by each accepted read; it holds the
        // 18-character ICCID taken from the barcode.
        String set_iccid;
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Prevent duplicate scans
            if(result.getText().equals(lastText)) return;
            if(result.getText() == null) return;
            // Reads shorter than 18 trimmed characters are ignored. Longer ones are cut to their
            // first 18 characters, so a 20-digit read "89123456789012345678" becomes
            // "891234567890123456" before any lookup or duplicate check.
            if (result.getText().trim().length() >= 18){
                lastText = result.getText();
                set_iccid = result.getText().trim().substring(0, Math.min(result.getText().trim().length(), 18));

                // List mode: a duplicate ICCID is skipped silently, and lastText still holds it,
                // so holding the same barcode in view does not trigger repeated checks.
                if (scan_mode.equals("LISTA_SIM")){
                    // opened_popup is set before the request starts so that frames decoded while
                    // the lookup runs cannot start a second request.
                    if (!validarIccidRepetido(set_iccid) && !opened_popup){
                        opened_popup = true;
                        dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_buscar_sim));
                        //Guardo lista de sims en mobile con iccids capturado
                        validaSimListaSerie(set_iccid);
                    } else {
                        // A code read while a popup or lookup is busy is dropped, and lastText is
                        // cleared so the same code is read again once the scanner is free.
                        if (opened_popup){
                            lastText = "";
                        }
                    }
                } else {
                    if (!opened_popup){
                        // Without a network nothing is sent and opened_popup stays false, so the
                        // next frame with a different code can try again.
                        if(Funciones.isNetworkAvailable(context,"Sin conexión a internet")){
                            opened_popup = true;
                            dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_buscar_sim));
                            validaSimActivaExpress(set_iccid);
                        }
                    } else {
                        // Same as in list mode: the read is discarded but lastText is reset so the
                        // code can be picked up later.
                        lastText = "";
                    }
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, including the toolbar lookup
        // inside showToolbar.
        setContentView(R.layout.activity_scanner_lista_sim);

        // Published before anything else so other classes can reach this instance for the whole
        // time it is alive.
        scanner_activity = this;

        // Every mode check calls equals on this value, so the launching intent has to carry
        // SCAN_MODE; it must also be read before showToolbar, which branches on it.
        scan_mode = getIntent().getStringExtra("SCAN_MODE");

        showToolbar(getResources().getString(R.string.title_toolbar_lista_sim),true);
        dialogos = new Dialogs(this);
        popupDialog = new Dialog(this);
        popupActivacion = new Dialog(this);

        Button btnAgregarCodManual = findViewById(R.id.btnAgregarCodManual);

        // Starts the session with an empty duplicate list; onStart refills it from the store right
        // after onCreate.
        iccids = new JSONArray(new ArrayList());

        TextView statusView = findViewById(R.id.zxing_status_view);
        tv_total = findViewById(R.id.tvTotalSimsGot);
        barcodeView = findViewById(R.id.zxing_barcode_scanner_lista);
        statusView.setText(getResources().getString(R.string.texto_escaner_sim));

        // Limits decoding to these seven formats, so other symbologies in view are not reported to
        // the callback.
        List<BarcodeFormat> formats = Arrays.asList(
                BarcodeFormat.QR_CODE,
                BarcodeFormat.CODE_39,
                BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8,
                BarcodeFormat.CODE_93,
                BarcodeFormat.CODE_128,
                BarcodeFormat.CODABAR );

        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        // Continuous decoding makes the callback fire for every decoded frame, which is why it
        // relies on lastText and opened_popup to filter reads.
        barcodeView.decodeContinuous(callback);

        // Only list mode gets the editor, the visible total and the range popup; the other mode's
        // button opens the single-code popup.
        if (scan_mode.equals("LISTA_SIM")){
            editor = getSharedPreferences("listaSims", Context.MODE_PRIVATE).edit();
            tv_total.setText("Total: 0");
            // Wipes any list left from an earlier session through a separate editor, so each new
            // creation of the screen starts at zero. apply updates the in-memory store at once, so
            // onStart reads it as empty.
            getSharedPreferences("listaSims", Context.MODE_PRIVATE).edit().clear().apply();
            tv_total.setVisibility(View.VISIBLE);
            btnAgregarCodManual.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputCodeSeries();
                }
            });
        } else {
            btnAgregarCodManual.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputCode();
                }
            });
        }

        // Registers this activity for torch events; onTorchOn and onTorchOff do nothing, so
        // isFlashLightOn is the only record of the torch state.
        barcodeView.setTorchListener(this);
    }

    /**
     * Refuses to continue with an empty list. Otherwise, once past the two-second double-click
     * guard, it applies the editor again and forwards the login data from its own intent, sending
     * CODIGO on as USUARIO.
     */
    public void goToShowListSims(View v){
        if (cont_iccid == 0){
            Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_error_serie_no_registrado));
        } else {
            if(isNotDoubleClick()){

                editor.apply();
                String USUARIO   = getIntent().getStringExtra("CODIGO");
                String FECHA_HORA = getIntent().getStringExtra("FECHA_HORA");
                String GEOPOSICION  = getIntent().getStringExtra("GEOPOSICION");
                Intent goToConfirmIccids = new Intent(context, ConfirmIccidActivity.class);
                goToConfirmIccids.putExtra("USUARIO",USUARIO);
                goToConfirmIccids.putExtra("FECHA_HORA",FECHA_HORA);
                goToConfirmIccids.putExtra("GEOPOSICION",GEOPOSICION);
                startActivity(goToConfirmIccids);
            }
        }
    }

    /**
     * Toggles the torch from a view click and keeps isFlashLightOn in step with the last request
     * made here.
     */
    public void switchFlashlight(View view) {
        if (isFlashLightOn){
            barcodeView.setTorchOff();
            isFlashLightOn = false;
        } else {
            barcodeView.setTorchOn();
            isFlashLightOn = true;
        }
    }

    /**
     * The toolbar with its custom title and up button is shown only in list mode; in the other
     * mode it is hidden and no support action bar is set.
     */
    public void showToolbar(String titulo,boolean upButton){
        if(scan_mode.equals("LISTA_SIM")){
            Toolbar toolbar   = findViewById(R.id.toolbar_sim_list);
            TextView tvTitulo = findViewById(R.id.titleToolbar);
            toolbar.setVisibility(View.VISIBLE);
            tvTitulo.setText(titulo);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
        }else{
            Toolbar toolbar   = findViewById(R.id.toolbar_sim_list);
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { //metodo para toolbar que permite volver a la activity anterior
        switch (item.getItemId())
        {
            // Mirrors onBackPressed: in list mode with at least one captured SIM it asks for
            // confirmation before finishing; otherwise it finishes at once.
            case android.R.id.home:
                if (scan_mode.equals("LISTA_SIM")){
                    if (cont_iccid != 0){
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getResources().getString(R.string.msn_alert_series_a_eliminar));
                        builder.setCancelable(false);
                        builder.setPositiveButton(getResources().getString(R.string.msn_dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                        builder.setNegativeButton(getResources().getString(R.string.msn_dialog_cancelar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * When cont_iccid is non-zero in list mode, a non-cancelable dialog asks before leaving.
     * Choosing Cancel only dismisses it and keeps the screen.
     */
    public void onBackPressed(){
        if (scan_mode.equals("LISTA_SIM")){
            if (cont_iccid != 0){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.msn_alert_series_a_eliminar));
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.msn_dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.msn_dialog_cancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Manual entry for the activation lookup. opened_popup is set first so that scanning stays
     * blocked while the non-cancelable popup is open.
     */
    public void inputCode(){
        opened_popup = true;
        popupActivacion.setContentView(R.layout.popup_activacion_manual);
        popupActivacion.setCancelable(false);
        EditText edtCodigo = popupActivacion.findViewById(R.id.edtCodigoPopActivacion);
        EditText edtConfirmacion = popupActivacion.findViewById(R.id.edtConfirmPopActivacion);
        ImageView imvClosePopup = popupActivacion.findViewById(R.id.imvClosePopupAct);
        TextView tvBtnIngresarCodigo = popupActivacion.findViewById(R.id.tvBtnIngresarCodigoActivacion);

        tvBtnIngresarCodigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first network check only shows a message; if there is no connection, no
                // field is validated.
                if (Funciones.isNetworkAvailable(context,getResources().getString(R.string.msn_not_conexion))){
                    String iccid = edtCodigo.getText().toString().trim();
                    String iccid_cnf = edtConfirmacion.getText().toString().trim();

                    // Both fields must match after trimming. If both are empty nothing happens and
                    // no alert is shown.
                    if(iccid.equals(iccid_cnf) ){
                        if(!iccid.isEmpty()){
                            // Only 18 or 10 characters are accepted, so "123456789012345678"
                            // passes and a 17-character code shows the length error.
                            if(iccid.length() == 18 || iccid.length() == 10){
                                if(Funciones.isNetworkAvailable(context,"Sin conexión a internet")){
                                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                    // Hides the keyboard before the progress dialog so the dialog
                                    // and the later alert are not covered.
                                    imm.hideSoftInputFromWindow(edtConfirmacion.getWindowToken(), 0);
                                    dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_buscar_sim));
                                    validaSimActivaExpress(iccid);
                                }
                            } else {
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_error_confirmacion_popup_lenght));
                            }
                        }
                    } else {
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_error_confirmacion_popup));
                    }
                }
            }
        });

        // Closing the popup frees the scanner by clearing opened_popup; text typed into the fields
        // is not kept, because the next call sets the layout again.
        imvClosePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupActivacion.dismiss();
                opened_popup = false;
            }
        });

        popupActivacion.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupActivacion.show();
    }

    /**
     * Popup for list mode that takes either one code or a start and end serial; eventosCampos is
     * wired after show so each field disables the other option.
     */
    public void inputCodeSeries(){
        opened_popup = true;
        popupDialog.setContentView(R.layout.popup_series);
        popupDialog.setCancelable(false);
        edt_serie1 = popupDialog.findViewById(R.id.edtSerie1Scanner);
        edt_serie2 = popupDialog.findViewById(R.id.edtSerie2Scanner);
        edt_codigo = popupDialog.findViewById(R.id.edtCodigoScanner);
        ImageView imvClosePopup = popupDialog.findViewById(R.id.imvClosePopup);
        TextView tvBtnIngresarSeries = popupDialog.findViewById(R.id.tvBtnIngresarSeriePopUp);

        tvBtnIngresarSeries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ingresoSeries();
            }
        });

        imvClosePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
                opened_popup = false;
            }
        });

        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.show();
        // Needs the edt_ fields assigned just above, because the watchers read all three of them.
        eventosCampos();
    }

    /**
     * A single code takes priority: the range fields are only read when the code field is empty.
     * When there is no network, nothing is validated, but the keyboard is still hidden.
     */
    private void ingresoSeries(){
        if(Funciones.isNetworkAvailable(context,getResources().getString(R.string.msn_not_conexion))){
            String codigo = edt_codigo.getText().toString().trim();
            String strSerie1 = edt_serie1.getText().toString().trim();
            String strSerie2 = edt_serie2.getText().toString().trim();

            if (!codigo.isEmpty()){
                // A typed code shorter than 18 characters is ignored with no message. A longer one
                // is sent whole, without the 18-character cut that scanned codes get.
                if (codigo.length() >= 18){
                    if(!validarIccidRepetido(codigo)){
                        dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_buscar_sim));
                        validaSimListaSerie(codigo);
                    }
                }
            } else {
                // Both ends must be at least 18 characters; if either is shorter the press does
                // nothing.
                if (strSerie1.length() >= 18 && strSerie2.length() >= 18){
                    try {
                        // An 18-digit serial fits in a long. Text that is not a number, or too
                        // large for a long, raises NumberFormatException and ends in the generic
                        // error alert.
                        Long serie1 = Long.parseLong(strSerie1);
                        Long serie2 = Long.parseLong(strSerie2);
                        // Example: serie1 ...100 and serie2 ...105 give a diferencia of 5. Zero or
                        // a negative value shows the sequence error, and anything above 99 shows
                        // the 100-item limit error.
                        Long diferencia = serie2-serie1;
                        if (diferencia > 0){
                            if (diferencia > 99){
                                dialogos.Alert(getResources().getString(R.string.msn_error_secuencia_serie),getResources().getString(R.string.msn_error_secuencia_series_100));
                            } else {
                                // Stores the range as start serial, "*" and offset, for example
                                // "891234567890123100*5"; onStart relies on this format to count
                                // it back.
                                String value = strSerie1 + "*" + diferencia ;
                                agregarListaSeries(value,diferencia);
                            }
                        } else {
                            dialogos.Alert(getResources().getString(R.string.msn_error_secuencia_serie),getResources().getString(R.string.msn_error_secuencia_series));
                        }
                    } catch(NumberFormatException e) {
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                    }
                }
            }
        }

        // The keyboard is hidden on every path out of this method, including the validation
        // errors.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edt_serie2.getWindowToken(), 0);
    }

    /**
     * The range is stored with its encoded value as both key and value, so entering the same range
     * again replaces the entry instead of adding one. Its serials are not checked with the server.
     */
    private void agregarListaSeries(String value,Long diferencia){

        editor.putString(value,value);
        editor.apply();
        // An offset of 5 covers six serials, so the total grows by diferencia + 1.
        cont_iccid += diferencia+1;
        tv_total.setText("Total: "+cont_iccid);
        toast = Toast.makeText(context, (diferencia+1)+" series agregados", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        opened_popup = false;
        popupDialog.dismiss();
    }

    /**
     * Linear search for an exact string match in iccids. An element that cannot be read as a
     * string is logged and skipped, and the search goes on.
     */
    public boolean validarIccidRepetido(String iccid){
        boolean flag_iccid = false;
        for (int i = 0; i < iccids.length(); i++) {
            try {
                if(iccids.getString(i).equals(iccid)){
                    flag_iccid = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return flag_iccid;
    }

    /**
     * Looks up one ICCID for activation with the login data stored by the app. Retrofit runs the
     * request off the main thread and delivers these callbacks on it, so the UI can be touched
     * directly here.
     */
    public void validaSimActivaExpress(String iccid_visita){

        // Missing login values are sent as empty strings; nothing is checked here before the
        // request.
        SharedPreferences prefe = getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        String usuarioId = prefe.getString("usuarioID","");
        String fecha_hora = prefe.getString("fechaHora","");

        Call<JsonObject> call = new RestApiAdapter().getClientService().obtenerSimActivacion(iccid_visita,usuarioId,fecha_hora);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {


                // Both the success and the error branches end with hideProgressDialog below; only
                // onFailure hides it on its own.
                if (response.isSuccessful()) {

                    try {

                        JsonElement jElementResponse = response.body();
                        JSONObject converted_object = new JSONObject(String.valueOf(jElementResponse));
                        // getString turns a boolean true into "true" as well, so both forms of the
                        // success field take the data branch.
                        String success = converted_object.getString("success");

                        if("true".equals(success)){
                            //Obtener Data
                            JsonElement jsonParams = jElementResponse.getAsJsonObject().get("RETURN").getAsJsonObject().get("PARAMS");
                            // The response must contain RETURN.PARAMS; if the Gson path is
                            // missing, the exception is not a JSONException and is not caught
                            // here.
                            JSONObject jObjectResponse = new JSONObject(String.valueOf(jsonParams));
                            String ACTIVACION = jObjectResponse.getString("ACTIVACION");
                            //SIM_ENCONTRADA indica si existe la sim
                            String SIM_ENCONTRADA = jObjectResponse.getString("SIM_ENCONTRADA");
                            // An unknown SIM is checked before activation state, so a missing SIM
                            // always shows the not-found alert, whatever ACTIVACION says.
                            if(SIM_ENCONTRADA.equals("FALSE")){
                                Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_error_no_existe_sim));
                            }else if(ACTIVACION.equals("TRUE")){
                                Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_error_sim_activado));
                            }else{
                                // Any of these keys missing throws JSONException, which ends in
                                // the generic alert, and the detail screen is not opened.
                                String NUMERO  = jObjectResponse.getString("NUMERO");
                                String ICCID   = jObjectResponse.getString("ICCID");
                                String PRODUCTO = jObjectResponse.getString("PRODUCTO");
                                String ESTADO  = jObjectResponse.getString("ESTADO");
                                String USUARIO = jObjectResponse.getString("USUARIO");
                                String ESQUEMA = jObjectResponse.getString("ESQUEMA");
                                String MONTO = jObjectResponse.getString("RECARGA");
                                goToShowDataSim(PRODUCTO,ESTADO,NUMERO,USUARIO,ICCID,ESQUEMA,MONTO);
                                // Only a found SIM that is not active closes the popup here. The
                                // other outcomes free the scanner when their alert is dismissed.
                                popupActivacion.dismiss();
                                // Also clears the flag when the lookup came from the scanner,
                                // where popupActivacion was never shown and dismiss does nothing.
                                opened_popup = false;
                            }
                        } else {
                            // A failed response without MSGS gets the generic message.
                            if(!converted_object.has("MSGS")){
                                Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                            } else {
                                JsonElement jsonMsgs = jElementResponse.getAsJsonObject().get("MSGS");
                                JSONObject mensajes = new JSONObject(String.valueOf(jsonMsgs));
                                String codigo = "";

                                // ERRORES is used unless it is absent or JSON null; then AVISOS
                                // must exist, or the resulting JSONException leads to the generic
                                // alert.
                                if (!mensajes.isNull("ERRORES")) {
                                    arrayobj = mensajes.getJSONArray("ERRORES");
                                } else {
                                    arrayobj = mensajes.getJSONArray("AVISOS");
                                }

                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                // Each iteration overwrites both values, so only the last message
                                // and code are shown. An empty array leaves the generic message
                                // and an empty code.
                                for (int i=0; i < arrayobj.length(); i++) {
                                    mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                    codigo = arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                // A code matching the session-expiry resource shows an alert whose
                                // callback runs Funciones.cerrarSesion; all other codes use the
                                // plain Alert.
                                if (codigo.equals(getResources().getString(R.string.code_response_sesion_expira))){
                                    dialogos.alertCallback(getResources().getString(R.string.msn_alert_error),mensaje, new AlertCallback() {
                                        @Override
                                        public void callback() {
                                            Funciones.cerrarSesion(context);
                                        }
                                    });
                                } else {
                                    Alert(getResources().getString(R.string.msn_alert_error),mensaje);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The progress dialog is hidden here and again after the try block; hiding
                        // it twice in this path is expected.
                        dialogos.hideProgressDialog();
                        Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                    }
                }else{
                    // Any HTTP status outside the success range is shown as the generic error,
                    // without reading the error body.
                    Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                }
                dialogos.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Transport errors, such as no route or a timeout, show the generic alert; its OK
                // button frees the scanner again.
                dialogos.hideProgressDialog();
                Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });

    }

    /**
     * Checks whether one ICCID exists for the current CODIGO extra. On success it records the code
     * in iccids, in the store and in the total; error handling matches validaSimActivaExpress.
     */
    public void validaSimListaSerie(String iccid_visita){

        SharedPreferences prefe     = getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        String usuarioId            = prefe.getString("usuarioID","");
        String fecha_hora           = prefe.getString("fechaHora","");
        String CODIGO  = getIntent().getStringExtra("CODIGO");

        Call<JsonObject> call = new RestApiAdapter().getClientService().existeSim(iccid_visita,CODIGO,usuarioId,fecha_hora);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {


                if (response.isSuccessful()) {

                    try {

                        JsonElement jElementResponse = response.body();
                        JSONObject converted_object = new JSONObject(String.valueOf(jElementResponse));
                        String success = converted_object.getString("success");

                        if("true".equals(success)){
                            //Obtener Data
                            JsonElement jsonObjectSims = jElementResponse.getAsJsonObject().get("RETURN").getAsJsonObject().get("PARAMS");

                            JSONObject jObjectResponse = new JSONObject(String.valueOf(jsonObjectSims));
                            String SIM_ID = jObjectResponse.getString("SIM_ID");

                            // An empty SIM_ID means not found; the alert names the ICCID, and
                            // nothing is added to the list.
                            if (SIM_ID.isEmpty()){
                                Alert(getResources().getString(R.string.msn_alert_error),"La SIM con serie "+iccid_visita+" no se encontró en inventario.");
                            } else {
                                // Added to iccids first, so validarIccidRepetido rejects the same
                                // code right after this response.
                                iccids.put(iccid_visita);

                                //Guardo iccids en mobile con iccids capturado
                                editor.putString(iccid_visita,iccid_visita);
                                // Saved with the ICCID as key and value, so a repeat that got past
                                // the duplicate check would overwrite the entry rather than add a
                                // second one.
                                editor.apply();
                                cont_iccid ++;
                                tv_total.setText("Total: "+cont_iccid);
                                toast = Toast.makeText(context, "ICCID Capturado: "+iccid_visita, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();

                                // Clears the flag and closes the series popup, whether the code
                                // was scanned or typed; when it was scanned, dismiss has no
                                // visible effect.
                                opened_popup = false;
                                popupDialog.dismiss();
                            }

                        } else {
                            // Same server-message handling as the activation lookup: last entry of
                            // ERRORES or AVISOS, with session expiry triggering
                            // Funciones.cerrarSesion.
                            if(!converted_object.has("MSGS")){
                                Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                            } else {
                                JsonElement jsonMsgs = jElementResponse.getAsJsonObject().get("MSGS");
                                JSONObject mensajes = new JSONObject(String.valueOf(jsonMsgs));
                                String codigo = "";

                                if (!mensajes.isNull("ERRORES")) {
                                    arrayobj = mensajes.getJSONArray("ERRORES");
                                } else {
                                    arrayobj = mensajes.getJSONArray("AVISOS");
                                }

                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                for (int i=0; i < arrayobj.length(); i++) {
                                    mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                    codigo = arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                if (codigo.equals(getResources().getString(R.string.code_response_sesion_expira))){
                                    dialogos.alertCallback(getResources().getString(R.string.msn_alert_error),mensaje, new AlertCallback() {
                                        @Override
                                        public void callback() {
                                            Funciones.cerrarSesion(context);
                                        }
                                    });
                                } else {
                                    Alert(getResources().getString(R.string.msn_alert_error),mensaje);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialogos.hideProgressDialog();
                        Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                    }
                }else{
                    Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                }
                dialogos.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dialogos.hideProgressDialog();
                Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });

    }

    /**
     * Passes the seven lookup fields on to ShowDataSimActivity as string extras under the same
     * names.
     */
    public void goToShowDataSim(String PRODUCTO,String ESTADO,String NUMERO,String USUARIO,String ICCID, String ESQUEMA,String MONTO){
        Intent goToShowDataSim = new Intent(context, ShowDataSimActivity.class);
        goToShowDataSim.putExtra("PRODUCTO",PRODUCTO);
        goToShowDataSim.putExtra("ESTADO",ESTADO);
        goToShowDataSim.putExtra("NUMERO",NUMERO);
        goToShowDataSim.putExtra("USUARIO",USUARIO);
        goToShowDataSim.putExtra("ICCID",ICCID);
        goToShowDataSim.putExtra("ESQUEMA",ESQUEMA);
        goToShowDataSim.putExtra("MONTO",MONTO);
        context.startActivity(goToShowDataSim);
    }

    /**
     * Rebuilds the total and the duplicate list from the store each time the screen becomes
     * visible, so they match whatever "listaSims" holds when the user returns.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Map<String,?> keys = getSharedPreferences("listaSims", Context.MODE_PRIVATE).getAll();
        cont_iccid = 0;
        iccids = new JSONArray(new ArrayList());
        // Los rangos se guardan como "serie*diferencia"
        for(Map.Entry<String,?> entry : keys.entrySet()){
            // Example: stored values "891234567890123456" and "891234567890123100*5" count as 1 +
            // (5 + 1) = 7. The offset is at most 99, so parseInt is enough.
            if (entry.getValue().toString().contains("*")){
                String[] parts = entry.getValue().toString().split("\\*");
                cont_iccid += Integer.parseInt(parts[1])+1;
            } else {
                cont_iccid++;
            }
            iccids.put(entry.getValue().toString());
        }
        // Any lookup or popup state from before the pause is dropped here, so scanning is allowed
        // again and the last code can be read anew.
        lastText = "";
        opened_popup = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The total is set again here because onStart recomputed cont_iccid after the view was
        // last updated.
        tv_total.setText("Total: "+cont_iccid);
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera preview is paused while the activity is not in front and restarted in
        // onResume.
        barcodeView.pause();
    }

    /**
     * Click handler that stops the preview without leaving the screen.
     */
    public void pause(View view)
    {
        barcodeView.pause();
    }

    /**
     * Click handler that restarts a preview stopped by pause.
     */
    public void resume(View view)
    {
        barcodeView.resume();
    }

    /**
     * Asks for one decode with the same callback, so the same length, duplicate and opened_popup
     * rules apply.
     */
    public void triggerScan(View view)
    {
        barcodeView.decodeSingle(callback);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first; keys it does not consume go to the default activity
        // handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    //metodo de dialogo Alerta para gestionar las alertas
    public void Alert(String titulo, String mensaje){

        // Builds a non-cancelable alert with a single OK button; only that button clears the scan
        // state set during a lookup.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(mensaje)
                .setTitle(titulo).setCancelable(false);
        alertDialog.setNeutralButton(context.getResources().getString(R.string.msn_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing lastText lets the same barcode be read again after the user dismisses
                // the error, and a failed lookup no longer blocks the scans that follow.
                lastText = "";
                // Scanning stays blocked if a manual-entry popup is still open behind the alert,
                // so errors raised from a popup do not unblock the camera.
                opened_popup = popupDialog.isShowing() || popupActivacion.isShowing();
                dialog.dismiss();
            }
        });
        AlertDialog dialog = alertDialog.create();
        dialog.show();

    }

    public boolean isNotDoubleClick(){
        // elapsedRealtime counts uptime, so changing the wall clock does not affect the two-second
        // window.
        long differenceTime = (SystemClock.elapsedRealtime() - lastClickTime);
        //si transcurre menos de 2 seg del click, previene doble clic
        if (differenceTime < 2000) {
            return false;
        }
        // Only an accepted click moves the window forward; rejected clicks do not extend it.
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Keeps the two entry options exclusive: typing in either range field disables the single-code
     * field, and typing a code disables both range fields.
     */
    private void eventosCampos(){
        edt_serie1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The code field is enabled again only when both range fields are empty, so
                // clearing just one of them keeps it disabled.
                if (edt_serie1.getText().toString().isEmpty() && edt_serie2.getText().toString().isEmpty()){
                    edt_codigo.setEnabled(true);
                } else {
                    edt_codigo.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        edt_serie2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same rule as for the first range field, so the order in which the fields are
                // cleared does not matter.
                if (edt_serie1.getText().toString().isEmpty() && edt_serie2.getText().toString().isEmpty()){
                    edt_codigo.setEnabled(true);
                } else {
                    edt_codigo.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        edt_codigo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any text in the code field, even spaces, disables both range fields;
                // ingresoSeries trims it later.
                if (!edt_codigo.getText().toString().isEmpty()){
                    edt_serie1.setEnabled(false);
                    edt_serie2.setEnabled(false);
                } else {
                    edt_serie1.setEnabled(true);
                    edt_serie2.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

    }

    /**
     * Torch events need no handling; isFlashLightOn is changed only in switchFlashlight.
     */
    @Override
    public void onTorchOn() {

    }

    @Override
    public void onTorchOff() {

    }
}
