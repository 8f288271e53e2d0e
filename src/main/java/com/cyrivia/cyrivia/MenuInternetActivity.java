/*
 * Shows a searchable list of internet packages loaded from a REST service. onCreate shows a
 * progress dialog and calls obtenerPaquetesInternet, which sends an asynchronous request with the
 * stored login values. On success it turns each REGISTROS entry into a ContenidoInternet, hands
 * the growing list to agregarPaquetesInternet and saves the raw prices to shared preferences.
 * Server errors or warnings appear in dialogs, and an expired-session code leads to logout. The
 * search view filters the loaded list through onQueryTextChange, collapsing it restores the full
 * list, and listaPaquetes and myAdapter are shared between loading and searching.
 */
package com.cyrivia.cyrivia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.cyrivia.cyrivia.adapter.InternetRecyclerView;
import com.cyrivia.cyrivia.extras.AlertCallback;
import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.model.ContenidoInternet;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MenuInternetActivity extends AppCompatActivity implements SearchView.OnQueryTextListener{

    /**
     * The activity itself, kept as a field so anonymous callbacks can reach it for dialogs and
     * logout.
     */
    private Context context = this;
    private RecyclerView rvInternet;
    private InternetRecyclerView myAdapter;
    private String success, mensaje;
    /**
     * Holds ERRORES from a failed response, or AVISOS when ERRORES is null.
     */
    private JSONArray arrayobj;
    /**
     * Running position given to each ContenidoInternet; as a field it keeps counting across calls
     * to obtenerPaquetesInternet on the same instance.
     */
    private int indexPaquete = 0;
    private Dialogs dialogos;
    /**
     * Unfiltered source for the search filter; null until the first package is parsed.
     */
    private ArrayList<ContenidoInternet> listaPaquetes;
    /**
     * Raw PRECIO strings in iteration order, saved to shared preferences once every package is
     * read.
     */
    private ArrayList<String> arrMontos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_internet);

        showToolbar(getResources().getString(R.string.title_toolbar_internet_amigo),true);

        // Dialogs must exist before the progress dialog is shown and before any response handler
        // uses it.
        dialogos = new Dialogs(this);

        rvInternet = findViewById(R.id.recyclerViewInternetID);

        Funciones.isNetworkAvailable(context,getResources().getString(R.string.msn_not_conexion));
        // The progress dialog stays up until onResponse or onFailure hides it.
        dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_obtener_paquete));
        obtenerPaquetesInternet();
    }

    /**
     * Makes the layout's toolbar the action bar, hides its built-in title in favour of the
     * titleToolbar TextView, and shows the up arrow when upButton is true.
     */
    public void showToolbar(String title, boolean upButton) {

        Toolbar toolbar = findViewById(R.id.toolbar);
        final TextView titleToolbar = findViewById(R.id.titleToolbar);
        titleToolbar.setText(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // menu_buscador must hold btnBuscador with a SearchView as its action view, or the cast
        // and listener setup below cannot work.
        getMenuInflater().inflate(R.menu.menu_buscador, menu);

        MenuItem btnBuscador = menu.findItem(R.id.btnBuscador);
        SearchView searchView = (SearchView) btnBuscador.getActionView();
        // Each edit of the query text reaches onQueryTextChange.
        searchView.setOnQueryTextListener(this);
        btnBuscador.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;  // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing the search view puts the full, unfiltered package list back into the
                // adapter, once the packages have loaded.
                if (myAdapter != null)
                    myAdapter.setFilter(listaPaquetes);
                return true;  // Return true to collapse action view
            }
        });

        return true;
    }

    public void obtenerPaquetesInternet(){

        // Login values are read from the datosLogin preferences; a missing key yields an empty
        // string, which is still sent.
        SharedPreferences prefs = this.getSharedPreferences("datosLogin",Context.MODE_PRIVATE);
        String usuarioID = prefs.getString("usuarioID","");
        String fechaHora = prefs.getString("fechaHora","");

        Call<JsonObject> call = new RestApiAdapter().getClientService().paqueteInternet(usuarioID,fechaHora);
        // enqueue runs the request in the background; Retrofit on Android delivers these callbacks
        // on the main thread, so the UI can be updated in them.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if(response.isSuccessful()){

                    try {
                        JsonElement paqueteInternet = response.body();
                        // The Gson body is turned into text and parsed again with org.json; any
                        // missing key below throws JSONException, handled by the catch.
                        JSONObject obj = new JSONObject(String.valueOf(paqueteInternet));
                        success =  obj.getString("success");

                        if ("true".equals(success)) {

                            // Packages sit at RETURN.PARAMS.REGISTROS as an object keyed by name;
                            // the keys are used only to look up each entry.
                            JsonElement recuperados = paqueteInternet.getAsJsonObject().get("RETURN").getAsJsonObject().get("PARAMS");
                            JSONObject obj1 = new JSONObject(String.valueOf(recuperados));
                            JSONObject obj2 = obj1.getJSONObject("REGISTROS");

                            Iterator listaInternet = obj2.keys();
                            ArrayList<ContenidoInternet> paquetes = new ArrayList<>();
                            arrMontos = new ArrayList<>();
                            // An unknown INCLUYE value keeps the previous package's description
                            String monto, precio, megas, vigencia, incluye = "";
                            // Two decimals with grouping; in an English locale PRECIO "1500"
                            // becomes "$ 1,500.00".
                            DecimalFormat moneda = new DecimalFormat("#,##0.00");

                            while(listaInternet.hasNext()) {
                                String nombreMonto = (String) listaInternet.next();
                                JSONObject obj3 = obj2.getJSONObject(nombreMonto);

                                monto = "INTERNET AMIGO " + obj3.getString("PRECIO");
                                // PRECIO must parse as an int, e.g. "50" gives "$ 50.00" while
                                // monto becomes "INTERNET AMIGO 50".
                                precio = "$ " + moneda.format(Integer.parseInt(obj3.getString("PRECIO")));
                                arrMontos.add(obj3.getString("PRECIO"));
                                megas = obj3.getString("MEGAS");
                                vigencia = obj3.getString("VIGENCIA");
                                String claveIncluye = obj3.getString("INCLUYE");

                                // Maps the INCLUYE code to the text shown for the package.
                                switch (claveIncluye){
                                    case "NA":
                                        incluye = "Ninguno";
                                        break;
                                    case "WHATSAPP":
                                        incluye = "WHATSAPP";
                                        break;
                                    case "TODO":
                                        incluye = "Facebook, Twitter y Whatsapp";
                                        break;
                                }

                                paquetes.add(new ContenidoInternet(monto,precio,megas,vigencia,incluye,indexPaquete));
                                // Called after every addition, so the adapter is rebuilt per
                                // package and the call for the last entry leaves the full list on
                                // screen.
                                agregarPaquetesInternet(paquetes);
                                indexPaquete = indexPaquete + 1;
                            }

                            // Prices are stored as the list's text form, e.g. "[50, 100]", under
                            // MONTOS; apply writes in the background.
                            SharedPreferences.Editor editor = getSharedPreferences("PAQUETES_MONTOS",Context.MODE_PRIVATE).edit();
                            editor.putString("MONTOS",String.valueOf(arrMontos));
                            editor.apply();

                        }else{
                            // Failed request: the message comes from MSGS when present, otherwise
                            // a generic error closes the screen.
                            if(obj.has("MSGS")){

                                JsonElement elements = paqueteInternet.getAsJsonObject().get("MSGS");
                                JSONObject msgs = new JSONObject(String.valueOf(elements));
                                String codigo = "";

                                // ERRORES takes priority; if neither ERRORES nor AVISOS exists,
                                // getJSONArray throws and the generic error is shown.
                                if(!msgs.isNull("ERRORES")){
                                    arrayobj = msgs.getJSONArray("ERRORES");
                                }else{
                                    arrayobj = msgs.getJSONArray("AVISOS");
                                }

                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                // Only the last entry survives: with two errors the dialog shows
                                // the second message and code; an empty array keeps the generic
                                // message and an empty code.
                                for (int i = 0; i < arrayobj.length(); i++) {
                                    mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                    codigo = arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                // An expired-session code shows a dialog whose callback logs out
                                // through Funciones.cerrarSesion.
                                if(codigo.equals(getResources().getString(R.string.code_response_sesion_expira))){
                                    dialogos.alertCallback(getResources().getString(R.string.msn_alert_error),mensaje, new AlertCallback() {
                                        @Override
                                        public void callback() {
                                            Funciones.cerrarSesion(context);
                                        }
                                    });
                                }else{
                                    dialogos.Alert(getResources().getString(R.string.msn_alert_error),mensaje);
                                }
                            }else{
                                // The activity's own Alert, unlike dialogos.Alert, finishes the
                                // screen when OK is pressed.
                                Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        dialogos.hideProgressDialog();
                        Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                    }
                }else{
                    Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                }
                // Reached on every onResponse path, so the progress dialog closes after success, a
                // server error or a parse failure.
                dialogos.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network failure or a body that cannot be converted: hide the progress dialog and
                // leave the screen through Alert.
                dialogos.hideProgressDialog();
                Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });
    }

    /**
     * Keeps the list as the filter source and attaches a new adapter in a single-column grid.
     */
    public void agregarPaquetesInternet(ArrayList<ContenidoInternet> listaPaquetes){

        this.listaPaquetes = listaPaquetes;

        myAdapter = new InternetRecyclerView(this,listaPaquetes);
        rvInternet.setLayoutManager(new GridLayoutManager(this,1));
        rvInternet.setAdapter(myAdapter);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Typing before any package loads leaves the screen unchanged, since the exceptions raised
        // are caught here and in filter.
        try{
            ArrayList<ContenidoInternet> lista = filter(listaPaquetes, s);
            myAdapter.setFilter(lista);

        }catch (Exception ex){
            ex.printStackTrace();
        }
        // Returning false lets the SearchView keep its default handling.
        return false;
    }

    /**
     * Case-insensitive substring match on each package title; an empty query matches every
     * package, and "AMI" is lowered to "ami" before comparing.
     */
    private ArrayList<ContenidoInternet> filter(ArrayList<ContenidoInternet> paquetesInternetList, String query){

        ArrayList<ContenidoInternet> paquetes = new ArrayList<>();

        try {
        query = query.toLowerCase();
        for(ContenidoInternet paquete : paquetesInternetList){
            String monto = paquete.getTitulo().toLowerCase();
            if(monto.contains(query)){
                paquetes.add(paquete);
            }
        }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return paquetes;
    }

    /**
     * Non-cancelable dialog whose single neutral button finishes the activity, so every error
     * shown here leaves the screen.
     */
    public void Alert(String title, String msg){
        AlertDialog alerta = new AlertDialog.Builder(context).create();
        alerta.setTitle(title);
        alerta.setMessage(msg);
        alerta.setCancelable(false);
        alerta.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.msn_dialog_ok),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alerta.show();
    }
}
