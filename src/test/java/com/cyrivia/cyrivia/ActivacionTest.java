/*
 * Runs SIM activation end to end against the portal PortalTestBase starts. Each test signs in,
 * opens the scanner from the home list and feeds it codes. A code is either typed into the
 * manual-entry popup by typeCode or handed to the scanner's barcode callback by scan. The test
 * then follows the screens the app starts and checks the texts built from the portal's answers.
 * Those screens are the SIM's data screen, a receipt, a success alert or the top-up form. The
 * fixed codes name SIMs the portal knows, so the expected messages and amounts depend on its data.
 */
package com.cyrivia.cyrivia;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;

import com.cyrivia.cyrivia.extras.ScannerListaSims;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: scan or type a SIM, see it, activate it or sell its first top-up. */
public class ActivacionTest extends PortalTestBase {

    private ScannerListaSims scanner;

    @Before
    public void openScanner() {
        // Granted before the scanner opens, since that screen uses the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Entry 7 of the home list starts the scanner. The check that follows confirms it was
        // started with SCAN_MODE set to ACTIVACION.
        scanner = fromMenu(7, ScannerListaSims.class);
        assertEquals("ACTIVACION", scanner.getIntent().getStringExtra("SCAN_MODE"));
    }

    private Dialog typeCode(String codigo) {
        click(scanner, R.id.btnAgregarCodManual);
        Dialog popup = ShadowDialog.getLatestDialog();
        // The same code goes into both fields, so a mismatch between them is never what fails.
        type(popup, R.id.edtCodigoPopActivacion, codigo);
        type(popup, R.id.edtConfirmPopActivacion, codigo);
        popup.findViewById(R.id.tvBtnIngresarCodigoActivacion).performClick();
        // Runs what the tap posted before the caller waits for an alert or a started screen.
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so the caller can close the popup after an error alert.
        return popup;
    }

    private void scan(String code) throws Exception {
        // The scanner's private BarcodeCallback is read by reflection and called with a CODE_128
        // result, so a scan is simulated without a camera.
        Field field = ScannerListaSims.class.getDeclaredField("callback");
        field.setAccessible(true);
        ((BarcodeCallback) field.get(scanner)).barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.CODE_128), null));
    }

    @Test
    public void typedSimIsActivatedAndRefusedOnceActive() {
        // Eight digits fail the length rule the message states: 18 for an ICCID, 10 for a phone
        // number.
        Dialog popup = typeCode("55100000");
        assertEquals("El código debe tener 18 dígitos (ICCID) o 10 (número)", waitForDialog());
        pressOk();
        // The popup stays open behind the error alert, so it is closed before the next code is
        // typed.
        popup.findViewById(R.id.imvClosePopupAct).performClick();

        popup = typeCode("5599999999");
        assertEquals("La SIM no existe", waitForDialog());
        pressOk();
        popup.findViewById(R.id.imvClosePopupAct).performClick();

        // A known 10-digit number opens the data screen, which shows the SIM's ICCID next to it.
        typeCode("5510000001");
        ShowDataSimActivity datos = follow(scanner, ShowDataSimActivity.class);
        assertEquals("895202000000000001", text(datos, R.id.tvICCIDDataSim));
        assertEquals("5510000001", text(datos, R.id.tvTelefonoDataSim));
        click(datos, R.id.btnAceptarDataSim);
        // Accepting shows a confirmation popup, and its accept button is what sends the
        // activation.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBtnAceptarPopUp).performClick();
        RecargaExitosaActivity recibo = follow(datos, RecargaExitosaActivity.class);
        String detalle = text(recibo, R.id.tvDetalleRecargaExitosa);
        // The folio between these lines changes on every sale, so only the start and end of the
        // text are checked.
        assertTrue(detalle, detalle.startsWith("Destino: 5510000001\nMonto: $50.00\nFolio: "));
        assertTrue(detalle, detalle.endsWith("\nBonificación: $10.00"));
        click(recibo, R.id.btnAceptarRecargaExitosa);
        // Accepting the receipt closes both the data screen and the scanner behind it.
        assertTrue(datos.isFinishing());
        assertTrue(scanner.isFinishing());

        // A fresh scanner with the same intent now refuses the SIM just activated, looked up this
        // time by its ICCID.
        scanner = open(ScannerListaSims.class, scanner.getIntent());
        typeCode("895202000000000001");
        assertEquals("La SIM ya está activada", waitForDialog());
    }

    @Test
    public void cyriviaSchemeSimSellsDirectly() throws Exception {
        scan("895202000000000099");
        assertEquals("La SIM no existe", waitForDialog());
        pressOk();
        scan("895202000000000010");
        ShowDataSimActivity datos = follow(scanner, ShowDataSimActivity.class);
        click(datos, R.id.btnAceptarDataSim);
        // For this SIM, accepting sells at once and ends in a success alert instead of a receipt
        // screen.
        assertEquals("Recarga exitosa", waitForDialog());
        Dialog alerta = ShadowDialog.getLatestDialog();
        // No other alert or popup may still show over the success alert; progress dialogs are left
        // out of the check.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse("a dialog stays over the result", shown != alerta && shown.isShowing() && !(shown instanceof android.app.ProgressDialog));
        pressOk();
        assertEquals(MenuPrincipalActivity.class.getName(), shadowOf(datos).getNextStartedActivity().getComponent().getClassName());
        // The balance that bag reports after the sale.
        assertEquals("$4,960.00", consultarSaldo("TELCEL", "1234"));
    }

    @Test
    public void otherSchemeSimSellsItsFirstTopUp() throws Exception {
        // This scanned code also opens the data screen, but accepting leads to the top-up form
        // instead of a sale.
        scan("8952020000000000115");
        ShowDataSimActivity datos = follow(scanner, ShowDataSimActivity.class);
        click(datos, R.id.btnAceptarDataSim);
        RecargaActivity recarga = follow(datos, RecargaActivity.class);
        // The form arrives with the SIM's number as destination, so only the NIP is typed.
        assertEquals("5510000011", text(recarga, R.id.edtDestinoRecarga));
        type(recarga, R.id.edtNipRecarga, "1234");
        click(recarga, R.id.btnRecargar);
        RecargaExitosaActivity recibo = follow(recarga, RecargaExitosaActivity.class);
        assertTrue(text(recibo, R.id.tvDetalleRecargaExitosa).startsWith("Destino: 5510000011\nMonto: $100.00\n"));
    }
}
