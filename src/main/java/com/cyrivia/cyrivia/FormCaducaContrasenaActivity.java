/*
 * Runs the screen for changing an expired password: it collects a phone number, the current
 * password, a new password with its confirmation and a numeric PIN, sends them in one Retrofit
 * call, and shows the server's answer. The button and the PIN field's Enter/Done key both go
 * through doAction, which checks connectivity, hides the keyboard, shows a progress dialog and
 * starts modificaPassword, whose asynchronous callbacks hide that dialog again. Four touch
 * listeners let the user show or mask each field by tapping its right-hand eye icon, each field
 * with its own flag. A successful change shows a dialog whose button closes the activity; a
 * session-expiry error code ends the session instead.
 */
package com.cyrivia.cyrivia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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

public class FormCaducaContrasenaActivity extends AppCompatActivity {
    /**
     * The five inputs are read as plain text only when the request is built, so whatever is typed
     * at that moment is sent.
     */
    private EditText edt_nip, edt_numero_telefono,edt_pass_actual,edt_pass_nueva,edt_pass_confirm;
    private Dialogs dialogos;
    /**
     * Visibility state of the PIN field: false means the next tap on the eye icon reveals the
     * text, true means it masks it again.
     */
    private boolean flagSeePass = false;
    /**
     * Holds the ERRORES or AVISOS array of the latest failed response; it is filled and read only
     * inside the response callback.
     */
    private JSONArray arrayobj;
    /**
     * Set to the message shown for a failed response; the success branch declares a local of the
     * same name that shadows this field.
     */
    private String mensaje;
    /**
     * Kept as a field so the session-expiry callback can reach the activity, since inside an
     * anonymous class "this" is the callback object.
     */
    private Context mContext=this;
    /**
     * Time of the last accepted click in elapsedRealtime milliseconds; starting at 0 lets the
     * first click through once the device has been up for more than a second.
     */
    private long lastClickTime = 0;

    /**
     * One flag per password field, each with the same meaning as flagSeePass.
     */
    private boolean flagSeePassActual=false;
    private boolean flagSeePassNuevo=false;
    private boolean flagSeePassConfirma=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_caduca_contrasena);

        dialogos=new Dialogs(this);
        edt_numero_telefono=findViewById(R.id.edtTelefonoCaduca);
        edt_pass_actual=findViewById(R.id.edtPasswordActualCaduca);
        edt_pass_nueva=findViewById(R.id.edtPasswordNewCaduca);
        edt_pass_confirm=findViewById(R.id.edtPasswordConfirmaCaduca);
        edt_nip=findViewById(R.id.edtNipCaduca);
        Button btn_modificar=findViewById(R.id.btnModificaPassword);

        // Listeners are attached only after every field is found, because each one dereferences
        // its field on every touch or key event.
        showHideNip();
        showHideActual();
        showHideNueva();
        showHideConfirm();
        enterAction();

        btn_modificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps within a second are dropped so the request is not sent twice.
                if (isNotDoubleClick()) {
                    doAction();
                }
            }
        });
    }

    public void doAction(){
        try {
            // When the connectivity check fails, nothing is sent and no progress dialog is shown.
            if(Funciones.isNetworkAvailable(this,getResources().getString(R.string.msn_not_conexion))){
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // All fields share the same window, so the PIN field's token is enough to close
                // the keyboard whichever field has focus.
                imm.hideSoftInputFromWindow(edt_nip.getWindowToken(), 0);

                dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_cambiar_contrasena));
                modificaPassword();
            }
        } catch (Exception e) {
            dialogos.hideProgressDialog();
            e.printStackTrace();
        }
    }


    public void modificaPassword(){
        // Argument order must match the parameter order of caducaContrasena: current, new,
        // confirmation, phone, PIN.
        Call<JsonObject> call = new RestApiAdapter().getClientService().caducaContrasena(edt_pass_actual.getText().toString(),
                edt_pass_nueva.getText().toString(),
                edt_pass_confirm.getText().toString(),
                edt_numero_telefono.getText().toString(),
                edt_nip.getText().toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if(response.isSuccessful()){
                    try {
                        JsonElement jsonElement = response.body();
                        // The Gson body is re-parsed with org.json, and "success" is compared by
                        // its text form, so a JSON true and the string "true" both count as
                        // success.
                        JSONObject json = new JSONObject(String.valueOf(jsonElement));



                        if("true".equals(json.getString("success"))){
                            // The message to show on success is at RETURN.PARAMS.MENSAJE; a
                            // missing key throws JSONException, which the catch below turns into
                            // the generic error.
                            JsonElement json_element = jsonElement.getAsJsonObject().
                                    get("RETURN").
                                    getAsJsonObject().
                                    get("PARAMS");
                            JSONObject json_params = new JSONObject(String.valueOf(json_element));
                            String mensaje=json_params.getString("MENSAJE");

                            // An empty message is treated as a failed change, and the PIN is
                            // cleared so the user must type it again.
                            if(mensaje.isEmpty()){
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_password_no_modificado));
                                edt_nip.setText("");
                            }else{
                                // Uses this class's Alert, not dialogos.Alert, so pressing OK also
                                // finishes the activity.
                                Alert(getResources().getString(R.string.msn_alert_title_contrasena_actualizada),mensaje);
                            }
                        }else{
                            if(json.has("MSGS")){
                                JsonElement json_element = jsonElement.getAsJsonObject().
                                        get("MSGS");
                                JSONObject json_msgs = new JSONObject(String.valueOf(json_element));

                                String codigo="";

                                // ERRORES wins unless it is null; otherwise AVISOS is read, and if
                                // that key is missing getJSONArray throws into the catch below.
                                if( !json_msgs.isNull("ERRORES")){
                                    arrayobj = json_msgs.getJSONArray("ERRORES");
                                }else{
                                    arrayobj = json_msgs.getJSONArray("AVISOS");
                                }

                                // The loop keeps only the last entry: for
                                // [{MENSAJE:A,CODIGO:1},{MENSAJE:B,CODIGO:2}] the user sees B and
                                // the code checked is 2. An empty array leaves the unknown-error
                                // text and an empty code.
                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                for(int i=0;i<arrayobj.length();i++){
                                    mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                    codigo=arrayobj.getJSONObject(i).getString("CODIGO");
                                }

                                // When the code equals the session-expiry code, the session is
                                // closed only after the user dismisses the alert.
                                if(codigo.equals(getResources().getString(R.string.code_response_sesion_expira))){
                                    dialogos.alertCallback(getResources().getString(R.string.msn_alert_error), mensaje, new AlertCallback(){
                                        @Override
                                        public void callback(){
                                            Funciones.cerrarSesion(mContext);
                                        }
                                    });
                                }else{
                                    dialogos.Alert(getResources().getString(R.string.msn_alert_error),mensaje);
                                }
                            }else{
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                            }
                            // The PIN is cleared after every failure message shown from a response
                            // whose success was not "true".
                            edt_nip.setText("");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                    }
                }else{
                    // A non-2xx HTTP status gets a generic message, without reading the body.
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                }
                // Runs after every branch of onResponse, so the progress dialog is closed whether
                // the change worked or not.
                dialogos.hideProgressDialog();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Called for transport failures such as a timeout or no route, where no response
                // exists.
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });
    }


    public void goLogin(View v){
        // Closing this activity returns to the screen that started it.
        finish();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void showHideNip(){
        edt_nip.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables returns left, top, right, bottom, so index 2 is the
                // right-hand icon.
                final int DRAWABLE_RIGHT = 2;

                // A tap on the right-hand eye icon toggles the visibility of the text
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // The tap counts as an icon tap when x falls inside the icon's width measured
                    // from the right edge; with a width of 600 and a 48-pixel icon, x must be at
                    // least 552. The field must have a right drawable for this lookup.
                    if(event.getX() >= (edt_nip.getWidth() - edt_nip.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {

                        if(!flagSeePass){
                            // The PIN keeps TYPE_CLASS_NUMBER in both states, so the numeric
                            // keyboard stays while only the masking changes.
                            edt_nip.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            // Moves the cursor back to the end of the text after the input type
                            // changes.
                            edt_nip.setSelection(edt_nip.getText().length());
                            edt_nip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_visible, 0);
                            flagSeePass = true;

                        }else{
                            edt_nip.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            edt_nip.setSelection(edt_nip.getText().length());
                            edt_nip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_invisible, 0);
                            flagSeePass = false;

                        }

                        // Password input types switch the field to a monospace font; resetting it
                        // keeps the text looking the same in both states.
                        edt_nip.setTypeface(Typeface.DEFAULT);
                        // Consuming the tap on the icon keeps it from being handled as an ordinary
                        // touch on the text.
                        return true;
                    }
                }
                // Every other touch is left to the field's normal handling, such as placing the
                // cursor.
                return false;
            }
        });
    }


    @SuppressLint("ClickableViewAccessibility")
    public void showHideActual(){
        edt_pass_actual.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(event.getX() >= (edt_pass_actual.getWidth() - edt_pass_actual.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {

                        if(!flagSeePassActual){
                            edt_pass_actual.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            edt_pass_actual.setSelection(edt_pass_actual.getText().length());
                            edt_pass_actual.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_visible, 0);
                            flagSeePassActual = true;

                        }else{
                            edt_pass_actual.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            edt_pass_actual.setSelection(edt_pass_actual.getText().length());
                            edt_pass_actual.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_invisible, 0);
                            flagSeePassActual = false;

                        }

                        edt_pass_actual.setTypeface(Typeface.DEFAULT);
                        return true;
                    }
                }
                return false;
            }
        });
    }


    @SuppressLint("ClickableViewAccessibility")
    public void showHideNueva(){
        edt_pass_nueva.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(event.getX() >= (edt_pass_nueva.getWidth() - edt_pass_nueva.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {

                        if(!flagSeePassNuevo){
                            edt_pass_nueva.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            edt_pass_nueva.setSelection(edt_pass_nueva.getText().length());
                            edt_pass_nueva.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_visible, 0);
                            flagSeePassNuevo = true;

                        }else{
                            edt_pass_nueva.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            edt_pass_nueva.setSelection(edt_pass_nueva.getText().length());
                            edt_pass_nueva.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_invisible, 0);
                            flagSeePassNuevo = false;

                        }

                        edt_pass_nueva.setTypeface(Typeface.DEFAULT);
                        return true;
                    }
                }
                return false;
            }
        });
    }


    @SuppressLint("ClickableViewAccessibility")
    public void showHideConfirm(){
        edt_pass_confirm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(event.getX() >= (edt_pass_confirm.getWidth() - edt_pass_confirm.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {

                        if(!flagSeePassConfirma){
                            edt_pass_confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            edt_pass_confirm.setSelection(edt_pass_confirm.getText().length());
                            edt_pass_confirm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_visible, 0);
                            flagSeePassConfirma = true;

                        }else{
                            edt_pass_confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            edt_pass_confirm.setSelection(edt_pass_confirm.getText().length());
                            edt_pass_confirm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_invisible, 0);
                            flagSeePassConfirma = false;

                        }

                        edt_pass_confirm.setTypeface(Typeface.DEFAULT);
                        return true;
                    }
                }
                return false;
            }
        });
    }


    public void enterAction(){
        edt_nip.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hardware Enter arrives with a KeyEvent, while the soft keyboard's Done may pass
                // a null event with only the action id, so both are checked; this path skips the
                // double-click guard.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    doAction();
                }
                // Returning false lets the editor carry on with its default action handling after
                // the request starts.
                return false;
            }
        });
    }

    /**
     * Shown only after a successful change; it cannot be cancelled, so the only way out is OK,
     * which also finishes the activity.
     */
    public void Alert(String title, String msg){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(false);


        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,  getResources().getString(R.string.msn_dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        alertDialog.show();
    }


    public boolean isNotDoubleClick(){
        // Rejected clicks leave lastClickTime unchanged: with the last accepted click at 5000 ms,
        // a click at 5600 is refused and one at 6100 is accepted and becomes the new reference.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return false;
        }

        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }


}
