/*
 * Renders a report as a table of views built at runtime from a JSON string passed in the launching
 * Intent. onCreate picks the toolbar suffix and the summary start column from the REPORTE extra,
 * then parses REGISTROS. The HEADERS array becomes the first row. The SUMMARY object fills
 * arrSummaries. The DATA array adds one row per record, followed by a totals row built from
 * arrSummaries. Cells come from getTextViewHeaders or getTextViewData, and each gets its own
 * layout params from getLayoutParams. A JSONException ends in Alert, whose only button closes the
 * activity.
 */
package com.cyrivia.cyrivia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrivia.cyrivia.extras.Dialogs;

import java.text.DecimalFormat;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultReportesActivity extends AppCompatActivity {

    /**
     * Alert builds its dialog and reads its button text through this reference, which is the
     * activity itself.
     */
    private Context context = this;
    private Dialogs dialogos;
    private JSONArray arrayobj;
    private JSONArray arrHeaders;
    private DecimalFormat formatter;
    private String[] arrSummaries;
    /**
     * Index of the first summary cell that may hold an amount, set per report in onCreate. It
     * stays 0 for an unmatched REPORTE value, and then amounts start at index 2 with "Total" just
     * before them.
     */
    private int columnBegin = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_reportes);

        //INSTANCIAR DIALOGOS
        dialogos = new Dialogs(this);

        //INSTANCIAR DATOS DE TITULO Y TOOLBAR EN SET UP
        showToolbar(getResources().getString(R.string.title_toolbar_reportes), true);

        Intent intent = getIntent();

        String stringJSON = intent.getStringExtra("REGISTROS");
        String report = intent.getStringExtra("REPORTE");

        // Each case calls showToolbar again, replacing the base title set above with one that
        // carries the report name. An unmatched value keeps the base title.
        switch ( report ){

            case "0":
                showToolbar(getResources().getString(R.string.title_toolbar_reportes) + " - VENTA", true);
                columnBegin = 6;
            break;

            case "1":
                showToolbar(getResources().getString(R.string.title_toolbar_reportes) + " - MI FAMILIA", true);
                columnBegin = 4;
            break;

            case "2":
                showToolbar(getResources().getString(R.string.title_toolbar_reportes) + " - TRASPASOS ENVIADOS", true);
                columnBegin = 3;
            break;

            case "3":
                showToolbar(getResources().getString(R.string.title_toolbar_reportes) + " - ESTADO DE CUENTA", true);
                columnBegin = 8;
            break;

        }

        try {

            JSONObject jsonObject = new JSONObject(stringJSON);
            JSONObject jsonRegistros = jsonObject.getJSONObject("REGISTROS");

            arrHeaders = jsonObject.getJSONArray("HEADERS");
            String[] headers = new String[arrHeaders.length()];

            for(int i = 0; i < arrHeaders.length(); i++) {

                headers[i] = arrHeaders.getString(i);

            }

            // The header row is added before any data, so it stays first. If parsing fails later,
            // rows already added remain on screen behind the alert.
            addHeaders(headers);

            // Keys are handled in the order the iterator yields them. The DATA branch appends a
            // totals row from arrSummaries, which only the SUMMARY branch fills, so that row
            // depends on SUMMARY having been handled first.
            Iterator<String> iter = jsonRegistros.keys();

            while(iter.hasNext()){

                String dynamicKey = iter.next();

                if( dynamicKey.equals("SUMMARY") ){

                    // The summary's keys are walked in iterator order, and a key's position, not
                    // its name, decides which cell it fills.
                    JSONObject objSummary = new JSONObject(jsonRegistros.get(dynamicKey).toString());

                    Iterator<String> iterSumm = objSummary.keys();

                    // One cell per summary key, so the totals row has as many cells as SUMMARY has
                    // keys, whatever the number of headers.
                    arrSummaries = new String[ objSummary.length() ];

                    // Groups thousands and keeps two decimals using the default locale's
                    // separators. In an English locale "1234.5" becomes "1,234.50", shown as "$
                    // 1,234.50".
                    formatter = new DecimalFormat( "#,##0.00" );

                    int contador = 0;
                    // sum becomes 1 once "Total" has been placed. This places it only once and
                    // makes every later key an amount.
                    int sum = 0;

                    while( iterSumm.hasNext() ){

                        String dynamicKeySumm   = iterSumm.next();

                        //VALIDANDO EL NOMBRE DE LA CELDA EN LA CUAL IRA LA TABLE
                        if( contador > 1 ){

                            // Keys 0 and 1 are always blank. Later keys stay blank until
                            // columnBegin. At the first amount, the previous cell becomes "Total".
                            // Example with columnBegin 4 and six keys: ["", "", "", "Total", "$ a",
                            // "$ b"]. With columnBegin 0, "Total" lands at index 1. If there are
                            // fewer keys than columnBegin + 1, no "Total" appears.
                            if (contador < columnBegin && sum == 0) {

                               arrSummaries[contador] = "";

                            } else {

                                if (sum == 0) {

                                    arrSummaries[contador - 1] = "Total";
                                    sum = 1;

                                }

                                // A literal "0" is written directly. Any other value is parsed as
                                // a double and formatted.
                                if (objSummary.getString(dynamicKeySumm).equals("0")) {

                                    arrSummaries[contador] = "$ 0.00";

                                } else {

                                    String num = formatter.format( Double.parseDouble(objSummary.getString(dynamicKeySumm)));
                                    arrSummaries[contador] = "$ " + num;

                                }

                            }
                        }else{

                            arrSummaries[contador] = "";

                        }

                        contador++;

                    }

                }else if ( dynamicKey.equals("DATA") ){

                    arrayobj = jsonRegistros.getJSONArray("DATA");

                    // opColor toggles between 1 and 2 after each row, so backgrounds alternate
                    // white and light, starting with white.
                    int opColor = 1;
                    int rowColor = R.color.colorTextWhite;

                    for(int i=0; i < arrayobj.length(); i++){

                        String reportes = arrayobj.getString(i);

                        JSONObject objReportes = new JSONObject(reportes);

                        Iterator<String> iterReportes = objReportes.keys();

                        TableLayout tl = findViewById(R.id.tableResultados);

                        TableRow tr = new TableRow(this);
                        tr.setLayoutParams( getLayoutParams() );

                        while (iterReportes.hasNext()) {

                            String key = iterReportes.next();

                            // Cells follow the record's own key order, not the HEADERS order. Any
                            // value containing "$" counts as an amount and is right-aligned.
                            String cadena = arrayobj.getJSONObject(i).getString(key);

                            //validar numero

                            boolean validaNumeros = cadena.contains("$");
                            tr.addView(getTextViewData(cadena, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor), validaNumeros));

                        }

                        if(opColor == 1){

                            opColor     = 2;
                            rowColor    = R.color.colorLightRow;

                        }else{

                            opColor     = 1;
                            rowColor    = R.color.colorTextWhite;

                        }

                        tl.addView(tr, getTblLayoutParams());

                    }

                    // Appended once, after all data rows. It has white text on the primary color,
                    // and cells containing "$" are right-aligned.
                    TableLayout tl = findViewById(R.id.tableResultados);
                    TableRow tr = new TableRow(this);

                    tr.setLayoutParams( getLayoutParams() );

                    for( int i = 0; i < arrSummaries.length; i++ ){

                        if( arrSummaries[i].contains("$") ){

                            tr.addView(getTextViewData(arrSummaries[i], Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorPrimary), true));

                        }else{

                            tr.addView(getTextViewData(arrSummaries[i], Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorPrimary),false));

                        }

                    }

                    tl.addView(tr, getTblLayoutParams());

                }

            }

        }catch (JSONException e) {

            e.printStackTrace();
            Alert( getResources().getString( R.string.msn_alert_error ), getResources().getString( R.string.msn_alert_error_desconocido ) );

        }

    }

    /**
     * Sets the custom title TextView to the upper-cased title at size 16 and installs the toolbar
     * as the action bar with its built-in title hidden, so only the custom text shows. upButton
     * toggles the back arrow.
     */
    public void showToolbar( String title, boolean upButton ){

        Toolbar toolbar         = findViewById(R.id.toolbar);
        TextView textTitle      = findViewById( R.id.titleToolbar );

        textTitle.setText(title.toUpperCase());
        textTitle.setTextSize( 16 );
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);

    }

    /**
     * Header cells are centered horizontally and vertically. Data cells from getTextViewData are
     * not centered.
     */
    private TextView getTextViewHeaders(String text, int color, int typeface, int pBackgroundColor) {

        TextView tv = new TextView( this );

        tv.setText(text);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        tv.setPadding(10,10,10,10);
        tv.setTypeface(Typeface.DEFAULT, typeface);
        tv.setBackgroundColor(pBackgroundColor);
        tv.setLayoutParams(getLayoutParams());

        return tv;

    }

    /**
     * numeros right-aligns the text, which is used for amounts. Otherwise the default gravity
     * applies.
     */
    private TextView getTextViewData(String text, int color, int typeface, int pBackgroundColor, boolean numeros) {

        TextView tv = new TextView( this );

        tv.setText(text);
        tv.setTextColor(color);
        tv.setPadding(10,10,10,10);
        tv.setTypeface(Typeface.DEFAULT, typeface);
        tv.setBackgroundColor(pBackgroundColor);
        tv.setLayoutParams(getLayoutParams());

        if (numeros) {

            tv.setGravity(Gravity.RIGHT);

        }

        return tv;

    }

    /**
     * Returns a new object on every call, so each cell and row gets its own params. The 2-pixel
     * left and bottom margins leave gaps between adjacent cells.
     */
    @NonNull
    private TableRow.LayoutParams getLayoutParams() {

        TableRow.LayoutParams rowLayoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);

        rowLayoutParams.setMargins(2,0,0,2);

        return rowLayoutParams;

    }

    @NonNull
    private TableLayout.LayoutParams getTblLayoutParams() {

        return new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Builds a single bold, white-on-primary row with one cell per header, in array order.
     */
    public void addHeaders( String[] headers ){

        TableLayout tl = findViewById(R.id.tableResultados);
        TableRow tr = new TableRow(this);
        tr.setLayoutParams( getLayoutParams() );

        for( int i = 0; i < headers.length; i++ ){

            tr.addView(getTextViewHeaders(headers[i],Color.WHITE, Typeface.BOLD, getResources().getColor( R.color.colorPrimary )));

        }

        tl.addView(tr, getTblLayoutParams());

    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside. Its only button, labeled from
     * resources, finishes the activity, so the error dialog always leaves this screen.
     */
    public void Alert ( String title, String message ) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.setTitle( title );
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getResources().getString( R.string.msn_dialog_ok ),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        finish();

                    }
                });

        alertDialog.show();

    }

}
