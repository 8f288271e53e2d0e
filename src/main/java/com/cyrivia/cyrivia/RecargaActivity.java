/*
 * Sells a TELCEL top-up to a number, with the amount chosen from a spinner. onCreate fills montos
 * either from the intent (one fixed amount and a prefilled number) or through obtenerMontos.
 * agregarMontos turns montos into "$" labels in the same order, so a spinner position indexes
 * montos. The button goes through a one-second double-tap guard into doAction, which checks the
 * network, the amounts and the confirmation, sends the sale and opens RecargaExitosaActivity on
 * success.
 */
package com.cyrivia.cyrivia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sells a TELCEL top-up. With TIPO_RECARGA "NORMAL" the amounts come from the portal; with
 * "ACTIVACION" the number and amount come from the SIM shown by ShowDataSimActivity.
 */
public class RecargaActivity extends AppCompatActivity {

    /**
     * Lets the anonymous callbacks reach the activity, where "this" would be the callback.
     */
    private Context context = this;
    private EditText edt_destino, edt_confirmacion, edt_nip;
    private Spinner sp_montos;
    /**
     * Raw amounts without "$"; the spinner labels and the amount sent are both looked up from this
     * list by position.
     */
    private ArrayList<String> montos = new ArrayList<>();
    private Dialogs dialogos;
    private String usuarioID, fechaHora;
    /**
     * Time of the last accepted tap, in SystemClock.elapsedRealtime milliseconds.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recarga);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tv_titulo = findViewById(R.id.titleToolbar);
        tv_titulo.setText(getResources().getString(R.string.title_toolbar_recarga));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dialogos = new Dialogs(this);
        edt_destino = findViewById(R.id.edtDestinoRecarga);
        edt_confirmacion = findViewById(R.id.edtConfirmacionRecarga);
        edt_nip = findViewById(R.id.edtNipRecarga);
        sp_montos = findViewById(R.id.spinnerMontosRecarga);

        SharedPreferences preferences = getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        usuarioID = preferences.getString("usuarioID", "");
        fechaHora = preferences.getString("fechaHora", "");

        // Calling equals on the literal makes a missing TIPO_RECARGA fall into the portal-amounts
        // branch instead of throwing.
        if ("ACTIVACION".equals(getIntent().getStringExtra("TIPO_RECARGA"))) {
            String numero = getIntent().getStringExtra("NUMERO");
            // The same number goes into both fields, so the equality check in doAction passes.
            edt_destino.setText(numero);
            edt_confirmacion.setText(numero);
            // The "$" is stripped and the text trimmed, so "$ 50" becomes "50", because
            // agregarMontos adds the "$" back for the label. The MONTO extra must be present.
            montos.add(getIntent().getStringExtra("MONTO").replace("$", "").trim());
            agregarMontos();
        } else if (Funciones.isNetworkAvailable(this, getResources().getString(R.string.msn_not_conexion))) {
            // Opened here and closed in the callbacks of obtenerMontos.
            dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_obtener_montos));
            obtenerMontos();
        }

        Button btn_recargar = findViewById(R.id.btnRecargar);
        btn_recargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNotDoubleClick())
                    doAction();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends each entry of PARAMS.MONTOS in server order. montos is not cleared first, so it
     * expects one call per screen.
     */
    public void obtenerMontos() {
        new RestApiAdapter().getClientService().obtenerMontos("TELCEL", usuarioID, fechaHora).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JSONObject obj = Funciones.respuesta(context, dialogos, response, getResources().getString(R.string.msn_alert_error));
                    if (obj != null) {
                        JSONArray arr = obj.getJSONObject("PARAMS").getJSONArray("MONTOS");
                        for (int i = 0; i < arr.length(); i++)
                            montos.add(arr.getString(i));
                        // Rebuilt only inside the obj != null branch, so the spinner changes only
                        // on a usable answer.
                        agregarMontos();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                }
                // After the try/catch, so the dialog closes on success, on an answer that
                // respuesta rejects and on a parse error.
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
     * One label per amount in the same order, for example "50" becomes "$50", which keeps spinner
     * positions aligned with montos.
     */
    public void agregarMontos() {
        ArrayList<String> etiquetas = new ArrayList<>();
        for (String monto : montos)
            etiquetas.add("$" + monto);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, etiquetas);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_montos.setAdapter(adapter);
    }

    public void doAction() {
        // An empty montos means no amounts were loaded, and there would be no spinner position to
        // read below.
        if (!Funciones.isNetworkAvailable(this, getResources().getString(R.string.msn_not_conexion)) || montos.isEmpty())
            return;
        // Destination and confirmation must match exactly, as in VentaPaqueteActivity.
        if (!edt_destino.getText().toString().equals(edt_confirmacion.getText().toString())) {
            dialogos.Alert(getResources().getString(R.string.msn_error_title_venta_cancelada), getResources().getString(R.string.msn_error_confirmacion_recarga));
            return;
        }
        dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_venta));
        // The position maps straight into montos because the labels were built in the same order,
        // and the empty check above guarantees an entry exists.
        String monto = montos.get(sp_montos.getSelectedItemPosition());
        // Arguments in order: destination, amount, carrier, NIP, "0", then the session values read
        // in onCreate.
        new RestApiAdapter().getClientService().ventaTelcel(edt_destino.getText().toString(), monto, "TELCEL",
                edt_nip.getText().toString(), "0", usuarioID, fechaHora).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JSONObject obj = Funciones.respuesta(context, dialogos, response, getResources().getString(R.string.msn_error_title_venta_cancelada));
                    if (obj != null) {
                        // If any field read below is missing, a JSONException is thrown and the
                        // catch shows an alert instead of the receipt.
                        obj = obj.getJSONObject("PARAMS");
                        Intent i = new Intent(context, RecargaExitosaActivity.class);
                        i.putExtra("DESTINO", obj.getString("DESTINO"));
                        i.putExtra("MONTO", obj.getString("MONTO"));
                        i.putExtra("FOLIO", obj.getString("FOLIO"));
                        i.putExtra("SALDO", obj.getString("SALDO"));
                        String bonificacion = obj.getString("BONIFICACION");
                        // getString renders a JSON null as the text "null". Mapping it to "" makes
                        // the receipt omit its bonus line.
                        i.putExtra("BONIFICACION", bonificacion.equals("null") ? "" : bonificacion);
                        i.putExtra("ORIGEN", "RECARGA");
                        // Cleared only after a successful sale, so after a failed one the number
                        // stays for a retry.
                        edt_destino.setText("");
                        edt_confirmacion.setText("");
                        startActivity(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                }
                // The NIP is cleared after every server answer, whether the sale went through or
                // not.
                edt_nip.setText("");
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
     * Example: if a tap is accepted at 5000 ms, a tap at 5600 ms gives 600 < 1000 and is rejected,
     * and lastClickTime stays at 5000, so a tap at 6100 ms passes. With lastClickTime at 0, the
     * first tap passes because time since boot is past one second.
     */
    private boolean isNotDoubleClick() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
            return false;
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }
}
