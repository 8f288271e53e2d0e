package com.cyrivia.cyrivia;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 5: sign in, stored session, sign out, session expiry. */
public class SesionTest extends PortalTestBase {

    @Test
    public void signInOpensMenuAndStoresSession() {
        signIn();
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
        assertEquals("", prefs("usuarioID"));
    }

    @Test
    public void storedSessionSkipsLoginAndSignOutReturnsToIt() {
        signIn();
        LoginActivity again = open(LoginActivity.class, null);
        MenuPrincipalActivity menu = follow(again, MenuPrincipalActivity.class);
        assertTrue(again.isFinishing());

        RecyclerView list = menu.findViewById(R.id.recyclerViewMainID);
        clickItem(list, list.getAdapter().getItemCount() - 1);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", prefs("usuarioID"));
    }

    @Test
    public void expiredSessionSignsOut() {
        MenuPrincipalActivity menu = signIn();
        expireSession();
        RecyclerView list = menu.findViewById(R.id.recyclerViewMainID);
        clickItem(list, 1);
        ResultTraspasosActivity traspasos = follow(menu, ResultTraspasosActivity.class);
        assertEquals("Su sesión ha expirado, inicie sesión de nuevo.", waitForDialog());
        pressOk();
        Intent intent = shadowOf(traspasos).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("", prefs("usuarioID"));
    }

    @Test
    public void expiredSessionOnTopUpSignsOut() {
        MenuPrincipalActivity menu = signIn();
        expireSession();
        clickItem(menu.findViewById(R.id.recyclerViewGeneralID), 0);
        RecargaActivity recarga = follow(menu, RecargaActivity.class);
        assertEquals("Su sesión ha expirado, inicie sesión de nuevo.", waitForDialog());
        pressOk();
        assertEquals(LoginActivity.class.getName(), shadowOf(recarga).getNextStartedActivity().getComponent().getClassName());
    }
}
