/*
 * Sign-in screen that skips straight to the main menu when a user ID is already stored in the
 * "datosLogin" preferences. Otherwise it sends the typed user and password to the login service
 * through Retrofit. A button tap, limited to one per second, or Enter/Done on the password field
 * runs doAction, which checks connectivity, hides the keyboard, shows a progress dialog and calls
 * signIn. On success the returned ID, timestamp and password go into the same preferences onCreate
 * reads, and the menu opens. Server messages appear in dialogs, and one specific code leads
 * through Alert to the expired-password form.
 */
package com.cyrivia.cyrivia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class LoginActivity extends AppCompatActivity {

    /**
     * Filled from the latest login response; after a message array is read, sCodigo and mensaje
     * hold its last entry.
     */
    private String success, sCodigo, usuarioID, fechaHora, nip, mensaje;
    private EditText edt_usuario, edt_password;
    private JSONArray arrayobj;
    private Dialogs dialogos;
    /**
     * False means the toggle treats the password as masked, so the next icon tap reveals it.
     */
    private boolean flag_seePass = false;
    /**
     * Elapsed-realtime milliseconds of the last accepted button tap; starting at 0 lets the first
     * tap through.
     */
    private long lastClickTime = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The empty-string default makes a missing key read as "", which the check below treats as
        // not signed in.
        SharedPreferences datosLogin = getApplicationContext().getSharedPreferences("datosLogin", MODE_PRIVATE);
        String usuarioGuardado = datosLogin.getString("usuarioID", "");

        // goMenuPrincipal calls finish(), but onCreate still runs to the end and wires up the
        // views below.
        if (!"".equals(usuarioGuardado))
            goMenuPrincipal();

        edt_usuario = findViewById(R.id.edtUsuarioLog);
        edt_password = findViewById(R.id.edtPasswordLog);
        dialogos = new Dialogs(this);

        Button btnLogin =findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNotDoubleClick()) {
                    doAction();
                }
            }
        });

        enterAction();

        showHideNip();
    }

    /**
     * Continues only when Funciones.isNetworkAvailable returns true. The reply arrives
     * asynchronously, so on the normal path the progress dialog is hidden later in signIn's
     * callbacks. Any exception thrown here hides it at once so it is not left showing.
     */
    public void doAction(){
        try {
            if (Funciones.isNetworkAvailable(this, getResources().getString(R.string.msn_not_conexion))) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edt_usuario.getWindowToken(),0);
                dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_login));
                signIn();
            }
        }catch(Exception e){
            dialogos.hideProgressDialog();
            e.printStackTrace();
        }
    }

    /**
     * finish() removes this screen from the back stack, so Back from the menu does not return to
     * login.
     */
    public void goMenuPrincipal(){
        Intent intent = new Intent(getApplicationContext(), MenuPrincipalActivity.class);
        startActivity(intent);
        finish();
    }

    public void goRecuperarPassword(View view){
        startActivity(new Intent(getApplicationContext(), RecuperaPasswordActivity.class));
    }

    /**
     * The field texts are read when the call is built. enqueue runs the request in the background,
     * and Retrofit on Android delivers onResponse/onFailure on the main thread, so the dialogs can
     * be touched directly.
     */
    public void signIn(){
        RestApiAdapter restApiAdapter = new RestApiAdapter();
        Call<JsonObject> call = restApiAdapter.getClientService().loginUser(edt_usuario.getText().toString(),edt_password.getText().toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try{
                    if(response.isSuccessful()){
                        JsonElement jsonResponse = response.body();
                        // Re-parses the Gson tree as org.json. Any missing key then makes
                        // getString/getJSONObject throw JSONException, which the catch below turns
                        // into the generic error dialog.
                        JSONObject jsonObj = new JSONObject(String.valueOf(jsonResponse));
                        success = jsonObj.getString("success");

                        if("true".equals(success)){
                            JSONObject jsonContent = jsonObj.getJSONObject("RETURN");
                            usuarioID = jsonContent.getString("USUARIO_ID");
                            fechaHora = jsonContent.getString("FECHA_HORA");
                            nip = jsonContent.getString("CONTRASENA");

                            // These keys are the ones onCreate and the package screen read back.
                            // apply() writes in the background, so goMenuPrincipal does not wait
                            // for it.
                            SharedPreferences compartida = getSharedPreferences("datosLogin", MODE_PRIVATE);
                            SharedPreferences.Editor editor = compartida.edit();
                            editor.putString("usuarioID", usuarioID);
                            editor.putString("fechaHora", fechaHora);
                            editor.putString("nip",nip);
                            editor.apply();

                            goMenuPrincipal();
                        } else if (jsonObj.has("MSGS")) {
                            JsonElement msgs = jsonResponse.getAsJsonObject().get("MSGS");
                            jsonObj = new JSONObject(String.valueOf(msgs));

                            // ERRORES wins when present and not null. isNull is also true for an
                            // absent key, so AVISOS is used then; if AVISOS is missing too,
                            // getJSONArray throws and the catch handles it.
                            if (!jsonObj.isNull("ERRORES"))
                                arrayobj = jsonObj.getJSONArray("ERRORES");
                            else
                                arrayobj = jsonObj.getJSONArray("AVISOS");

                            mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                            sCodigo = "";
                            // Each pass overwrites the previous one, so only the last message is
                            // shown. With an empty array, mensaje stays the generic text and
                            // sCodigo stays "".
                            for (int i = 0; i < arrayobj.length(); i++) {
                                mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                sCodigo = arrayobj.getJSONObject(i).getString("CODIGO");
                            }

                            // Only this exact code goes to the local Alert, whose OK opens the
                            // expired-password form; every other code gets the plain dialog.
                            if(sCodigo.equals("PYXTER_CYRIVIA_EXT1_EXT:SHR.EXT.SHARED.LOGIN.INICIO_SESION.CONTRASENA_VIGENCIA"))
                                Alert(getResources().getString(R.string.msn_alert_error),mensaje);
                            else
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error),mensaje);
                        } else {
                            // A successful HTTP reply with success not "true" and no MSGS block.
                            dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                        }
                    } else{
                        // Non-2xx HTTP status.
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                    dialogos.hideProgressDialog();
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                }
                // Reached after every branch, including the catch, which has already hidden the
                // dialog once.
                dialogos.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });
    }

    /**
     * Clears both inputs so they are empty when the user comes back from the expired-password
     * form.
     */
    public void goCaducaPassword(){
        edt_usuario.setText("");
        edt_password.setText("");
        Intent intent = new Intent(this, FormCaducaContrasenaActivity.class);
        startActivity(intent);
    }

    public void enterAction(){
        edt_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int keyCode, KeyEvent keyEvent) {
                // Covers a hardware Enter key event and the soft keyboard's Done action. This path
                // does not go through isNotDoubleClick. Returning false lets the editor also run
                // its default handling.
                if((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (keyCode == EditorInfo.IME_ACTION_DONE)){
                    doAction();
                }
                return false;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    public void showHideNip(){
        // Toggles password visibility when the right-hand eye icon is tapped
        edt_password.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables returns {left, top, right, bottom}, so index 2 is the eye
                // icon.
                final int DRAWABLE_RIGHT = 2;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Counts the tap when x falls in the rightmost strip as wide as the icon, e.g.
                    // field 600 px, icon 48 px → x ≥ 552.
                    if (event.getX() >= (edt_password.getWidth() - edt_password.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        if (!flag_seePass) {
                            // setSelection moves the cursor back to the end, because changing the
                            // input type resets it.
                            edt_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            edt_password.setSelection(edt_password.getText().length());
                            edt_password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.state_icon_eye_visible, 0);
                            flag_seePass = true;
                        } else {
                            edt_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            edt_password.setSelection(edt_password.getText().length());
                            edt_password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.state_icon_eye_invisible, 0);
                            flag_seePass = false;
                        }
                        // Password input types switch the field to a monospace face, so the
                        // default typeface is set again after each toggle.
                        edt_password.setTypeface(Typeface.DEFAULT);
                        // Consuming the touch stops the field from also moving the cursor. Touches
                        // outside the icon return false and behave normally.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Not cancelable, so the only way out is OK, which always runs goCaducaPassword before
     * dismissing.
     */
    public void Alert(String title, String message){
        AlertDialog alertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        alertDialog = builder.create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.msn_dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        goCaducaPassword();
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Example: a tap at 5000 ms is accepted; one at 5600 ms is rejected (600 < 1000) without
     * updating the time; one at 6100 ms is accepted.
     */
    private boolean isNotDoubleClick() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }
}
