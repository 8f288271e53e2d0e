/*
 * Sells a prepaid package for one of two operator variants, chosen by the NOMBRE_OPERADOR extra.
 * onCreate builds the screen, fills the package spinner from amounts stored as a JSON array in the
 * PAQUETES_MONTOS preferences, and preselects the INDEX extra. The sell button, limited to one
 * accepted click per second, and the keyboard action on the NIP field both call doAction. doAction
 * checks connectivity and that the destination matches its confirmation, then realizarVentaPaquete
 * sends the sale through the Retrofit client. The asynchronous response either opens
 * RecargaExitosaActivity with the returned receipt values or shows the server's message, logging
 * out on a session-expiry code.
 */
package com.cyrivia.cyrivia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrivia.cyrivia.extras.AlertCallback;
import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.network.Api;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VentaPaqueteActivity extends AppCompatActivity {

    /**
     * Kept as a field so the anonymous listeners and the Retrofit callback can start activities
     * and log out without qualifying the outer this.
     */
    private Context context = this;
    /**
     * operadores holds the NOMBRE_OPERADOR extra and decides the labels, the toolbar and which
     * endpoint is called; mensaje and success are written by the response callback.
     */
    private String operadores, mensaje, success;
    private EditText edt_monto, edt_destino, edt_confirmacion, edt_nip;
    private Spinner sp_paquete;
    /**
     * jsonMontos is the parsed amount list, whose positions match spinner positions; arrayobj
     * holds the error or notice array read from a rejected response.
     */
    private JSONArray jsonMontos, arrayobj;
    private String[] arrMontosEtiqueta;
    private Dialogs dialogos;
    /**
     * Tracks whether the NIP is currently shown in clear text; the eye icon in showHideNip toggles
     * it.
     */
    private boolean flagSeePass = false;
    /**
     * Elapsed-realtime timestamp of the last accepted sell click, zero until the first one.
     */
    private long lastClickTime = 0;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venta_paquete);

        // The operator extra is compared with equals directly, so the launching intent must supply
        // it.
        operadores = getIntent().getStringExtra("NOMBRE_OPERADOR");
        // Without an INDEX extra the first package is preselected.
        int index = getIntent().getIntExtra("INDEX",0);
        ImageView img_back = findViewById(R.id.imgHeader);

        if (operadores.equals("TELCEL_PA")){
            showToolbar(getResources().getString(R.string.title_toolbar_amigo_ilimitado), true);
            img_back.setBackgroundResource(R.drawable.ic_back_amigo);
        }else {
            showToolbar(getResources().getString(R.string.title_toolbar_internet_amigo), true);
            img_back.setBackgroundResource(R.drawable.ic_back_internet);
        }

        dialogos = new Dialogs(this);

        edt_monto = findViewById(R.id.edtMontoPaquete);
        edt_destino = findViewById(R.id.edtDestinoPaquete);
        edt_confirmacion = findViewById(R.id.edtConfirmacionPaquete);
        edt_nip = findViewById(R.id.edtNipPaquete);
        sp_paquete = findViewById(R.id.spinnerPaquetesPaq);
        // TYPE_NULL keeps the soft keyboard from editing the amount, which is written only from
        // the amount list and the spinner.
        edt_monto.setInputType(InputType.TYPE_NULL);
        Button btn_vender = findViewById(R.id.btnVenderPaquete);
        btn_vender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNotDoubleClick()) {
                    doAction(operadores);
                }
            }
        });

        //OBTENEMOS LOS MONTOS DEL SHAREDPREFERENCES
        SharedPreferences sharedPreferencesPaquetes = getSharedPreferences("PAQUETES_MONTOS", Context.MODE_PRIVATE);
        // Defaults to an empty string; an empty or malformed value makes the JSONArray constructor
        // throw, and that exception is only logged below.
        String str_montos = sharedPreferencesPaquetes.getString("MONTOS", "");

        try {
            jsonMontos = new JSONArray(str_montos);
            arrMontosEtiqueta = new String[jsonMontos.length()];

            for (int i = 0; i < jsonMontos.length(); i++) {
                // The preselected entry gets its raw value here, e.g. "$1500"; when the spinner
                // reports a selection, its listener replaces this with the formatted form.
                if (index == i)
                    edt_monto.setText("$" + jsonMontos.getString(i));
                if (operadores.equals("TELCEL_PA")) {
                    arrMontosEtiqueta[i] = "AMIGO ILIMITADO " + jsonMontos.getString(i);
                } else {
                    arrMontosEtiqueta[i] = "Internet amigo " + jsonMontos.getString(i);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The label array built above must exist before the adapter is created from it.
        agregarMontosSpinner(index);
        enterAction();
        showHideNip();

        sp_paquete.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // Each amount is parsed as an integer and formatted with grouping and two
                    // decimals, e.g. "1500" becomes "$1,500.00"; this text is what
                    // realizarVentaPaquete later sends.
                    String montoFormat = new DecimalFormat("#,##0.00").format(Integer.parseInt(jsonMontos.getString(position)));
                    edt_monto.setText("$" + montoFormat);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                edt_monto.setText("$0");
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in showToolbar closes this screen.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void doAction(String operador) {
        try {
            // Funciones.isNetworkAvailable receives the no-connection message; when it returns
            // false, nothing else happens here.
            if (Funciones.isNetworkAvailable(this, getResources().getString(R.string.msn_not_conexion))) {
                // This is a plain string comparison, so "5512345678" and "55 1234 5678" count as
                // different and cancel the sale with an alert.
                if (!edt_destino.getText().toString().equals(edt_confirmacion.getText().toString())) {
                    dialogos.Alert(this.getResources().getString(R.string.msn_error_title_venta_cancelada), this.getResources().getString(R.string.msn_error_confirmacion_recarga));
                } else {
                    // The keyboard is hidden before the progress dialog opens; the dialog stays up
                    // until the response callback closes it.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edt_monto.getWindowToken(), 0);
                    dialogos.showProgressDialog(this.getResources().getString(R.string.msn_carga_venta));
                    realizarVentaPaquete(operador);
                }
            }
        } catch (Exception e) {
            // An exception before the request is queued closes the progress dialog, so the screen
            // is not left blocked.
            dialogos.hideProgressDialog();
            e.printStackTrace();
        }
    }

    public void showToolbar(String title, boolean upButton) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tv_titulo = findViewById(R.id.titleToolbar);
        tv_titulo.setText(title);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because the custom TextView inside the toolbar carries it.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }

    public void realizarVentaPaquete(String operador) {
        // Only the dollar sign is removed, so the formatted amount keeps its grouping commas, e.g.
        // "$1,500.00" is sent as "1,500.00".
        String montoFormat = edt_monto.getText().toString().replace("$", "");
        SharedPreferences sharedPreferencesDatosLogin = getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        // The user ID and the fechaHora value come from the login preferences and fall back to
        // empty strings.
        String userID = sharedPreferencesDatosLogin.getString("usuarioID", "");
        String datetime = sharedPreferencesDatosLogin.getString("fechaHora", "");

        RestApiAdapter apiAdapter = new RestApiAdapter();
        Api clienteService = apiAdapter.getClientService();

        Call<JsonObject> jsonObjectCall = null;

        // Both endpoints take the same six arguments; only the operator variant selects ventaAmigo
        // or ventaInternet.
        if (operadores.equals("TELCEL_PA"))
            jsonObjectCall = clienteService.ventaAmigo(edt_destino.getText().toString(), montoFormat, operador, edt_nip.getText().toString(), userID, datetime);
        else
            jsonObjectCall = clienteService.ventaInternet(edt_destino.getText().toString(), montoFormat, operador, edt_nip.getText().toString(), userID, datetime);

        jsonObjectCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    String destinoT, montoT, saldoT, bonificacionT, folioT;
                    try {
                        JsonElement jsonElement = response.body();
                        JSONObject obj = new JSONObject(String.valueOf(jsonElement));
                        // The flag is read as a string, so both a JSON boolean true and the string
                        // "true" pass the check below.
                        success = obj.getString("success");

                        if ("true".equals(success)) {
                            // The receipt values are nested under RETURN.PARAMS; a missing key
                            // raises JSONException, which leads to the generic error alert.
                            jsonElement = jsonElement.getAsJsonObject().get("RETURN").getAsJsonObject().get("PARAMS");
                            JSONObject objRES = new JSONObject(String.valueOf(jsonElement));
                            destinoT = objRES.getString("DESTINO");
                            montoT = objRES.getString("MONTO");
                            folioT = objRES.getString("FOLIO");
                            saldoT = objRES.getString("SALDO");
                            bonificacionT = objRES.getString("BONIFICACION_MENSAJE");
                            // org.json returns the text "null" for a JSON null, and that text is
                            // turned into an empty string before it reaches the receipt screen.
                            if (bonificacionT.equals("null"))
                                bonificacionT = "";

                            // The inputs are cleared before navigating, so returning to this
                            // screen shows an empty form.
                            edt_destino.setText("");
                            edt_confirmacion.setText("");
                            edt_nip.setText("");
                            recargaExitosa(destinoT, montoT, folioT, saldoT, bonificacionT);
                        } else {

                            if (!obj.has("MSGS")) {
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            }else {

                                jsonElement = jsonElement.getAsJsonObject().get("MSGS");
                                JSONObject objRESp = new JSONObject(String.valueOf(jsonElement));

                                String codigo = "";

                                // ERRORES takes precedence; AVISOS is read only when ERRORES is
                                // absent or null.
                                if (!objRESp.isNull("ERRORES")) {
                                    arrayobj = objRESp.getJSONArray("ERRORES");
                                } else {
                                    arrayobj = objRESp.getJSONArray("AVISOS");
                                }

                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                // Only the last entry's message and code survive the loop; an
                                // empty array leaves the generic message and an empty code.
                                for (int i = 0; i < arrayobj.length(); i++) {
                                    mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                    codigo = arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                // The session-expiry code shows the message and logs out through
                                // Funciones.cerrarSesion once the alert is acknowledged; any other
                                // code only shows the message.
                                if (codigo.equals(getResources().getString(R.string.code_response_sesion_expira))) {
                                    dialogos.alertCallback(getResources().getString(R.string.msn_error_title_venta_cancelada), mensaje, new AlertCallback() {
                                        @Override
                                        public void callback() {
                                            Funciones.cerrarSesion(context);
                                        }
                                    });
                                } else {
                                    dialogos.Alert(getResources().getString(R.string.msn_error_title_venta_cancelada), mensaje);
                                }
                            }
                            // The NIP is cleared after every rejected sale, while the destination
                            // and its confirmation stay for a retry.
                            edt_nip.setText("");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                    }
                } else {
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                }
                // This runs for every outcome of onResponse, including non-successful HTTP
                // responses.
                dialogos.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A transport failure or a response that cannot be converted shows the generic
                // error alert.
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });

    }

    public void recargaExitosa(String destinoT, String montoT, String folioT, String saldoT, String bonificacionT) {

        // This activity is not finished, so going back from the receipt screen returns to the
        // cleared form; ORIGEN tags the receipt as a recharge.
        Intent i = new Intent(context, RecargaExitosaActivity.class);
        i.putExtra("DESTINO", destinoT);
        i.putExtra("MONTO", montoT);
        i.putExtra("FOLIO", folioT);
        i.putExtra("SALDO", saldoT);
        i.putExtra("BONIFICACION", bonificacionT);
        i.putExtra("ORIGEN", "RECARGA");
        context.startActivity(i);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void showHideNip() {
        edt_nip.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Touch on the right-hand drawable toggles NIP visibility
                    if (event.getX() >= (edt_nip.getWidth() - edt_nip.getCompoundDrawables()[2].getBounds().width())) {
                        if (!flagSeePass) {
                            // The visible-password variation shows the digits, and the eye icon is
                            // swapped to match the new state.
                            edt_nip.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            // The cursor is put back at the end after the input type changes.
                            edt_nip.setSelection(edt_nip.getText().length());
                            edt_nip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.state_icon_eye_visible, 0);
                            flagSeePass = true;
                        } else {
                            edt_nip.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            edt_nip.setSelection(edt_nip.getText().length());
                            edt_nip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.state_icon_eye_invisible, 0);
                            flagSeePass = false;
                        }
                        // The typeface is reset after each switch, so both states use the default
                        // font.
                        edt_nip.setTypeface(Typeface.DEFAULT);
                        // Consuming the touch stops the icon tap from reaching the field; every
                        // other touch returns false, so normal editing still works.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public void enterAction() {
        edt_nip.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both a hardware Enter key and the keyboard's Done action submit; unlike the
                // button, this path does not go through isNotDoubleClick.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    doAction(operadores);
                }
                // Returning false lets the editor's default handling of the action continue.
                return false;
            }
        });
    }

    public void agregarMontosSpinner(int index) {
        // The labels are in the same order as jsonMontos, so a spinner position indexes both.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, arrMontosEtiqueta);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_paquete.setAdapter(adapter);
        sp_paquete.setSelection(index);
    }

    private boolean isNotDoubleClick() {
        // A click within 1000 ms of the last accepted one is rejected without updating the
        // timestamp, e.g. for clicks at 5000, 5600 and 6100 ms, the second is ignored and the
        // third passes because 1100 ms have passed since 5000.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return false;
        }else {
            lastClickTime = SystemClock.elapsedRealtime();
            return true;
        }
    }
}
