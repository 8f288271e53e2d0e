/*
 * Shows an inventory report as a table built in code. onCreate parses the JSON text from the
 * intent's "REGISTROS" extra, adds a bold header row, and appends one row per element of the
 * top-level "REGISTROS" array. Each record's six string fields are passed to addData in header
 * order, with a flag flipped after every record to alternate row colours. A JSON error stops the
 * loop, logs the trace and shows a generic error alert. The toolbar's Up arrow closes the screen.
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

public class ResultadoReporteInventarioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultado_reporte_inventario);

        // Runs before parsing, so the toolbar is in place even if the alert follows.
        showToolbar(getResources().getString(R.string.title_toolbar_reportes_inventario), true);
        String data = getIntent().getStringExtra("REGISTROS");

        try {
            JSONObject jsonRegistros = new JSONObject(data);
            // Added after the text parses but before the array lookup, so a missing "REGISTROS"
            // key leaves only the header.
            addHeaders();
            JSONArray arrayobj = jsonRegistros.getJSONArray("REGISTROS");
            // false first: the rows go white, light, white and so on.
            boolean grisar = false;
            for (int i = 0; i < arrayobj.length(); i++) {

                // Field order here matches the header columns. A missing key throws JSONException
                // and ends the loop, keeping earlier rows.
                addData(arrayobj.getJSONObject(i).getString("CREACION"),
                        arrayobj.getJSONObject(i).getString("MOVIMIENTO"),
                        arrayobj.getJSONObject(i).getString("PRODUCTO"),
                        arrayobj.getJSONObject(i).getString("ICCID"),
                        arrayobj.getJSONObject(i).getString("NUMERO"),
                        arrayobj.getJSONObject(i).getString("USUARIO"), grisar);
                grisar = !grisar;

            }
        } catch (JSONException e) {
            // The rows read so far stay behind the unknown-error alert.
            e.printStackTrace();
            new Dialogs(this).Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
        }
    }

    /**
     * Turns the layout's Toolbar into the action bar, then hides its own title behind the
     * uppercased titleToolbar text. nav enables the Up arrow.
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

            // Up finishes the activity; other items go to the superclass.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Centered header cell; text such as "Iccid" is shown as given, while data cells are
     * uppercased.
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
     * Left-aligned, uppercased data cell; every column of this report uses it.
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
     * New params per call: MATCH_PARENT width, with 2-pixel margins on the left and bottom.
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
     * Titles follow the argument order of addData and must be added before any data row.
     */
    public void addHeaders() {
        /** Create a TableRow dynamically **/
        TableLayout tl = findViewById(R.id.tableResultadosInventario);

        TableRow tr = new TableRow(this);

        tr.setLayoutParams(getLayoutParams());


        /** Creating a TextView to add to the row **/
        tr.addView(getTextViewHeader("Fecha creación", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tr.addView(getTextViewHeader("Fecha movimiento", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tr.addView(getTextViewHeader("Producto", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tr.addView(getTextViewHeader("Iccid", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tr.addView(getTextViewHeader("Número", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tr.addView(getTextViewHeader("Usuario", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        /** Add the TableRow to the TableLayout **/

        tl.addView(tr, getTblLayoutParams());
    }

    /**
     * Appends one row to tableResultadosInventario, with values expected in header order. grisar
     * true gives the light background.
     */
    public void addData(String creacion, String movimiento, String producto, String iccid, String numero,
                        String usuario, boolean grisar) {

        /** Create a TableRow dynamically **/
        TableLayout tl = findViewById(R.id.tableResultadosInventario);

        TableRow tr = new TableRow(this);

        tr.setLayoutParams(getLayoutParams());

        // A colour resource id, resolved by ContextCompat.getColor for each cell.
        int rowColor = (grisar) ? R.color.colorLightRow : R.color.colorTextWhite;

        tr.addView(getTextView(creacion, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tr.addView(getTextView(movimiento, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tr.addView(getTextView(producto, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tr.addView(getTextView(iccid, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tr.addView(getTextView(numero, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tr.addView(getTextView(usuario, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tl.addView(tr, getTblLayoutParams());
    }
}
