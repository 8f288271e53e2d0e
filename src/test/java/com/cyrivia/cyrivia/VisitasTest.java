/*
 * Follows a visit to a point of sale. The visit form resolves the point and the device location,
 * the SIM list shows that point's inventory, and confirming registers the visit, which the weekly
 * table then marks. A second path moves SIMs through the scanner screen by adding codes by hand,
 * as a serial range and as fed barcode reads. It then removes one entry on the confirm list by
 * swiping its row before submitting and mailing the result. Helpers wait for the newest dialog and
 * run the main looper after each click, so chained popups are handled in order.
 */
package com.cyrivia.cyrivia;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.AutoCompleteTextView;
import android.widget.TableLayout;

import com.cyrivia.cyrivia.extras.ScannerListaSims;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14-17: visit a point of sale, register the visit, transfer SIMs, product report, week. */
public class VisitasTest extends PortalTestBase {

    /** Picks the point of sale in FormVisitaInventarioActivity, fills the location, Aceptar. */
    private ListaSimActivity visit(int puntoVenta) {
        // Uses the point's entry exactly as the adapter lists it.
        return visit(puntoVenta, false);
    }

    /** The same, with the entry typed in lower case when asked. */
    private ListaSimActivity visit(int puntoVenta, boolean minusculas) {
        // Fixes the coordinates and the reverse-lookup address used below.
        setDeviceLocation(19.4326, -99.1332, "Av. Juárez 10, Centro");
        FormVisitaInventarioActivity form = fromMenu(5, FormVisitaInventarioActivity.class);
        AutoCompleteTextView usuario = form.findViewById(R.id.edtUsuarioVisitaInventario);
        // Two points of sale load into the autocomplete asynchronously.
        waitFor(() -> usuario.getAdapter() != null && usuario.getAdapter().getCount() == 2);
        String entrada = usuario.getAdapter().getItem(puntoVenta).toString();
        // Lower case checks that the form still resolves the point.
        usuario.setText(minusculas ? entrada.toLowerCase() : entrada);
        tapRightIcon(form, R.id.edtGeoposicionVisitaInventario);
        assertEquals("Av. Juárez 10, Centro", text(form, R.id.edtGeoposicionVisitaInventario));
        click(form, R.id.btnAceptarVisitaInventario);
        ListaSimActivity lista = follow(form, ListaSimActivity.class);
        // The SIM list receives the coordinates as "latitud:…|longitud:…", not the address.
        assertEquals("latitud:19.4326|longitud:-99.1332", lista.getIntent().getStringExtra("GEOPOSICION"));
        return lista;
    }

    private static void popupClick(int id) {
        // Waits until the newest dialog is showing and holds the view, since each popup replaces
        // the one before.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null);
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // Runs the work the click posted, such as dismissing this popup or opening the next one.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void visitShowsInventoryAndRegistersTheVisit() {
        ListaSimActivity lista = visit(0);
        RecyclerView sims = lista.findViewById(R.id.recyclerViewListaSimID);
        // PV001 starts with two SIMs.
        waitFor(() -> sims.getAdapter() != null && sims.getAdapter().getItemCount() == 2);
        // The filter matches part of a serial and keeps one SIM.
        lista.onQueryTextChange("031");
        assertEquals(1, sims.getAdapter().getItemCount());

        click(lista, R.id.btnFloarOkListaSim);
        // The first popup asks for confirmation and has a cancel button.
        popupClick(R.id.tvBtnAceptarPopUp);
        // The next popup has no cancel button, which tells it apart from the first.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvBtnCancelPopUp) == null);
        popupClick(R.id.tvBtnAceptarPopUp);
        assertTrue(lista.isFinishing());
        // Registering finishes both the list and the form, the form being read through its static
        // reference.
        assertTrue(FormVisitaInventarioActivity.form_visita_activity.isFinishing());

        FormNuevaVisitaActivity semana = open(FormNuevaVisitaActivity.class, null);
        TableLayout tabla = semana.findViewById(R.id.tableResultadosNuevaVisita);
        // The header plus one row per point.
        waitFor(() -> tabla.getChildCount() == 3);
        // PV001 was visited (SI) and PV002 was not (NO).
        assertEquals("PV001 SI", cell(tabla, 1, 1) + " " + cell(tabla, 1, 2));
        assertEquals("PV002 NO", cell(tabla, 2, 1) + " " + cell(tabla, 2, 2));
    }

    @Test
    public void pointOfSaleWithoutSimsShowsEmptyMessage() {
        ListaSimActivity lista = visit(1, true);
        // The lower-case entry resolved to PV002.
        assertEquals("PV002", lista.getIntent().getStringExtra("CODIGO"));
        waitFor(() -> lista.findViewById(R.id.tvVacioListaSim).getVisibility() == android.view.View.VISIBLE);
        assertEquals("No hay registros en el inventario del usuario Papelería El Sol", text(lista, R.id.tvVacioListaSim));
    }

    private static void swipeRight(android.view.View row) {
        long now = android.os.SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        // The touch starts at x 5 and moves right in 20-pixel steps up to half the width, then
        // lifts there; a 200-pixel row gets moves at 20, 40, 60, 80 and 100.
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int x = 20; x <= row.getWidth() / 2; x += 20)
            row.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, row.getWidth() / 2f, y, 0));
        // A fresh measure and layout apply the offset the swipe left, so the delete button's
        // position can be read.
        row.measure(android.view.View.MeasureSpec.makeMeasureSpec(row.getWidth(), android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(row.getHeight(), android.view.View.MeasureSpec.EXACTLY));
        row.layout(row.getLeft(), row.getTop(), row.getRight(), row.getBottom());
    }

    private static void scan(ScannerListaSims scanner, String code) throws Exception {
        // The scanner's private callback is read by reflection so a decode result can be fed
        // without the camera.
        Field field = ScannerListaSims.class.getDeclaredField("callback");
        field.setAccessible(true);
        ((BarcodeCallback) field.get(scanner)).barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.CODE_128), null));
    }

    @Test
    public void transferSimsThenProductReport() throws Exception {
        // The camera permission is granted up front so the scanner screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ListaSimActivity lista = visit(0);
        click(lista, R.id.btnFloatCameraListaSim);
        ScannerListaSims scanner = follow(lista, ScannerListaSims.class);

        click(scanner, R.id.btnAgregarCodManual);
        // A single serial typed in the first field.
        type(ShadowDialog.getLatestDialog(), R.id.edtCodigoScanner, "895202000000000001");
        popupClick(R.id.tvBtnIngresarSeriePopUp);
        // One SIM is added.
        waitFor(() -> text(scanner, R.id.tvTotalSimsGot).equals("Total: 1"));

        click(scanner, R.id.btnAgregarCodManual);
        type(ShadowDialog.getLatestDialog(), R.id.edtSerie1Scanner, "895202000000000002");
        // The range from 002 to 006 adds five SIMs: 1 + 5 = 6.
        type(ShadowDialog.getLatestDialog(), R.id.edtSerie2Scanner, "895202000000000006");
        popupClick(R.id.tvBtnIngresarSeriePopUp);
        assertEquals("Total: 6", text(scanner, R.id.tvTotalSimsGot));

        // A 19-digit read is reported by its first 18 digits and refused because it is not in
        // inventory.
        scan(scanner, "8952020000000000990");
        assertEquals("La SIM con serie 895202000000000099 no se encontró en inventario.", waitForDialog());
        pressOk();
        scan(scanner, "895202000000000010");
        // Serial 010 brings the total to 7.
        waitFor(() -> text(scanner, R.id.tvTotalSimsGot).equals("Total: 7"));

        click(scanner, R.id.btnAgregarCodManual);
        // Closes the manual-entry popup without adding anything.
        ShadowDialog.getLatestDialog().findViewById(R.id.imvClosePopup).performClick();
        afterGuards();
        scanner.goToShowListSims(null);
        ConfirmIccidActivity confirma = follow(scanner, ConfirmIccidActivity.class);
        RecyclerView iccids = confirma.findViewById(R.id.recyclerViewConfirmIccidID);
        // Three entries: the single serial, the range and the scanned code.
        assertEquals(3, iccids.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            clickItem(iccids, i);
            android.view.View fila = iccids.findViewHolderForAdapterPosition(i).itemView;
            if (text(fila, R.id.tvICCIDConfirmICCID).equals("895202000000000010")) {
                swipeRight(fila.findViewById(R.id.swipe_iccid));
                android.view.View borrar = fila.findViewById(R.id.btnDelete);
                // The delete button's container sits at or right of the left edge only once the
                // swipe has revealed it.
                assertTrue("the swipe reveals the delete button", ((android.view.View) borrar.getParent()).getLeft() >= 0);
                borrar.performClick();
                popupClick(R.id.tvBtnAceptarPopUp);
                break;
            }
        }
        // Removing 010 leaves the single serial and the range.
        assertEquals(2, iccids.getAdapter().getItemCount());

        click(confirma, R.id.btnFloarOkConfirmIccid);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.edtCorreoPopup) != null);
        Dialog correo = ShadowDialog.getLatestDialog();
        // The single serial and the five in the range make 6. Serial 006 is not in the sender's
        // inventory, so 5 succeed and 1 fails.
        assertEquals("Total de SIMS: 6\nExitosos: 5\nFallidos: 1", text(correo, R.id.tvPopupEnvioCorreo).split("\n\n")[0]);
        type(correo, R.id.edtCorreoPopup, "ventas@cyrivia.example");
        popupClick(R.id.tvBtnEnviarCorreoPopUp);
        popupClick(R.id.tvBtnAceptarPopUp);
        // The mail recorded by the portal names the failing serial and its reason.
        assertTrue(portal.enviados().get(0).contains("895202000000000006: no está en su inventario"));
        Intent menu = shadowOf(confirma).getNextStartedActivity();
        // After the mail is sent, the app returns to the main menu.
        assertEquals(MenuPrincipalActivity.class.getName(), menu.getComponent().getClassName());

        // Reopening with the same intent lists PV001's SIMs again.
        ListaSimActivity despues = open(ListaSimActivity.class, lista.getIntent());
        RecyclerView sims = despues.findViewById(R.id.recyclerViewListaSimID);
        // The two SIMs it had plus the five transferred make 7.
        waitFor(() -> sims.getAdapter() != null && sims.getAdapter().getItemCount() == 7);
        click(despues, R.id.btnFloatReportListaSim);
        ReporteVisitaProductoActivity reporte = follow(despues, ReporteVisitaProductoActivity.class);
        TableLayout tabla = reporte.findViewById(R.id.tableVisitaProducto);
        waitFor(() -> tabla.getChildCount() == 2);
        assertEquals("SIM 4G PREPAGO (3)", cell(tabla, 0, 1));
        assertEquals("3 2", cell(tabla, 1, 1) + " " + cell(tabla, 1, 2));
    }
}
