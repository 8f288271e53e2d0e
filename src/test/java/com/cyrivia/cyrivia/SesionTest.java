/*
 * Covers the sign-in lifecycle. Credentials typed on the login screen either become a session
 * stored in preferences or produce the portal's message in a dialog, and a stored session later
 * decides whether the login screen is skipped. One test swaps the portal for a local HTTP server
 * that returns scripted bodies in order, to check how failure messages are read. Other tests
 * expire the session and check that the next portal call sends the user back to login with the
 * stored id cleared.
 */
package com.cyrivia.cyrivia;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 5: sign in, stored session, sign out, session expiry. */
public class SesionTest extends PortalTestBase {

    @Test
    public void signInOpensMenuAndStoresSession() {
        signIn();
        // The session is the user id plus a token kept under "fechaHora".
        assertEquals("101", prefs("usuarioID"));
        assertTrue(!prefs("fechaHora").isEmpty());
    }

    @Test
    public void wrongPasswordShowsPortalMessage() {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.edtUsuarioLog, "distribuidor");
        type(login, R.id.edtPasswordLog, "otra");
        click(login, R.id.btnLogin);
        assertEquals("Usuario o contraseña incorrectos.", waitForDialog());
        // A failed login leaves no user id stored.
        assertEquals("", prefs("usuarioID"));
    }

    /** A portal whose failures come without a message, or with an empty list, after a real one. */
    @Test
    public void failureWithoutMessagesShowsUnknownError() throws IOException {
        // Replies are handed out one per request in this order; a fourth request would make next()
        // throw NoSuchElementException inside the handler.
        Iterator<String> answers = Arrays.asList(
                "{\"success\":\"false\",\"MSGS\":{\"ERRORES\":null,\"AVISOS\":null}}",
                "{\"success\":\"false\",\"MSGS\":{\"ERRORES\":[{\"MENSAJE\":\"Usuario bloqueado.\",\"CODIGO\":\"B\"}],\"AVISOS\":null}}",
                "{\"success\":\"false\",\"MSGS\":{\"ERRORES\":[],\"AVISOS\":null}}").iterator();
        // Port 0 lets the system pick a free port, which is read back when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/index.php", exchange -> {
            byte[] body = answers.next().getBytes(StandardCharsets.UTF_8);
            // A positive length fixes the body size, so it must equal the bytes written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Points the app's client at the local server for the requests that follow.
        System.setProperty(RestApiAdapter.PORTAL_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            LoginActivity login = open(LoginActivity.class, null);
            type(login, R.id.edtUsuarioLog, "distribuidor");
            type(login, R.id.edtPasswordLog, "Clave2026");
            // A null ERRORES list gives the generic text, a real entry gives its MENSAJE, and an
            // empty list gives the generic text again.
            for (String expected : new String[]{"Ha ocurrido un error, intente de nuevo.", "Usuario bloqueado.", "Ha ocurrido un error, intente de nuevo."}) {
                click(login, R.id.btnLogin);
                assertEquals(expected, waitForDialog());
                // Dismissing each dialog makes sure the next dialog read belongs to the next
                // click.
                pressOk();
            }
        } finally {
            // Stops immediately, in finally, so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void storedSessionSkipsLoginAndSignOutReturnsToIt() {
        signIn();
        // With a session stored, the login screen forwards to the menu and finishes itself.
        LoginActivity again = open(LoginActivity.class, null);
        MenuPrincipalActivity menu = follow(again, MenuPrincipalActivity.class);
        assertTrue(again.isFinishing());

        RecyclerView list = menu.findViewById(R.id.recyclerViewMainID);
        // Sign out is the last item of the main list.
        clickItem(list, list.getAdapter().getItemCount() - 1);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // CLEAR_TASK keeps Back from returning to the signed-in screens.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", prefs("usuarioID"));
    }

    @Test
    public void expiredSessionSignsOut() {
        MenuPrincipalActivity menu = signIn();
        expireSession();
        RecyclerView list = menu.findViewById(R.id.recyclerViewMainID);
        // Item 1 opens the transfers list, whose first portal call meets the expired session.
        clickItem(list, 1);
        ResultTraspasosActivity traspasos = follow(menu, ResultTraspasosActivity.class);
        assertEquals("Su sesión ha expirado, inicie sesión de nuevo.", waitForDialog());
        pressOk();
        // Pressing OK on the expiry dialog starts login from the transfers screen.
        Intent intent = shadowOf(traspasos).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("", prefs("usuarioID"));
    }

    @Test
    public void expiredSessionOnTopUpSignsOut() {
        MenuPrincipalActivity menu = signIn();
        expireSession();
        // The same check runs through the first card, top-up.
        clickItem(menu.findViewById(R.id.recyclerViewGeneralID), 0);
        RecargaActivity recarga = follow(menu, RecargaActivity.class);
        assertEquals("Su sesión ha expirado, inicie sesión de nuevo.", waitForDialog());
        pressOk();
        assertEquals(LoginActivity.class.getName(), shadowOf(recarga).getNextStartedActivity().getComponent().getClassName());
    }
}
