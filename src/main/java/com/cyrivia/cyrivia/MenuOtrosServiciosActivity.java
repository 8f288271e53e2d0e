/*
 * Shows a two-column searchable grid of services loaded from a REST service. onCreate loads only
 * when Funciones.isNetworkAvailable returns true, showing a progress dialog and calling
 * obtenerServicios. That method sends an asynchronous request with the stored login values and
 * turns each entry nested two levels inside SERVICIOS into a ContenidoOtrosServicios whose image
 * address is built from the entry's name. Server errors, warnings and expired sessions are handled
 * through dialogs. The search view filters by name through onQueryTextChange, collapsing it
 * restores the full list, and listaServicios and adapterOtrServ are shared between loading and
 * searching.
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

import com.cyrivia.cyrivia.adapter.OtrosServiciosRecyclerView;
import com.cyrivia.cyrivia.extras.AlertCallback;
import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.model.ContenidoOtrosServicios;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MenuOtrosServiciosActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private Context context = this;
    private RecyclerView rvOtrServ;
    /**
     * usuarioID and fechaHora are reloaded from datosLogin on each call to obtenerServicios.
     */
    private String success, mensaje, fechaHora, usuarioID;
    private Dialogs dialogos;
    private JSONArray arrayobj;
    private OtrosServiciosRecyclerView adapterOtrServ;
    private ArrayList<ContenidoOtrosServicios> listaServicios;
    /**
     * Base for image addresses; each service name is lowercased and ".jpg" appended.
     */
    private String URL_IMAGES = "http://imagenes.example:3380/personal/app_prt1_prt/res/cms/img/servicios/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_otros_servicios);

        showToolbar(getResources().getString(R.string.title_toolbar_otros_servicios),true);

        dialogos = new Dialogs(this);

        // With no network nothing is requested and no progress dialog appears, so the grid stays
        // empty.
        if(Funciones.isNetworkAvailable(this,getResources().getString(R.string.msn_not_conexion))) {
            dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_obtener_servicios));
            obtenerServicios();
        }
    }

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

        getMenuInflater().inflate(R.menu.menu_buscador, menu);

        MenuItem btnBuscador = menu.findItem(R.id.btnBuscador);
        SearchView searchView = (SearchView) btnBuscador.getActionView();
        searchView.setOnQueryTextListener(this);
        btnBuscador.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;  // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing the search view puts the full, unfiltered service list back into the
                // adapter, once the services have loaded.
                if (adapterOtrServ != null)
                    adapterOtrServ.setFilter(listaServicios);
                return true; // Return true to collapse action view
            }
        });

        return true;
    }

    public void obtenerServicios() {

        SharedPreferences prefs = this.getSharedPreferences("datosLogin",Context.MODE_PRIVATE);
        usuarioID = prefs.getString("usuarioID","");
        fechaHora = prefs.getString("fechaHora","");

        // The first argument is a fixed value sent with every request, followed by the login
        // values.
        Call<JsonObject> call = new RestApiAdapter().getClientService().otrosServicios("TELCEL",usuarioID,fechaHora);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The flow mirrors the packages screen: parse, then show either services or server
                // messages.
                if (response.isSuccessful()) {

                    try {
                        JsonElement repServ = response.body();
                        JSONObject obj = new JSONObject(String.valueOf(repServ));
                        success = obj.getString("success");

                        if ("true".equals(success)) {
                            JsonElement recuperados = repServ.getAsJsonObject().get("RETURN").getAsJsonObject().get("PARAMS");
                            JSONObject obj1 = new JSONObject(String.valueOf(recuperados));
                            // SERVICIOS is an object of groups, and each group is an object of
                            // services keyed by name.
                            JSONObject servicios = obj1.getJSONObject("SERVICIOS");

                            Iterator listaServ = servicios.keys();
                            // This local list shadows the field; the field is set only through
                            // agregarServicios.
                            ArrayList<ContenidoOtrosServicios> listaServicios = new ArrayList<>();
                            String nombre, imagen;
                            JSONObject cargosServicio;
                            while (listaServ.hasNext()) {
                                String nombreServ = (String) listaServ.next();
                                // The group is parsed from text here just to iterate its keys;
                                // obj3 below is a second parsed copy used to read each value.
                                JSONObject camposServicios = new JSONObject(servicios.get(nombreServ).toString());
                                Iterator camposServ = camposServicios.keys();
                                JSONObject objServicio = servicios.getJSONObject(nombreServ);

                                JSONObject obj3 = new JSONObject(String.valueOf(objServicio));

                                // Each entry inside a group is a separate service
                                while (camposServ.hasNext()) {
                                    String nombreCampo = (String) camposServ.next();
                                    // Each service's value must itself be a JSON object; it is
                                    // passed whole to the model as the service's charges.
                                    cargosServicio = new JSONObject(obj3.get(nombreCampo).toString());

                                    nombre = nombreCampo;
                                    // A service named "AGUA" gets URL_IMAGES followed by
                                    // "agua.jpg".
                                    imagen = URL_IMAGES + nombreCampo.toLowerCase() + ".jpg";
                                    listaServicios.add(new ContenidoOtrosServicios(nombre, imagen, cargosServicio));
                                    // Called after every service, so the adapter is rebuilt each
                                    // time and the call for the last entry shows the complete
                                    // list.
                                    agregarServicios(listaServicios);
                                }
                            }
                        } else {
                            if (obj.has("MSGS")) {
                                JsonElement elements = repServ.getAsJsonObject().get("MSGS");
                                JSONObject msgs = new JSONObject(String.valueOf(elements));
                                String codigo = "";

                                // ERRORES takes priority over AVISOS; if neither key exists
                                // getJSONArray throws and the generic error is shown.
                                if (!msgs.isNull("ERRORES")) {
                                    arrayobj = msgs.getJSONArray("ERRORES");
                                } else {
                                    arrayobj = msgs.getJSONArray("AVISOS");
                                }

                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                // Only the last message and code are kept; an empty array leaves
                                // the generic message and an empty code.
                                for (int i = 0; i < arrayobj.length(); i++) {
                                    mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                    codigo = arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                // An expired-session code logs out once the user accepts the
                                // dialog.
                                if (codigo.equals(getResources().getString(R.string.code_response_sesion_expira))) {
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
                                // No MSGS: the activity's own Alert closes the screen after OK.
                                Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialogos.hideProgressDialog();
                        Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                    }
                }else {
                    Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                }
                // Reached on every onResponse path, so the progress dialog always closes once a
                // response arrives.
                dialogos.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network failure or unconvertible body: hide the progress dialog and leave the
                // screen through Alert.
                dialogos.hideProgressDialog();
                Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });
    }

    /**
     * Keeps the list as the filter source, looks up the RecyclerView and attaches a fresh adapter
     * each time it is called.
     */
    public void agregarServicios(ArrayList<ContenidoOtrosServicios> listaServicios) {

        this.listaServicios = listaServicios;

        rvOtrServ = findViewById(R.id.rvOtrosServiciosID);

        adapterOtrServ = new OtrosServiciosRecyclerView(this, listaServicios);
        // Services are laid out two per row.
        rvOtrServ.setLayoutManager(new GridLayoutManager(this, 2));
        rvOtrServ.setAdapter(adapterOtrServ);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        try {
            // Typing before any service loads leaves the grid unchanged, since the exceptions are
            // caught here and in filter.
            ArrayList<ContenidoOtrosServicios> lista = filter(listaServicios, s);
            adapterOtrServ.setFilter(lista);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returning false keeps the SearchView's default handling.
        return false;
    }

    /**
     * Case-insensitive substring match on each service name; an empty query matches all, and "agu"
     * selects "AGUA".
     */
    private ArrayList<ContenidoOtrosServicios> filter(ArrayList<ContenidoOtrosServicios> serviciosList, String query) {

        ArrayList<ContenidoOtrosServicios> servicios = new ArrayList<>();

        try {
            query = query.toLowerCase();
            for (ContenidoOtrosServicios service : serviciosList) {
                String nombre = service.getNombre().toLowerCase();
                if (nombre.contains(query)) {
                    servicios.add(service);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return servicios;
    }

    /**
     * Non-cancelable dialog whose only button finishes the activity, so errors shown here end the
     * screen.
     */
    public void Alert(String title, String msg) {
        AlertDialog alerta = new AlertDialog.Builder(context).create();
        alerta.setTitle(title);
        alerta.setMessage(msg);
        alerta.setCancelable(false);
        alerta.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.msn_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alerta.show();
    }
}
