/*
 * Tests paying a service through the form reached from entry 2 of the home list. openService waits
 * for the list to load from the portal and filters it by search text down to one service. It then
 * opens that service's form, and each test works on it. One test pays after failing first on
 * balance and then on NIP, one fills the reference with the barcode scanner, and one opens the
 * service's info screen. The services differ in whether the form shows the verification-code row.
 */
package com.cyrivia.cyrivia;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;

import com.cyrivia.cyrivia.extras.ScannerActivity;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: browse the payable services, pay one by typed or scanned reference, service info. */
public class OtrosServiciosTest extends PortalTestBase {

    private FormOtrosServiciosActivity openService(String busqueda) {
        MenuOtrosServiciosActivity servicios = fromMenu(2, MenuOtrosServiciosActivity.class);
        RecyclerView lista = servicios.findViewById(R.id.rvOtrosServiciosID);
        // The list is filled from the portal's answer, so the wait covers both a missing adapter
        // and a partly filled one until all 4 services are in.
        waitFor(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 4);
        // Calls the search listener directly instead of typing into a search view; the text must
        // match exactly one service.
        servicios.onQueryTextChange(busqueda);
        assertEquals(1, lista.getAdapter().getItemCount());
        clickItem(lista, 0);
        return follow(servicios, FormOtrosServiciosActivity.class);
    }

    @Test
    public void payServiceWithVerificationCode() {
        FormOtrosServiciosActivity form = openService("telm");
        // This service asks for a verification code, so its row is visible.
        assertEquals(android.view.View.VISIBLE, form.findViewById(R.id.lnyCodigoVerServicios).getVisibility());
        type(form, R.id.edtRefOtrServ, "123456789");
        type(form, R.id.edtCodVerOtrServ, "7");
        // 3000 is more than the SERVICIOS bag holds, giving the insufficient-balance alert.
        type(form, R.id.edtMontoOtrServ, "3000");
        type(form, R.id.edtNipOtrServ, "1234");
        click(form, R.id.btnPagarServicio);
        assertEquals("Saldo insuficiente en la bolsa SERVICIOS.", waitForDialog());
        pressOk();

        type(form, R.id.edtMontoOtrServ, "150");
        // With an amount the bag can pay, the wrong NIP is what fails next.
        type(form, R.id.edtNipOtrServ, "9999");
        click(form, R.id.btnPagarServicio);
        assertEquals("El NIP no es correcto.", waitForDialog());
        pressOk();

        type(form, R.id.edtNipOtrServ, "1234");
        click(form, R.id.btnPagarServicio);
        RecargaExitosaActivity recibo = follow(form, RecargaExitosaActivity.class);
        // A service receipt has no destination line, so its text starts with the amount.
        assertTrue(text(recibo, R.id.tvDetalleRecargaExitosa).startsWith("Monto: $150.00\nFolio: "));
        click(recibo, R.id.btnAceptarRecargaExitosa);
        assertTrue(form.isFinishing());
        // Read after the payment, so it includes the 150 just paid.
        assertEquals("$1,843.00", consultarSaldo("SERVICIOS", "1234"));
    }

    @Test
    public void scannedBarcodeFillsReference() {
        // Granted before the form opens, since the scan starts the camera scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FormOtrosServiciosActivity form = openService("cfe");
        // This service needs no verification code, so its row is gone.
        assertEquals(android.view.View.GONE, form.findViewById(R.id.lnyCodigoVerServicios).getVisibility());
        EditText barcode = form.findViewById(R.id.edtBarcodeOtrServ);
        // An ACTION_UP at x = getRight() - 1, y = 1 lands on the icon at the field's right end,
        // which starts ScannerActivity for a result.
        barcode.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, barcode.getRight() - 1, 1, 0));
        ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner's answer comes back the way IntentIntegrator reads it, with the code in the
        // Intents.Scan.RESULT extra.
        shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "0123456789012"));
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals("0123456789012", text(form, R.id.edtBarcodeOtrServ));
        // The scanned code fills both the barcode field and the payment reference.
        assertEquals("0123456789012", text(form, R.id.edtRefOtrServ));
    }

    @Test
    public void infoIconOpensServiceInformation() {
        FormOtrosServiciosActivity form = openService("izzi");
        // The info icon opens the service's information screen, titled with the service's name.
        click(form, R.id.icoImgInfo);
        InfoOtrosServiciosActivity info = follow(form, InfoOtrosServiciosActivity.class);
        assertEquals("IZZI", text(info, R.id.tvNombreInfoServicio));
    }
}
