/*
 * Shows a four-column table of visit records passed in as a JSON string under the "REGISTROS"
 * intent extra. The table building works the same way as the user report: a header row, then one
 * alternately colored row per array element. Each record's "GEOPOSICION" field is itself a JSON
 * string with "latitud" and "longitud". Those values are parsed and turned into readable address
 * text through LocationHelper before the row is added. The helper must be created before the
 * parsing loop because getAddress uses it for every record.
 */
package com.cyrivia.cyrivia;

import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.LocationUtil.LocationHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultadoReporteVisitasActivity extends AppCompatActivity {

    /**
     * Set in onCreate before any record is read, and used by getAddress for every row.
     */
    private LocationHelper locationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultado_reporte_visitas);

        showToolbar(getResources().getString(R.string.title_toolbar_reportes_visitas), true);

        String registros = getIntent().getStringExtra("REGISTROS");

        locationHelper = new LocationHelper(this);

        try {
            JSONObject obj = new JSONObject(registros);

            // Headers go in before the array is read, so a missing "REGISTROS" key still leaves
            // the header row visible behind the error dialog.
            addHeaders();
         
            JSONArray visitas = obj.getJSONArray("REGISTROS");

            String fecha = "";
            String nombreOrigen = "";
            String nombreDestino = "";
            String geopos = "";
            String direccion = "";
            // Starting at false gives the first row the colorTextWhite background, and it
            // alternates with colorLightRow after each row.
            boolean color_line = false;

            for (int i = 0; i < visitas.length(); i++) {
                fecha = visitas.getJSONObject(i).getString("FECHA");
                nombreOrigen = visitas.getJSONObject(i).getString("NOMBRE_ORIGEN");
                nombreDestino = visitas.getJSONObject(i).getString("NOMBRE_DESTINO");
                geopos = visitas.getJSONObject(i).getString("GEOPOSICION");

                // The geoposition arrives as a nested JSON string and has to be parsed a second
                // time. A malformed value throws JSONException and ends the loop at this record.
                JSONObject objGeopos = new JSONObject(geopos);

                // The coordinates arrive as strings and are converted to doubles. The table shows
                // the resulting address text instead of the raw coordinates, with one lookup per
                // record.
                direccion = getAddress(Double.parseDouble(objGeopos.getString("latitud")), Double.parseDouble(objGeopos.getString("longitud")));

                addData(fecha, nombreOrigen, nombreDestino, direccion, color_line);

                color_line = !color_line;

            }

        } catch (JSONException e) {
            e.printStackTrace();
            new Dialogs(this).Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
        }

    }/*FUNCION ONCREATE*/

    public void showToolbar(String title, boolean upButton){
        Toolbar toolbar = findViewById(R.id.toolbar);

        TextView textViewTitle = findViewById(R.id.titleToolbar);
        textViewTitle.setText(title.toUpperCase());
        textViewTitle.setTextSize(16);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private TextView getTextViewHeader(String columnName, int textColor, int typeface, int background){
        TextView tv = new TextView(this);
        tv.setText(columnName);
        tv.setTextColor(textColor);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(10, 10, 10, 10);
        tv.setTypeface(Typeface.DEFAULT, typeface);
        tv.setBackgroundColor(background);
        tv.setLayoutParams(getLayoutParams());

        return tv;
    }

    private TextView getTextView(String columnName, int textColor, int typeface, int background){
        TextView tv = new TextView(this);
        tv.setText(columnName.toUpperCase());
        tv.setTextColor(textColor);
        tv.setPadding(10, 10, 10, 10);
        tv.setTypeface(Typeface.DEFAULT, typeface);
        tv.setBackgroundColor(background);
        tv.setLayoutParams(getLayoutParams());

        return tv;
    }

    @NonNull
    private TableRow.LayoutParams getLayoutParams() {
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(2, 0, 0, 2);
        return params;
    }

    @NonNull
    private TableLayout.LayoutParams getTblLayoutParams() {
        return new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT
        );
    }

    public void addHeaders(){
        TableLayout tl = findViewById(R.id.tableResultadosVisitas);
        TableRow tr = new TableRow(this);
        tr.setLayoutParams(getLayoutParams());

        // The column order must match the cell order in addData: date, origin, destination, then
        // address.
        tr.addView(getTextViewHeader("Fecha", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));
        tr.addView(getTextViewHeader("Usuario origen", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));
        tr.addView(getTextViewHeader("Usuario destino", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));
        tr.addView(getTextViewHeader("Geoposición", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tl.addView(tr, getTblLayoutParams());
    }

    public void addData(String fecha, String nombreOrigen, String nombreDestino, String geoposicion, boolean color_line){
        TableLayout tl = findViewById(R.id.tableResultadosVisitas);
        TableRow tr = new TableRow(this);
        tr.setLayoutParams(getLayoutParams());

        // This holds a color resource id, and each cell resolves it with ContextCompat.getColor.
        int colorIndividual = 0;

        /*IF PARA CAMBIAR EL COLOR DE FONDO A CADA LINEA*/
        if(!color_line){
            colorIndividual = R.color.colorTextWhite;
        } else {
            colorIndividual = R.color.colorLightRow;
        }

        tr.addView(getTextView(fecha, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, colorIndividual)));
        tr.addView(getTextView(nombreOrigen, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, colorIndividual)));
        tr.addView(getTextView(nombreDestino, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, colorIndividual)));
        tr.addView(getTextView(geoposicion, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, colorIndividual)));

        tl.addView(tr, getTblLayoutParams());

    }

    public String getAddress(double latitude, double longitude) {
        String address = "";

        // A zero coordinate is treated as no position, so a real point with latitude or longitude
        // exactly 0 also gets an empty address.
        if (latitude != 0 && longitude != 0) {
            Address locationAddress = locationHelper.getAddress(latitude, longitude);

            if (locationAddress != null) {
                // getAddressLine returns null for a line the address lacks, and TextUtils.isEmpty
                // below treats null and "" the same way.
                String address_line_a = locationAddress.getAddressLine(0);
                String address_line_b = locationAddress.getAddressLine(1);
                String city = locationAddress.getLocality();

                if (!TextUtils.isEmpty(address_line_a)) {
                    address += address_line_a;

                    if (!TextUtils.isEmpty(address_line_b)) {
                        address += "\n" + address_line_b;
                    }

                    if (!TextUtils.isEmpty(city)) {
                        address += ", " + city;
                    }
                }
            }
        }

        return address;
    }

}/*FIN ACTIVITY*/
