/*
 * Lists the signed-in user's transfers in a table built at runtime. onCreate sets up the toolbar
 * and, when a network is available, shows a progress dialog and calls consultaTraspasos. That
 * method reads the stored login values and sends an asynchronous request. On success, each record
 * passes through addHeaders and addData, which append rows to the table. The request callback is
 * the only place that hides the progress dialog, and error replies go through the Dialogs helper,
 * where a session-expiry code leads to logout; the add icon opens the transfer form and closes
 * this screen.
 */
package com.cyrivia.cyrivia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrivia.cyrivia.extras.AlertCallback;
import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResultTraspasosActivity extends AppCompatActivity {

    /**
     * Placeholder text shown instead of the table when the reply has no rows to draw, and hidden
     * once the header is added.
     */
    private TextView tv_traspasos_vacio;

    private Context context = this;

    private Dialogs dialogos;

    private String success,mensaje;

    /**
     * Reused for two lists: the transfer records on success, or the error/notice entries when the
     * reply reports a failure.
     */
    private JSONArray arrayobj;

    /**
     * Created only on a successful reply. The pattern "#,##0.00" always gives two decimals, so
     * 1234.5 becomes "1,234.50" in a locale that groups with commas.
     */
    private DecimalFormat formatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_traspasos);

        ImageView icoAddTraspaso;
        String title = getResources().getString(R.string.title_toolbar_traspasos);
        showToolbar(title, true);

        dialogos = new Dialogs(this);

        icoAddTraspaso = findViewById(R.id.icoImgAdd);
        tv_traspasos_vacio = findViewById(R.id.tvVacioTraspasos);


        // Without a network no request is sent and no progress dialog appears, so the table stays
        // empty; the message string is handed to Funciones with the check.
        boolean conectado = Funciones.isNetworkAvailable(context, getResources().getString(R.string.msn_not_conexion));
        if (conectado) {
            dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_obtener_traspasos));
            consultaTraspasos();
        }

        icoAddTraspaso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAddTraspaso();
            }
        });
    }

    /**
     * The user id and timestamp come from the "datosLogin" preferences and default to empty
     * strings if absent; the first argument of the call is a fixed string literal. enqueue returns
     * at once, and the callbacks below run when the reply or failure arrives.
     */
    public void consultaTraspasos() {

        SharedPreferences pref = getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        String usuarioID = pref.getString("usuarioID", "");
        String fecha_hora = pref.getString("fechaHora", "");

        RestApiAdapter restAdapter = new RestApiAdapter();

        Call<JsonObject> traspasosCall = restAdapter.getClientService().listadoTraspasos("TELCEL", usuarioID, fecha_hora);

        traspasosCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {

                    try {
                        JsonElement jsonElement = response.body();

                        // Converts the Gson body to org.json through its text form; a null body
                        // becomes the text "null", which fails to parse and falls into the
                        // JSONException handler.
                        JSONObject objData = new JSONObject(String.valueOf(jsonElement));

                        success = objData.getString("success");

                        if ("true".equals(success)) {
                            formatter = new DecimalFormat("#,##0.00");
                            JsonElement returns = jsonElement.getAsJsonObject().get("RETURN");
                            JsonElement params = returns.getAsJsonObject().get("PARAMS");
                            JSONObject objDatas = new JSONObject(String.valueOf(params));
                            String cont_registros = objDatas.getString("CONT_REGISTROS");

                            // Rows are drawn only when the count text is exactly "1"; any other
                            // value, including "0", shows the empty-list message instead.
                            if (cont_registros.equals("1")) {

                                addHeaders();
                                tv_traspasos_vacio.setVisibility(View.GONE);

                                arrayobj = objDatas.getJSONArray("REGISTROS");
                                // The first row gets colorTextWhite, the second colorLightRow, and
                                // so on, because the flag flips after each addData call.
                                boolean alt = false;

                                for (int i = 0; i < arrayobj.length(); i++) {

                                    float desc_servidor;
                                    // The discount text "null" counts as zero, so the total then
                                    // equals the amount alone.
                                    if ("null".equals(arrayobj.getJSONObject(i).getString("DESCUENTO_TELCEL"))){
                                        desc_servidor = 0;
                                    }else{
                                        desc_servidor =  Float.parseFloat(arrayobj.getJSONObject(i).getString("DESCUENTO_TELCEL"));
                                    }

                                    String destino = arrayobj.getJSONObject(i).getString("DESTINO");
                                    String monto = "$ "+ formatter.format(Double.parseDouble(arrayobj.getJSONObject(i).getString("MONTO")));

                                    // The total adds the discount to the amount: MONTO "100" and
                                    // DESCUENTO_TELCEL "5.5" give "$ 100.00", "$ 5.50" and "$
                                    // 105.50" for the three money columns.
                                    String total = "$ "+ formatter.format(Float.parseFloat(arrayobj.getJSONObject(i).getString("MONTO")) + desc_servidor);
                                    String descuento_telcel = "$ "+ formatter.format(desc_servidor);
                                    if(descuento_telcel.equals("null%")){
                                        descuento_telcel = "0%";
                                    }

                                    // Alternate the background colour of consecutive rows
                                    addData(destino,monto, descuento_telcel, total,alt);
                                    alt = !alt;
                                }
                            } else {
                                tv_traspasos_vacio.setText(getResources().getString(R.string.msn_alert_error_sin_traspasos));
                                tv_traspasos_vacio.setVisibility(View.VISIBLE);
                            }
                        } else {

                            // With success not "true", a reply lacking MSGS gets only the generic
                            // unknown-error alert.
                            if (!objData.has("MSGS")){

                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            }else{
                                JsonElement msgs = jsonElement.getAsJsonObject().get("MSGS");
                                JSONObject objMsgs = new JSONObject(String.valueOf(msgs));
                                String cod_validacion = "";

                                // ERRORES is used unless it is missing or JSON null, in which case
                                // AVISOS is read; if AVISOS is also missing, getJSONArray throws
                                // and the catch block shows the generic alert.
                                if(!objMsgs.isNull("ERRORES")) {
                                    arrayobj = objMsgs.getJSONArray("ERRORES");
                                }else{
                                    arrayobj = objMsgs.getJSONArray("AVISOS");
                                }

                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                // Each entry overwrites the last, so only the final message and
                                // code are used. With an empty array the generic message and an
                                // empty code remain, which leads to a plain alert.
                                for (int i = 0; i < arrayobj.length(); i++) {
                                    mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                    cod_validacion = arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                // Only the session-expiry code attaches a callback, which logs the
                                // user out once the alert is acknowledged.
                                if(cod_validacion.equals(getResources().getString(R.string.code_response_sesion_expira))){
                                    dialogos.alertCallback(getResources().getString(R.string.msn_alert_error), mensaje, new AlertCallback() {
                                        @Override
                                        public void callback() {
                                            Funciones.cerrarSesion(context);
                                        }
                                    });
                                }else {
                                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), mensaje);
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
                // Reached on every path through onResponse, including after the catch block, so
                // the dialog opened in onCreate is dismissed.
                dialogos.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });
    }

    /**
     * Header cells are centred. All four cell factories upper-case their text and pad 10 px on
     * each side; they differ in gravity and layout parameters.
     */
    private TextView getTextViewHeader(String title, int text_color, int type, int bg_color) {
        TextView tv = new TextView(this);
        tv.setText(title.toUpperCase());
        tv.setTextColor(text_color);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(10, 10, 10, 10);
        tv.setTypeface(Typeface.DEFAULT, type);
        tv.setBackgroundColor(bg_color);
        tv.setLayoutParams(getLayoutParams());
        return tv;
    }

    /**
     * Right-aligned cells, used for the three money columns.
     */
    private TextView getTextViewData(String title, int text_color, int type, int bg_color) {
        TextView tv = new TextView(this);
        tv.setText(title.toUpperCase());
        tv.setTextColor(text_color);
        tv.setGravity(Gravity.RIGHT);
        tv.setPadding(10, 10, 10, 10);
        tv.setTypeface(Typeface.DEFAULT, type);
        tv.setBackgroundColor(bg_color);
        tv.setLayoutParams(getLayoutParams());
        return tv;
    }

    /**
     * Like getTextViewData, but it uses TableLayout parameters instead of the shared row
     * parameters, so it gets no margins.
     */
    private TextView getTextViewDataMonto(String title, int text_color, int type, int bg_color) {
        TextView tv = new TextView(this);
        tv.setText(title.toUpperCase());
        tv.setTextColor(text_color);
        tv.setGravity(Gravity.RIGHT);
        tv.setPadding(10, 10, 10, 10);
        tv.setTypeface(Typeface.DEFAULT, type);
        tv.setBackgroundColor(bg_color);
        tv.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        return tv;
    }

    /**
     * Destination cells keep the default gravity, so their text starts at the left.
     */
    private TextView getTextViewDataDestino(String title, int text_color, int type, int bg_color) {
        TextView tv = new TextView(this);
        tv.setText(title.toUpperCase());
        tv.setTextColor(text_color);
        tv.setPadding(10, 10, 10, 10);
        tv.setTypeface(Typeface.DEFAULT, type);
        tv.setBackgroundColor(bg_color);
        tv.setLayoutParams(getLayoutParams());
        return tv;
    }

    @NonNull
    private TableRow.LayoutParams getLayoutParams() {
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.setMargins(2, 0, 0, 2);
        return params;
    }

    @NonNull
    private TableLayout.LayoutParams getTblLayoutParams() {
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Adds the four-column header row just before the data rows on a successful load; the column
     * order here must match the cell order in addData.
     */
    public void addHeaders() {
        TableLayout tl = findViewById(R.id.tableTraspasos);

        TableRow tbrow0 = new TableRow(this);
        tbrow0.setLayoutParams(getLayoutParams());

        tbrow0.addView(getTextViewHeader("Destino", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorHeaderTable)));
        tbrow0.addView(getTextViewHeader("Monto", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorHeaderTable)));
        tbrow0.addView(getTextViewHeader("Utilidad", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorHeaderTable)));
        tbrow0.addView(getTextViewHeader("Total", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorHeaderTable)));

        tl.addView(tbrow0, getTblLayoutParams());
    }

    /**
     * Looks up the table on each call and appends one row whose four cells all share the
     * background chosen by needColor.
     */
    public void addData(String destino, String monto, String descuento_telcel, String total, boolean needColor) {
        TableLayout tl = findViewById(R.id.tableTraspasos);

        TableRow tbrow = new TableRow(this);
        tbrow.setLayoutParams(getLayoutParams());


        int rowColor = !needColor? R.color.colorTextWhite : R.color.colorLightRow;

        tbrow.addView(getTextViewDataDestino(destino, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor) ));
        tbrow.addView(getTextViewData(monto, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));
        tbrow.addView(getTextViewData(descuento_telcel, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));
        tbrow.addView(getTextViewData(total, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, rowColor)));

        tl.addView(tbrow, getTblLayoutParams());
    }

    /**
     * The title goes into a custom TextView while the built-in title is disabled, so only one
     * title shows; upButton toggles the back arrow.
     */
    public void showToolbar(String title, boolean upButton) {

        Toolbar toolbar = findViewById(R.id.toolbar_form_add);

        TextView toolbarTitle = findViewById(R.id.titleToolbar);
        toolbarTitle.setText(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);

    }

    /**
     * Starts the form and finishes this activity, so this list leaves the back stack.
     */
    public void clickAddTraspaso() {
        Intent traspaso = new Intent(context, FormTraspasosActivity.class);
        context.startActivity(traspaso);
        finish();
    }
}
