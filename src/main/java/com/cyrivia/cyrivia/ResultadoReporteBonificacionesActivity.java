/*
 * Shows a bonuses report as a table built in code. onCreate parses the JSON text from the intent's
 * "REGISTROS" extra, adds a bold header row, then walks the array at PARAMS → REGISTROS → DATA and
 * appends one row per element. Six string fields are read per record and reordered in the addData
 * call to match the header columns. A flag flipped after each record alternates the row
 * backgrounds. Any JSON error ends the loop with a logged trace and a generic error alert.
 */
package com.cyrivia.cyrivia;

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

import com.cyrivia.cyrivia.extras.Dialogs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultadoReporteBonificacionesActivity extends AppCompatActivity {
    /**
     * Holds the DATA array found by onCreate; it is assigned only once the whole PARAMS →
     * REGISTROS → DATA path resolves.
     */
    private JSONArray arrayobj;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultado_reporte_bonificaciones);

        // Set up before parsing, so the title and Up arrow show even when the extra is not valid
        // JSON.
        showToolbar(getResources().getString(R.string.title_toolbar_reportes_bonificaciones), true);
        String data = getIntent().getStringExtra("REGISTROS");

        try {
            JSONObject jsonRegistros = new JSONObject(data);
            // The header comes after parsing but before the nested lookup, so a missing PARAMS,
            // REGISTROS or DATA key leaves only the header row under the alert.
            addHeaders();
            arrayobj = jsonRegistros.getJSONObject("PARAMS").getJSONObject("REGISTROS")
                    .getJSONArray("DATA");
            // Starts false: the first row is white (colorTextWhite), the second light
            // (colorLightRow), and so on.
            boolean grisar = false;
            for (int i = 0; i < arrayobj.length(); i++) {

                // Each getString throws JSONException on a missing key, which skips that record
                // and all later ones.
                String fecha=arrayobj.getJSONObject(i).getString("FECHA");
                String hora=arrayobj.getJSONObject(i).getString("HORA");
                String usuario=arrayobj.getJSONObject(i).getString("USUARIO");
                String usuario_activo=arrayobj.getJSONObject(i).getString("USUARIO_ACTIVO");
                String serie=arrayobj.getJSONObject(i).getString("SERIE");
                String recarga=arrayobj.getJSONObject(i).getString("RECARGA");

                // The read order differs from the column order. serie moves ahead of usuario so
                // the values line up with the headers Fecha, Hora, Serie, Usuario Bonificado,
                // Usuario Activo, Bonificación de activación, and USUARIO fills the "Usuario
                // Bonificado" column.
                addData(fecha,hora, serie, usuario, usuario_activo, recarga, grisar);
                grisar = !grisar;

            }
        } catch (JSONException e) {
            // The user sees the table as far as it got, behind the unknown-error alert.
            e.printStackTrace();
            new Dialogs(this).Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
        }
    }

    /**
     * Makes the layout's Toolbar the action bar before getSupportActionBar is read. It hides the
     * default title in favour of the uppercased titleToolbar text and shows the Up arrow when nav
     * is true.
     */
    public void showToolbar(String titulo, boolean nav) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tvTitle = findViewById(R.id.titleToolbar);
        tvTitle.setText(titulo.toUpperCase());
        tvTitle.setTextSize(16);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(nav);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {

            // Up closes this screen; any other item goes to the superclass.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Header cell: centered, bold in use, and the text is not uppercased.
     */
    private TextView getTextViewHeader(String text, int color, int typeface, int bgcolor) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(10, 10, 10, 10);
        tv.setTypeface(Typeface.DEFAULT, typeface);
        tv.setBackgroundColor(bgcolor);
        tv.setLayoutParams(getLayoutParams());
        return tv;
    }

    /**
     * Left-aligned data cell; the text is uppercased, so "abc" shows as "ABC".
     */
    private TextView getTextView(String text, int color, int typeface, int bgcolor) {
        TextView tv = new TextView(this);
        tv.setText(text.toUpperCase());
        tv.setTextColor(color);
        tv.setPadding(10, 10, 10, 10);
        tv.setTypeface(Typeface.DEFAULT, typeface);
        tv.setBackgroundColor(bgcolor);
        tv.setLayoutParams(getLayoutParams());
        return tv;
    }

    /**
     * Right-aligned variant, used here only for the recarga column.
     */
    private TextView getTextViewMonto(String text, int color, int typeface, int bgcolor) {
        TextView tv = new TextView(this);
        tv.setText(text.toUpperCase());
        tv.setTextColor(color);
        tv.setGravity(Gravity.RIGHT);
        tv.setPadding(10, 10, 10, 10);
        tv.setTypeface(Typeface.DEFAULT, typeface);
        tv.setBackgroundColor(bgcolor);
        tv.setLayoutParams(getLayoutParams());
        return tv;
    }

    /**
     * A fresh instance on each call, so cells never share params: full width, with 2-pixel left
     * and bottom margins.
     */
    @NonNull
    private TableRow.LayoutParams getLayoutParams() {
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.setMargins(2, 0, 0, 2);
        return params;
    }

    @NonNull
    private TableLayout.LayoutParams getTblLayoutParams() {
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Column titles in the order addData fills its cells. This must be called before any addData
     * so the header is the table's first row.
     */
    public void addHeaders() {
        /** Create a TableRow dynamically **/
        TableLayout tl = findViewById(R.id.tableResultadosBonificaciones);

        TableRow tr = new TableRow(this);

        tr.setLayoutParams(getLayoutParams());


        /** Creating a TextView to add to the row **/
        tr.addView(getTextViewHeader("Fecha", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tr.addView(getTextViewHeader("Hora", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tr.addView(getTextViewHeader("Serie", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tr.addView(getTextViewHeader("Usuario Bonificado", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tr.addView(getTextViewHeader("Usuario Activo", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tr.addView(getTextViewHeader("Bonificación de activación", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        /** Add the TableRow to the TableLayout **/

        tl.addView(tr, getTblLayoutParams());
    }

    /**
     * Appends a row to tableResultadosBonificaciones. The first five cells are left-aligned and
     * the last is right-aligned, and grisar true selects the light background.
     */
    public void addData(String fecha,String hora, String serie, String usuario,String usuario_activo, String recarga, boolean grisar) {

        /** Create a TableRow dynamically **/
        TableLayout tl = findViewById(R.id.tableResultadosBonificaciones);

        TableRow tr = new TableRow(this);

        tr.setLayoutParams(getLayoutParams());

        // A colour resource id, turned into a colour by ContextCompat.getColor for each cell.
        int rowColor = (grisar) ? R.color.colorLightRow : R.color.colorTextWhite;

        tr.addView(getTextView(fecha, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tr.addView(getTextView(hora, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tr.addView(getTextView(serie, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tr.addView(getTextView(usuario, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tr.addView(getTextView(usuario_activo, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tr.addView(getTextViewMonto(recarga, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tl.addView(tr, getTblLayoutParams());
    }
}
