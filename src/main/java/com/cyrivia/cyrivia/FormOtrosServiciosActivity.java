/*
 * Shows a payment form for one service, named by the NOMBRE_SERVICIO extra and set up by a JSON
 * PARAMS extra that supplies the commission and an optional verification field. onCreate parses
 * the extras, shows or hides the verification row, and attaches listeners. While the amount is
 * typed, the listeners keep the read-only total equal to amount plus commission. The pay button
 * and the NIP field's Enter/Done key both reach doAction, which shows a progress dialog and sends
 * the form through Retrofit in pagarServicio. Success opens RecargaExitosaActivity; any other
 * outcome shows an alert. The barcode field's right icon opens a ZXing scanner, asking for camera
 * permission first, and the scanned value fills both barcode and reference.
 */
package com.cyrivia.cyrivia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrivia.cyrivia.extras.AlertCallback;
import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.extras.ScannerActivity;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormOtrosServiciosActivity extends AppCompatActivity {

    private Dialogs dialogos;
    /**
     * edt_total is display only: its keyboard is disabled in onCreate and its text is rewritten by
     * the amount TextWatcher.
     */
    private EditText edt_barcode, edt_referencia, edt_codigo_verificador, edt_monto, edt_total, edt_nip;
    private Context context = this;
    private String nombre_servicio, usuarioID, fechaHora;
    private JSONArray arrayobj;
    /**
     * digito_verificador stays null unless PARAMS lists CAMPOS, and that null decides whether the
     * verification-code row is shown.
     */
    private String mensaje, success, digito_verificador;
    /**
     * Both are overwritten on every amount edit; resultado is amount plus commission.
     */
    private double monto, resultado;
    /**
     * Whole-unit commission from PARAMS, added to the typed amount for the displayed total; it
     * stays 0 if PARAMS fails to parse.
     */
    private int comision;
    /**
     * Public static handle assigned in onCreate, so it points to the most recently created
     * instance of this form.
     */
    public static Activity otr_services_activity;
    private DecimalFormat formatter;
    private boolean flagSeePass = false;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_CAMERA = 1;

    /**
     * elapsedRealtime of the last accepted pay click. Starting at 0 lets the first click through.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form_otros_servicios);
        otr_services_activity = this;

        nombre_servicio = getIntent().getStringExtra("NOMBRE_SERVICIO");
        String param = getIntent().getStringExtra("PARAMS");

        showToolbar(getResources().getString(R.string.title_toolbar_otros_servicios_form)+" "+nombre_servicio,true);
        dialogos = new Dialogs(this);

        edt_barcode = findViewById(R.id.edtBarcodeOtrServ);
        edt_referencia = findViewById(R.id.edtRefOtrServ);
        edt_codigo_verificador = findViewById(R.id.edtCodVerOtrServ);
        edt_monto = findViewById(R.id.edtMontoOtrServ);
        edt_total = findViewById(R.id.edtTotCobOtrServ);
        edt_nip = findViewById(R.id.edtNipOtrServ);

        ImageView imgInfo = findViewById(R.id.icoImgInfo);
        LinearLayout lnyCodigo = findViewById(R.id.lnyCodigoVerServicios);
        Button btnPagar = findViewById(R.id.btnPagarServicio);

        //Elimina el teclado
        edt_total.setInputType(InputType.TYPE_NULL);

        try {

            // String.valueOf turns a missing PARAMS extra into the text "null", which JSONObject
            // rejects with a JSONException. The form then opens with comision at 0 and the
            // verification row hidden.
            JSONObject paramsjsonobj = new JSONObject(String.valueOf(param));

            // COMISION is read as a string and must hold an integer, e.g. "15" gives comision 15.
            comision = Integer.parseInt(paramsjsonobj.getString("COMISION"));

            // An absent or JSON-null CAMPOS leaves digito_verificador null, which hides the
            // verification row below.
            if(!paramsjsonobj.isNull("CAMPOS")) {

                JSONArray array_procesos = paramsjsonobj.getJSONArray("CAMPOS");

                // Each pass overwrites digito_verificador, so only the NAME of the last CAMPOS
                // entry is kept; an empty array keeps it null.
                for (int q = 0; q < array_procesos.length(); q++) {

                     digito_verificador = array_procesos.getJSONObject(q).getString("NAME");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(digito_verificador == null){

            lnyCodigo.setVisibility(View.GONE);

        }else {

            lnyCodigo.setVisibility(View.VISIBLE);
        }

        // These only attach listeners; nothing runs until the user edits, focuses or touches the
        // fields.
        capturaMonto();
        generarMontoTotal();
        enterAction();
        showHideNip();
        openBarcode();

        btnPagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clicks within one second of the last accepted click are dropped, so a double tap
                // cannot send two payments.
                if(isNotDoubleClick()){

                    doAction();
                }
            }
        });

        imgInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The info screen opens only when the network check passes, and it gets the same
                // service name this form was opened with.
                if(Funciones.isNetworkAvailable(context,getResources().getString(R.string.msn_not_conexion)))
                {
                    Intent intent = new Intent(context, InfoOtrosServiciosActivity.class);
                    intent.putExtra("NOMBRE_SERVICIO", nombre_servicio);
                    context.startActivity(intent);
                }
            }
        });

    }

    /**
     * Shows the title in the layout's own TextView and turns off the action bar's built-in title
     * so it isn't drawn twice; upButton controls the back arrow.
     */
    public void showToolbar(String title, boolean upButton){

        Toolbar toolbar = findViewById(R.id.toolbar_form_servicios);
        TextView toolbar_title;

        toolbar_title = findViewById(R.id.titleToolbar);
        toolbar_title.setText(title);
        toolbar_title.setTextSize(17);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);

    }

    /**
     * Hides the keyboard and shows the progress dialog before the request starts; the dialog is
     * closed in the Retrofit callbacks. If anything throws before the call is queued, the catch
     * closes the dialog here.
     */
    public void doAction() {

        try {

            if(Funciones.isNetworkAvailable(FormOtrosServiciosActivity.this,getResources().getString(R.string.msn_not_conexion)))
            {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edt_monto.getWindowToken(), 0);

                dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_pagar_servicio));

                pagarServicio();
             }

        } catch (Exception ex) {

            dialogos.hideProgressDialog();
            ex.printStackTrace();
        }

    }

    //----- Metodo para realizar el pago del servicio
    public void pagarServicio() {

        // Login data comes from the "datosLogin" preferences. Missing keys become empty strings
        // and are still sent with the request.
        SharedPreferences pref = getSharedPreferences("datosLogin", MODE_PRIVATE);

        usuarioID = pref.getString("usuarioID","");
        fechaHora = pref.getString("fechaHora","");

        // Sends the reference, the amount exactly as typed (not the parsed monto), the NIP, the
        // service name, the verification code, the user id and the stored timestamp, in that
        // order. An empty verification field is sent when its row is hidden.
        final Call<JsonObject> pagarServicio = new RestApiAdapter().getClientService().pagarServicio(edt_referencia.getText().toString(),edt_monto.getText().toString(),edt_nip.getText().toString(),
                                                                                                     nombre_servicio,edt_codigo_verificador.getText().toString(),usuarioID,fechaHora);
        //---- Devuelve el Response - Success
        pagarServicio.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // A non-2xx HTTP status skips body parsing and shows the generic error.
                if(response.isSuccessful())
                {
                    try {

                        JsonElement dataServicios = response.body();
                        // The Gson body is turned into text and parsed again with org.json, so
                        // both libraries read the same response below.
                        JSONObject jsonobject = new JSONObject(String.valueOf(dataServicios));

                        success = jsonobject.getString("success");

                        // org.json's getString turns a boolean into text, so both true and "true"
                        // count as success. A missing "success" key throws into the catch.
                        if ("true".equals(success)){

                            // On success, RETURN.PARAMS must hold MONTO and FOLIO; a missing key
                            // throws a JSONException and the generic error is shown.
                            JsonObject jsonReturn = dataServicios.getAsJsonObject().get("RETURN").getAsJsonObject();
                            JsonElement jsonParams = jsonReturn.get("PARAMS");

                            JSONObject paramsjsonobj = new JSONObject(String.valueOf(jsonParams));

                            String monto_res = paramsjsonobj.getString("MONTO");
                            String folio_res = paramsjsonobj.getString("FOLIO");

                            goToPagoExitosa(monto_res, folio_res);

                        } else {

                            // Without MSGS, the failure has no server message and the generic
                            // error is shown.
                            if (jsonobject.has("MSGS")){

                                JsonElement jsonMsgs = dataServicios.getAsJsonObject().get("MSGS");

                                JSONObject msg = new JSONObject(String.valueOf(jsonMsgs));
                                String codigo = "";

                                // ERRORES wins over AVISOS; if ERRORES is null, AVISOS must exist
                                // or getJSONArray throws into the catch.
                                if (!msg.isNull("ERRORES")) {
                                    arrayobj =msg.getJSONArray("ERRORES");
                                } else {
                                    arrayobj =msg.getJSONArray("AVISOS");
                                }

                                // The default message stands only if the array is empty. Otherwise
                                // each entry overwrites mensaje and codigo, so the last entry's
                                // text and code are used.
                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                for (int i = 0; i < arrayobj.length(); i++) {

                                    mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                    codigo = arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                // An empty array leaves codigo as "", which never matches the
                                // session-expired code, so a plain alert is shown.
                                if (codigo.equals(getResources().getString(R.string.code_response_sesion_expira))) {

                                    // For the session-expired code, the session is closed only
                                    // when the user dismisses the alert.
                                    dialogos.alertCallback(getResources().getString(R.string.msn_error_title_servicio_cancelado), mensaje, new AlertCallback() {
                                        @Override
                                        public void callback() {

                                            Funciones.cerrarSesion(context);
                                        }
                                    });

                                } else {
                                    dialogos.Alert(getResources().getString(R.string.msn_error_title_servicio_cancelado), mensaje);
                                }

                            } else {
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            }

                            // The NIP is cleared after every rejected payment, whatever the
                            // message, so it must be typed again before retrying.
                            edt_nip.setText("");
                        }

                    } catch (JSONException e) {

                        e.printStackTrace();
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));

                    }

                }else{

                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));

                }

                // Reached after every onResponse branch, so the dialog opened in doAction is
                // always closed.
                dialogos.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // Called for transport failures such as no connection or a timeout, where no HTTP
                // response exists.
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));

            }
        });

    }

    /**
     * ORIGEN tells the shared result screen that the payment came from this form. This form is not
     * finished here and stays on the back stack.
     */
    public void goToPagoExitosa(String monto_res, String folio_res){

        Intent i = new Intent(this, RecargaExitosaActivity.class);
        i.putExtra("ORIGEN", "OTROS_SERVICIOS");
        i.putExtra("MONTO", monto_res);
        i.putExtra("FOLIO", folio_res);
        startActivity(i);

    }

    /**
     * When the amount loses focus it is normalised to two decimals: "12.5" becomes "12.50" and "."
     * becomes "0.00", while an empty field stays empty. Locale.US keeps the decimal point a dot so
     * later parsing still works. The setText fires the TextWatcher, which recomputes the total.
     */
    public void capturaMonto(){

        edt_monto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                    if(!edt_monto.getText().toString().equals(".")){

                        if(!edt_monto.getText().toString().isEmpty()) {

                            double m = Double.parseDouble(edt_monto.getText().toString());
                            edt_monto.setText(String.format(Locale.US, "%.2f", m));
                        }

                    }else {

                        edt_monto.setText("0.00");
                    }
                }
            }
        });
    }

    public void generarMontoTotal(){

        edt_monto.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // The total is reset before each edit. If the new text is empty or ".",
                // onTextChanged skips the update and "$0.00" remains.
                edt_total.setText("$0.00");
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Example: "100.5" with comision 15 gives 115.5, shown as "$115.50". Where
                // grouping uses commas, 1234.5 plus 10 shows as "$1,244.50".
                if (!edt_monto.getText().toString().isEmpty() && !edt_monto.getText().toString().equals(".")) {

                    monto = Double.parseDouble(edt_monto.getText().toString());
                    resultado = (monto + comision);

                    formatter = new DecimalFormat("#,##0.00");
                    edt_total.setText("$" + formatter.format(resultado));

                }
            }
        });
    }

    public void enterAction(){

        edt_nip.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {

                // Fires on a hardware Enter key event or the soft keyboard's Done action.
                // Returning false leaves the IME's default handling in place.
                if ((e != null && (e.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || actionId == EditorInfo.IME_ACTION_DONE) {

                    doAction();
                }

                return false;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    public void showHideNip(){

        edt_nip.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable. A release whose
                    // x lies within that icon's width from the right edge counts as a tap on the
                    // eye icon.
                    if (event.getX() >= (edt_nip.getWidth() - edt_nip.getCompoundDrawables()[2].getBounds().width())) {

                        if (!flagSeePass) {
                            // Switching the input type toggles between a visible and a masked NIP.
                            // setSelection puts the cursor back at the end, and the icon is
                            // swapped to match the new state.
                            edt_nip.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            edt_nip.setSelection(edt_nip.getText().length());
                            edt_nip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.state_icon_eye_visible, 0);
                            flagSeePass = true;
                        } else {
                            edt_nip.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            edt_nip.setSelection(edt_nip.getText().length());
                            edt_nip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.state_icon_eye_invisible, 0);
                            flagSeePass = false;
                        }

                        //--- Establece el tipo de letra para el campo de texto
                        edt_nip.setTypeface(Typeface.DEFAULT);

                        // Consuming the touch keeps the tap on the icon from also being handled as
                        // a normal tap in the field.
                        return true;
                    }
                }
                return false;
            }
        });

    }

    @SuppressLint("ClickableViewAccessibility")
    public void openBarcode(){

        edt_barcode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getX() >= (edt_barcode.getWidth() - edt_barcode.getCompoundDrawables()[2].getBounds().width()))
                    {
                        // Runtime permission checks apply only above API 22; on older versions the
                        // camera permission comes with the install, so the scanner starts
                        // directly.
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){

                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                                // The scan is not started here. If the user grants access,
                                // onRequestPermissionsResult starts it.
                                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);

                            }else {

                                IntentIntegrator integrator = new IntentIntegrator(FormOtrosServiciosActivity.this).setCaptureActivity(ScannerActivity.class);
                                // SCAN_MODE is passed to ScannerActivity, the capture activity
                                // used in place of ZXing's default.
                                integrator.addExtra("SCAN_MODE","OTROS_SERVICIOS");
                                integrator.initiateScan();

                            }

                        }else{

                            IntentIntegrator integrator = new IntentIntegrator(FormOtrosServiciosActivity.this).setCaptureActivity(ScannerActivity.class);
                            integrator.addExtra("SCAN_MODE","OTROS_SERVICIOS");
                            integrator.initiateScan();
                        }
                    }
                }

                // Returning false lets the EditText handle the touch as usual, including focus and
                // cursor placement.
                return false;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch(requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // Access counts as granted only if exactly one result came back and it is granted.
                // An empty array, as from an interrupted request, counts as denied.
                boolean result = grantResults.length == 1 && grantResults[grantResults.length - 1] ==
                        PackageManager.PERMISSION_GRANTED;
                if (result) {
                    IntentIntegrator integrator = new IntentIntegrator(FormOtrosServiciosActivity.this).setCaptureActivity(ScannerActivity.class);
                    integrator.addExtra("SCAN_MODE","OTROS_SERVICIOS");
                    integrator.initiateScan();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Focus moves to the reference field after any activity result, including a cancelled
        // scan.
        edt_referencia.requestFocus();

        // parseActivityResult returns null for request codes that are not ZXing's, and those are
        // passed to super. A scan with null contents (cancelled) fills nothing.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (result != null) {
            if (result.getContents() != null) {
                // The same scanned text goes into both fields, so the reference sent in
                // pagarServicio is the scanned code unless the user edits it.
                edt_barcode.setText(result.getContents());
                edt_referencia.setText(result.getContents());
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
    //---- Metodo para prevenir los dobles clicks
    public boolean isNotDoubleClick() {
        // The one-second window is measured from the last accepted click, since a rejected click
        // does not update mLastClickTime. Clicks at 5000 ms and 5600 ms: the second is dropped;
        // one at 6100 ms passes.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
            return false;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return true;
    }
}
