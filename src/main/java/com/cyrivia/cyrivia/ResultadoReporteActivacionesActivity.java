/*
 * Shows an activations report as a table built in code. onCreate parses the JSON text passed in
 * the launching intent's "REGISTROS" extra, adds one bold header row, then adds one row per
 * element of its "REGISTROS" array. Each record's six string fields go to addData in header-column
 * order, and a flag flipped after every record alternates the row backgrounds. A JSON error ends
 * the loop, logs the trace and shows a generic error alert. The toolbar's Up arrow closes the
 * screen.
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

public class ResultadoReporteActivacionesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultado_reporte_activaciones);

        // The toolbar is set up before parsing, so the title and Up arrow appear even when the
        // data fails to parse.
        showToolbar(getResources().getString(R.string.title_toolbar_reportes_activaciones), true);
        String data = getIntent().getStringExtra("REGISTROS");

        Dialogs dialog = new Dialogs(ResultadoReporteActivacionesActivity.this);
        try {
            // The header row is added only after the text parses, so unparsable input leaves an
            // empty table under the alert. A missing "REGISTROS" key or field throws after the
            // header and any earlier rows are already on screen.
            JSONObject jsonRegistros = new JSONObject(data);
            addHeaders();
            JSONArray arrayobj = jsonRegistros.getJSONArray("REGISTROS");
            // Starts false, so the first record gets the colorTextWhite background; three records
            // give white, light, white.
            boolean grisar = false;
            for (int i = 0; i < arrayobj.length(); i++) {
                // getString throws JSONException for a missing key, which skips the remaining
                // records; rows already added stay in the table.
                addData(arrayobj.getJSONObject(i).getString("CREACION"),
                        arrayobj.getJSONObject(i).getString("ACTIVADO"),
                        arrayobj.getJSONObject(i).getString("USUARIO"),
                        arrayobj.getJSONObject(i).getString("PRODUCTO"),
                        arrayobj.getJSONObject(i).getString("NUMERO"),
                        arrayobj.getJSONObject(i).getString("ICCID"), grisar);
                grisar = !grisar;

            }
        } catch (JSONException e) {
            e.printStackTrace();
            dialog.Alert(getResources().getString(R.string.msn_alert_error),
                    getResources().getString(R.string.msn_alert_error_desconocido));
        }
    }

    /**
     * Installs the layout's Toolbar as the action bar and hides its built-in title, so only the
     * uppercased text in titleToolbar shows. nav turns on the Up arrow that onOptionsItemSelected
     * handles. getSupportActionBar is read only after setSupportActionBar supplies the bar it
     * returns.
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

            // The Up arrow just finishes this activity; other items fall through to the
            // superclass.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Header cell: the text is kept as given rather than uppercased, and it is centered, unlike
     * the data cells.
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
     * Left-aligned data cell whose text is uppercased, so "abc" shows as "ABC".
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
     * Same as getTextView but right-aligned; addData uses it for the last four columns, usuario
     * through iccid.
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
     * Returns a new params object on each call, so every cell owns its own instance: MATCH_PARENT
     * width, with 2-pixel margins on the left and bottom only.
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
     * Appends the six column titles in the order addData fills its cells. It must run before the
     * first addData call so the titles sit on top.
     */
    public void addHeaders() {
        /** Create a TableRow dynamically **/
        TableLayout tl = findViewById(R.id.tableResultadosActivaciones);

        TableRow tr = new TableRow(this);

        tr.setLayoutParams(getLayoutParams());


        /** Creating a TextView to add to the row **/
        tr.addView(getTextViewHeader("Fecha creación", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tr.addView(getTextViewHeader("Fecha activación", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tr.addView(getTextViewHeader("Usuario", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tr.addView(getTextViewHeader("Producto", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tr.addView(getTextViewHeader("Número", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tr.addView(getTextViewHeader("ICCID", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        /** Add the TableRow to the TableLayout **/

        tl.addView(tr, getTblLayoutParams());
    }

    /**
     * Appends one row to the same tableResultadosActivaciones table. The six strings must come in
     * header order, and grisar picks the light row colour when true and white when false.
     */
    public void addData(String creacion, String activacion, String usuario, String producto, String numero,
                        String iccid, boolean grisar) {

        /** Create a TableRow dynamically **/
        TableLayout tl = findViewById(R.id.tableResultadosActivaciones);

        TableRow tr = new TableRow(this);

        tr.setLayoutParams(getLayoutParams());

        // Holds a colour resource id, not a colour value; ContextCompat.getColor resolves it for
        // each cell.
        int rowColor = (grisar) ? R.color.colorLightRow : R.color.colorTextWhite;

        tr.addView(getTextView(creacion, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tr.addView(getTextView(activacion, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tr.addView(getTextViewMonto(usuario, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tr.addView(getTextViewMonto(producto, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tr.addView(getTextViewMonto(numero, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tr.addView(getTextViewMonto(iccid, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tl.addView(tr, getTblLayoutParams());
    }
}
