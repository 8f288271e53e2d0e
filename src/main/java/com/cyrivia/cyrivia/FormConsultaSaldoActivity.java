/*
 * Shows a balance query form with a spinner of two fixed entries, a NIP field and a result block.
 * The button (after isNotDoubleClick) or the NIP keyboard action calls doAction, which checks
 * connectivity, hides the keyboard, opens the progress dialog and runs consultarSaldo. That method
 * sends the NIP, the selected spinner text and the stored usuarioID and fechaHora through the
 * consultarSaldo service call. Its callback either reveals lnySaldo with RETURN.SALDO for the
 * chosen entry or shows the server message, ending the session on the session-expired code. A tap
 * on the NIP field's right-hand icon toggles its digits between masked and visible.
 */
package com.cyrivia.cyrivia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrivia.cyrivia.extras.AlertCallback;
import com.cyrivia.cyrivia.extras.Dialogs;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormConsultaSaldoActivity extends AppCompatActivity {

    // Index of the right-hand drawable in getCompoundDrawables()
    private static final int DRAWABLE_RIGHT = 2;

    private Dialogs dialogos;
    private EditText edt_nip;
    private Spinner sp_bolsas;
    private TextView tv_saldo;
    private TextView tv_title_saldo;
    /**
     * Reloaded from preferences on every query and only used to build the request.
     */
    private String usuarioID;
    private String fechaHora;
    private LinearLayout lnySaldo;
    /**
     * Set and read only inside the response callback; success holds the reply's success value as
     * text.
     */
    private JSONArray arrayobj;
    private String mensaje;
    private String success;
    /**
     * Kept because inside the anonymous callbacks this names the callback object, and
     * Funciones.cerrarSesion needs the activity.
     */
    private Context context = this;

    //Flags
    private boolean flagSeePass;

    //DoubleClick
    private long lastClickTime = 0;


    /**
     * The NIP starts masked, so the first icon tap switches it to visible.
     */
    public FormConsultaSaldoActivity() {
        this.flagSeePass = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_consulta_saldo);

        showToolbar(getResources().getString(R.string.title_toolbar_consulta_saldo), true);

        // The context field is this activity, so this is the same as passing this.
        dialogos = new Dialogs(this.context);

        sp_bolsas = findViewById(R.id.spinnerBolsasSaldo);
        edt_nip = findViewById(R.id.edtNipSaldo);
        tv_saldo = findViewById(R.id.tvConsultaSaldo);
        tv_title_saldo = findViewById(R.id.tvConsultaSaldoTitle);
        lnySaldo =findViewById(R.id.lnyConsultaSaldo);

        Button btn_consultar = findViewById(R.id.btnConsultarSaldo);

        btn_consultar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNotDoubleClick()){
                    doAction();
                }
            }
        });

        // agregarBolsas must fill the spinner before any query, since consultarSaldo reads its
        // selected item; running it here in onCreate puts it ahead of any button press.
        showHideNip();
        enterAction();
        agregarBolsas();
    }

    /**
     * Sends only when Funciones.isNetworkAvailable returns true. If anything throws before the
     * call is queued, the catch closes the progress dialog so it does not stay on screen.
     */
    public void doAction(){
        try {
            if(Funciones.isNetworkAvailable(this, getResources().getString(R.string.msn_not_conexion))) {
                InputMethodManager keyboard = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                // The soft keyboard is hidden before the progress dialog appears; the NIP field's
                // token identifies the window.
                keyboard.hideSoftInputFromWindow(edt_nip.getWindowToken(),0);
                dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_consulta_saldo));
                consultarSaldo();
            }

        }  catch (Exception ex){
            dialogos.hideProgressDialog();
            ex.printStackTrace();
        }
    }

    /**
     * The layout's titleToolbar TextView carries the title, so the action bar's own title is
     * turned off; upButton decides whether the back arrow is shown.
     */
    public void showToolbar(String title, boolean upButton){
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.titleToolbar);
        toolbarTitle.setText(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }

    /**
     * The selected entry's text (TELCEL or SERVICIOS) is sent as it is, and missing preference
     * keys become empty strings. Every callback path closes the progress dialog.
     */
    public void consultarSaldo(){
        SharedPreferences sp = getSharedPreferences("datosLogin", MODE_PRIVATE);
        usuarioID = sp.getString("usuarioID","");
        fechaHora = sp.getString("fechaHora","");

        RestApiAdapter adapter = new RestApiAdapter();
        Call<JsonObject> call = adapter.getClientService().consultarSaldo(edt_nip.getText().toString(),
                                                            sp_bolsas.getSelectedItem().toString(),
                                                            usuarioID, fechaHora);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonElement jsonResponse = response.body();

                    try {
                        // The Gson tree is written back to JSON text and reparsed by org.json; a
                        // null body becomes "null", which JSONObject rejects with a JSONException,
                        // leading to the generic error alert.
                        JSONObject jsonObject = new JSONObject(String.valueOf(jsonResponse));
                        success = jsonObject.getString("success");
                        if("true".equals(success)){
                            // The name is read from the spinner when the reply arrives, so it
                            // reflects the selection at that moment.
                            String nombreBolsa = sp_bolsas.getSelectedItem().toString();
                            // Here SALDO sits directly under RETURN. For example, TELCEL selected
                            // with SALDO "150.00" gives the title "Bolsa TELCEL:" and the text
                            // "$150.00".
                            String saldo = jsonObject.getJSONObject("RETURN").getString("SALDO");

                            // The result block is shown only on success; a later failure leaves
                            // the last balance on screen.
                            lnySaldo.setVisibility(View.VISIBLE);
                            tv_title_saldo.setText("Bolsa "+nombreBolsa+":");
                            tv_saldo.setText("$"+saldo);
                            edt_nip.setText("");
                            dialogos.hideProgressDialog();

                        }else{
                            String codigo = "";
                            // If MSGS is absent, Gson returns null, String.valueOf makes it "null"
                            // and JSONObject throws, so the catch shows the generic error.
                            JsonElement jsonAvisos = jsonResponse.getAsJsonObject().get("MSGS");
                            JSONObject jsonErrors = new JSONObject(String.valueOf(jsonAvisos));
                            // isNull is true for an absent or JSON-null key, so ERRORES is used
                            // when present and AVISOS otherwise; if neither exists, getJSONArray
                            // throws into the catch.
                            if (!jsonErrors.isNull("ERRORES")) {
                                arrayobj = jsonErrors.getJSONArray("ERRORES");
                            } else {
                                arrayobj = jsonErrors.getJSONArray("AVISOS");
                            }
                            mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                            // Each pass overwrites mensaje and codigo, so only the last entry is
                            // shown. An empty array keeps the generic message.
                            for (int i =0; i < arrayobj.length(); i++){
                                mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                codigo  = arrayobj.getJSONObject(i).getString("CODIGO");
                            }

                            // The session-expired code shows the message with a callback that runs
                            // Funciones.cerrarSesion; any other code gets a plain alert.
                            if (codigo.equals(getResources().getString(R.string.code_response_sesion_expira))){
                                dialogos.alertCallback(getResources().getString(R.string.msn_alert_error),mensaje,new AlertCallback() {
                                    @Override
                                    public void callback() {

                                        Funciones.cerrarSesion(context);//Cierre de sesion

                                    }
                                });
                            }else{
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error),mensaje);
                            }
                        }
                        // Runs after both branches, so the NIP is cleared whether or not the query
                        // succeeded.
                        edt_nip.setText("");
                        dialogos.hideProgressDialog();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));

                    }
                }else{
                    // A non-2xx HTTP status skips parsing and shows the generic error.
                    dialogos.hideProgressDialog();
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Reached on network errors or when the reply could not be turned into a
                // JsonObject.
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });
    }

    /**
     * A finger lift inside a strip as wide as the right-hand drawable counts as a tap on the eye
     * icon: a 600 px field with a 48 px icon reacts to x from 552 up. This needs the layout to
     * give edt_nip a right drawable.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showHideNip(){

        edt_nip.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if(motionEvent.getX() >= (edt_nip.getWidth() - edt_nip.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())){
                        if (!flagSeePass){
                            // Adding the visible-password variation shows the digits while keeping
                            // the number class and its numeric keypad.
                            edt_nip.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
                            // Changing the input type moves the cursor, so it is put back at the
                            // end.
                            edt_nip.setSelection(edt_nip.getText().length());
                            edt_nip.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.state_icon_eye_visible,0);
                            flagSeePass = true;
                        }else{
                            edt_nip.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            edt_nip.setSelection(edt_nip.getText().length());
                            edt_nip.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.state_icon_eye_invisible,0);
                            flagSeePass = false;
                        }
                        // setInputType can switch the typeface for password types, so it is reset
                        // to keep the same font in both states.
                        edt_nip.setTypeface(Typeface.DEFAULT);
                        // Consuming the tap keeps the field from also treating it as a normal
                        // touch; touches elsewhere return false and pass through.
                        return true;
                    }
                }
                return false;
            }
        });

    }

    /**
     * Enter or Done on the NIP field submits like the button does, but without the
     * isNotDoubleClick check.
     */
    public void enterAction(){

        edt_nip.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    doAction();
                }
                // Returning false keeps the default editor action handling, such as closing the
                // keyboard on Done.
                return false;
            }
        });
    }

    /**
     * The spinner holds two fixed entries whose text is sent verbatim in the request, and it
     * starts on the first one, TELCEL.
     */
    public void agregarBolsas(){
        List<String> bolsas = new ArrayList<String>();
        bolsas.add("TELCEL");
        bolsas.add("SERVICIOS");

        // simple_spinner_item lays out the closed spinner and the dropdown resource lays out the
        // open list.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, bolsas);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sp_bolsas.setAdapter(dataAdapter);

    }

    /**
     * Accepts a click only if at least 1000 ms have passed since the last accepted one. For
     * example, after a click accepted at 5000 ms, a click at 5600 ms (600 ms later) is dropped and
     * lastClickTime stays 5000. A click at 6100 ms passes.
     */
    public boolean isNotDoubleClick(){
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }
}
