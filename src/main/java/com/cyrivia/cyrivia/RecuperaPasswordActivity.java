/*
 * Lets the user recover a password by sending a number and a NIP to the server through the
 * recuperaContrasena call. Tapping the button, which is limited to once per second, or pressing
 * Enter or Done in the NIP field runs doAction. doAction checks the network, hides the keyboard,
 * opens a progress dialog and calls recuperaPassword, which queues the request without waiting for
 * it. The response callback either clears both fields and shows an alert whose OK closes the
 * screen, or shows the server's message and clears only the NIP. A tap on the NIP field's right
 * icon shows or hides its digits, tracked in flagSeePass.
 */
package com.cyrivia.cyrivia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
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

public class RecuperaPasswordActivity extends AppCompatActivity {

    //ACCESO A VISTAS
    private EditText edt_numero,edt_nip;
    //VARIABLES
    private Dialogs dialogos;
    /**
     * Tracks whether the NIP is currently shown as plain digits; showHideNip flips it on each tap
     * of the eye icon.
     */
    private boolean flagSeePass  = false;
    /**
     * Both hold values from the latest response, written inside the network callback.
     */
    private String success,mensaje;
    /**
     * Holds whichever of the ERRORES or AVISOS arrays the latest error response carried.
     */
    private JSONArray arrayobj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recupera_password);

        //RECONOCER ELEMENTOS DE LAYOUT
        dialogos            = new Dialogs(RecuperaPasswordActivity.this);
        edt_numero    = findViewById(R.id.edtNumeroRecuperar);
        edt_nip       = findViewById(R.id.edtNipRecuperar);

        Button btnRecuperar = findViewById(R.id.btnRecuperar);

        //ENTER NIP
        enterAction();
        //MOSTRAR NIP
        showHideNip();

        //ACCION BOTÓN RECUPERAR
        btnRecuperar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the button goes through this check; the Enter or Done path in enterAction
                // calls doAction directly.
                if (isNotDoubleClick()) {
                    doAction();
                }
            }
        });
    }

    //LIMITADOR ANTI SPAM
    private long lastClickTime = 0;
    private boolean isNotDoubleClick() {
        // A click counts only if at least 1000 ms have passed since the last accepted click. For
        // example, with clicks at 5000, 5600 and 6100 ms, the second is rejected, and because a
        // rejected click does not update lastClickTime, the third (1100 ms after 5000) is
        // accepted.
        if(SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    //ACCIÓN A EJECUTAR
    public void doAction(){
        try{
            // Goes on only when isNetworkAvailable returns true; otherwise nothing is sent and no
            // progress dialog opens.
            if(Funciones.isNetworkAvailable(RecuperaPasswordActivity.this,getResources().getString(R.string.msn_not_conexion))){
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Closes the soft keyboard so it does not cover the progress dialog or the result
                // alert.
                imm.hideSoftInputFromWindow(edt_numero.getWindowToken(), 0);

                //RECUPERAR PASSWORD
                dialogos.showProgressDialog(getResources().getString(R.string.msn_carga_recupera));
                recuperaPassword();
            }
        }catch (Exception e){
            dialogos.hideProgressDialog();
            e.printStackTrace();
        }
    }
    //RECUPERAR PASSWORD
    public void recuperaPassword(){
        RestApiAdapter api = new RestApiAdapter();
        // Both fields are read when the call is made, so the user's current text is sent. The
        // request runs asynchronously and its result arrives in onResponse or onFailure.
        api.getClientService().recuperaContrasena(edt_numero.getText().toString(),edt_nip.getText().toString(),"CyriVia").enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if(response.isSuccessful()){
                    try {
                        JsonElement jsonResponse = response.body();
                        // Converts the Gson body to org.json by way of its text. A null body
                        // becomes the text "null", which fails to parse and goes to the
                        // JSONException branch.
                        JSONObject json = new JSONObject(String.valueOf(jsonResponse));

                        success = json.getString("success");
                        // The value is compared as text, so only exactly "true" counts as success;
                        // anything else goes to the error branch.
                        if("true".equals(success)){

                            edt_numero.setText("");
                            edt_nip.setText("");


                            // RETURN and its MENSAJE are required here. If either is missing, a
                            // JSONException is thrown and the generic error alert is shown
                            // instead.
                            JSONObject jsonData = json.getJSONObject("RETURN");
                            mensaje = jsonData.getString("MENSAJE");
                            // Uses this activity's own Alert rather than dialogos.Alert, so
                            // pressing OK closes the screen after a successful recovery.
                            Alert(getResources().getString(R.string.msn_alert_title_contrasena_recuperada), mensaje);

                        }else{
                            if (!json.has("MSGS")) {
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                            } else {
                                JsonElement jError   = jsonResponse.getAsJsonObject().get("MSGS");
                                JSONObject jsonError = new JSONObject(String.valueOf(jError));

                                // isNull is true both when ERRORES is absent and when it is JSON
                                // null. In either case AVISOS must exist, or a JSONException is
                                // thrown.
                                if(!jsonError.isNull("ERRORES")){
                                    arrayobj = jsonError.getJSONArray("ERRORES");
                                }else{
                                    arrayobj = jsonError.getJSONArray("AVISOS");
                                }

                                mensaje = getResources().getString(R.string.msn_alert_error_desconocido);
                                // Each pass overwrites mensaje, so only the last entry's text is
                                // shown. For example, entries A then B show B. An empty array
                                // keeps the default unknown-error text.
                                for(int i=0; i<arrayobj.length(); i++) {
                                    mensaje = arrayobj.getJSONObject(i).getString("MENSAJE");
                                }
                                dialogos.Alert(getResources().getString(R.string.msn_alert_error), mensaje);
                            }
                            // After a failed attempt only the NIP is cleared, so the user can
                            // retype it without entering the number again.
                            edt_nip.setText("");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialogos.hideProgressDialog();
                        dialogos.Alert(getResources().getString(R.string.msn_alert_error), getResources().getString(R.string.msn_alert_error_desconocido));
                    }
                }else{
                    dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
                }
                // Runs after every onResponse branch, including a parse failure, so the progress
                // dialog is always dismissed once an answer arrives.
                dialogos.hideProgressDialog();
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                dialogos.hideProgressDialog();
                dialogos.Alert(getResources().getString(R.string.msn_alert_error),getResources().getString(R.string.msn_alert_error_desconocido));
            }
        });
    }

    //ENTER NIP
    public void enterAction(){
        edt_nip.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions usually arrive with a null event, so the check handles both a
                // hardware Enter key and the keyboard's Done action.
                if (((event  != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)){
                    doAction();
                }
                // Returning false lets the field still run its default editor-action handling
                // after doAction.
                return false;
            }
        });

    }

    //MOSTRAR NIP
    @SuppressLint("ClickableViewAccessibility")
    public void showHideNip(){
        edt_nip.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables returns left, top, right and bottom, so index 2 is the eye
                // icon on the right.
                final int DRAWABLE_RIGHT = 2;
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // The tap counts only if it lands within the icon's width from the right edge.
                    // For example, with a 600 px field and a 48 px icon, x must be at least 552.
                    if(event.getX() >= (edt_nip.getWidth() - edt_nip.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        if (!flagSeePass) {
                            edt_nip.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            // Changing the input type can move the cursor, so it is put back at
                            // the end of the text.
                            edt_nip.setSelection(edt_nip.getText().length());
                            edt_nip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.state_icon_eye_visible, 0);
                            flagSeePass = true;
                        } else{
                            edt_nip.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            edt_nip.setSelection(edt_nip.getText().length());
                            edt_nip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.state_icon_eye_invisible, 0);
                            flagSeePass = false;
                        }
                        // Restores the default typeface so the digits look the same whether shown
                        // or hidden.
                        edt_nip.setTypeface(Typeface.DEFAULT);
                        // Consumes the tap on the icon so the field does not also handle it as an
                        // ordinary touch.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    //BOTÓN IR A INICIO DE SESIÓN
    public void goInicioSesion(View view){
        // Closes this screen, returning to the activity below it in the back stack.
        finish();
    }

    //ALERTA
    public void Alert(String title, String msn){
        AlertDialog alert = new AlertDialog.Builder(RecuperaPasswordActivity.this).create();
        alert.setTitle(title);
        alert.setMessage(msn);
        // The dialog cannot be dismissed with Back or an outside tap, so the user must press OK,
        // which also finishes the activity.
        alert.setCancelable(false);
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.msn_dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        alert.show();
    }
}
