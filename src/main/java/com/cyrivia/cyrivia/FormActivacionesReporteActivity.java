/*
 * Lets the user pick a start and end date for the activations report, sends them with the stored
 * login data to the server, and opens the result screen on success. Touching a date field opens a
 * date picker. onDateSelected writes the chosen day into that field as d/M/yyyy and into
 * fechaCapturadaInicio or fechaCapturadaFin as yyyy-MM-dd, which are the values sent.
 * selected_fecha_inicio records which field the open picker serves, and timesCalled gates when a
 * touch may open one. The report button runs doActionReportActivaciones, which shows a progress
 * dialog and calls verReporteActivaciones. That call's asynchronous callback hides the dialog and
 * either starts ResultadoReporteActivacionesActivity and clears the dates, or shows the server's
 * message.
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrivia.cyrivia.extras.AlertCallback;
import com.cyrivia.cyrivia.extras.DatePickerFragment;
import com.cyrivia.cyrivia.extras.DatePickerSelectionInterface;
import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormActivacionesReporteActivity extends AppCompatActivity implements DatePickerSelectionInterface {

    private Dialogs dialogos;
    private EditText edt_inicial, edt_final;
    /**
     * Holds the ERRORES or AVISOS array of the last failed response; only the response callback
     * reads it.
     */
    private JSONArray arrayobj;
    /**
     * Time of the last accepted report tap, in elapsedRealtime milliseconds; it changes only when
     * a tap is accepted.
     */
    private long lastClickTime = 0;
    /**
     * Dates in yyyy-MM-dd form as sent to the server; they are empty until picked and reset to
     * empty after a successful report.
     */
    private String fechaCapturadaInicio = "",fechaCapturadaFin = "";
    /**
     * Milliseconds of the last picked date for each field, used to reopen the picker on that day;
     * 0 means nothing picked yet.
     */
    private long mLastDatePickerValueInicio;
    private long mLastDatePickerValueFin;
    /**
     * True while the open picker belongs to the start field; the touch handlers set it before
     * opening, and onDateSelected reads it when the date comes back.
     */
    private boolean selected_fecha_inicio = false;
    /**
     * Parity counter shared by both fields: a touch opens a picker only when it is even, and both
     * a touch and a picked date add one, so a completed pick returns it to even.
     */
    private int timesCalled;
    private Context context = FormActivacionesReporteActivity.this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_activaciones_reporte);

        // The up arrow enabled here is handled in onOptionsItemSelected, which closes the screen.
        showToolbar(getResources().getString(R.string.title_toolbar_reportes_activaciones), true);
        dialogos = new Dialogs(this);

        edt_inicial = findViewById(R.id.edtFechaInicialActivaciones);
        edt_final = findViewById(R.id.edtFechaFinActivaciones);

        editOpenDate();
    }

    public void showToolbar(String title, boolean upButton) {

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleToolbar = findViewById(R.id.titleToolbar);

        titleToolbar.setText(title);
        setSupportActionBar(toolbar);
        // The title goes in the custom TextView, so the action bar's own title is hidden to keep
        // it from showing twice.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public void doActionReportActivaciones(View view){

        // The network check runs before the double-tap check, so a tap made while offline does not
        // start the one-second window.
        if (Funciones.isNetworkAvailable(context, getResources().getString(R.string.msn_not_conexion))) {

            if (isNotDoubleClick()) {

                dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_ver_reporte));
                verReporteActivaciones();

            }
        }
    }

    public void verReporteActivaciones() {

        SharedPreferences dataUser = getSharedPreferences("datosLogin", MODE_PRIVATE);

        String usuarioID = dataUser.getString("usuarioID", "");
        String fechaHoraActual = dataUser.getString("fechaHora", "");

        RestApiAdapter adaptador = new RestApiAdapter();

        // The call is queued asynchronously, so this method returns at once and the outcome is
        // handled only in the callback below.
        Call<JsonObject> clienteResponseCall = adaptador.getClientService().activacionesReporte(fechaCapturadaInicio, fechaCapturadaFin, usuarioID, fechaHoraActual);

        clienteResponseCall.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.isSuccessful()) {

                    String mensaje = "";
                    String codigo = "";

                    try {

                        JsonElement jsonElement = response.body();
                        // The Gson body is re-parsed with org.json through its string form; text
                        // that is not a JSON object throws and ends in the catch's unknown-error
                        // alert.
                        JSONObject jsObject = new JSONObject(String.valueOf(jsonElement));

                        // getString throws when success is missing, which leads to the catch; a
                        // boolean true comes back as the text "true" and still matches.
                        String success = jsObject.getString("success");

                        if ("true".equals(success)) {

                            JsonObject object = jsonElement.getAsJsonObject();
                            JsonElement responseDetails = object.get("RETURN");

                            JSONObject objectdetail = new JSONObject(String.valueOf(responseDetails));
                            // Must run before the dates are cleared below, because
                            // goMostrarReporte copies fechaCapturadaInicio and fechaCapturadaFin
                            // into the intent.
                            goMostrarReporte(String.valueOf(objectdetail));
                            edt_inicial.setText("");
                            edt_final.setText("");
                            fechaCapturadaInicio = "";
                            fechaCapturadaFin = "";

                        } else {

                            JsonObject object = jsonElement.getAsJsonObject();
                            // If MSGS is absent, get returns null, String.valueOf turns it into
                            // "null", and the JSONObject constructor throws into the catch.
                            JsonElement responseDetails = object.get("MSGS");
                            JSONObject objectdetail = new JSONObject(String.valueOf(responseDetails));

                            // ERRORES is used whenever it is present and non-null; otherwise
                            // AVISOS must exist, or getJSONArray throws into the catch.
                            if (!objectdetail.isNull("ERRORES")) {
                                arrayobj = objectdetail.getJSONArray("ERRORES");
                            } else {
                                arrayobj = objectdetail.getJSONArray("AVISOS");
                            }

                            mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                            // Only the last entry survives the loop, so only its message and code
                            // are shown. An empty array leaves codigo as "" and shows the unknown error.
                            for (int i = 0; i < arrayobj.length(); i++) {
                                mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                codigo = arrayobj.getJSONObject(i).getString("CODIGO");
                            }

                            // Only the session-expiry code uses the callback alert, whose callback
                            // ends the session through Funciones.cerrarSesion; any other code just
                            // shows the message.
                            if(codigo.equals(getResources().getString(R.string.code_response_sesion_expira))){
                                dialogos.alertCallback(getResources().getString(R.string.msn_alert_error),mensaje, new AlertCallback() {
                                    @Override
                                    public void callback() {
                                        Funciones.cerrarSesion(context);
                                    }
                                });
                            }else{
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), mensaje);
                            }


                        }

                    } catch (JSONException e) {
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                    }

                } else {
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                }
                // Reached after each branch above, including the catch, so a response always ends
                // the progress dialog.
                dialogos.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });
    }

    private void goMostrarReporte(String registros) {

        // The filters passed on are the yyyy-MM-dd values, not the d/M/yyyy text in the fields.
        Intent intent = new Intent(context, ResultadoReporteActivacionesActivity.class);
        intent.putExtra("REGISTROS", registros);
        intent.putExtra("FILTRO_FECHA_INICIO", fechaCapturadaInicio);
        intent.putExtra("FILTRO_FECHA_FIN", fechaCapturadaFin);
        startActivity(intent);
    }

    @Override
    public void onDateSelected(int day, int month, int year) {

        // Only the calendar for the active field is created, and the same flag picks the branch
        // below, so the one left null is never read.
        Calendar cal = null,cal2 = null;
        // Pairs with the increment made by the touch that opened the picker, bringing timesCalled
        // back to even so the next touch can open a picker.
        timesCalled++;
        if(selected_fecha_inicio){
            cal2 = Calendar.getInstance();
            // The month arrives zero-based, as Calendar.MONTH takes it, hence the +1 for display;
            // for example, day 5 and month 2 show as 5/3/ followed by the year.
            edt_inicial.setText(day+"/"+(month+1)+"/"+year);

            cal2.set(Calendar.YEAR, year);
            cal2.set(Calendar.MONTH, month);
            cal2.set(Calendar.DAY_OF_MONTH, day);

        }else{
            cal = Calendar.getInstance();
            edt_final.setText(day+"/"+(month+1)+"/"+year);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd");
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd");

        try {
            if(selected_fecha_inicio){
                mLastDatePickerValueInicio = cal2.getTimeInMillis();
                fechaCapturadaInicio = String.valueOf(year+"-"+(month+1)+"-"+day);
                // The text is built unpadded, such as year-3-5, and parsing it then formatting it
                // with yyyy-MM-dd zero-pads it to year-03-05.
                fechaCapturadaInicio = simpleDateFormat2.format(simpleDateFormat.parse(fechaCapturadaInicio));
            }else{
                mLastDatePickerValueFin = cal.getTimeInMillis();
                fechaCapturadaFin = String.valueOf(year+"-"+(month+1)+"-"+day);
                fechaCapturadaFin = simpleDateFormat2.format(simpleDateFormat.parse(fechaCapturadaFin));
            }
        } catch (ParseException e) {
            // On a parse failure, the stored date keeps the unpadded text assigned just before the
            // parse.
            e.printStackTrace();
        }
    }

    public void openDatePicker(View view){
        // A plain picker is used when the active field has no earlier pick; otherwise the fragment
        // comes from selectedDayPreviously with the stored milliseconds.
        DatePickerFragment datePickerFragment = new DatePickerFragment();

        if(selected_fecha_inicio){
            if(mLastDatePickerValueInicio > 0){
                datePickerFragment = DatePickerFragment.selectedDayPreviously(mLastDatePickerValueInicio);
            }
        }else{
            if(mLastDatePickerValueFin > 0){
                datePickerFragment = DatePickerFragment.selectedDayPreviously(mLastDatePickerValueFin);
            }
        }

        datePickerFragment.delegate = this;
        // Being non-cancelable, the dialog cannot be dismissed with back or an outside touch.
        datePickerFragment.setCancelable(false);
        datePickerFragment.show(getFragmentManager(), "datePicker");
    }

    @SuppressLint("ClickableViewAccessibility")
    public void editOpenDate(){
        //Evitar el despliegue del teclado virtual de la aplicación
        edt_inicial.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Trace: at 0, a touch opens the picker and leaves 1, and the pick makes 2. A
                    // second touch before the pick moves 1 to 2 without opening, the pick then
                    // makes 3, and the next touch is skipped.
                    if(timesCalled%2 == 0){
                        selected_fecha_inicio = true;
                        openDatePicker(v);
                    }
                    timesCalled++;
                }

                // Returning true consumes every touch, so the field never handles it itself.
                return true;
            }
        });

        edt_final.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(timesCalled%2 == 0){
                        selected_fecha_inicio = false;
                        openDatePicker(v);
                    }
                    timesCalled++;
                }

                return true;
            }
        });
    }

    private boolean isNotDoubleClick() {

        // A tap within 1000 ms of the last accepted one is rejected without moving lastClickTime.
        // For example, with taps at 5000 and 5600 ms, the second is ignored and the window still
        // runs from 5000.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false;
        }

        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }
}
