/*
 * Shows the signed-in user's list of users in a three-column table and keeps three percentage
 * strings from the same reply for the add-user form. onCreate sets up the toolbar and, when
 * online, shows a progress dialog and calls obtenerUsuarios. Its asynchronous callback fills the
 * table via addHeaders and addData, stores the percentages in fields and hides the dialog.
 * goToAddUsuario reads those fields, so it only forwards real values after that callback has
 * succeeded.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResultUsuariosActivity extends AppCompatActivity {

    private Context context = this;

    private Dialogs dialogos;

    /**
     * The three percentage fields stay null until a successful reply sets them, and goToAddUsuario
     * forwards them as they are.
     */
    private String success,mensaje,porcentajeActivacion,porcentajeTelcel,porcentajeMultimarca;

    private JSONArray arrayobj;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_usuarios);

        ImageView icoImgAdd;
        String title = getResources().getString(R.string.title_toolbar_usuarios);
        showToolbar(title, true);

        dialogos = new Dialogs(this);

        icoImgAdd = findViewById(R.id.icoImgAdd);

        // Without a network no request is sent, so the table stays empty and the percentage fields
        // stay null.
        boolean conectado = Funciones.isNetworkAvailable(context, getResources().getString(R.string.msn_not_conexion));
        if (conectado) {
            dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_obtener_usuarios));
            obtenerUsuarios();
        }

        icoImgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAddUsuario();
            }
        });
    }

    /**
     * Passes the three stored strings as extras; if tapped before the reply arrives or after a
     * failed one, the extras are null. Finishing afterwards removes this list from the back stack.
     */
    public void goToAddUsuario() {
        Intent addUser = new Intent(context, FormUsuariosActivity.class);
        addUser.putExtra("PORCENTAJE_ACTIVACION",porcentajeActivacion);
        addUser.putExtra("PORCENTAJE_TELCEL",porcentajeTelcel);
        addUser.putExtra("PORCENTAJE_MULTIMARCA",porcentajeMultimarca);
        context.startActivity(addUser);
        finish();
    }

    public void showToolbar(String title, boolean upButton) {

        Toolbar toolbar = findViewById(R.id.toolbar_form_add);

        TextView toolbarTitle = findViewById(R.id.titleToolbar);
        toolbarTitle.setText(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);

    }

    /**
     * The user id and timestamp come from the "datosLogin" preferences, empty if absent, and the
     * first argument is a fixed "0". The reply is handled in the callback after this method has
     * returned.
     */
    public void obtenerUsuarios() {

        SharedPreferences pref = getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        String usuarioID = pref.getString("usuarioID", "");
        String fecha_hora = pref.getString("fechaHora", "");

        RestApiAdapter restAdapter = new RestApiAdapter();

        Call<JsonObject> usuariosCall = restAdapter.getClientService().listadoUsuarios("0", usuarioID, fecha_hora);

        usuariosCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {

                    try {

                        JsonElement jsonElement = response.body();
                        JSONObject objData = new JSONObject(String.valueOf(jsonElement));
                        success = objData.getString("success");

                        if ("true".equals(success)) {

                            // Headers are added before parsing. A JSONException later in this
                            // branch can therefore leave a header row with no data rows under it.
                            addHeaders();

                            JsonElement returns = jsonElement.getAsJsonObject().get("RETURN");
                            JsonElement params = returns.getAsJsonObject().get("PARAMS");

                            JSONObject objDatas = new JSONObject(String.valueOf(params));

                            // REGISTROS is an object, not an array: it carries PORCENTAJE_RECARGA,
                            // a DESCUENTOS value and the DATA array of users.
                            JSONObject registros = objDatas.getJSONObject("REGISTROS");

                            porcentajeActivacion = registros.getString("PORCENTAJE_RECARGA");
                            String descuentos  = registros.getString("DESCUENTOS");

                            // DESCUENTOS is read as a string and parsed again, which works whether
                            // the server sends a nested object or its JSON text, since getString
                            // returns an object's JSON form.
                            JSONObject porcentajes  = new JSONObject(descuentos);
                            porcentajeMultimarca = porcentajes.getString("MULTIMARCA");
                            porcentajeTelcel = porcentajes.getString("TELCEL");

                            arrayobj = registros.getJSONArray("DATA");

                            // There is no empty check, so an empty DATA array leaves just the
                            // header row.
                            for (int i = 0; i < arrayobj.length(); i++) {

                                String nombre = arrayobj.getJSONObject(i).getString("NOMBRE");
                                String fecha_creacion = arrayobj.getJSONObject(i).getString("CREACION");
                                String numero_cuenta = arrayobj.getJSONObject(i).getString("CODIGO");
                                // Arguments are passed as name, creation date, code; addData puts
                                // the code in the second column to match the header order.
                                addData(nombre, fecha_creacion, numero_cuenta);
                            }


                        } else {

                            if (!objData.has("MSGS")){

                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            }else{
                                JsonElement msgs = jsonElement.getAsJsonObject().get("MSGS");
                                JSONObject objMsgs = new JSONObject(String.valueOf(msgs));
                                String cod_validacion = "";

                                // ERRORES is used unless it is missing or null, otherwise AVISOS;
                                // if neither array exists, the JSONException handler shows the
                                // generic alert.
                                if(!objMsgs.isNull("ERRORES")) {
                                    arrayobj = objMsgs.getJSONArray("ERRORES");
                                }else{
                                    arrayobj = objMsgs.getJSONArray("AVISOS");
                                }

                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                // Each entry overwrites the last, so the final entry decides. An
                                // empty array keeps the generic text and an empty code, giving a
                                // plain alert.
                                for (int i = 0; i < arrayobj.length(); i++) {
                                    mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                    cod_validacion = arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                // Only the session-expiry code logs the user out, after the alert
                                // is acknowledged.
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
                // Runs after every branch of onResponse, so the progress dialog is dismissed even
                // after an error alert.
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
     * One factory serves headers and data. Text is upper-cased, so labels and names show in
     * capitals, with 10 px padding on each side.
     */
    private TextView getTextView(String title, int text_color, int type, int bg_color) {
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
        // Cells ask for full width within the row, with 2 px left and bottom margins between
        // neighbours; each call returns a new params object.
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.setMargins(2, 0, 0, 2);
        return params;
    }

    @NonNull
    private TableLayout.LayoutParams getTblLayoutParams() {
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Adds the three-column header row; called once per successful reply, before any data rows.
     */
    public void addHeaders() {
        TableLayout tl = findViewById(R.id.tableUsuarios);

        TableRow tbrow0 = new TableRow(this);

        tbrow0.setLayoutParams(getLayoutParams());

        tbrow0.addView(getTextView("Nombre", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));
        tbrow0.addView(getTextView("Número de usuario", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));
        tbrow0.addView(getTextView("Fecha de creación", Color.WHITE, Typeface.BOLD, getResources().getColor(R.color.colorPrimary)));

        tl.addView(tbrow0, getTblLayoutParams());
    }

    /**
     * Appends one row with a white background in each cell, in the order name, code, creation
     * date.
     */
    public void addData(String nombre, String fecha_creacion, String numero_cuenta) {
        TableLayout tl = findViewById(R.id.tableUsuarios);

        TableRow tbrow = new TableRow(this);

        tbrow.setLayoutParams(getLayoutParams());


        tbrow.addView(getTextView(nombre, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorTextWhite) ));
        tbrow.addView(getTextView(numero_cuenta, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorTextWhite)));
        tbrow.addView(getTextView(fecha_creacion, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorTextWhite)));

        tl.addView(tbrow, getTblLayoutParams());
    }
}
