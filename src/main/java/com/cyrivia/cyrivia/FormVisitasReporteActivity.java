/*
 * Collects a point of sale and a date range and asks the server for the visits report. onCreate
 * loads the seller's points of sale once into lista_usuarios and the autocomplete field.
 * openDatePicker and onDateSelected share edt_fecha_elegida, so the picked day lands in the field
 * that was tapped. clickVerReporte accepts only text that exactly matches a loaded entry, takes
 * the code out of it and sends the request. On a usable answer it hands the parsed response to
 * ResultadoReporteVisitasActivity. The session values read in onCreate go with every request.
 */
package com.cyrivia.cyrivia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrivia.cyrivia.extras.DatePickerFragment;
import com.cyrivia.cyrivia.extras.DatePickerSelectionInterface;
import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Visits report form: a point of sale picked from the suggestions and a date range, sent to
 * Api.visitasReporte; the answer's RETURN goes to ResultadoReporteVisitasActivity as REGISTROS.
 */
public class FormVisitasReporteActivity extends AppCompatActivity implements DatePickerSelectionInterface {

    /**
     * Kept because inside the anonymous Retrofit callbacks "this" is the callback, yet respuesta,
     * the adapter and the Intent all need the activity.
     */
    private Context context = this;
    private AutoCompleteTextView edt_usuario;
    private EditText edt_fecha_inicio, edt_fecha_fin, edt_fecha_elegida;
    /**
     * Entries have the form "NOMBRE - (CODIGO)". clickVerReporte both matches typed text against
     * them and slices the code out of them, so building and parsing must keep this exact format.
     */
    private ArrayList<String> lista_usuarios = new ArrayList<>();
    private Dialogs dialogos;
    /**
     * Both are read from the datosLogin preferences saved at login, default to "" when absent, and
     * are passed unchanged to each request.
     */
    private String usuarioID, fechaHora;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_visitas_reporte);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleToolbar = findViewById(R.id.titleToolbar);
        titleToolbar.setText(getResources().getString(R.string.title_toolbar_reportes_visitas));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dialogos = new Dialogs(this);
        edt_usuario = findViewById(R.id.edtUsuarioVisitasReporte);
        edt_fecha_inicio = findViewById(R.id.edtFechaInicialVisitas);
        edt_fecha_fin = findViewById(R.id.edtFechaFinVisitas);

        SharedPreferences preferences = getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        usuarioID = preferences.getString("usuarioID", "");
        fechaHora = preferences.getString("fechaHora", "");

        // Both callbacks close this dialog, and onResponse closes it even after a parse error, so
        // it is not left blocking the screen.
        dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_obtener_usuarios));
        new RestApiAdapter().getClientService().listadoUsuarios("1", usuarioID, fechaHora).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JSONObject obj = Funciones.respuesta(context, dialogos, response, getResources().getString(R.string.msn_alert_error));
                    JSONObject params = obj == null ? null : obj.getJSONObject("PARAMS");
                    // REGISTROS is "" when the user has no points of sale.
                    if (params != null && !params.getString("REGISTROS").isEmpty()) {
                        JSONArray data = params.getJSONObject("REGISTROS").getJSONArray("DATA");
                        // Each record becomes, for example, "Tienda Norte - (A12)". Both parts are
                        // trimmed, so padding in the server data cannot break the exact match done
                        // in clickVerReporte.
                        for (int i = 0; i < data.length(); i++)
                            lista_usuarios.add(data.getJSONObject(i).getString("NOMBRE").trim() + " - (" + data.getJSONObject(i).getString("CODIGO").trim() + ")");
                        // The adapter is set only when records exist. With none, lista_usuarios
                        // stays empty and every clickVerReporte ends in the unknown-user alert.
                        edt_usuario.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_expandable_list_item_1, lista_usuarios));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                }
                // Placed after the try/catch, so it runs whether parsing worked or failed.
                dialogos.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wired to both date fields in the layout: the picked day goes into the tapped one.
     */
    public void openDatePicker(View view) {
        // Remembers the tapped field for onDateSelected. If a second picker is opened, the later
        // tap decides where the date is written.
        edt_fecha_elegida = (EditText) view;
        DatePickerFragment fragment = new DatePickerFragment();
        // The delegate is set before show. DatePickerFragment clears it after delivering the first
        // date, so each opening writes one date at most.
        fragment.delegate = this;
        fragment.setCancelable(false);
        fragment.show(getFragmentManager(), "datePicker");
    }

    @Override
    public void onDateSelected(int day, int month, int year) {
        // Calendar months are 0-based, hence the +1. For example, month 0 and day 7 are written as
        // "-01-07" after the four-digit year. Locale.US keeps the digits ASCII whatever the device
        // language.
        edt_fecha_elegida.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
    }

    public void clickVerReporte(View view) {
        String usuario = edt_usuario.getText().toString().trim();
        // The exact match against loaded entries also makes the substring below valid, because
        // every entry contains "(" and ends with ")".
        if (!lista_usuarios.contains(usuario)) {
            dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_error_usuario_desconocido));
            return;
        }
        // The no-connection message goes to isNetworkAvailable. When it returns false, nothing is
        // sent and no progress dialog is opened.
        if (!Funciones.isNetworkAvailable(this, getResources().getString(R.string.msn_not_conexion)))
            return;
        // For example, "Tienda Norte - (A12)" is cut from just after the last "(" to just before
        // the final ")", giving "A12". Using lastIndexOf keeps this right even when the name
        // itself contains parentheses.
        String codigo = usuario.substring(usuario.lastIndexOf("(") + 1, usuario.length() - 1);
        dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_ver_reporte));
        // Both dates are sent as the fields' current text, in the year-month-day form that
        // onDateSelected writes.
        new RestApiAdapter().getClientService().visitasReporte(codigo, edt_fecha_inicio.getText().toString(),
                edt_fecha_fin.getText().toString(), usuarioID, fechaHora).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JSONObject obj = Funciones.respuesta(context, dialogos, response, getResources().getString(R.string.msn_alert_error));
                    if (obj != null) {
                        Intent intent = new Intent(context, ResultadoReporteVisitasActivity.class);
                        // An Intent extra cannot hold a JSONObject, so the object that respuesta
                        // returned is passed as its JSON text.
                        intent.putExtra("REGISTROS", obj.toString());
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                }
                // Like the list load, the dialog is closed after both success and a parse error.
                dialogos.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });
    }
}
