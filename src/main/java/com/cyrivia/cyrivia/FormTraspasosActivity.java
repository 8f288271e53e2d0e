/*
 * Screen for entering a transfer (destination, amount and PIN), sending it to a REST service and
 * showing the outcome. onCreate finds the three fields and attaches a listener to each, and the
 * button handler calls doAction behind a one-second double-click guard. The keyboard's enter or
 * done on the PIN field also calls doAction. doAction checks the network, hides the keyboard,
 * shows a progress dialog and calls agregarTraspaso, whose asynchronous callback parses the JSON
 * reply. A success opens a popup with the returned figures and clears the form; a failure shows
 * the server's message and ends the session for one specific code. Back and up both open the
 * results screen and finish this one.
 */
package com.cyrivia.cyrivia;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrivia.cyrivia.extras.AlertCallback;
import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormTraspasosActivity extends AppCompatActivity {

    private EditText edt_destino, edt_monto, edt_nip;

    /**
     * Holds the ERRORES or AVISOS array of the most recent failed reply that carried MSGS; it is
     * replaced on each such reply.
     */
    private JSONArray       arrayobj     = null;
    private Dialogs         dialogos;
    private Dialog          popupDialog;
    private DecimalFormat   formatter;
    /**
     * True while the PIN is shown as plain digits; showHideNip flips it on each tap of the
     * right-hand icon.
     */
    private boolean         flagSeePass = false;
    private String          success, mensaje;
    /**
     * Kept so the anonymous callbacks can reach the activity, since inside them `this` is the
     * listener.
     */
    private Context         context     = this;
    /**
     * Time in elapsedRealtime milliseconds of the last accepted click; starting at 0 lets the
     * first click through.
     */
    private long            lastClickTime = 0;

    /**
     * Minimum gap in milliseconds between two clicks that isNotDoubleClick accepts.
     */
    private static final int milisegundos = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_traspasos);
        showToolbar(getResources().getString(R.string.title_toolbar_agregar_traspasos), true);

        dialogos        = new Dialogs(this);

        // One Dialog reused by showMessageTraspaso for every success popup.
        popupDialog     = new Dialog(this);

        edt_destino     = findViewById(R.id.edtDestinoTraspasos);
        edt_monto       = findViewById(R.id.edtMontoTraspasos);
        edt_nip         = findViewById(R.id.edtNipTraspasos);

        Button btnAgregar = findViewById(R.id.btnAgregarTraspaso);

        // These listeners need the fields found above; calling them earlier would dereference null
        // fields.
        showHideNip();
        enterAction();
        capturaMonto();

        btnAgregar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks within 1000 ms of the last accepted one are ignored: accepted at 5000,
                // ignored at 5400, accepted again at 6000.
                if (isNotDoubleClick()) {
                    doAction();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                // Up goes explicitly to the results screen, and finish removes this form from the
                // back stack.
                Intent back_main = new Intent(this, ResultTraspasosActivity.class);
                startActivity(back_main);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed(){

        Intent back_main = new Intent(this, ResultTraspasosActivity.class);
        startActivity(back_main);
        finish();
    }

    public void doAction() {

        // If anything throws after the progress dialog appears, the catch below dismisses it.
        try{
            if(Funciones.isNetworkAvailable(this, getResources().getString(R.string.msn_not_conexion))){

                // The keyboard is hidden through the PIN field's window token, because submission
                // often starts from that field.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edt_nip.getWindowToken(), 0);

                dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_realizar_transaccion));
                // Returns at once; the progress dialog is dismissed later in the request callback.
                agregarTraspaso();
            }
        }catch (Exception e){
            dialogos.hideProgressDialog();
            e.printStackTrace();
        }
    }

    public void agregarTraspaso() {

        // Only "$" is removed, so "$150.00" is sent as "150.00" and any other text goes as typed.
        String monto = edt_monto.getText().toString().replace("$", "");

        // User ID and timestamp come from the "datosLogin" preferences and default to "" when
        // absent.
        SharedPreferences prefs   = getSharedPreferences("datosLogin", MODE_PRIVATE);
        String            usuario = prefs.getString("usuarioID", "");
        String            fecha   = prefs.getString("fechaHora", "");

        // The carrier argument is a fixed string; destination and PIN are sent exactly as typed.
        Call<JsonObject> post = new RestApiAdapter().getClientService().traspaso(edt_destino.getText().toString(), monto, "TELCEL", edt_nip.getText().toString(), usuario, fecha);

        // Retrofit on Android delivers these callbacks on the main thread, so the views can be
        // updated directly in them.
        post.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.isSuccessful()){
                    try {
                        JsonElement jsonObject = response.body();
                        // The Gson body is reparsed with org.json through its string form;
                        // getString turns a JSON boolean true into "true".
                        JSONObject obj = new JSONObject(String.valueOf(jsonObject));

                        success = obj.getString("success");

                        // Compared as text, so both the boolean true and the string "true" count
                        // as success.
                        if  ("true".equals(success)) {

                            JsonElement jsonParams =jsonObject.getAsJsonObject().get("RETURN").getAsJsonObject().get("PARAMS");
                            JSONObject  mensajeObject   = new JSONObject(String.valueOf(jsonParams));

                            // UTILIDAD, TOTAL and SALDO are displayed exactly as the server sends
                            // them, with no formatting.
                            String utilidad = mensajeObject.getString("UTILIDAD");
                            String total    = mensajeObject.getString("TOTAL");

                            // Establecemos formato al monto recibido por el usuario..
                            formatter      = new DecimalFormat("#,##0.00");
                            // Formats the amount sent, without "$" as in the request, with grouping
                            // and two decimals, e.g. 1234.5 becomes "1,234.50" in an English locale.
                            String montoExitoso = formatter.format(Double.parseDouble(edt_monto.getText().toString().replace("$", "")));
                            String saldo    = mensajeObject.getString("SALDO");
                            // The destination is read here, before the fields are cleared below,
                            // so the popup shows what was sent.
                            showMessageTraspaso(edt_destino.getText().toString(), montoExitoso, utilidad, total, saldo);

                            edt_destino.setText("");
                            edt_monto.setText("");
                            edt_nip.setText("");
                        }else{
                            // A failed reply without MSGS gets only the generic unknown-error
                            // alert.
                            if (!obj.has("MSGS")){
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            }else{
                                JsonElement jsonMsgs = jsonObject.getAsJsonObject().get("MSGS");
                                JSONObject   jsonMsgEr     = new JSONObject(String.valueOf(jsonMsgs));

                                String codigoException="";

                                // ERRORES wins; AVISOS is read only when ERRORES is missing or
                                // JSON null.
                                if(!jsonMsgEr.isNull("ERRORES")) {
                                    arrayobj = jsonMsgEr.getJSONArray("ERRORES");
                                }else {
                                    arrayobj = jsonMsgEr.getJSONArray("AVISOS");
                                }

                                // This default survives only if the array is empty;
                                // codigoException then stays "" and the plain alert is used.
                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                // Each pass overwrites both values, so the last entry wins: with
                                // two errors, the second one's MENSAJE and CODIGO are used.
                                for (int j = 0; j<arrayobj.length();j++){
                                    mensaje         = arrayobj.getJSONObject(j).getString("MENSAJE");
                                    codigoException = arrayobj.getJSONObject(j).getString("CODIGO");
                                }

                                // For the session-expiry code the alert carries a callback, and
                                // acknowledging it closes the session through the stored context.
                                if(codigoException.equals(getResources().getString(R.string.code_response_sesion_expira))){
                                    dialogos.alertCallback(getResources().getString(R.string.msn_error_title_traspaso_cancelada), mensaje, new AlertCallback() {
                                        @Override
                                        public void callback() {
                                            Funciones.cerrarSesion(context);
                                        }
                                    });
                                }else{
                                    dialogos.Alert(getResources().getString(R.string.msn_error_title_traspaso_cancelada), mensaje);
                                }

                            }
                            // After any rejected transfer only the PIN is cleared; destination and
                            // amount stay for a retry.
                            edt_nip.setText("");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The progress dialog is hidden before the alert; the call after the
                        // if/else hides it again.
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                    }
                }else{

                    // Reached for non-2xx HTTP responses.
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                }
                // Runs after the success, rejection, parse-error and non-2xx paths alike, so
                // onResponse always leaves the progress dialog dismissed.
                dialogos.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // Covers transport errors and failures to convert the body.
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });
    }

    /**
     * The custom title TextView replaces the action bar's own title, which is turned off below.
     */
    public void showToolbar(String titulo, boolean upButton){
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tvTituloToolbar = findViewById(R.id.titleToolbar);

        tvTituloToolbar.setText(titulo);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);

    }

    @SuppressLint("ClickableViewAccessibility")
    public void showHideNip(){
        edt_nip.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // getCompoundDrawables returns left, top, right and bottom, so index 2 is the eye
                // icon on the right.
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap counts when its x falls in the right strip as wide as the icon: width
                    // 600 and icon 48 gives x ≥ 552. The layout must set a right drawable.
                    if(event.getX() >= (edt_nip.getWidth() - edt_nip.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {

                        if(!flagSeePass){
                            // The input type is switched, and the cursor is put back at the end of
                            // the text so typing continues after the last digit.
                            edt_nip.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            edt_nip.setSelection(edt_nip.getText().length());

                            edt_nip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.state_icon_eye_visible, 0);
                            flagSeePass = true;
                        }else{
                            edt_nip.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            edt_nip.setSelection(edt_nip.getText().length());

                            edt_nip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.state_icon_eye_invisible, 0);
                            flagSeePass = false;
                        }

                        // Password input types can switch the font, so it is reset here to keep
                        // both states looking the same.
                        edt_nip.setTypeface(Typeface.DEFAULT);
                        // The icon tap is consumed here; other touches return false and get normal
                        // EditText handling.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public void enterAction(){
        edt_nip.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Fires for a hardware enter key event or for the keyboard's done action.
                if ( (keyEvent != null
                        && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    doAction();
                }
                // Returning false lets the default editor-action handling run as well.
                return false;
            }
        });
    }

    public void capturaMonto(){
        edt_monto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // The amount is normalised only when the field loses focus: "." becomes "0.00",
                // "12.5" becomes "12.50", and an empty field is left alone. Locale.US keeps "." as
                // the decimal separator.
                if (!hasFocus){
                    if(edt_monto.getText().toString().equals(".")){
                        edt_monto.setText("0.00");
                    }else{
                        if (!edt_monto.getText().toString().isEmpty()){
                            double d = Double.parseDouble(edt_monto.getText().toString());
                            edt_monto.setText(String.format(Locale.US, "%.2f",d));
                        }
                    }
                }
            }
        });
    }

    public void showMessageTraspaso(String destino, String monto, String utilidad, String total, String saldo){
        // Each call replaces the reused dialog's content; because it cannot be cancelled, only the
        // accept text closes it.
        popupDialog.setContentView(R.layout.custom_popup_traspasos);
        popupDialog.setCancelable(false);

        TextView tvDestino          = popupDialog.findViewById(R.id.tvDestinoPopTraspaso);
        TextView tvMonto            = popupDialog.findViewById(R.id.tvMontoPopTraspaso);
        TextView tvUtilidad         = popupDialog.findViewById(R.id.tvUtilidadPopTraspaso);
        TextView tvTotal            = popupDialog.findViewById(R.id.tvTotalPopTraspaso);
        TextView tvSaldo            = popupDialog.findViewById(R.id.tvSaldoPopTraspaso);
        TextView tvBtnAceptar       = popupDialog.findViewById(R.id.tvBtnAceptarPopUpTraspaso);

        tvDestino.setText(destino);
        tvMonto.setText(monto);
        tvUtilidad.setText(utilidad);
        tvTotal.setText(total);
        tvSaldo.setText(saldo);

        tvBtnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupDialog.dismiss();
            }
        });

        // A transparent window background lets the popup layout's own shape show.
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.show();
    }

    public boolean isNotDoubleClick() {

        // elapsedRealtime counts from boot and ignores changes to the wall clock, so the interval
        // stays valid when the clock changes.
        if ((SystemClock.elapsedRealtime() - lastClickTime) < milisegundos){
            return false;
        }
        // Only accepted clicks move the timestamp, so repeated rapid taps get through at most once
        // per second.
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }
}
