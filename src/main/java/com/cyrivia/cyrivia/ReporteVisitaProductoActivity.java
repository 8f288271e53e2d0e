/*
 * Shows a table of product quantities by month for the destination passed in the DESTINO intent
 * extra. onCreate sets up the toolbar, opens a progress dialog and calls consultarRegistros. That
 * method reads the user id and date saved in the "datosLogin" preferences and queues the
 * inventarioProductos request. On success, the keys of HEADERS become header cells after a fixed
 * FECHA column. The REGISTROS entries are then laid out in rows of one cell per header, and each
 * row opens with a month and year cell taken from its first entry. On failure the server's last
 * message is shown, and if its code matches the session-expiry code, dismissing the alert calls
 * Funciones.cerrarSesion. The fields tl and tr carry the table and the row being filled from one
 * loop pass to the next.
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
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrivia.cyrivia.extras.AlertCallback;
import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DateFormatSymbols;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReporteVisitaProductoActivity extends AppCompatActivity {

    /**
     * May be null if the extra was not supplied; it is passed unchanged to the request.
     */
    private String get_destino;
    private Dialogs dialogos;
    /**
     * The activity itself, kept as a Context for use inside the anonymous callback classes.
     */
    private Context context = this;
    private TableLayout tl;
    /**
     * The row currently being filled. It is created when a row starts and stays in this field
     * between loop iterations until the row has one cell per header.
     */
    private TableRow tr;
    private JSONArray arrayData, arrayobj;
    private String mensaje;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporte_visita_producto);

        showToolbar(getResources().getString(R.string.title_toolbar_reportes_inventario), true);

        //RECEPCION DE PARAMETROS
        get_destino = getIntent().getStringExtra("DESTINO");

        dialogos            = new Dialogs(context);


        // The dialog stays open until onResponse or onFailure hides it.
        dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_login));
        consultarRegistros();
    }

    //TOOLBAR
    public void showToolbar(String title,boolean upButton){
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbar_title = findViewById(R.id.titleToolbar);
        toolbar_title.setText(title.toUpperCase());
        toolbar_title.setTextSize(16);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because the title is shown in the custom titleToolbar
        // TextView, upper-cased.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow just closes this screen.
        if(id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //METODO CONSULTAR REGISTROS
    public void consultarRegistros(){
        SharedPreferences sp             = getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        // Missing preferences fall back to empty strings, which are sent to the server as they
        // are.
        String idUsuario                 = sp.getString("usuarioID","");
        String fecha                     = sp.getString("fechaHora","");

        RestApiAdapter api = new RestApiAdapter();
        api.getClientService().inventarioProductos(get_destino, idUsuario, fecha).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if(response.isSuccessful()){
                    try {
                        JsonElement jsonResponse = response.body();
                        JSONObject json = new JSONObject(String.valueOf(jsonResponse));
                        String state = json.getString("success");
                        if ("true".equals(state)) {
                            //PRODUCTOS
                            JsonElement jsonReturn    = jsonResponse.getAsJsonObject().get("RETURN");
                            JSONObject json_products= new JSONObject(String.valueOf(jsonReturn));
                            JSONObject jsData        = json_products.getJSONObject("HEADERS");
                            Iterator<String> iter = jsData.keys();
                            // The array is sized to the number of keys, and one entry is filled
                            // per key in the order keys() returns them. For example, key "X" with
                            // value "5" gives the header "X (5)".
                            final String[] headers = new String[jsData.length()];
                            int i =0;
                            while (iter.hasNext()) {
                                String key = iter.next();
                                headers[i] = key+" ("+jsData.getString(key)+")";
                                i++;
                            }
                            addHeaders(headers);

                            arrayData = json_products.getJSONArray("REGISTROS");
                            // columna counts the quantity cells in the current row. Once it reaches
                            // the header count, the row is added and a new one starts. For
                            // example, with 3 headers, REGISTROS entries 0-2 form row one and
                            // entries 3-5 form row two. Leftover entries that do not fill a row
                            // are never added to the table.
                            int columna = 0;
                            // Flipped each time a row is completed, so rows alternate between the
                            // white and the light background.
                            boolean colored = false;
                            for(int k=0; k<arrayData.length(); k++) {
                                int color;
                                if(!colored){
                                    color = R.color.colorTextWhite;
                                }else{
                                    color = R.color.colorLightRow;
                                }
                                    // Only a row's first entry supplies the date cell; MES and
                                    // ANIO in the later entries of the same row are not read.
                                    if (columna == 0) {
                                        tl = findViewById(R.id.tableVisitaProducto);
                                        tr = new TableRow(context);
                                        tr.setLayoutParams(getLayoutParams());

                                        int mes = Integer.parseInt(arrayData.getJSONObject(k).getString("MES"));
                                        // getMonths is zero-based with January at index 0, hence
                                        // mes-1. For example, MES "3" gives "marzo", which
                                        // getTextView upper-cases to "MARZO" before ANIO is
                                        // appended. MES must be from 1 to 12.
                                        String[] meses = new DateFormatSymbols(new Locale("es")).getMonths();

                                        String nombreMes = meses[mes-1];
                                        String anio = arrayData.getJSONObject(k).getString("ANIO");
                                        final TextView columnaMes = getTextView(nombreMes+" "+anio, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(context, color));
                                        tr.addView(columnaMes);
                                    }

                                // Every REGISTROS entry adds one CANTIDAD cell, using the
                                // background chosen for the current row.
                                final TextView columnaCantidad = getTextView(arrayData.getJSONObject(k).getString("CANTIDAD"), Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(context, color));
                                tr.addView(columnaCantidad);

                                columna++;
                                // The row is complete when its cell count reaches the number of
                                // headers. If HEADERS were empty, the count would reach zero at
                                // once, so every entry would become its own row.
                                if(columna >= jsData.length()){
                                    tl.addView(tr, getTblLayoutParams());
                                    colored = !colored;
                                    columna = 0;
                                }
                            }
                        }else{

                            if (!json.has("MSGS")) {
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            } else {
                                JsonElement jError   = jsonResponse.getAsJsonObject().get("MSGS");
                                JSONObject jsonError = new JSONObject(String.valueOf(jError));

                                // isNull covers both an absent and a JSON-null ERRORES; AVISOS
                                // must then be present, or a JSONException is thrown.
                                if(!jsonError.isNull("ERRORES")){
                                    arrayobj = jsonError.getJSONArray("ERRORES");
                                }else{
                                    arrayobj = jsonError.getJSONArray("AVISOS");
                                }

                                String codigoError = "";
                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                // Each pass overwrites both values, so the last entry's message
                                // and code are used. Every entry must have a CODIGO, or a
                                // JSONException is thrown.
                                for(int i=0; i<arrayobj.length(); i++) {
                                    mensaje     = arrayobj.getJSONObject(i).getString("MENSAJE");
                                    codigoError = arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                // The server's code is compared with the
                                // R.string.code_response_sesion_expira resource. An empty array
                                // leaves codigoError as "", which takes the ordinary alert path.
                                if(codigoError.equals(getResources().getString(R.string.code_response_sesion_expira))){
                                    dialogos.alertCallback(getResources().getString(R.string.msn_alert_error), mensaje, new AlertCallback() {
                                        @Override
                                        public void callback() {
                                            // Runs when the expiry alert's callback fires, handing
                                            // control to Funciones.cerrarSesion.
                                            Funciones.cerrarSesion(context);
                                        }
                                    });
                                }else{
                                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), mensaje);
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The progress dialog is hidden here and again after the try block, so the
                        // error alert is never left behind it.
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                    }
                }else{
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                }
                dialogos.hideProgressDialog();
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });
    }

    /**
     * Header cells keep their text as given (not upper-cased), centered, in bold on the primary
     * color.
     */
    private TextView getTextViewHeader(String text, int color, int typeface, int backgroundColor){
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(10, 10, 10, 10);
        textView.setTypeface(Typeface.DEFAULT, typeface);
        textView.setBackgroundColor(backgroundColor);
        textView.setLayoutParams(getLayoutParams());
        return textView;
    }

    /**
     * Body cells upper-case their text and use the default left alignment.
     */
    private TextView getTextView(String text, int color, int typeface, int backgroundColor) {
        TextView textView = new TextView(this);
        textView.setText(text.toUpperCase());
        textView.setTextColor(color);
        textView.setPadding(10, 10, 10, 10);
        textView.setTypeface(Typeface.DEFAULT, typeface);
        textView.setBackgroundColor(backgroundColor);
        textView.setLayoutParams(getLayoutParams());
        return textView;
    }

    /**
     * Like getTextView but right-aligned, for amount columns.
     */
    private TextView getTextViewMonto(String text, int color, int typeface, int backgroundColor) {
        TextView textView = new TextView(this);
        textView.setText(text.toUpperCase());
        textView.setTextColor(color);
        textView.setGravity(Gravity.RIGHT);
        textView.setPadding(10, 10, 10, 10);
        textView.setTypeface(Typeface.DEFAULT, typeface);
        textView.setBackgroundColor(backgroundColor);
        textView.setLayoutParams(getLayoutParams());
        return textView;
    }

    @NonNull
    private TableRow.LayoutParams getLayoutParams() {
        // A new instance is built on each call so that no two views share one LayoutParams object.
        // The 2 px left and bottom margins separate neighbouring cells.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(2, 0, 0, 2);
        return layoutParams;
    }
    @NonNull
    private TableLayout.LayoutParams getTblLayoutParams(){
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
    }
    public void addHeaders(String[] header) {

        // This local tl hides the field of the same name; both look up tableVisitaProducto.
        TableLayout tl = findViewById(R.id.tableVisitaProducto);
        TableRow tr_head = new TableRow(this);
        tr_head.setLayoutParams(getLayoutParams());
        // The fixed FECHA cell sits above the month and year cell that opens each data row, so the
        // header columns line up with the quantity cells.
        tr_head.addView(getTextViewHeader("FECHA", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        for(int j=0; j<header.length; j++) {
            tr_head.addView(getTextViewHeader(header[j], Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));
        }
        tl.addView(tr_head, getTblLayoutParams());
    }


    /**
     * Adds one four-cell row to the tableResultadosBonificaciones table. The first two cells use
     * getTextView and the last two use getTextViewMonto, so the last two are right-aligned. The
     * colored flag picks the same white or light background as the rows in consultarRegistros.
     */
    public void addData(String proveedor, String fechaInicio, String fechaFin, String monto, boolean colored) {
        TableLayout tl = findViewById(R.id.tableResultadosBonificaciones);
        TableRow tr = new TableRow(this);
        tr.setLayoutParams(getLayoutParams());

        int color;
        if(!colored){
            color = R.color.colorTextWhite;
        }else{
            color = R.color.colorLightRow;
        }
        tr.addView(getTextView(proveedor, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, color)));
        tr.addView(getTextView(fechaInicio, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, color)));
        tr.addView(getTextViewMonto(fechaFin, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, color)));
        tr.addView(getTextViewMonto(monto, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, color)));
        tl.addView(tr, getTblLayoutParams());


    }


}
