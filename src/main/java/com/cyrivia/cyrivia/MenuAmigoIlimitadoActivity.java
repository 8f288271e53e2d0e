/*
 * Lists the "Amigo Ilimitado" packages fetched for the signed-in user and lets the toolbar search
 * filter them by title. onCreate shows a progress dialog and calls obtenerPaqueteAmigoI, which
 * reads usuarioID and fechaHora saved at login and queries the service. Each record under
 * RETURN.PARAMS.REGISTROS becomes a ContenidoAmigoIlimitado, and agregarPaquetesAmigoI passes the
 * list to the RecyclerView, while the raw prices go into the "PAQUETES_MONTOS" preferences.
 * listaPaquetesA and myAdapter are the shared state: typing filters the first into the second, and
 * collapsing search restores the full list. A session-expiry code signs the user out; other
 * failures show a dialog that closes the screen.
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

import com.cyrivia.cyrivia.adapter.AmigoIlimitadoRecyclerView;
import com.cyrivia.cyrivia.extras.AlertCallback;
import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.model.ContenidoAmigoIlimitado;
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

public class MenuAmigoIlimitadoActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private JSONArray arrayobj;
    private Dialogs dialogos;
    private String success, mensaje;
    /**
     * Lets the anonymous callbacks below reach the activity, since inside them `this` is the
     * callback object.
     */
    private Context context = this;
    private ArrayList<ContenidoAmigoIlimitado> listaPaquetesA;
    private ArrayList<String> arrMontos;
    private RecyclerView rvAmigoI;
    private AmigoIlimitadoRecyclerView myAdapter;
    /**
     * Running index stored in each package. Being a field, it keeps counting from its last value
     * rather than restarting at 0 on each load.
     */
    private int indexPaquete = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_amigo_ilimitado);
        showToolbar(getResources().getString(R.string.title_toolbar_amigo_ilimitado), true);
        dialogos = new Dialogs(this);
        rvAmigoI = findViewById(R.id.recyclerViewAmigoIID);

        // The returned boolean is not used: the dialog and request below go ahead whatever it
        // reports.
        Funciones.isNetworkAvailable(context, getResources().getString(R.string.msn_not_conexion));
        dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_obtener_paquete));
        obtenerPaqueteAmigoI();
    }

    public void showToolbar(String titulo, boolean upButton){
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleToolbar = findViewById(R.id.titleToolbar);
        titleToolbar.setText(titulo);
        setSupportActionBar(toolbar);
        // The title is hidden here because the custom titleToolbar TextView shows it instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscador, menu);
        MenuItem searchItem = menu.findItem(R.id.btnBuscador);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing the search view restores the full list. The null check covers a
                // collapse before the data has loaded.
                if (myAdapter != null)
                    myAdapter.setFilter(listaPaquetesA);
                return true;
            }
        });
        return true;
    }

    public void obtenerPaqueteAmigoI(){
        SharedPreferences sharedPreferences = getSharedPreferences("datosLogin", MODE_PRIVATE);
        String usuarioID = sharedPreferences.getString("usuarioID", "");
        // Both default to "" when no login data is stored, and are sent as-is.
        String fechaHora = sharedPreferences.getString("fechaHora","");

        RestApiAdapter restApiAdapter = new RestApiAdapter();
        Call<JsonObject> call = restApiAdapter.getClientService().amigoIlimitado(usuarioID,fechaHora);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try{
                    if(response.isSuccessful()) {
                        JsonElement jsonResponse = response.body();
                        JSONObject jsonObj = new JSONObject(String.valueOf(jsonResponse));
                        success = jsonObj.getString("success");

                        if ("true".equals(success)) {
                            // Walks RETURN → PARAMS through Gson, then REGISTROS through org.json;
                            // each key there is one package record.
                            JsonElement params = jsonResponse.getAsJsonObject().get("RETURN").getAsJsonObject().get("PARAMS");

                            jsonObj = new JSONObject(String.valueOf(params));
                            jsonObj = jsonObj.getJSONObject("REGISTROS");

                            Iterator<String> idRegistros = jsonObj.keys();

                            ArrayList<ContenidoAmigoIlimitado> listaPaquetes = new ArrayList<>();
                            arrMontos = new ArrayList<>();

                            // The pattern gives two decimals and thousands grouping in the default
                            // locale's symbols, e.g. PRECIO "1500" → "$ 1,500.00" where comma
                            // groups and dot marks decimals. PRECIO must parse as an integer.
                            DecimalFormat formateador = new DecimalFormat("#,##0.00");

                            while (idRegistros.hasNext()) {
                                String id = idRegistros.next();
                                JSONObject registro = jsonObj.getJSONObject(id);

                                String titulo = registro.getString("PAQUETE");
                                String cantidad = registro.getString("MEGAS") + ". Minutos y SMS ilimitados";
                                String megasRedes = registro.getString("MEGAS_REDES");
                                String incluye = registro.getString("INCLUYE");
                                String precio = "$ " + formateador.format(Integer.parseInt(registro.getString("PRECIO")));
                                String vigencia = "Vigenc\u00eda " + registro.getString("VIGENCIA");

                                // Keeps the raw price string, not the formatted one, for the list
                                // saved below.
                                arrMontos.add(registro.getString("PRECIO"));

                                if (incluye.equals("TODO"))
                                    listaPaquetes.add(new ContenidoAmigoIlimitado(titulo, cantidad, precio, megasRedes, vigencia, indexPaquete, R.drawable.all_redes));
                                else
                                    listaPaquetes.add(new ContenidoAmigoIlimitado(titulo, cantidad, precio, megasRedes, vigencia, indexPaquete, R.drawable.whastapp_redes));

                                // Runs once per record, each time building a new adapter over the
                                // same growing list; after the loop the view shows every package.
                                agregarPaquetesAmigoI(listaPaquetes);

                                indexPaquete++;
                            }

                            // Stores the list's toString form, e.g. prices "150" and "300" are
                            // saved as "[150, 300]".
                            SharedPreferences sp = getSharedPreferences("PAQUETES_MONTOS",MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("MONTOS", String.valueOf(arrMontos));
                            editor.apply();

                        } else if (jsonObj.has("MSGS")) {
                            String sCodigo = "";
                            JsonElement msgs = jsonResponse.getAsJsonObject().get("MSGS");
                            jsonObj = new JSONObject(String.valueOf(msgs));

                            // ERRORES wins when present and not null, else AVISOS; if neither is
                            // an array, the catch shows the generic error.
                            if (!jsonObj.isNull("ERRORES"))
                                arrayobj = jsonObj.getJSONArray("ERRORES");
                            else
                                arrayobj = jsonObj.getJSONArray("AVISOS");

                            mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                            // The last entry wins; with an empty array the generic message stays
                            // and sCodigo stays "".
                            for (int i = 0; i < arrayobj.length(); i++) {
                                mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                sCodigo = arrayobj.getJSONObject(i).getString("CODIGO");
                            }

                            // An expired session shows the message, and its callback ends the
                            // session through Funciones.cerrarSesion; other codes get a plain
                            // dialog.
                            if (sCodigo.equals(getResources().getString(R.string.code_response_sesion_expira))) {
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
                            // Uses the local Alert, whose OK closes this screen.
                            Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                        }
                    } else {
                        Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Hidden here and again just below, so this path calls hideProgressDialog
                    // twice.
                    dialogos.hideProgressDialog();
                    Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                }
                dialogos.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dialogos.hideProgressDialog();
                Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });
    }

    /**
     * Keeps a reference to the list itself, not a copy, as the full set that filtering and
     * collapse work from.
     */
    public void agregarPaquetesAmigoI(ArrayList<ContenidoAmigoIlimitado> listaPaquetesA){
        this.listaPaquetesA = listaPaquetesA;
        myAdapter = new AmigoIlimitadoRecyclerView(this,listaPaquetesA);
        rvAmigoI.setLayoutManager(new GridLayoutManager(this,1));
        rvAmigoI.setAdapter(myAdapter);
    }

    /**
     * Filtering already happens on each keystroke, so submit is left to the SearchView's default
     * handling.
     */
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Before the data loads, listaPaquetesA and myAdapter are null; the resulting exceptions are
     * caught here and in filter, so typing then has no effect.
     */
    public boolean onQueryTextChange(String newText) {
        try{
            ArrayList<ContenidoAmigoIlimitado> listaPaquetesAFilter = filter(listaPaquetesA, newText);
            myAdapter.setFilter(listaPaquetesAFilter);
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Case-insensitive substring match on the title only, e.g. "ilim" matches "Amigo Ilimitado
     * 100". Empty text matches every package, so clearing the box shows the full list.
     */
    private ArrayList<ContenidoAmigoIlimitado> filter(ArrayList<ContenidoAmigoIlimitado> listaPaquetesA, String newText) {
        ArrayList<ContenidoAmigoIlimitado> paquetes = new ArrayList<>();
        try {
            newText = newText.toLowerCase();
            for(ContenidoAmigoIlimitado paquete : listaPaquetesA){
                String nombre = paquete.getTitulo().toLowerCase();
                if(nombre.contains(newText)){
                    paquetes.add(paquete);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return paquetes;
    }

    /**
     * Not cancelable; OK finishes the activity, so any fetch error sends the user back to the
     * previous screen.
     */
    public void Alert(String title, String message){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.msn_dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alertDialog.show();
    }
}
