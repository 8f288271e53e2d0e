/*
 * Exercises sales from the home cards and balance transfers from the main list, each checked
 * against the portal's balances. fromCard signs in and opens a card. Each sale first walks through
 * validation failures, then a success whose receipt must show the new balance, which
 * consultarSaldo confirms afterwards. sellPackage filters a package list through the activity's
 * own search listener before buying. Two tests change the default locale or the portal address to
 * check formatting and failure handling.
 */
package com.cyrivia.cyrivia;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyrivia.cyrivia.network.RestApiAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 6-10: top-up, Internet Amigo, Amigo Ilimitado, balance check, balance transfers. */
public class VentaTest extends PortalTestBase {

    /**
     * Signs in and taps the card at that position of the general list.
     */
    private static <T extends Activity> T fromCard(int position, Class<T> screen) {
        MenuPrincipalActivity menu = signIn();
        clickItem(menu.findViewById(R.id.recyclerViewGeneralID), position);
        return follow(menu, screen);
    }

    @Test
    public void topUpSellsAndLowersTheBalance() {
        RecargaActivity recarga = fromCard(0, RecargaActivity.class);
        Spinner montos = recarga.findViewById(R.id.spinnerMontosRecarga);
        // The amounts spinner is filled from the portal; eight entries mean it has loaded.
        waitFor(() -> montos.getCount() == 8);
        // Index 3 is the 100.00 amount, as the receipt confirms.
        montos.setSelection(3);
        type(recarga, R.id.edtDestinoRecarga, "5511112222");
        // The confirmation differs in its last digit, so the form refuses before any sale is made.
        type(recarga, R.id.edtConfirmacionRecarga, "5511112223");
        type(recarga, R.id.edtNipRecarga, "1234");
        click(recarga, R.id.btnRecargar);
        assertEquals("El número y su confirmación no coinciden", waitForDialog());
        pressOk();

        type(recarga, R.id.edtConfirmacionRecarga, "5511112222");
        // Correct number but wrong NIP: the portal answers with its NIP message.
        type(recarga, R.id.edtNipRecarga, "0000");
        click(recarga, R.id.btnRecargar);
        assertEquals("El NIP no es correcto.", waitForDialog());
        pressOk();

        type(recarga, R.id.edtNipRecarga, "1234");
        click(recarga, R.id.btnRecargar);
        RecargaExitosaActivity recibo = follow(recarga, RecargaExitosaActivity.class);
        String detalle = text(recibo, R.id.tvDetalleRecargaExitosa);
        assertTrue(detalle, detalle.startsWith("Destino: 5511112222\nMonto: $100.00\nFolio: "));
        // 5,000.00 − 100.00 = 4,900.00.
        assertTrue(detalle, detalle.endsWith("Saldo: $4,900.00"));
        click(recibo, R.id.btnAceptarRecargaExitosa);
        // Aceptar closes the receipt.
        assertTrue(recibo.isFinishing());
        assertEquals("$4,900.00", consultarSaldo("TELCEL", "1234"));
    }

    @Test
    public void balanceCheckShowsEachBolsaAndRefusesWrongNip() {
        signIn();
        // Each bolsa has its own balance; SERVICIOS holds 2,000.00.
        assertEquals("$2,000.00", consultarSaldo("SERVICIOS", "1234"));
        // A wrong NIP yields an empty balance plus the NIP dialog.
        assertEquals("", consultarSaldo("TELCEL", "4444"));
        assertEquals("El NIP no es correcto.", waitForDialog());
    }

    private void sellPackage(Activity paquetes, int listId, String busqueda, String precio, String saldo) {
        RecyclerView lista = paquetes.findViewById(listId);
        // More than one item shows the list has loaded before filtering.
        waitFor(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > 1);
        ((android.support.v7.widget.SearchView.OnQueryTextListener) paquetes).onQueryTextChange(busqueda);
        assertEquals(1, lista.getAdapter().getItemCount());
        clickItem(lista, 0);
        VentaPaqueteActivity venta = follow(paquetes, VentaPaqueteActivity.class);
        // The sale form shows the package price, not a typed amount.
        assertEquals("$" + precio, text(venta, R.id.edtMontoPaquete));
        type(venta, R.id.edtDestinoPaquete, "5533334444");
        type(venta, R.id.edtConfirmacionPaquete, "5533334444");
        type(venta, R.id.edtNipPaquete, "1234");
        click(venta, R.id.btnVenderPaquete);
        RecargaExitosaActivity recibo = follow(venta, RecargaExitosaActivity.class);
        String detalle = text(recibo, R.id.tvDetalleRecargaExitosa);
        // The newline after the price keeps it from matching only the start of a longer amount.
        assertTrue(detalle, detalle.contains("Monto: $" + precio + "\n"));
        assertTrue(detalle, detalle.endsWith("Saldo: $" + saldo));
    }

    @Test
    public void internetAmigoPackageIsFoundAndSold() {
        // 5,000.00 − 1,500.00 = 3,500.00 left.
        sellPackage(fromCard(1, MenuInternetActivity.class), R.id.recyclerViewInternetID, "1500", "1,500.00", "3,500.00");
    }

    @Test
    public void amigoIlimitadoPackageIsFoundAndSold() {
        // The accented query matches one package; 5,000.00 − 200.00 = 4,800.00.
        sellPackage(fromCard(2, MenuAmigoIlimitadoActivity.class), R.id.recyclerViewAmigoIID, "límite 200", "200.00", "4,800.00");
    }

    @Test
    public void balanceTransferToPointOfSale() {
        ResultTraspasosActivity lista = fromMenu(1, ResultTraspasosActivity.class);
        // The empty-list message means the transfers list has loaded with no rows.
        waitFor(() -> lista.findViewById(R.id.tvVacioTraspasos).getVisibility() == android.view.View.VISIBLE);
        click(lista, R.id.icoImgAdd);
        FormTraspasosActivity traspaso = follow(lista, FormTraspasosActivity.class);
        type(traspaso, R.id.edtDestinoTraspasos, "PV001");
        // 6,000.00 exceeds the 5,000.00 in the bolsa, so the portal refuses.
        type(traspaso, R.id.edtMontoTraspasos, "6000");
        type(traspaso, R.id.edtNipTraspasos, "1234");
        click(traspaso, R.id.btnAgregarTraspaso);
        assertEquals("Saldo insuficiente en la bolsa TELCEL.", waitForDialog());
        pressOk();

        type(traspaso, R.id.edtMontoTraspasos, "1000");
        type(traspaso, R.id.edtNipTraspasos, "1234");
        click(traspaso, R.id.btnAgregarTraspaso);
        // The summary popup is ready once its balance view exists.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvSaldoPopTraspaso) != null);
        android.app.Dialog resumen = ShadowDialog.getLatestDialog();
        // 40.00 is 4% of 1,000.00, and the total adds it to give 1,040.00. The balance drops by
        // the 1,000.00 sent, to 4,000.00.
        assertEquals("$40.00", ((TextView) resumen.findViewById(R.id.tvUtilidadPopTraspaso)).getText().toString());
        assertEquals("$1,040.00", ((TextView) resumen.findViewById(R.id.tvTotalPopTraspaso)).getText().toString());
        assertEquals("$4,000.00", ((TextView) resumen.findViewById(R.id.tvSaldoPopTraspaso)).getText().toString());
        resumen.findViewById(R.id.tvBtnAceptarPopUpTraspaso).performClick();

        traspaso.onBackPressed();
        ResultTraspasosActivity despues = follow(traspaso, ResultTraspasosActivity.class);
        TableLayout tabla = despues.findViewById(R.id.tableTraspasos);
        // One row after the header: the transfer just made.
        waitFor(() -> tabla.getChildCount() == 2);
    }

    @Test
    public void transferAmountKeepsItsDotOnACommaLocale() {
        Locale locale = Locale.getDefault();
        // Spanish (Spain) formats decimals with a comma, which is the case the amount field must
        // handle.
        Locale.setDefault(new Locale("es", "ES"));
        try {
            ResultTraspasosActivity lista = fromMenu(1, ResultTraspasosActivity.class);
            waitFor(() -> lista.findViewById(R.id.tvVacioTraspasos).getVisibility() == android.view.View.VISIBLE);
            click(lista, R.id.icoImgAdd);
            FormTraspasosActivity traspaso = follow(lista, FormTraspasosActivity.class);
            type(traspaso, R.id.edtDestinoTraspasos, "PV001");
            EditText monto = traspaso.findViewById(R.id.edtMontoTraspasos);
            monto.setText("1000");
            // Formatting happens when the field loses focus, so the listener is called by hand.
            monto.getOnFocusChangeListener().onFocusChange(monto, false);
            // The text keeps a dot: 1000 becomes 1000.00, not 1000,00.
            assertEquals("1000.00", monto.getText().toString());
            type(traspaso, R.id.edtNipTraspasos, "1234");
            click(traspaso, R.id.btnAgregarTraspaso);
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvSaldoPopTraspaso) != null);
        } finally {
            // Restored in finally so later tests run in the original locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void searchOpensAndClosesWhenPackagesCouldNotLoad() {
        signIn();
        // Nothing listens on loopback port 1, so loading the packages fails.
        System.setProperty(RestApiAdapter.PORTAL_URL_PROPERTY, "http://127.0.0.1:1/");
        MenuInternetActivity internet = open(MenuInternetActivity.class, null);
        assertEquals("Ha ocurrido un error, intente de nuevo.", waitForDialog());
        MenuItem buscar = ((Toolbar) internet.findViewById(R.id.toolbar)).getMenu().findItem(R.id.btnBuscador);
        // Both calls return true, so search still expands and collapses when the list failed to
        // load.
        assertTrue(buscar.expandActionView());
        assertTrue(buscar.collapseActionView());
    }
}
