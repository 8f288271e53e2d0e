/*
 * Shows an account statement table from the JSON in the REGISTROS extra of the launching Intent.
 * onCreate adds a fixed eleven-column header row and reads the summary totals and the opening and
 * closing balances. It then adds one row per DATA record through addData, carrying a running
 * balance, and ends with a totals row. getTextViewHeaders and getTextViewData build the cells, and
 * getLayoutParams gives each one its own layout. A JSON or runtime error while building shows
 * Alert, whose button closes the activity.
 */
package com.cyrivia.cyrivia;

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
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultReportesEdoCtaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_reportes_edo_cta);
        showToolbar(getResources().getString(R.string.title_toolbar_reportes) + " - ESTADO DE CUENTA", true);

        Intent intent = getIntent();
        String stringJSON = intent.getStringExtra("REGISTROS");

        try {

            // Added inside the try and before any parsing, so the header row is on screen even
            // when the data fails to load.
            addHeaders();
            // Two decimals with grouping in the default locale's separators. In an English locale
            // 2500 becomes "2,500.00".
            DecimalFormat formatter = new DecimalFormat("#,##0.00");

            // Expected shape: {"SALDO_INICIAL", "SALDO_FINAL", "REGISTROS":{"SUMMARY":{"RETIRO",
            // "DEPOSITO"}, "DATA":[...]}}. Gson pulls out the nested objects, which are then
            // re-read with org.json. Gson's parse errors, a missing REGISTROS and an amount that is
            // not a number end in the catch below, as org.json's errors do.
            JsonElement jdata           = new JsonParser().parse( stringJSON );
            JsonElement jdataRegistros  = jdata.getAsJsonObject().get("REGISTROS");
            JsonElement jdataSummary    = jdata.getAsJsonObject().get("REGISTROS").getAsJsonObject().get("SUMMARY");
            JSONObject jReg             = new JSONObject( String.valueOf( jdataRegistros ) );
            JSONObject jSummary         = new JSONObject( String.valueOf( jdataSummary ) );
            String strRetiro            = jSummary.getString("RETIRO");
            String strDeposito          = jSummary.getString("DEPOSITO");
            // These summary totals are shown only in the final row. They are not checked against
            // the sum of the records.
            double retiro               = Double.parseDouble( strRetiro   );
            double deposito             = Double.parseDouble( strDeposito );
            String sRetiro              = "$ " + formatter.format( retiro   );
            String sDeposito            = "$ " + formatter.format( deposito );

            // The raw string is parsed a second time with org.json to read the two balances. Each
            // must parse as a number, or the catch below runs.
            JSONObject obj              = new JSONObject( stringJSON );
            double saldoInicial         = Double.parseDouble( obj.getString("SALDO_INICIAL") );
            double saldoFinal           = Double.parseDouble( obj.getString("SALDO_FINAL") );
            // The running balance starts from the opening balance and is updated once per record,
            // in array order.
            double reg                  = saldoInicial;
            boolean tipo                = false;

            JSONArray arrayobj = jReg.getJSONArray("DATA");

            for( int i=0; i < arrayobj.length(); i++ ){

                // Every record must carry all ten keys read below. A missing one throws
                // JSONException, and the table stops at the rows already added.
                String fecha        = arrayobj.getJSONObject(i).getString("FECHA");
                String hora         = arrayobj.getJSONObject(i).getString("HORA");
                String user         = arrayobj.getJSONObject(i).getString("USER");
                String documento    = arrayobj.getJSONObject(i).getString("DOCUMENTO");
                String folio        = arrayobj.getJSONObject(i).getString("FOLIO");
                String origen       = arrayobj.getJSONObject(i).getString("ORIGEN");
                String destino,strSaldo;

                destino     = arrayobj.getJSONObject(i).getString("DESTINO");

                String motivo       = arrayobj.getJSONObject(i).getString("MOTIVO");
                String retiros      = arrayobj.getJSONObject(i).getString("RETIRO");
                String depositos    = arrayobj.getJSONObject(i).getString("DEPOSITO");
                double saldo        = Double.parseDouble( arrayobj.getJSONObject(i).getString("DEPOSITO") );

                // Each record moves the balance by deposit minus withdrawal. With SALDO_INICIAL
                // 100, a record with DEPOSITO 50 and RETIRO 20 gives 130, shown as "$ 130.00", and
                // the next record starts from 130.
                reg                 += saldo - Double.parseDouble( arrayobj.getJSONObject(i).getString("RETIRO") );
                strSaldo            = "$ " + formatter.format( reg );

                addData( fecha, hora, user, documento, folio, origen, destino, motivo, retiros, depositos, strSaldo, tipo );

                // Flipped after each row so addData alternates white and light backgrounds. It
                // begins with white because tipo starts false.
                tipo = !tipo;

            }

            TableLayout tl = findViewById(R.id.tableResultadosEdoCta);
            TableRow tr     = new TableRow(this);
            String sSaldo;

            tr.setLayoutParams( getLayoutParams() );
            // The totals row shows SALDO_FINAL from the payload, not the running balance reg
            // computed in the loop.
            sSaldo          = "$ " + formatter.format( saldoFinal );

            // Seven blank cells plus "Total" and three amounts make eleven cells. This puts
            // "Total" under Motivo and the amounts under Retiro, Desposito and Saldo in the header
            // row.
            for( int a=0; a < 7; a++ ){

                tr.addView(getTextViewData("", Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorHeaderTable), false));

            }

            tr.addView(getTextViewData( "Total", Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorHeaderTable), false));
            tr.addView(getTextViewData( sRetiro, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorHeaderTable), true));
            tr.addView(getTextViewData( sDeposito, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorHeaderTable), true));
            tr.addView(getTextViewData( sSaldo, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorHeaderTable), true));

            tl.addView(tr, getTblLayoutParams());

        }  catch (JSONException | RuntimeException e) {

            e.printStackTrace();
            Alert( getResources().getString( R.string.msn_alert_error ), getResources().getString( R.string.msn_alert_error_desconocido ) );

        }

    }

    /**
     * Fills the custom title TextView with the upper-cased title at size 16 and makes the toolbar
     * the action bar with its own title hidden. upButton controls whether the back arrow appears.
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
     * The up button enabled by showToolbar arrives as android.R.id.home and closes this screen.
     * Other items get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }

    }

    /**
     * Header cells are centered both ways. Data cells are only right-aligned, and only when they
     * hold amounts.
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
     * numeros switches the text to right alignment so amount columns line up. Otherwise the
     * default gravity is kept.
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
     * A new object is returned per call, so no two views share params. The 2-pixel left and bottom
     * margins leave a gap between neighbouring cells.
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
     * The eleven header labels are fixed here. addData and the totals row in onCreate must add
     * cells in this same order and number.
     */
    public void addHeaders(){

        TableLayout tl  = findViewById(R.id.tableResultadosEdoCta);
        TableRow tr     = new TableRow(this);

        tr.setLayoutParams( getLayoutParams() );
        tr.addView(getTextViewHeaders("Fecha", Color.WHITE, Typeface.BOLD, getResources().getColor( R.color.colorHeaderTable )));
        tr.addView(getTextViewHeaders("Hora", Color.WHITE, Typeface.BOLD, getResources().getColor( R.color.colorHeaderTable )));
        tr.addView(getTextViewHeaders("Usuario", Color.WHITE, Typeface.BOLD, getResources().getColor( R.color.colorHeaderTable )));
        tr.addView(getTextViewHeaders("Documento", Color.WHITE, Typeface.BOLD, getResources().getColor( R.color.colorHeaderTable )));
        tr.addView(getTextViewHeaders("Folio", Color.WHITE, Typeface.BOLD, getResources().getColor( R.color.colorHeaderTable )));
        tr.addView(getTextViewHeaders("Origen", Color.WHITE, Typeface.BOLD, getResources().getColor( R.color.colorHeaderTable )));
        tr.addView(getTextViewHeaders("Destino", Color.WHITE, Typeface.BOLD, getResources().getColor( R.color.colorHeaderTable )));
        tr.addView(getTextViewHeaders("Motivo", Color.WHITE, Typeface.BOLD, getResources().getColor( R.color.colorHeaderTable )));
        tr.addView(getTextViewHeaders("Retiro", Color.WHITE, Typeface.BOLD, getResources().getColor( R.color.colorHeaderTable )));
        tr.addView(getTextViewHeaders("Desposito", Color.WHITE, Typeface.BOLD, getResources().getColor( R.color.colorHeaderTable )));
        tr.addView(getTextViewHeaders("Saldo", Color.WHITE, Typeface.BOLD, getResources().getColor( R.color.colorHeaderTable )));

        tl.addView(tr, getTblLayoutParams());

    }

    /**
     * Builds one statement row in header order. tipo picks the background: false gives white, true
     * gives the light row color.
     */
    public void addData( String fecha, String hora, String user, String documento, String folio, String origen, String destino, String motivo, String retiro, String deposito, String total, boolean tipo ){

        TableLayout tl  = findViewById(R.id.tableResultadosEdoCta);
        TableRow tr     = new TableRow(this);
        int rowColor;

        tr.setLayoutParams( getLayoutParams() );

        if ( !tipo ) {

            rowColor = R.color.colorTextWhite;

        } else {

            rowColor = R.color.colorLightRow;

        }

        tr.addView(getTextViewData( fecha, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor), false));
        tr.addView(getTextViewData( hora, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor), false));
        tr.addView(getTextViewData(user, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor), false));
        tr.addView(getTextViewData(documento, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor), false));
        tr.addView(getTextViewData(folio, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor), false));
        tr.addView(getTextViewData(origen, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor), false));
        tr.addView(getTextViewData(destino, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor), false));
        tr.addView(getTextViewData(motivo, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor), false));
        // Withdrawal and deposit are shown as received with only "$ " in front, unformatted. For
        // example, "1500" appears as "$ 1500", unlike the formatted balance in the last column.
        tr.addView(getTextViewData( "$ " + retiro, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor), true));
        tr.addView(getTextViewData( "$ " + deposito, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor), true));
        tr.addView(getTextViewData(total, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor), true));

        tl.addView(tr, getTblLayoutParams());

    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside. Its single button finishes the
     * activity, so an error always ends on leaving this screen.
     */
    public void Alert ( String title, String message ) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.setTitle( title );
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString( R.string.msn_dialog_ok ),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        finish();

                    }
                });

        alertDialog.show();

    }

}
