package com.cyrivia.cyrivia;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.cyrivia.portal.PortalStandIn;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a fresh portal stand-in on a free 127.0.0.1 port for each test and points the app at
 * it; helpers to sign in through LoginActivity and to follow the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {

    protected PortalStandIn portal;

    @Before
    public void startPortal() throws Exception {
        // On a phone the app's content providers start with it; Picasso's sets its context.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.cyrivia.cyrivia.com.squareup.picasso");
        portal = new PortalStandIn();
        System.setProperty(RestApiAdapter.PORTAL_URL_PROPERTY, portal.start(0));
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /** Runs the main looper until the condition holds (Retrofit answers arrive on it). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue("timed out waiting; last dialog: " + (dialog == null ? null : dialogText(dialog)),
                    System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one, and returns that intent. */
    protected static Intent waitForStart(Activity activity) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Follows the intent the activity starts next, expecting the given screen. */
    protected static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = waitForStart(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    /** Waits for an alert (not the progress dialog) to show and returns its message. */
    protected static String waitForDialog() {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) && dialogText(dialog) != null;
        });
        return dialogText(ShadowDialog.getLatestDialog());
    }

    private static String dialogText(Dialog dialog) {
        View message = dialog.findViewById(android.R.id.message);
        return message instanceof TextView ? ((TextView) message).getText().toString() : null;
    }

    /** Presses the only button of the latest alert. */
    protected static void pressOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /**
     * Clicks after the screens' double-click guards (up to 5 s) have passed. Robolectric keeps one
     * list of started intents for the whole app: it is cleared first, so a follow after the click
     * takes only what the click started.
     */
    protected static void click(Activity activity, int id) {
        afterGuards();
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void clickItem(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String prefs(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("datosLogin", 0).getString(key, "");
    }

    /** The session token the app will send, as if the portal had forgotten it. */
    protected static void expireSession() {
        RuntimeEnvironment.getApplication().getSharedPreferences("datosLogin", 0).edit().putString("fechaHora", "token-caducado").commit();
    }

    /** Signs in through LoginActivity and returns the home screen it opens. */
    protected static MenuPrincipalActivity signIn(String usuario, String contrasena) {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.edtUsuarioLog, usuario);
        type(login, R.id.edtPasswordLog, contrasena);
        click(login, R.id.btnLogin);
        MenuPrincipalActivity menu = follow(login, MenuPrincipalActivity.class);
        assertNotNull(menu);
        return menu;
    }

    protected static MenuPrincipalActivity signIn() {
        return signIn("distribuidor", "Clave2026");
    }

    /** Signs in and opens the home list's entry at that position. */
    protected static <T extends Activity> T fromMenu(int position, Class<T> screen) {
        MenuPrincipalActivity menu = signIn();
        clickItem(menu.findViewById(R.id.recyclerViewMainID), position);
        return follow(menu, screen);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String consultarSaldo(String bolsa, String nip) {
        FormConsultaSaldoActivity saldo = open(FormConsultaSaldoActivity.class, null);
        Spinner bolsas = saldo.findViewById(R.id.spinnerBolsasSaldo);
        bolsas.setSelection(bolsa.equals("TELCEL") ? 0 : 1);
        type(saldo, R.id.edtNipSaldo, nip);
        click(saldo, R.id.btnConsultarSaldo);
        waitFor(() -> text(saldo, R.id.tvConsultaSaldo).length() > 0 || ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return text(saldo, R.id.tvConsultaSaldo);
    }

    /** The device stands at that point, and the geocoder knows it by that address line. */
    protected static void setDeviceLocation(double latitude, double longitude, String address) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, location);
        android.location.Address place = new android.location.Address(java.util.Locale.getDefault());
        place.setAddressLine(0, address);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        com.cyrivia.playservices.ShadowGeocoderBackend.addPlace(place);
    }

    /** Taps the icon drawn at the right end of the field. */
    protected static void tapRightIcon(Activity activity, int id) {
        View field = activity.findViewById(id);
        long now = android.os.SystemClock.uptimeMillis();
        field.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, field.getRight() - 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String cell(android.widget.TableLayout table, int row, int column) {
        return ((TextView) ((android.widget.TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    /** Lets the screens' double-click guards (up to 5 s) pass. */
    protected static void afterGuards() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }
}
