/*
 * Shows a form with current, new and confirmation password fields plus a NIP field, and sends
 * their text through the cambiaContrasena service call along with the usuarioID and fechaHora
 * saved in the "datosLogin" preferences. The button (guarded by isNotDoubleClick) and the NIP
 * keyboard action both lead to doAction, which checks connectivity, hides the keyboard, opens the
 * progress dialog and calls changePassword. The asynchronous callback reparses the Gson reply with
 * org.json. On success it clears every field and shows the returned CONFIRMACION; otherwise it
 * shows the server message, and the session-expired code ends the session. A tap on the NIP
 * field's right-hand icon toggles its digits between masked and visible.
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
import android.widget.Button;
import android.widget.EditText;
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

public class FormCambiaContrasenaActivity extends AppCompatActivity {

    // Index of the right-hand drawable in getCompoundDrawables()
    private static final int DRAWABLE_RIGHT = 2;

    private Dialogs dialogos;
    /**
     * True while the NIP is shown as plain digits; showHideNip reads it to pick the next input
     * type and icon, then flips it.
     */
    private boolean flagSeePass;
    private EditText edt_pass_actual;
    private EditText edt_pass_new;
    private EditText edt_pass_confirm;
    private EditText edt_nip;
    /**
     * Written and read only inside the response callback; they hold the message and the ERRORES or
     * AVISOS array of the latest failed reply.
     */
    private String mensaje;
    private JSONArray arrayobj;
    /**
     * Kept because inside the anonymous callbacks this names the callback object, and
     * Funciones.cerrarSesion needs the activity.
     */
    private Context context = this;
    /**
     * elapsedRealtime in milliseconds of the last accepted button click; only accepted clicks move
     * it, and starting at 0 lets the first click through.
     */
    private long lastClickTime = 0;

    /**
     * The NIP starts masked, so the first icon tap switches it to visible.
     */
    public FormCambiaContrasenaActivity() {
        this.flagSeePass = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_cambia_contrasena);

        showToolbar(getResources().getString(R.string.title_toolbar_cambiar_contrasena),true);


        dialogos = new Dialogs(this);
        edt_pass_actual = findViewById(R.id.edtPassActualChangPass);
        edt_pass_new = findViewById(R.id.edtPassNewChangPass);
        edt_pass_confirm = findViewById(R.id.edtConfirmChangPass);
        edt_nip = findViewById(R.id.edtNipChangPass);
        Button btn_changePass = findViewById(R.id.btnChangePass);

        // Both listeners use edt_nip, so they are attached only after the findViewById calls above
        // have set it.
        enterAction();
        showHideNip();

        btn_changePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNotDoubleClick()){
                    doAction();
                }
            }
        });

    }

    /**
     * Sends only when Funciones.isNetworkAvailable returns true; otherwise no dialog opens and
     * nothing is queued. If anything throws before the call is queued, the catch closes the
     * progress dialog so it does not stay on screen.
     */
    public void doAction(){
        try {

            if(Funciones.isNetworkAvailable(this, getResources().getString(R.string.msn_not_conexion))) {
                InputMethodManager keyboard = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                // Any view in the window gives a usable token; the soft keyboard is hidden before
                // the progress dialog appears.
                keyboard.hideSoftInputFromWindow(edt_pass_actual.getWindowToken(),0);

                dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_cambiar_contrasena));
                changePassword();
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
     * Missing preference keys fall back to empty strings and are sent as they are. The UI is
     * touched only from the callback, which closes the progress dialog that doAction opened.
     */
    public void changePassword(){

        SharedPreferences sp = getSharedPreferences("datosLogin", MODE_PRIVATE);
        String usuarioID = sp.getString("usuarioID","");
        String fechaHora = sp.getString("fechaHora","");

        RestApiAdapter adapter = new RestApiAdapter();
        Call<JsonObject> call = adapter.getClientService().cambiaContrasena(edt_pass_actual.getText().toString(),
                                                              edt_pass_new.getText().toString(),
                                                              edt_pass_confirm.getText().toString(),
                                                              edt_nip.getText().toString(), usuarioID, fechaHora);
        call.enqueue(new Callback<JsonObject>() {


            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()){
                    try {
                        JsonElement jsonResponse = response.body();
                        // The Gson tree is written back to JSON text and reparsed by org.json; a
                        // null body becomes the text "null", which JSONObject rejects with a
                        // JSONException, leading to the generic error alert.
                        JSONObject jsonObject = new JSONObject(String.valueOf(jsonResponse));
                        String success = jsonObject.getString("success");
                        // success is compared as text, so only a value reading exactly true counts
                        // as success.
                        if("true".equals(success)){
                            // On success the message to show sits at RETURN.PARAMS.CONFIRMACION.
                            JsonObject jsonReturns = jsonResponse.getAsJsonObject().get("RETURN").getAsJsonObject();
                            JsonElement jsonParams = jsonReturns.get("PARAMS");
                            JSONObject success_respuesta = new JSONObject(String.valueOf(jsonParams));
                            String confirmacion = success_respuesta.getString("CONFIRMACION");
                            // All four fields are cleared after a successful change so the entered
                            // values do not stay on screen.
                            edt_pass_actual.setText("");
                            edt_pass_new.setText("");
                            edt_pass_confirm.setText("");
                            edt_nip.setText("");
                            dialogos.Alert(getResources().getString(R.string.msn_alert_contrasena_actualizada),confirmacion);

                        }else{
                            String codigo = "";

                            // Without a MSGS object there is no server text to show, so the
                            // generic unknown-error message is used.
                            if (!jsonObject.has("MSGS")){
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            }else{
                                JsonElement jsonAvisos = jsonResponse.getAsJsonObject().get("MSGS");
                                JSONObject jsonErrors = new JSONObject(String.valueOf(jsonAvisos));
                                // isNull is true for an absent or JSON-null key, so ERRORES is
                                // used when present and AVISOS otherwise; if neither exists,
                                // getJSONArray throws and the catch shows the generic error.
                                if (!jsonErrors.isNull("ERRORES")) {
                                    arrayobj = jsonErrors.getJSONArray("ERRORES");
                                } else {
                                    arrayobj = jsonErrors.getJSONArray("AVISOS");
                                }
                                // Each pass overwrites mensaje and codigo, so the last entry is
                                // the one shown: with two entries, only the second's MENSAJE and
                                // CODIGO are used. An empty array leaves the generic message.
                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                for (int i =0; i < arrayobj.length(); i++){
                                    mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                    codigo  = arrayobj.getJSONObject(i).getString("CODIGO");
                                }
                                // The session-expired code shows the message with a callback that
                                // runs Funciones.cerrarSesion; every other code gets a plain
                                // alert.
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

                            // After any failed reply only the NIP is cleared, so the three
                            // password fields keep their text for a retry.
                            edt_nip.setText("");

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // hideProgressDialog also runs again at the end of onResponse after this
                        // block.
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                    }
                }else{
                    // A non-2xx HTTP status skips parsing entirely and shows the generic error.
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                }
                // Reached after every branch above, including the catch, so the progress dialog
                // closes whatever the reply was.
                dialogos.hideProgressDialog();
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
     * The keyboard's Enter key or Done action on the NIP field submits like the button does, but
     * this path does not go through isNotDoubleClick.
     */
    public void enterAction(){

        edt_nip.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    doAction();
                }
                // Returning false leaves the default editor action handling in place, such as
                // closing the keyboard on Done.
                return false;
            }
        });
    }

    /**
     * A finger lift inside a strip as wide as the right-hand drawable counts as a tap on the eye
     * icon. For example, a 600 px field with a 48 px icon reacts to x from 552 up. This relies on
     * the layout giving edt_nip a right drawable.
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
                            // the number class, so the numeric keypad stays.
                            edt_nip.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
                            // Changing the input type moves the cursor, so it is put back at the
                            // end of the text.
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
                        // Consuming the tap keeps the field from also handling it as a normal
                        // touch; touches elsewhere return false and reach the field as usual.
                        return true;
                    }
                }
                return false;
            }
        });

    }

    /**
     * Accepts a click only if at least 1000 ms have passed since the last accepted one. For
     * example, after a click accepted at 5000 ms, a click at 5600 ms gives 600 < 1000 and is
     * dropped without moving lastClickTime. A click at 6100 ms gives 1100 and passes.
     */
    public boolean isNotDoubleClick(){
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }


}
