/*
 * Shows this week's visit report as a table. On start it works out Monday of the current week and
 * today, puts the week number and both dates in the toolbar, and queues a nuevaVisitaReporte
 * request for that range. The reply callback adds a header row, then one row per record in
 * REGISTROS with alternating background shades. Rows are appended to the layout's
 * tableResultadosNuevaVisita, and each cell gets its own params from getLayoutParams.
 */
package com.cyrivia.cyrivia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormNuevaVisitaActivity extends AppCompatActivity {

    private Context context = this;
    private Dialogs dialogos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_nueva_visita);

        dialogos = new Dialogs(this);
        obtener_visitas();
    }

    /**
     * Dates go to the service as yyyy-MM-dd and into the title as dd-MMM, both using the device's
     * default locale and time zone.
     */
    private void obtener_visitas() {

        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfToolbar=new SimpleDateFormat("dd-MMM");

        SharedPreferences preferences = getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        final String usuario = preferences.getString("usuarioID", "");
        final String token = preferences.getString("fechaHora", "");

        Calendar calendar = Calendar.getInstance(); // creates calendar
        // Taken before the calendar is moved below, so hoy stays today.
        Date hoy = calendar.getTime();
        // The week number follows the default locale's rules for where a week starts.
        int nro_week = calendar.get(Calendar.WEEK_OF_YEAR);

        // Sunday (1 in Calendar) becomes 8 so it counts as the last day of the week: days becomes
        // 2 - 8 = -6, going back to the Monday before it. For a Wednesday (4), days is 2 - 4 = -2;
        // on a Monday it is 0.
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SUNDAY) {
            day += 7;
        }

        int days = Calendar.MONDAY - day;
        calendar.add(Calendar.DAY_OF_WEEK, days);  // set date to Monday
        Date lunes = calendar.getTime();


        String hoy_sql = sdf.format(hoy);
        String lunes_sql = sdf.format(lunes);

        String lunes_toolbar = sdfToolbar.format(lunes);
        String hoy_toolbar = sdfToolbar.format(hoy);

        String title = String.format("Reporte de visita, Sem # %d, %s al %s", nro_week, lunes_toolbar, hoy_toolbar);

        showToolbar(title, true);

        RestApiAdapter restApiAdapter = new RestApiAdapter();

        // Arguments in order: stored user ID, stored token, Monday, today.
        Call<JsonObject> call = restApiAdapter.getClientService().nuevaVisitaReporte(usuario, token, lunes_sql, hoy_sql);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.isSuccessful()) {
                    try {
                        JsonElement jsonElementRoot = response.body();
                        JSONObject jsonRootObject = new JSONObject(String.valueOf(jsonElementRoot));

                        String success_response = jsonRootObject.getString("success");

                        // The header row is added whenever the body parses with a success key,
                        // even when success is not "true", in which case the table shows only
                        // headers.
                        addHeaders();

                        if ("true".equals(success_response)) {
                            JsonElement jsonElement = jsonElementRoot.getAsJsonObject().get("RETURN");
                            JSONObject respuesta = new JSONObject(String.valueOf(jsonElement));

                            // An empty REGISTROS text skips the rows; otherwise it must be an
                            // array, or getJSONArray throws into the catch.
                            String registros = respuesta.getString("REGISTROS");

                            if (!registros.isEmpty()) {

                                JSONArray arrayobj = respuesta.getJSONArray("REGISTROS");

                                Log.e("Registros", arrayobj.toString());

                                // Starts false, so the first row gets colorTextWhite, the second
                                // colorLightRow, and so on alternately.
                                boolean colorsombreado = false;

                                for (int i = 0; i < arrayobj.length(); i++) {

                                    String codigo = arrayobj.getJSONObject(i).getString("NOD_CODIGO");
                                    String nombre = arrayobj.getJSONObject(i).getString("NOD_NOMBRE");
                                    String visitado = arrayobj.getJSONObject(i).getString("VISITADO");

                                    Log.e("RegistroFila", String.format("Codigo: %s, Nombre: %s, Visitado: %s", codigo, nombre, visitado));

                                    addData(codigo, nombre, visitado, colorsombreado);

                                    colorsombreado = !colorsombreado;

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

                // Runs after every onResponse path, whatever the outcome.
                dialogos.hideProgressDialog();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("Error", "Error en peticion");
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });


    }

    /**
     * Header cell with centred text and the given text color, style and background; unlike
     * getTextView, it keeps the title's case.
     */
    private TextView getTextViewHeader(String title, int color, int typeface, int bgColor) {
        TextView tv = new TextView(this);

        tv.setText(title);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(10, 10, 10, 10);
        tv.setTypeface(Typeface.DEFAULT, typeface);
        tv.setBackgroundColor(bgColor);
        tv.setLayoutParams(getLayoutParams());

        return tv;
    }

    @NonNull
    private TableRow.LayoutParams getLayoutParams() {
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        params.setMargins(2, 0, 0, 2);
        return params;
    }

    @NonNull
    TableLayout.LayoutParams getTblLayoutParams() {
        return new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Data cell: text in upper case at default gravity, with the same padding and margins as the
     * header cells.
     */
    private TextView getTextView(String title, int color, int typeface, int bgColor) {
        TextView tv = new TextView(this);

        tv.setText(title.toUpperCase());
        tv.setTextColor(color);
        tv.setPadding(10, 10, 10, 10);
        tv.setTypeface(Typeface.DEFAULT, typeface);
        tv.setBackgroundColor(bgColor);
        tv.setLayoutParams(getLayoutParams());

        return tv;
    }

    /**
     * The second column is titled Usuario, but addData fills it with codigo.
     */
    public void addHeaders() {
        TableLayout tl = findViewById(R.id.tableResultadosNuevaVisita);
        TableRow tr = new TableRow(this);

        tr.setLayoutParams(getLayoutParams());

        tr.addView(getTextViewHeader("Nombre", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));
        tr.addView(getTextViewHeader("Usuario", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));
        tr.addView(getTextViewHeader("Visitado", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tl.addView(tr, getTblLayoutParams());

    }

    /**
     * Appends one data row in the order nombre, codigo, visitado; addColor chooses between the
     * shaded and the plain background.
     */
    private void addData(String codigo, String nombre, String visitado, Boolean addColor) {

        TableLayout tl = findViewById(R.id.tableResultadosNuevaVisita);
        TableRow tr = new TableRow(this);

        tr.setLayoutParams(getLayoutParams());

        int color = (addColor) ? R.color.colorLightRow : R.color.colorTextWhite;

        tr.addView(getTextView(nombre, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, color)));
        tr.addView(getTextView(codigo, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, color)));
        tr.addView(getTextView(visitado, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, color)));


        tl.addView(tr, getTblLayoutParams());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Upper-cases the title and sets its size to 16 sp before installing the toolbar; the action
     * bar's own title is turned off so only this text shows.
     */
    private void showToolbar(String titulo, boolean upButton) {

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView textView = findViewById(R.id.titleToolbar);
        textView.setText(titulo.toUpperCase());
        textView.setTextSize(16);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }

}
