/*
 * Collects the inputs for a report request: report type, a "bolsa" (balance pool) where it
 * applies, and a start and end date chosen through a date picker. Pressing the button checks the
 * network, shows a progress dialog and sends one of four report calls through Retrofit, chosen by
 * the type spinner's position. The dates reach the request through the shared fields
 * fechaCapturadaInicio and fechaCapturadaFin, which onDateSelected fills and a successful response
 * clears. A success opens one of two result screens with the PARAMS JSON as text. A failure shows
 * the server's last message, and a session-expiry code logs the user out after the alert.
 */
package com.cyrivia.cyrivia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrivia.cyrivia.extras.AlertCallback;
import com.cyrivia.cyrivia.extras.DatePickerFragment;
import com.cyrivia.cyrivia.extras.DatePickerSelectionInterface;
import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.network.Api;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormReportesActivity extends AppCompatActivity implements DatePickerSelectionInterface{

    /**
     * Kept as a field so the anonymous callbacks can start activities and log out without reaching
     * for the outer this.
     */
    private Context context  = this;
    private EditText edt_fecha_inicio;
    private EditText edt_fecha_fin;
    private Spinner sp_reportes;
    private Spinner sp_bolsas;
    private LinearLayout lny_reportes_bolsa;
    private Dialogs dialogos;

    // Respuesta de la API
    private JSONArray arrayobj;
    private String mensaje;

    /**
     * Server-format dates ("yyyy-MM-dd"), or empty when none has been picked since the last
     * successful request. They are sent as they stand, empty included.
     */
    private String fechaCapturadaInicio  = "";
    private String fechaCapturadaFin  = "";

    // Date Picker
    private long mLastDatePickerValueInicio;
    private long mLastDatePickerValueFin;
    /**
     * Parity gate shared by both touch listeners and onDateSelected. A touch opens a picker only
     * when the count is even and leaves it odd. Delivering a date adds one and makes it even
     * again.
     */
    private int timesCalled;
    /**
     * Tells onDateSelected and openDatePicker which field the open picker belongs to. The touch
     * listeners set it just before opening.
     */
    private boolean selected_fecha_inicio = false;

    /**
     * Time of the last accepted button press, on the elapsedRealtime clock.
     */
    private long lastClickTime = 0;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_reportes);

        // Personalizamos el toolbar
        showToolbar(getResources().getString(R.string.title_toolbar_reportes),true);

        // Cargamos el objeto para mostrar alertas dialogos de alerta
        dialogos = new Dialogs(this);

        // Asignamos  los objetos
        edt_fecha_inicio                = findViewById(R.id.edtFechaInicial);
        edt_fecha_fin                   = findViewById(R.id.edtFechaFinal);
        sp_reportes                     = findViewById(R.id.spinnerReportes);
        sp_bolsas                       = findViewById(R.id.spinnerBolsasReportes);
        lny_reportes_bolsa              = findViewById(R.id.lnyReportesBolsa);
        Button btn_ver_reporte          = findViewById(R.id.btnVerReporte);

        // Cargamos datos a los combos
        agregarTipoReportes();
        // Both adapters must be set before showHideBolsas attaches its listener, because that
        // listener calls sp_bolsas.setSelection.
        agregarBolsas();

        // Habilitamos abrir fecha
        editOpenDate();

        // Solo mostraremos el spyner bolsas en el combo de reportesi
        showHideBolsas();

        // Al hacer click en el boton "Ver reporte"
        btn_ver_reporte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Presses less than one second after the last accepted one are dropped, so a quick
                // double tap does not send two requests.
                if (isNotDoubleClick()){

                    doAction();

                }
            }
        });
    }

    /**
     * Hides the action bar's own title and writes the text into the layout's TextView instead.
     * upButton turns on the back arrow.
     */
    public void showToolbar(String titulo, boolean upButton){

        Toolbar toolbar         = findViewById(R.id.toolbar);
        TextView textViewTitle  = findViewById(R.id.titleToolbar);
        textViewTitle.setText(titulo);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);

    }

    // Botón de la actividad
    public void doAction(){
        try {
            // Work is skipped when isNetworkAvailable returns false. It receives the no-connection
            // message, presumably to show it.
            if (Funciones.isNetworkAvailable(context, getResources().getString(R.string.msn_not_conexion))) {

                // ocultamos el teclado
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Any view in the window gives the token the keyboard needs; the spinner is simply
                // the one used.
                imm.hideSoftInputFromWindow(sp_reportes.getWindowToken(), 0);

                dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_ver_reporte));
                // The spinner position is passed as the report index that verReporte switches on.
                this.verReporte(sp_reportes.getSelectedItemPosition());
            }
        }
        catch (Exception ex){
            // Closes a progress dialog that may already be showing if the request setup throws.
            dialogos.hideProgressDialog();
            ex.printStackTrace();
        }
    }

    // Obtenemos el reporte a consultar
    public void verReporte(int value){

        // Position 0 (Ventas) always sends "TELCEL", because the bolsa spinner is hidden for that
        // report. The other reports send the visible bolsa selection.
        String nombre_bolsa = (sp_reportes.getSelectedItemPosition() == 0) ? "TELCEL" : sp_bolsas.getSelectedItem().toString();
        // Session values are read from the "datosLogin" preferences. Missing keys become empty
        // strings and are sent as they stand.
        SharedPreferences prefs = getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        String usuarioId        = prefs.getString("usuarioID", "");
        String fechaHora        = prefs.getString("fechaHora", "");


        // Hacemos referencia a nuestra interface de api
        Api services                = new RestApiAdapter().getClientService();
        Call<JsonObject> reportes;

        // Cases 0 to 3 follow the order of agregarTipoReportes. Every call gets the same six
        // arguments, with usuarioId in both the first and the fifth place. The default branch
        // repeats the sales report.
        switch (value) {
            // Reportar por ventas
            case 0 :
                reportes                = services.ventasReporte(usuarioId,this.fechaCapturadaInicio, this.fechaCapturadaFin,nombre_bolsa,usuarioId,fechaHora);
                break;

            // Reportar por mi familia
            case 1 :
                reportes               = services.miFamiliaReporte(usuarioId,this.fechaCapturadaInicio, this.fechaCapturadaFin,nombre_bolsa,usuarioId,fechaHora);
                break;

            // Reportar por traspasos
            case 2 :
                reportes               = services.traspasosReporte(usuarioId,this.fechaCapturadaInicio, this.fechaCapturadaFin,nombre_bolsa,usuarioId,fechaHora);
                break;

            // Reportar estado de cuenta
            case 3 :
                reportes               = services.estadoCuentaReporte(usuarioId,this.fechaCapturadaInicio, this.fechaCapturadaFin,nombre_bolsa,usuarioId,fechaHora);
                break;

            default:
                reportes               = services.ventasReporte(usuarioId,this.fechaCapturadaInicio, this.fechaCapturadaFin,nombre_bolsa,usuarioId,fechaHora);
                break;

        }

        // Creamos una respuesta en modo encolado
        reportes.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // Si los datos se procesaron correctamente
                if (response.isSuccessful()) {

                    try {

                        JsonElement obj             = response.body();
                        // The Gson body is turned into text and parsed again as org.json, so the
                        // lookups below can use org.json's getString and has.
                        JSONObject respuesta        = new JSONObject(String.valueOf(obj));
                        JsonElement params, msgs;
                        JSONObject jsonObject;

                        // getString turns the value into text, so this matches both a boolean true
                        // and the string "true".
                        if ("true".equals(respuesta.getString("success"))) {

                            // The dates are cleared before leaving the screen, so the next request
                            // starts with no dates unless new ones are picked.
                            fechaCapturadaInicio    = "";
                            fechaCapturadaFin       = "";

                            // Expects the body shape RETURN.PARAMS. If either key is missing, get
                            // returns null and the chained call throws, which the JSONException
                            // catch does not cover.
                            params              = obj.getAsJsonObject().get("RETURN").getAsJsonObject().get("PARAMS");
                            jsonObject          = new JSONObject(String.valueOf(params));

                            // Segun el reporte
                            if (sp_reportes.getSelectedItemPosition() != 3) {
                                goToResultReports(jsonObject, String.valueOf(sp_reportes.getSelectedItemPosition()));
                            }
                            else {
                                goToResultReportsEdoCta(jsonObject);
                            }

                            // Only the visible text is cleared. The last picked millis remain, so
                            // the next picker opens on the previous day.
                            edt_fecha_inicio.setText("");
                            edt_fecha_fin.setText("");

                        } else {

                            if (!respuesta.has("MSGS")){
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            } else {

                                // Obtenemos los avisos
                                msgs = obj.getAsJsonObject().get("MSGS");
                                jsonObject = new JSONObject(String.valueOf(msgs));
                                String codigo = "";

                                // ERRORES wins when present and not null. Otherwise AVISOS is
                                // required, and its absence throws JSONException, which ends in
                                // the generic alert.
                                if (!jsonObject.isNull("ERRORES")) {
                                    arrayobj     = jsonObject.getJSONArray("ERRORES");
                                } else {
                                    arrayobj     = jsonObject.getJSONArray("AVISOS");
                                }

                                // Starts as the generic text, so an empty array still shows a
                                // message. With several entries, the loop leaves the last message
                                // and code.
                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                for (int i=0; i < arrayobj.length(); i++) {
                                    mensaje     = arrayobj.getJSONObject(i).getString("MENSAJE");
                                    codigo      = arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                // mostramos el mensaje de error
                                if (codigo.equals(getResources().getString(R.string.code_response_sesion_expira)) ) {
                                    dialogos.alertCallback(getResources().getString(R.string.msn_alert_error),mensaje, new AlertCallback() {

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
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                        // Hides the dialog here, and then again after the if/else.
                        dialogos.hideProgressDialog();
                    }

                }else {
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                }

                dialogos.hideProgressDialog();

            }

            // Si hay algun error la API
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
            }

        });
    }

    // Enviamos el JSON y el reporte a la siguiente actividad
    public void goToResultReports(JSONObject registros, String tipo_reporte){
        // The JSON is passed as a string extra. The report type arrives as text, for example "2"
        // for transfers.
        Intent intent = new Intent(context, ResultReportesActivity.class);
        intent.putExtra("REGISTROS", String.valueOf(registros));
        intent.putExtra("REPORTE", tipo_reporte);
        context.startActivity(intent);
    }

    // Enviamos el JSON y el reporte a la siguiente actividad
    public void goToResultReportsEdoCta(JSONObject registros){
        Intent intent = new Intent(context, ResultReportesEdoCtaActivity.class);
        intent.putExtra("REGISTROS", String.valueOf(registros));
        context.startActivity(intent);
    }

    // Introducimos nuestros elemenstos al spiner de tipo de reporte
    public void agregarTipoReportes() {

        // Order matters: verReporte, showHideBolsas and the response handler all identify reports
        // by these positions.
        ArrayList<String> datos = new ArrayList<String>();
        datos.add("Ventas");
        datos.add("Mi familia");
        datos.add("Traspasos enviados");
        datos.add("Estado de cuenta");
        ArrayAdapter<String> sp_array = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,datos);
        sp_array.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_reportes.setAdapter(sp_array);

    }

    // Introducimos nuestros elemenstos al spiner de bolsas
    public void agregarBolsas() {

        // Index 0 must stay "TELCEL", since showHideBolsas resets to it whenever a non-sales
        // report is chosen.
        ArrayList<String> datos = new ArrayList<String>();
        datos.add("TELCEL");
        datos.add("SERVICIOS");
        ArrayAdapter<String> sp_array = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,datos);
        sp_array.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_bolsas.setAdapter(sp_array);

    }

    // Date Picker para las fechas
    @Override
    public void onDateSelected(int day, int month, int year) {

        // Returns the touch gate to even so that the next touch can open a picker.
        timesCalled                 += 1;

        Calendar c_inicio           = null;
        Calendar c_fin              = null;

        if (selected_fecha_inicio) {
            c_inicio = Calendar.getInstance();
            // month comes zero-based, as Calendar uses it, so the display adds one. Month index 2
            // and day 7 show as 7/3/… with no zero padding.
            edt_fecha_inicio.setText(String.valueOf(day) + "/" + (month+1) + "/" + year);
            c_inicio.set(Calendar.YEAR, year);
            c_inicio.set(Calendar.MONTH, month);
            c_inicio.set(Calendar.DAY_OF_MONTH, day);
        } else {
            c_fin = Calendar.getInstance();
            edt_fecha_fin.setText(String.valueOf(day) + "/" + (month+1) + "/" + year);
            c_fin.set(Calendar.YEAR, year);
            c_fin.set(Calendar.MONTH, month);
            c_fin.set(Calendar.DAY_OF_MONTH, day);
        }

        // Ponemos el formato de fecha
        SimpleDateFormat date_to_post = new SimpleDateFormat("yy-MM-dd");
        SimpleDateFormat date_to_send = new SimpleDateFormat("yyyy-MM-dd");

        try {
            if (selected_fecha_inicio) {
                // Agregamos la sesion por el ojeto
                mLastDatePickerValueInicio = c_inicio.getTimeInMillis();

                // Agregamos la fecha al valor y lo transformamos
                fechaCapturadaInicio    = year + "-" + (month+1) + "-" + day;
                fechaCapturadaInicio    = date_to_send.format(date_to_post.parse(fechaCapturadaInicio));
            } else {
                // Agregamos la sesion por el ojeto
                mLastDatePickerValueFin = c_fin.getTimeInMillis();

                // Agregamos la fecha al valor y lo transformamos
                fechaCapturadaFin    = year + "-" + (month+1) + "-" + day;
                fechaCapturadaFin    = date_to_send.format(date_to_post.parse(fechaCapturadaFin));

            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    public void openDatePicker(View v){

        DatePickerFragment newFragment;

        if (selected_fecha_inicio) {
            // Hay valor previo
            if(mLastDatePickerValueInicio > 0){
                newFragment = DatePickerFragment.selectedDayPreviously(mLastDatePickerValueInicio);
            }
            // No hay valor previo
            else{
                newFragment = new DatePickerFragment();
            }
        } else {
            // Hay valor previo
            if(mLastDatePickerValueFin > 0){
                newFragment = DatePickerFragment.selectedDayPreviously(mLastDatePickerValueFin);
            }
            // No hay valor previo
            else{
                newFragment = new DatePickerFragment();
            }
        }

        // Definimos el Delegado para recibir la fecha
        newFragment.delegate = this;
        // The picker cannot be dismissed by back or an outside tap, which keeps the timesCalled
        // parity from being left odd by a dismissal.
        newFragment.setCancelable(false);

        // Abrimos el Date Picker
        newFragment.show(getFragmentManager(), "datePicker");

    }

    // Al habilitar el touch, abrimos el datepicker
    @SuppressLint("ClickableViewAccessibility")
    public void editOpenDate() {

        // Agregamos el Escuchador
        edt_fecha_inicio.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only the down event counts, so one tap advances the gate once rather than once
                // per move or up event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // While the count is odd, a touch opens nothing but still adds one.
                    if (timesCalled % 2 == 0) {
                        selected_fecha_inicio   = true;
                        openDatePicker(v);
                    }
                    timesCalled += 1;

                }

                // Consuming every touch keeps the EditText from getting focus and raising the
                // keyboard, so the dates can only be set through the picker.
                return true;
            }
        });

        edt_fecha_fin.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (timesCalled % 2 == 0) {
                        selected_fecha_inicio = false;
                        openDatePicker(v);
                    }
                    timesCalled += 1;
                }

                return true;
            }
        });
    }

    // Agregamos un evento para escuchar si se ha elegido una bolsa telcel u opor bolsa
    public void showHideBolsas() {

        // Also fires for the first selection that the adapter sets, so the bolsa row starts out
        // hidden.
        sp_reportes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Por reporte ventas
                if (position == 0) {
                    lny_reportes_bolsa.setVisibility(View.GONE);
                } else {
                    lny_reportes_bolsa.setVisibility(View.VISIBLE);
                    // Every switch to a non-sales report resets the bolsa to TELCEL.
                    sp_bolsas.setSelection(0);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    // Evitar doble click
    private boolean isNotDoubleClick(){

        // elapsedRealtime is not affected by wall-clock changes. Since lastClickTime starts at 0,
        // the first press passes once the device has been up for more than a second.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;

    }

}
