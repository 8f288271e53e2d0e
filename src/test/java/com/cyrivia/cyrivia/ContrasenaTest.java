/*
 * Covers three password flows against the portal PortalTestBase starts. The first is recovery by
 * phone number and NIP from the sign-in screen. The second is the forced change after sign-in
 * reports an expired password, and the third is the change from the signed-in menu. Each test
 * first provokes the form's error alert, dismisses it, corrects a field and retries on the same
 * screen. It then proves the change by what follows: the SMS the portal recorded, or a sign-in
 * with the new password.
 */
package com.cyrivia.cyrivia;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-4: recover a password, change an expired one at sign-in, change it while signed in. */
public class ContrasenaTest extends PortalTestBase {

    @Test
    public void recoverPasswordSendsTemporaryOne() {
        LoginActivity login = open(LoginActivity.class, null);
        // The link handler is called directly with a null view instead of a tap.
        login.goRecuperarPassword(null);
        RecuperaPasswordActivity recupera = follow(login, RecuperaPasswordActivity.class);
        type(recupera, R.id.edtNumeroRecuperar, "5512345678");
        type(recupera, R.id.edtNipRecuperar, "9999");
        click(recupera, R.id.btnRecuperar);
        // A wrong NIP gives the portal's error and leaves the form open for another try.
        assertEquals("El número de teléfono o el NIP no son correctos.", waitForDialog());
        pressOk();

        type(recupera, R.id.edtNipRecuperar, "1234");
        click(recupera, R.id.btnRecuperar);
        assertEquals("Se envió una contraseña temporal por SMS al número 5512345678.", waitForDialog());
        pressOk();
        // After the success alert's OK, the recovery screen closes itself.
        assertTrue(recupera.isFinishing());
        // The portal records each SMS it sends, and the first one must carry the temporary
        // password for that number.
        assertTrue(portal.enviados().get(0).startsWith("SMS a 5512345678: su contraseña temporal de CyriVia es "));
    }

    @Test
    public void expiredPasswordIsChangedThenSignsIn() {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.edtUsuarioLog, "vencido");
        type(login, R.id.edtPasswordLog, "Vieja2025");
        click(login, R.id.btnLogin);
        // Sign-in answers with the expired-password alert, and only its OK opens the change form.
        assertEquals("Su contraseña ha caducado, debe cambiarla.", waitForDialog());
        pressOk();
        FormCaducaContrasenaActivity caduca = follow(login, FormCaducaContrasenaActivity.class);
        type(caduca, R.id.edtTelefonoCaduca, "5587654321");
        type(caduca, R.id.edtPasswordActualCaduca, "Vieja2025");
        type(caduca, R.id.edtPasswordNewCaduca, "Nueva2026");
        // The confirmation deliberately differs from the new password, to get the mismatch alert
        // first.
        type(caduca, R.id.edtPasswordConfirmaCaduca, "Nueva2027");
        type(caduca, R.id.edtNipCaduca, "4321");
        click(caduca, R.id.btnModificaPassword);
        assertEquals("La contraseña nueva y su confirmación no coinciden.", waitForDialog());
        pressOk();

        type(caduca, R.id.edtPasswordConfirmaCaduca, "Nueva2026");
        // The NIP is typed again along with the corrected confirmation before the retry.
        type(caduca, R.id.edtNipCaduca, "4321");
        click(caduca, R.id.btnModificaPassword);
        assertEquals("Su contraseña fue actualizada, inicie sesión con la nueva.", waitForDialog());
        pressOk();
        // Success closes the form, and the new password then signs in; 102 is the user id the
        // portal gives this account.
        assertTrue(caduca.isFinishing());
        signIn("vencido", "Nueva2026");
        assertEquals("102", prefs("usuarioID"));
    }

    @Test
    public void changePasswordWhileSignedIn() {
        // Entry 13 of the home list opens the change form for the signed-in user.
        FormCambiaContrasenaActivity cambia = fromMenu(13, FormCambiaContrasenaActivity.class);
        type(cambia, R.id.edtPassActualChangPass, "Clave2026");
        type(cambia, R.id.edtPassNewChangPass, "Otra2026");
        type(cambia, R.id.edtConfirmChangPass, "Otra2026");
        type(cambia, R.id.edtNipChangPass, "1111");
        click(cambia, R.id.btnChangePass);
        assertEquals("El NIP no es correcto.", waitForDialog());
        pressOk();

        type(cambia, R.id.edtNipChangPass, "1234");
        click(cambia, R.id.btnChangePass);
        assertEquals("Su contraseña fue actualizada.", waitForDialog());
        pressOk();
        // A fresh menu is opened to reach entry 14, which starts LoginActivity. Signing in with
        // the new password then shows the portal kept it.
        MenuPrincipalActivity menu = open(MenuPrincipalActivity.class, null);
        clickItem(menu.findViewById(R.id.recyclerViewMainID), 14);
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        signIn("distribuidor", "Otra2026");
    }
}
