package com.cyrivia.cyrivia.extras;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.cyrivia.cyrivia.LoginActivity;
import com.cyrivia.cyrivia.MenuPrincipalActivity;
import com.cyrivia.cyrivia.R;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Helpers shared by every screen: the network check, signing out and the way back to the menu.
 */
public class Funciones {

    /**
     * True when a network is connected. Otherwise shows the message itself and returns false.
     */
    public static boolean isNetworkAvailable(Context context, String message) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Forgets the session and goes back to LoginActivity with the back stack cleared.
     */
    public static void cerrarSesion(Context context) {
        context.getSharedPreferences("datosLogin", Context.MODE_PRIVATE).edit().clear().apply();
        restart(context, LoginActivity.class);
    }

    /**
     * Goes back to the main menu, clearing the screens above it.
     */
    public static void comeBackMain(Context context) {
        restart(context, MenuPrincipalActivity.class);
    }

    private static void restart(Context context, Class<?> activity) {
        Intent intent = new Intent(context, activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity)
            ((Activity) context).finish();
    }

    /**
     * The RETURN object of a successful portal answer. Otherwise shows the portal's last message
     * under that title (signing out on the session-expired code), or the generic error, and
     * returns null.
     */
    public static JSONObject respuesta(final Context context, Dialogs dialogos, Response<JsonObject> response, String titulo) throws JSONException {
        if (!response.isSuccessful()) {
            dialogos.Alert(context.getString(R.string.msn_alert_error), context.getString(R.string.msn_alert_error_desconocido));
            return null;
        }
        JSONObject obj = new JSONObject(String.valueOf(response.body()));
        if ("true".equals(obj.getString("success")))
            return obj.getJSONObject("RETURN");
        JSONArray arrayobj = obj.getJSONObject("MSGS").optJSONArray("ERRORES");
        if (arrayobj == null)
            arrayobj = obj.getJSONObject("MSGS").getJSONArray("AVISOS");
        JSONObject ultimo = arrayobj.getJSONObject(arrayobj.length() - 1);
        if (ultimo.getString("CODIGO").equals(context.getString(R.string.code_response_sesion_expira))) {
            dialogos.alertCallback(titulo, ultimo.getString("MENSAJE"), new AlertCallback() {
                @Override
                public void callback() {
                    cerrarSesion(context);
                }
            });
        } else {
            dialogos.Alert(titulo, ultimo.getString("MENSAJE"));
        }
        return null;
    }
}
