/*
 * Lets the user review the SIM identifiers stored as values in the "listaSims" preferences, search
 * them by substring, and submit them all in one transfer request. The list is read from
 * preferences in onCreate and read again while searching, so the preferences stay the source of
 * the rows. Confirming runs a network check, a non-empty check and a double-tap check. Then
 * realizarTraspaso sends the comma-joined values with the intent extras and login data. A reply
 * with failed items opens an email prompt whose send button goes through enviaCorreoErrores; a
 * clean reply or a sent email shows a popup that returns to the main menu. Both requests close the
 * shared progress dialog when they finish and turn server messages into alerts, ending the session
 * on the session-expiry code.
 */
package com.cyrivia.cyrivia;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrivia.cyrivia.adapter.ConfirmIccidRecyclerView;
import com.cyrivia.cyrivia.extras.AlertCallback;
import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.model.ContenidoConfirmIccid;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own query listener for the toolbar search field, so onQueryTextChange filters the
 * rows as the user types.
 */
public class ConfirmIccidActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Kept so anonymous listeners and callbacks can pass the activity to Funciones helpers without
     * qualifying this.
     */
    private Context context = this;
    /**
     * Number of preference entries counted in onCreate. It is not updated afterwards, and the
     * search collapse handler compares against it to decide whether to rebuild the list.
     */
    private int cont_iccids;
    /**
     * Same list object that onCreate passes to the adapter constructor. The search handlers clear
     * and refill it from preferences and give the adapter filtered lists.
     */
    private ArrayList<ContenidoConfirmIccid> listaIccid;
    private ConfirmIccidRecyclerView myAdapter;
    /**
     * Assigned each time inputEmail shows the email prompt, and read by that prompt's send button.
     */
    private EditText edt_correo;
    private Dialogs dialogos;
    /**
     * Created once here and reused. showPopUp and inputEmail set the content view again before
     * each show.
     */
    private Dialog popupDialog, popupCorreo;
    /**
     * Shared by both response handlers. It holds the ERRORES or AVISOS array of the current error
     * reply, while mensaje holds the text that is shown.
     */
    private JSONArray arrayobj;
    /**
     * The three get_ values come from the launching intent and are sent unchanged with the
     * transfer request; an extra that is missing is null.
     */
    private String mensaje, get_usuario, get_fecha_hora, get_geoposicion;
    /**
     * Time of the last accepted confirm tap in elapsedRealtime milliseconds; zero means no tap has
     * been accepted yet.
     */
    private long lastClickTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_iccid);

        showToolbar(getResources().getString(R.string.menu_title_confirmacion_iccid), true);

        get_usuario = getIntent().getStringExtra("USUARIO");
        get_fecha_hora = getIntent().getStringExtra("FECHA_HORA");
        get_geoposicion = getIntent().getStringExtra("GEOPOSICION");

        dialogos = new Dialogs(ConfirmIccidActivity.this);

        popupDialog = new Dialog(this);
        popupCorreo = new Dialog(this);
        FloatingActionButton confirmar = findViewById(R.id.btnFloarOkConfirmIccid);

        //llenar lista para mostrar simcard registradas
        SharedPreferences pref = getSharedPreferences("listaSims", MODE_PRIVATE);

        ArrayList<ContenidoConfirmIccid> listIccids = new ArrayList<>();
        Map<String, ?> map = pref.getAll();
        // Each stored value becomes one row whatever its key; keys are ignored and only values are
        // shown.
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            listIccids.add(new ContenidoConfirmIccid(entry.getValue().toString()));
            cont_iccids++;
        }
        RecyclerView recyclerView = findViewById(R.id.recyclerViewConfirmIccidID);

        myAdapter = new ConfirmIccidRecyclerView(this, listIccids);

        // A one-column grid lays the rows out as a plain vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(myAdapter);
        listaIccid = listIccids;


        confirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isNetworkAvailable receives the no-connection message, so it is responsible for
                // telling the user; when it returns false nothing else happens.
                if (Funciones.isNetworkAvailable(context, getResources().getString(R.string.msn_not_conexion))) {
                    // Preferences are read again here instead of using listaIccid, so an empty
                    // store is caught even while the visible list is filtered.
                    SharedPreferences pref1 = getSharedPreferences("listaSims", MODE_PRIVATE);
                    Map<String, ?> map2 = pref1.getAll();
                    int cant_map =map2.size();

                    if (cant_map!=0) {
                        // The double-tap check runs after the empty check, so a tap on an empty
                        // store shows the alert without recording a click time.
                        if (isNotDoubleClick()) {
                            // The progress dialog opened here is closed only by the response or
                            // failure callbacks of realizarTraspaso.
                            dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_procesar_solicitud));
                            realizarTraspaso();
                        }
                    }else{
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_error_serie_no_registrado));
                    }
                }
            }
        });
    }

    /**
     * Installs the layout toolbar as the action bar with its built-in title hidden, and shows
     * titulo in the custom title view instead. upButton controls the back arrow that
     * onOptionsItemSelected handles.
     */
    public void showToolbar(String titulo, boolean upButton) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tvTitle = findViewById(R.id.titleToolbar);
        tvTitle.setText(titulo);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscador, menu);
        final MenuItem myActionMenuItem = menu.findItem(R.id.btnBuscador);
        SearchView searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(this);
        // The search field opens a numeric keyboard.
        searchView.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Returning true from both handlers lets the search view expand and collapse normally.
        myActionMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                SharedPreferences pref1 = getSharedPreferences("listaSims", MODE_PRIVATE);
                Map<String, ?> map2 = pref1.getAll();
                int cant_map =pref1.getAll().size();
                // On collapse, the list is rebuilt from preferences only when the stored count
                // differs from the count taken in onCreate. Otherwise listaIccid is handed back
                // unchanged so any filter is cleared. Example: 3 entries at start and 2 now
                // rebuilds the list with 2 rows, and 0 now empties it.
                if (cant_map!=cont_iccids){
                    if (cant_map!=0) {
                        listaIccid.clear();
                        for (Map.Entry<String, ?> entry : map2.entrySet()) {
                            listaIccid.add(new ContenidoConfirmIccid(entry.getValue().toString()));
                        }
                    }else{
                        listaIccid.clear();
                    }
                    myAdapter.setFilter(listaIccid);
                }else{
                    // With an unchanged count of zero entries, nothing is sent to the adapter.
                    if (cant_map!=0) {
                        myAdapter.setFilter(listaIccid);
                    }
                }

                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow enabled in showToolbar arrives as android.R.id.home and closes this
            // screen.
            case android.R.id.home:
                finish() ;
                return  true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit handling to the search view; filtering already happens on
        // every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {

        // Runs on every text change. If the stored count no longer matches listaIccid, the list is
        // refilled from preferences first, so searches see the current data.
        try {
            SharedPreferences prefQuery = getSharedPreferences("listaSims", MODE_PRIVATE);
            Map<String, ?> mapQuery = prefQuery.getAll();
            int cant_mapQuery = prefQuery.getAll().size();
            if (cant_mapQuery != listaIccid.size()) {
                if (cant_mapQuery != 0) {
                    listaIccid.clear();
                    for (Map.Entry<String, ?> entry : mapQuery.entrySet()) {
                        listaIccid.add(new ContenidoConfirmIccid(entry.getValue().toString()));
                    }
                } else {
                    listaIccid.clear();
                }
            }

            // filter returns a new list, so listaIccid keeps every entry and deleting characters
            // widens the results again.
            ArrayList<ContenidoConfirmIccid> newList =  filter(listaIccid,s);
            myAdapter.setFilter(newList);

        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Case-insensitive substring match on getIccid. Example: the text "0451" keeps an entry
     * containing 0451 and drops the others. An empty text matches every entry because contains("")
     * is true. On an exception, the matches collected so far are returned.
     */
    private ArrayList<ContenidoConfirmIccid> filter(ArrayList<ContenidoConfirmIccid> listaIccid,String text){
        ArrayList<ContenidoConfirmIccid> newList = new ArrayList<>();

        try {
            text = text.toLowerCase();
            for (ContenidoConfirmIccid item : listaIccid) {
                if (item.getIccid().toLowerCase().contains(text)) {
                    newList.add(item);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return newList;
    }


    /**
     * Sends all stored values in one request and picks the next screen from the reply. The caller
     * must already have shown the progress dialog.
     */
    public void realizarTraspaso() {
        String list_iccids = "";
        SharedPreferences prefxml = getSharedPreferences("listaSims", MODE_PRIVATE);
        Map<String, ?> mapxml = prefxml.getAll();
        // Joins the values with commas and no trailing separator. Example: values A, B and C give
        // "A,B,C", and a single value gives just that value.
        for (Map.Entry<String, ?> entry : mapxml.entrySet()) {
            if (list_iccids.isEmpty()) {
                list_iccids = entry.getValue().toString();
            } else {
                list_iccids += "," + entry.getValue().toString();
            }
        }
        //datos de usuario y dispositivo
        SharedPreferences datosLogin = getSharedPreferences("datosLogin", MODE_PRIVATE);
        // Missing login data is sent as empty strings rather than null.
        final String user_id = datosLogin.getString("usuarioID", "");
        final String user_login_date = datosLogin.getString("fechaHora", "");

        RestApiAdapter restApiAdapter = new RestApiAdapter();
        final Call<JsonObject> traspasoCall = restApiAdapter.getClientService().traspasoSims(get_usuario, get_fecha_hora, get_geoposicion, list_iccids, user_id, user_login_date);
        // Retrofit runs the call in the background and delivers these callbacks on the main
        // thread, so the dialogs can be updated directly.
        traspasoCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.isSuccessful()) {
                    try {
                        JsonElement jsonRespuesta = response.body();
                        // The Gson body is parsed again with org.json through its string form, and
                        // only the exact text "true" in success counts as success.
                        JSONObject jsonObject = new JSONObject(String.valueOf(jsonRespuesta));
                        String success = jsonObject.getString("success");


                        if ("true".equals(success)) {

                            JsonElement jsonElementBODY = jsonRespuesta.getAsJsonObject().get("RETURN");
                            JsonElement jsonElementPARAMS = jsonElementBODY.getAsJsonObject().get("PARAMS");
                            // Each PARAMS key read with getString throws JSONException when
                            // absent, and that leads to the generic error alert.
                            JSONObject jsonObjectPARAMS = new JSONObject(String.valueOf(jsonElementPARAMS));
                            String cont_success = jsonObjectPARAMS.getString("CONT_SUCCESS");
                            String cont_error = jsonObjectPARAMS.getString("CONT_ERROR");
                            String cont_total = jsonObjectPARAMS.getString("TOTALES");
                            String arch_traspaso=jsonObjectPARAMS.getString("DOCUMENTO");

                            // Any failed item opens the email prompt with the counts and the
                            // document name. Example: CONT_ERROR "2" gives 2 > 0 and opens the
                            // prompt, while "0" shows the plain success popup.
                            if (Integer.parseInt(cont_error) > 0) {
                                inputEmail(arch_traspaso,cont_success,cont_error,cont_total);
                            } else {
                                showPopUp(false);
                            }

                        } else {
                            if (jsonObject.has("MSGS")) {
                                String code = "";
                                JsonElement jsonElement = jsonRespuesta.getAsJsonObject().get("MSGS");
                                JSONObject jsonObjectErr = new JSONObject(String.valueOf(jsonElement));

                                // ERRORES is used unless it is null or absent, otherwise AVISOS.
                                // If neither exists, getJSONArray throws and the catch shows the
                                // generic alert.
                                if (!(jsonObjectErr.isNull("ERRORES"))) {
                                    arrayobj = jsonObjectErr.getJSONArray("ERRORES");
                                } else {
                                    arrayobj = jsonObjectErr.getJSONArray("AVISOS");
                                }
                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                // Each pass overwrites the values, so the last entry's MENSAJE and
                                // CODIGO win. An empty array keeps the default message and an
                                // empty code.
                                for (int i = 0; i < arrayobj.length(); i++) {
                                    mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                    code = arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                // With the session-expiry code, dismissing the alert calls
                                // Funciones.cerrarSesion; any other code just shows the message.
                                if (code.equals(getResources().getString(R.string.code_response_sesion_expira))) {
                                    dialogos.alertCallback(getResources().getString(R.string.msn_error_traspaso), mensaje, new AlertCallback() {
                                        @Override
                                        public void callback() {
                                            Funciones.cerrarSesion(context);
                                        }
                                    });
                                } else {
                                    dialogos.Alert(getResources().getString(R.string.msn_error_traspaso), mensaje);
                                }
                            } else {
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            }

                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                    }

                } else {
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                }
                // Reached after each handled outcome, including the catch branch, so the progress
                // dialog from the confirm tap is closed on these paths.
                dialogos.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network or conversion failure closes the dialog before the alert.
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });
    }

    /**
     * Shows the success popup, which cannot be cancelled; when view_correo is true its title
     * switches to the email-sent text. Its accept button starts MenuPrincipalActivity in a new,
     * cleared task, so this screen leaves the back stack and Back cannot return to it.
     */
    @SuppressLint("SetTextI18n")
    public void showPopUp(boolean view_correo) {
        popupDialog.setContentView(R.layout.popup_visita_exitosa);
        popupDialog.setCancelable(false);

        TextView btn_aceptar = popupDialog.findViewById(R.id.tvBtnAceptarPopUp);
        ImageView imag_popup = popupDialog.findViewById(R.id.imgPopUp);
        TextView title_popup = popupDialog.findViewById(R.id.tvTitlePopUp);

        if (view_correo) {
            title_popup.setText(getResources().getString(R.string.texto_envio_correo));
        }

        imag_popup.setBackgroundResource(R.drawable.pop_visita);


        btn_aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
                Intent intent = new Intent(getApplicationContext(), MenuPrincipalActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // A transparent window background lets the popup layout draw its own shape.
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.show();
    }

    /**
     * Shows the email prompt after a partial transfer, listing the total, successful and failed
     * counts; it cannot be cancelled. Send requires text that is not blank after trimming and
     * starts enviaCorreoErrores with the document name. Cancel skips the email and goes to the
     * plain success popup.
     */
    @SuppressLint("SetTextI18n")
    private void inputEmail(String name_document, String total_success, String total_errores, String total_iccids){
        popupCorreo.setContentView(R.layout.popup_envio_correo_traspaso);
        popupCorreo.setCancelable(false);

        TextView btn_enviar = popupCorreo.findViewById(R.id.tvBtnEnviarCorreoPopUp);
        TextView btn_cancelar = popupCorreo.findViewById(R.id.tvBtnCancelCorreoPopUp);
        TextView title_pop= popupCorreo.findViewById(R.id.tvPopupEnvioCorreo);
        edt_correo = popupCorreo.findViewById(R.id.edtCorreoPopup);

        title_pop.setText("Total de SIMS: "+total_iccids+"\nExitosos: "+total_success+"\nFallidos: "+total_errores+"\n\n"+getResources().getString(R.string.texto_correo_electronico));

        btn_enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String correo = edt_correo.getText().toString().trim();

                // Only blankness is checked here; the address format is not validated.
                if (correo.isEmpty()) {
                    dialogos.Alert(getResources().getString(R.string.msn_error_correo_no_valido), getResources().getString(R.string.msn_error_ingreso_email));
                } else {
                    dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_procesar_solicitud));
                    enviaCorreoErrores(correo, name_document);
                    // The keyboard is hidden after the request is queued, while the prompt stays
                    // open until a successful reply closes it.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edt_correo.getWindowToken(), 0);
                }

            }
        });

        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupCorreo.dismiss();
                showPopUp(false);
            }
        });

        popupCorreo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupCorreo.show();
    }


    /**
     * Asks the server to email the named transfer document to correo. Success closes the prompt
     * and shows the email-sent popup. An error alert leaves the prompt open, so the user can
     * correct the address and send again.
     */
    public void enviaCorreoErrores(String correo, String name_document) {
        //datos de usuario y dispositivo
        SharedPreferences datosLogin = getSharedPreferences("datosLogin", MODE_PRIVATE);
        final String user_id = datosLogin.getString("usuarioID", "");
        final String user_login_date = datosLogin.getString("fechaHora", "");


        RestApiAdapter restApiAdapter = new RestApiAdapter();
        final Call<JsonObject> correoCall = restApiAdapter.getClientService().enviaCorreoTraspaso(correo, name_document, user_id, user_login_date);
        correoCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {

                    JsonElement jsonRespuesta = response.body();

                    try {
                        JSONObject jsonObject = new JSONObject(String.valueOf(jsonRespuesta));
                        String success = jsonObject.getString("success");

                        if ("true".equals(success)) {
                            popupCorreo.dismiss();
                            showPopUp(true);
                        } else {
                            // Error replies are parsed the same way as in realizarTraspaso,
                            // reusing the shared arrayobj and mensaje fields.
                            if (jsonObject.has("MSGS")) {
                                String code = "";
                                JsonElement jsonElement = jsonRespuesta.getAsJsonObject().get("MSGS");
                                JSONObject jsonObjectErr = new JSONObject(String.valueOf(jsonElement));

                                if (!(jsonObjectErr.isNull("ERRORES"))) {
                                    arrayobj = jsonObjectErr.getJSONArray("ERRORES");
                                } else {
                                    arrayobj = jsonObjectErr.getJSONArray("AVISOS");
                                }
                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                for (int i = 0; i < arrayobj.length(); i++) {
                                    mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                    code = arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                if (code.equals(getResources().getString(R.string.code_response_sesion_expira))) {
                                    dialogos.alertCallback(getResources().getString(R.string.msn_alert_error), mensaje, new AlertCallback() {
                                        @Override
                                        public void callback() {
                                            Funciones.cerrarSesion(context);
                                        }
                                    });
                                } else {
                                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), mensaje);
                                }
                            } else {
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            }
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                    }
                } else {
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                }
                // Closes the progress dialog opened by the send button after each handled reply.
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
     * Accepts a tap only if at least 1000 ms have passed since the last accepted tap, and only
     * accepted taps update lastClickTime. Example: taps at 5000, 5600 and 6100 ms give true, false
     * and true, because 5600 - 5000 = 600 is under 1000 and 6100 - 5000 = 1100 is not.
     */
    public boolean isNotDoubleClick(){
        if( SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }


}
