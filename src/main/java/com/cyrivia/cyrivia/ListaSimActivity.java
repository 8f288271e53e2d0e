/*
 * Shows the SIM list for the user code passed in the launching intent, lets the user search it by
 * ICCID, open the scanner and confirm the visit. onCreate reads the visit data from the intent,
 * shows a progress dialog and calls obtenerSims; its Retrofit callback either fills the
 * RecyclerView through agregarListaSim or shows the server's message. The search view filters the
 * stored full list into the adapter. The OK button asks for confirmation in a reusable dialog,
 * then capturarVisita posts the visit, and on success a second popup closes this screen and the
 * visit form. Both server calls read the login id and time from the "datosLogin" preferences.
 */
package com.cyrivia.cyrivia;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrivia.cyrivia.adapter.ListaSimRecyclerView;
import com.cyrivia.cyrivia.extras.AlertCallback;
import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.extras.ScannerListaSims;
import com.cyrivia.cyrivia.model.ContenidoListaSim;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListaSimActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Holds the latest instance until it is destroyed. It is assigned in onCreate so code outside
     * this screen can reach it.
     */
    public static Activity lista_sim_activity;
    /**
     * Both request constants equal 1, so the code sent by openCamera (REQUEST_CAMERA) is the one
     * onRequestPermissionsResult accepts (REQUEST_CAMERA_PERMISSION); changing one without the
     * other makes the permission grant stop opening the scanner.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_CAMERA = 1;
    private TextView tv_sim_lista_vacia,tv_btn_aceptar;
    private ImageView img_img_popup;
    private Dialogs dialogos;
    private String mensaje,codigo_usuario,geoposicion,fecha_hora_visita,nombre_usuario;
    /**
     * Shared scratch array: it holds the REGISTROS list after a load, or the ERRORES or AVISOS
     * list while an error response from either call is read.
     */
    private JSONArray arrayobj;
    /**
     * The full, unfiltered list from the last load. It stays null until a load returns at least
     * one record; the search filter and the collapse handler read from it, while the adapter only
     * ever gets filtered copies through setFilter.
     */
    private ArrayList<ContenidoListaSim> listaSims;
    private ListaSimRecyclerView myAdapter;
    /**
     * The search menu item. It is null until onCreateOptionsMenu runs, and obtenerSims hides it
     * when the server sends an empty record array.
     */
    private MenuItem item;
    private Context context = this;
    /**
     * Starts at 0, so the first click passes: elapsedRealtime counts from boot and is normally far
     * above one second.
     */
    private long lastClickTime = 0;
    private FloatingActionButton btn_ft_report;
    /**
     * One dialog is reused for both the confirmation and the success popup; each show method
     * replaces its content view and re-binds tv_btn_aceptar and img_img_popup.
     */
    private Dialog popupDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_sim);
        showToolbar(getResources().getString(R.string.title_toolbar_lista_sim),true);
        lista_sim_activity = this;
        popupDialog = new Dialog(this);
        tv_sim_lista_vacia = findViewById(R.id.tvVacioListaSim);
        // The four extras come from the caller. codigo_usuario is sent with both server calls and
        // to the scanner, and the visit time and position are forwarded to the scanner and to
        // registrarVisita.
        nombre_usuario = getIntent().getStringExtra("USUARIO");
        codigo_usuario = getIntent().getStringExtra("CODIGO");
        fecha_hora_visita = getIntent().getStringExtra("FECHA_HORA");
        geoposicion = getIntent().getStringExtra("GEOPOSICION");
        dialogos = new Dialogs(this);
        FloatingActionButton btn_ft_camara = findViewById(R.id.btnFloatCameraListaSim);
        FloatingActionButton btn_ft_ok = findViewById(R.id.btnFloarOkListaSim);
        btn_ft_report = findViewById(R.id.btnFloatReportListaSim);

        // The progress dialog is shown before the request starts and is hidden by the obtenerSims
        // callbacks once the server answers or the call fails.
        dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_obtener_sims));
        obtenerSims();
        btn_ft_camara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isNotDoubleClick()){
                openCamera();
                }
            }
        });
        btn_ft_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isNotDoubleClick()){
                    if (Funciones.isNetworkAvailable(context, getResources().getString(R.string.msn_not_conexion))) {
                        showConfirmAction();
                    }
                }
            }
        });
        btn_ft_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button is enabled or disabled by obtenerSims depending on whether the user
                // has records.
                showReportInventario();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A finished screen is not kept alive through the static handle.
        if (lista_sim_activity == this)
            lista_sim_activity = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscador, menu);
        item = menu.findItem(R.id.btnBuscador);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(this);
        // Numeric input matches the ICCID digits the filter searches on.
        searchView.setInputType(InputType.TYPE_CLASS_NUMBER);

        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true from both listeners lets the search view expand and collapse.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Restore the full list when the search is closed
                if(listaSims != null){
                    myAdapter.setFilter(listaSims);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Runs on each keystroke. If the list has not loaded, filter returns an empty list, and
        // any exception from the adapter call is caught here so typing never crashes the screen.
        try{
            ArrayList<ContenidoListaSim> filtroLista = filter(listaSims, s);

            myAdapter.setFilter(filtroLista);

        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    public void showToolbar(String title, boolean upButton){
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleToolbar = findViewById(R.id.titleToolbar);
        titleToolbar.setText(title);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because the text goes into the custom titleToolbar view;
        // the up arrow is handled in onOptionsItemSelected, which finishes this screen.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        if(id == android.R.id.home){
            this.finish();

            return true;
        }else
            return super.onOptionsItemSelected(item);
    }
    public void obtenerSims(){
        // Login id and time default to empty strings when no login was saved, and are sent as they
        // are.
        SharedPreferences myPrefs = getSharedPreferences("datosLogin", MODE_PRIVATE);
        String usuarioID = myPrefs.getString("usuarioID", "");
        String fechaHora = myPrefs.getString("fechaHora", "");
        Call<JsonObject> call;
        call = new RestApiAdapter().getClientService().obtenerSims(codigo_usuario,usuarioID,fechaHora);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                    try {
                        JsonElement obj = response.body();
                        // The Gson body is turned back into text and parsed again with org.json. A
                        // null body becomes the text "null", which makes the constructor throw, so
                        // the catch shows the unknown-error alert.
                        JSONObject jsonObject = new JSONObject(String.valueOf(obj));
                        ArrayList<ContenidoListaSim> itemArrayList = new ArrayList<ContenidoListaSim>();
                        // getString turns a JSON boolean true into "true", so a boolean or a
                        // string flag both take this branch; anything else reads the MSGS block.
                        String success = jsonObject.getString("success");
                        if("true".equals(success)){
                            JsonObject result = obj.getAsJsonObject();
                            JsonElement element = result.get("RETURN");
                            result = element.getAsJsonObject();
                            element = result.get("PARAMS");
                            JSONObject jsonobject = new JSONObject(String.valueOf(element));
                            // getString returns an array as its JSON text, so only a REGISTROS
                            // value that is an empty string takes the empty branch. Example:
                            // REGISTROS "" shows the no-records message and disables the report
                            // button; REGISTROS [] reads as "[]", passes here, and reaches the
                            // zero-length branch below, which hides the search item instead.
                            String registros = jsonobject.getString("REGISTROS");
                            if(registros.isEmpty()){
                                btn_ft_report.setEnabled(false);
                                tv_sim_lista_vacia.setText("No hay registros en el inventario del usuario "+nombre_usuario);
                                tv_sim_lista_vacia.setVisibility(View.VISIBLE);
                            }else {
                                btn_ft_report.setEnabled(true);
                                arrayobj = jsonobject.getJSONArray("REGISTROS");
                                if (arrayobj.length() != 0) {
                                    // Each record becomes one row holding its ICCID and NUMERO; a
                                    // record missing either key throws and the whole load ends in
                                    // the unknown-error alert.
                                    for (int x = 0; x < arrayobj.length(); x++) {
                                        String iccid = arrayobj.getJSONObject(x).getString("ICCID");
                                        String numero = arrayobj.getJSONObject(x).getString("NUMERO");
                                        itemArrayList.add(new ContenidoListaSim(iccid, numero));
                                    }
                                    agregarListaSim(itemArrayList);
                                } else {
                                    item.setVisible(false);
                                }
                            }
                        }else{
                            if(!jsonObject.has("MSGS")){
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            }else {
                                JsonObject result = obj.getAsJsonObject();
                                JsonElement element = result.get("MSGS");
                                JSONObject msgs = new JSONObject(String.valueOf(element));
                                // code starts empty so that when the message array has no entries
                                // it cannot match the session-expired code, and the default
                                // unknown-error message is shown.
                                String code = "";
                                // ERRORES wins over AVISOS. If both are null, getJSONArray throws
                                // and the catch shows the unknown error.
                                if(!msgs.isNull("ERRORES")){
                                    arrayobj = msgs.getJSONArray("ERRORES");
                                }else{
                                    arrayobj = msgs.getJSONArray("AVISOS");
                                }
                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                // Only the last message and code are kept
                                for (int x = 0; x < arrayobj.length(); x++){
                                    mensaje = arrayobj.getJSONObject(x).getString("MENSAJE");
                                    code = arrayobj.getJSONObject(x).getString("CODIGO");
                                }
                                // A session-expired code shows the message and logs the user out
                                // through Funciones.cerrarSesion when the alert is acknowledged;
                                // any other code only shows the alert.
                                if(code.equals(getResources().getString(R.string.code_response_sesion_expira))) {
                                    dialogos.alertCallback(getResources().getString(R.string.msn_alert_error), mensaje, new AlertCallback() {
                                        @Override
                                        public void callback() {
                                            Funciones.cerrarSesion(context);
                                        }
                                    });
                                }else{
                                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), mensaje);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                    }
                }else{
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                }
                dialogos.hideProgressDialog();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });
    }
    public void agregarListaSim(ArrayList<ContenidoListaSim> itemArrayList) {
        RecyclerView myrecyclerview = findViewById(R.id.recyclerViewListaSimID);
        myAdapter = new ListaSimRecyclerView(this,itemArrayList);
        // A grid with a span of 1 lays the rows out as a single column.
        myrecyclerview.setLayoutManager(new GridLayoutManager(this,1));
        myrecyclerview.setAdapter(myAdapter);
        // Stored after the adapter is built so later filtering always starts from this full list.
        listaSims = itemArrayList;
    }
    private ArrayList<ContenidoListaSim> filter(ArrayList<ContenidoListaSim> listaOriginal, String texto){
        ArrayList<ContenidoListaSim> filtroLista = new ArrayList<>();
        try{
             // Matching is a case-insensitive substring test on the ICCID only. Example: typing
             // "8952" keeps every SIM whose ICCID contains those digits anywhere; an empty query
             // keeps all rows. A null list makes the loop throw, and the catch returns the empty
             // result.
             texto = texto.toLowerCase();

            for(ContenidoListaSim contenidoListaSim: listaOriginal){
                String mTexto = contenidoListaSim.getIccid().toLowerCase();
                if(mTexto.contains(texto)){
                    filtroLista.add(contenidoListaSim);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return filtroLista;
    }
    /**
     * Called only from the confirmation popup's accept button, which first shows the progress
     * dialog that this callback hides.
     */
    public void capturarVisita(){
        SharedPreferences myPrefs = getSharedPreferences("datosLogin", MODE_PRIVATE);
        String usuarioID = myPrefs.getString("usuarioID", "");
        String fechaHora = myPrefs.getString("fechaHora", "");
        Call<JsonObject> call;
        // Sends the user code, visit time and position received in the intent, plus the login id
        // and time from preferences.
        call = new RestApiAdapter().getClientService().registrarVisita(codigo_usuario,fecha_hora_visita,geoposicion,usuarioID,fechaHora);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                    try {
                        JsonElement obj = response.body();
                        JSONObject jsonObject = new JSONObject(String.valueOf(obj));
                        String success = jsonObject.getString("success");
                        if("true".equals(success)){
                            // Success skips the error parsing and goes straight to the success
                            // popup, which then closes the screens.
                            showPopUp();
                        }else{
                            // The error path here reads MSGS exactly as obtenerSims does: ERRORES
                            // before AVISOS, the last entry's message and code, and a logout on
                            // the session-expired code.
                            if(!jsonObject.has("MSGS")){
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            }else {
                                JsonObject result = obj.getAsJsonObject();
                                JsonElement element = result.get("MSGS");
                                JSONObject msgs = new JSONObject(String.valueOf(element));
                                String code = "";
                                if(!msgs.isNull("ERRORES")){
                                    arrayobj = msgs.getJSONArray("ERRORES");
                                }else{
                                    arrayobj = msgs.getJSONArray("AVISOS");
                                }
                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                // Only the last message and code are kept
                                for (int x = 0; x < arrayobj.length(); x++){
                                    mensaje = arrayobj.getJSONObject(x).getString("MENSAJE");
                                    code = arrayobj.getJSONObject(x).getString("CODIGO");
                                }
                                if(code.equals(getResources().getString(R.string.code_response_sesion_expira))) {
                                    dialogos.alertCallback(getResources().getString(R.string.msn_alert_error), mensaje, new AlertCallback() {
                                        @Override
                                        public void callback() {
                                            Funciones.cerrarSesion(context);
                                        }
                                    });
                                }else{
                                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), mensaje);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                    }
                }else{
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                }
                dialogos.hideProgressDialog();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });
    }
    public void openCamera() {
        // Runtime permission checks apply only above LOLLIPOP_MR1; older versions open the scanner
        // directly. Without the permission the request is sent, and the scanner opens from
        // onRequestPermissionsResult once it is granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            } else {
                Intent intent = new Intent(context, ScannerListaSims.class);
                // The same four extras are built in three places (both branches here and the
                // permission result); a new extra must be added to all of them.
                intent.putExtra("SCAN_MODE", "LISTA_SIM");
                intent.putExtra("CODIGO",codigo_usuario);
                intent.putExtra("FECHA_HORA",fecha_hora_visita);
                intent.putExtra("GEOPOSICION",geoposicion);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(context, ScannerListaSims.class);
            intent.putExtra("SCAN_MODE", "LISTA_SIM");
            intent.putExtra("CODIGO",codigo_usuario);
            intent.putExtra("FECHA_HORA",fecha_hora_visita);
            intent.putExtra("GEOPOSICION",geoposicion);
            startActivity(intent);
        }
    }
    private void showReportInventario() {
        Intent intent = new Intent(context, ReporteVisitaProductoActivity.class);
        // The report screen receives the user code under "DESTINO".
        intent.putExtra("DESTINO",codigo_usuario);
        startActivity(intent);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // One permission is requested, so exactly one result is expected. An empty array, as when
        // the request is cancelled, counts as denied, and nothing opens.
        boolean confirmada = grantResults.length == 1 && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED;
        if(confirmada){
            Intent intent = new Intent(context, ScannerListaSims.class);
            intent.putExtra("SCAN_MODE", "LISTA_SIM");
            intent.putExtra("CODIGO",codigo_usuario);
            intent.putExtra("FECHA_HORA",fecha_hora_visita);
            intent.putExtra("GEOPOSICION",geoposicion);
            startActivity(intent);
        }
    }
    public void showPopUp() {
        popupDialog.setContentView(R.layout.popup_visita_exitosa);
        // Not cancelable, so the popup can only close through its accept button.
        popupDialog.setCancelable(false);
        tv_btn_aceptar = popupDialog.findViewById(R.id.tvBtnAceptarPopUp);
        img_img_popup = popupDialog.findViewById(R.id.imgPopUp);
        img_img_popup.setBackgroundResource(R.drawable.pop_visita);
        tv_btn_aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the visit form through its static handle as well as this screen, then
                // dismisses the popup.
                FormVisitaInventarioActivity.form_visita_activity.finish();
                ListaSimActivity.this.finish();
                hidePopUp();
            }
        });
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.show();
    }
    /**
     * Called from the OK button only after the double-click guard and the network check pass.
     */
    public void showConfirmAction() {
        popupDialog.setContentView(R.layout.popup_visita);
        popupDialog.setCancelable(false);
        TextView tvtitle =  popupDialog.findViewById(R.id.tvTitlePopUp);
        TextView tv_btn_rechazar =  popupDialog.findViewById(R.id.tvBtnCancelPopUp);
        tv_btn_aceptar = popupDialog.findViewById(R.id.tvBtnAceptarPopUp);
        img_img_popup = popupDialog.findViewById(R.id.imgPopUp);
        img_img_popup.setBackgroundResource(R.drawable.ic_question);
        tvtitle.setText(getResources().getString(R.string.popup_texto_pregunta));
        tv_btn_aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed right after the request starts; the result arrives later
                // in capturarVisita's callback, which reuses the same dialog for the success
                // popup.
                dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_procesar_solicitud));
                capturarVisita();
                hidePopUp();
            }
        });

        tv_btn_rechazar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling only dismisses the popup; no request is sent.
                hidePopUp();
            }
        });
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.show();
    }
    public void hidePopUp() {
        popupDialog.dismiss();
    }
    // Ignores clicks that come less than a second after the previous one
    public boolean isNotDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        // A rejected click does not move lastClickTime, so the window runs from the last accepted
        // click. Example: accepted at 5000 ms, a click at 5600 is dropped (600 < 1000), and a
        // click at 6100 passes (1100).
        if ((now - lastClickTime) < 1000) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }
}
