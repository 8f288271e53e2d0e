/*
 * Shows a table of user records passed in as a JSON string under the "REGISTROS" intent extra.
 * onCreate sets up the toolbar, parses the extra and adds one bold header row. It then walks the
 * "REGISTROS" array and calls addData once per element, flipping a flag after each call so row
 * backgrounds alternate. addHeaders and addData each look up the same TableLayout and append a
 * row, so the header row must be added before the data loop to sit on top. A JSON error stops the
 * loop and shows a generic error dialog, and any rows already added stay on screen.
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

public class ResultadoReporteUsuariosActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultado_reporte_usuarios);

        showToolbar(getResources().getString(R.string.title_toolbar_reportes_usuarios), true);

        // The extra is a JSON object whose "REGISTROS" key holds the array, so the same key name
        // is used for the extra and for the inner array.
        String registros = getIntent().getStringExtra("REGISTROS");

        try {
            JSONObject obj = new JSONObject(registros);

            // Headers are added before the array is read, so if the "REGISTROS" key is missing the
            // header row is still shown behind the error dialog.
            addHeaders();

            JSONArray usuarios = obj.getJSONArray("REGISTROS");

            String nombre = "";
            String geopos = "";
            String codigo = "";
            String porcentajeActivacion = "";
            String porcentajeTelcel = "";
            String porcentajeMultimarcas = "";
            String recargasHora = "";
            String recargasDia = "";
            String horarioInicio = "";
            String horarioFin = "";

            // Starting at false gives the first data row the colorTextWhite background. Toggling
            // after each row gives rows 0, 2 and 4 that color and rows 1, 3 and 5 colorLightRow.
            boolean color_line = false;

            for (int i = 0; i < usuarios.length(); i++) {
                // Each getString throws JSONException if its key is absent, which aborts the whole
                // loop. getString also turns non-string values such as numbers into text.
                nombre = usuarios.getJSONObject(i).getString("NOMBRE");
                codigo = usuarios.getJSONObject(i).getString("CODIGO");
                geopos = usuarios.getJSONObject(i).getString("GEOPOSICION");
                recargasHora = usuarios.getJSONObject(i).getString("RECARGAS_HORA");
                recargasDia = usuarios.getJSONObject(i).getString("RECARGAS_DIA");
                horarioInicio = usuarios.getJSONObject(i).getString("HORARIO_INICIO");
                horarioFin = usuarios.getJSONObject(i).getString("HORARIO_FIN");
                porcentajeActivacion = usuarios.getJSONObject(i).getString("PORCENTAJE_ACTIVACION");
                porcentajeTelcel = usuarios.getJSONObject(i).getString("PORCENTAJE_TELCEL");
                porcentajeMultimarcas = usuarios.getJSONObject(i).getString("PORCENTAJE_MULTIMARCA");

                // The arguments follow addData's parameter order, not the column order. The
                // geoposition is passed third but is placed in the last column.
                addData(nombre, codigo, geopos, recargasHora, recargasDia, horarioInicio, horarioFin, porcentajeActivacion, porcentajeTelcel, porcentajeMultimarcas, color_line);
                color_line = !color_line;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // The dialog uses only string resources, so the user sees a generic message whatever
            // key or value failed.
            new Dialogs(this).Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
        }

    }/*FIN FUNCION ONCREATE*/

    /**
     * The layout's own title TextView carries the upper-cased title, and the built-in action bar
     * title is hidden so it does not appear twice. upButton shows the back arrow that
     * onOptionsItemSelected handles.
     */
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

        // The up arrow finishes this activity, so the user returns to the screen below it instead
        // of a fixed parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Header cells are centered and keep their text as given, while data cells from getTextView
     * use default alignment and are upper-cased.
     */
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

    /**
     * The parameter holds the cell value and not a column name. Calling toUpperCase on it means a
     * null value would throw here.
     */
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

    /**
     * The column order here must match the order in which addData adds cells: name, code, hourly,
     * daily, start, end, the three percentages, then geoposition.
     */
    public void addHeaders(){
        TableLayout tl = findViewById(R.id.tableResultadosUsuarios);
        TableRow tr = new TableRow(this);
        tr.setLayoutParams(getLayoutParams());

        tr.addView(getTextViewHeader("Usuario", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));
        tr.addView(getTextViewHeader("Número", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));
        tr.addView(getTextViewHeader("Recargas hora", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));
        tr.addView(getTextViewHeader("Recargas día", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));
        tr.addView(getTextViewHeader("Horario inicio", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));
        tr.addView(getTextViewHeader("Horario fin", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));
        tr.addView(getTextViewHeader("Porcenjate activacion", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));
        tr.addView(getTextViewHeader("Porcenjate telcel", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));
        tr.addView(getTextViewHeader("Porcenjate multimarcas", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));
        tr.addView(getTextViewHeader("Geoposición", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tl.addView(tr, getTblLayoutParams());
    }

    public void addData(String nombre, String codigo, String geoposicion, String recargasHora, String recargasDia, String horarioInicio, String horarioFin, String porcentajeActivacion, String porcentajeTelcel, String porcentajeMultimarcas, boolean color_line){
        TableLayout tl = findViewById(R.id.tableResultadosUsuarios);
        TableRow tr = new TableRow(this);
        tr.setLayoutParams(getLayoutParams());

        // This holds a color resource id, not a color value, and each cell resolves it with
        // ContextCompat.getColor.
        int colorIndividual = 0;

        /*IF PARA CAMBIAR EL COLOR DE FONDO A CADA LINEA*/
        if(!color_line){
            colorIndividual = R.color.colorTextWhite;
        } else {
            colorIndividual = R.color.colorLightRow;
        }

        tr.addView(getTextView(nombre, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, colorIndividual)));
        tr.addView(getTextView(codigo, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, colorIndividual)));
        tr.addView(getTextView(recargasHora, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, colorIndividual)));
        tr.addView(getTextView(recargasDia, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, colorIndividual)));
        tr.addView(getTextView(horarioInicio, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, colorIndividual)));
        tr.addView(getTextView(horarioFin, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, colorIndividual)));
        tr.addView(getTextView(porcentajeActivacion, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, colorIndividual)));
        tr.addView(getTextView(porcentajeTelcel, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, colorIndividual)));
        tr.addView(getTextView(porcentajeMultimarcas, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, colorIndividual)));
        tr.addView(getTextView(geoposicion, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, colorIndividual)));

        // The new row is appended after the existing rows, so rows appear in the array's order
        // beneath the header.
        tl.addView(tr, getTblLayoutParams());
    }

}/*FIN ACTIVITY*/
