/*
 * Checks the report screens against a ledger that one session builds through the app's REST client
 * before any report screen opens. signInAfterOperations signs in and then posts sales, a transfer,
 * an activation, a SIM move and a visit, each carrying the stored user id and token. Each test
 * walks from that same menu into a report form. It sets filters through the real spinners, date
 * pickers and autocomplete fields, then reads cells of the result table. The date helpers drive
 * the picker dialog and run the main looper so that queued UI work finishes before anything is
 * read.
 */
package com.cyrivia.cyrivia;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.cyrivia.cyrivia.extras.DatePickerFragment;
import com.cyrivia.cyrivia.network.Api;
import com.cyrivia.cyrivia.network.RestApiAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18 and 20-23: the reports, computed by the portal from what the other jobs did. */
public class ReportesTest extends PortalTestBase {

    /** Sales, a transfer, an activation, SIMs moved and a visit, made through the app's client. */
    private MenuPrincipalActivity signInAfterOperations() throws IOException {
        MenuPrincipalActivity menu = signIn();
        // The calls go straight to the portal client, so the data exists before any report screen
        // asks for it.
        Api api = new RestApiAdapter().getClientService();
        // User id and token come from the preferences that signIn stored, and every call below
        // sends both.
        String id = prefs("usuarioID");
        String token = prefs("fechaHora");
        // Only the top-up's success is asserted; the other calls run synchronously with their
        // responses ignored, and the report assertions catch any that did not land.
        assertTrue(api.ventaTelcel("5511112222", "100", "TELCEL", "1234", "0", id, token).execute().isSuccessful());
        api.ventaInternet("5511112222", "50.00", "TELCEL_INT", "1234", id, token).execute();
        api.traspaso("PV002", "1,000.00", "TELCEL", "1234", id, token).execute();
        api.activacionSims("0000", "5510000001", id, token).execute();
        api.traspasoSims("PV001", "05-03-2026 04:07:09 PM", "latitud:19.4326|longitud:-99.1332", "895202000000000002*1", id, token).execute();
        api.registrarVisita("PV001", "05-03-2026 04:07:09 PM", "latitud:19.4326|longitud:-99.1332", id, token).execute();
        return menu;
    }

    /**
     * Opens a screen from this menu's main list without signing in again, so the reports read the
     * session that built the ledger.
     */
    private static <T extends Activity> T fromMenu(MenuPrincipalActivity menu, int position, Class<T> screen) {
        clickItem(menu.findViewById(R.id.recyclerViewMainID), position);
        return follow(menu, screen);
    }

    /** Touches the date field and picks that day (month 1-12) in the picker it opens. */
    private static void pickDate(Activity form, int field, int year, int month, int day) {
        long now = SystemClock.uptimeMillis();
        // The date field reacts to a touch, so a synthetic ACTION_DOWN at (1,1) is what opens the
        // picker.
        form.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        choose(form, year, month, day);
    }

    /** Picks that day (month 1-12) in the date picker the form shows. */
    private static void choose(Activity form, int year, int month, int day) {
        // Runs posted work so the picker fragment tagged "datePicker" is attached before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerFragment picker = (DatePickerFragment) form.getFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // DatePickerDialog counts months from 0, so a month of 3 is passed as 2.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets the date-set callback write the field before the caller reads or submits it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TableLayout report(MenuPrincipalActivity menu, int type, String bolsa, Class<? extends Activity> result, int table) {
        // Position 8 of the main list opens the general report form.
        FormReportesActivity form = fromMenu(menu, 8, FormReportesActivity.class);
        ((Spinner) form.findViewById(R.id.spinnerReportes)).setSelection(type);
        // Runs the report type's selection callback before the bolsa spinner is set, so that
        // callback has finished when the bolsa is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) form.findViewById(R.id.spinnerBolsasReportes)).setSelection(bolsa.equals("TELCEL") ? 0 : 1);
        click(form, R.id.btnVerReporte);
        return follow(form, result).findViewById(table);
    }

    @Test
    public void reportsShowTheLedger() throws IOException {
        MenuPrincipalActivity menu = signInAfterOperations();
        // Type 0 is the sales report.
        TableLayout ventas = report(menu, 0, "TELCEL", ResultReportesActivity.class, R.id.tableResultados);
        // Four rows with the total in the last one, index 3: the 100.00 top-up plus the 50.00
        // Internet sale gives 150.00.
        assertEquals(4, ventas.getChildCount());
        assertEquals("Total $ 150.00", cell(ventas, 3, 5) + " " + cell(ventas, 3, 6));

        TableLayout familia = report(menu, 1, "TELCEL", ResultReportesActivity.class, R.id.tableResultados);
        // Type 1 lists amounts per point of sale; row 2 holds the 1,000.00 sent to PV002.
        assertEquals("PV002 $ 1,000.00", cell(familia, 2, 0) + " " + cell(familia, 2, 4));

        TableLayout traspasos = report(menu, 2, "TELCEL", ResultReportesActivity.class, R.id.tableResultados);
        // The transfer row reads amount, utility and total: 1,000.00 + 30.00 = 1,030.00.
        assertEquals("$ 1,000.00 $ 30.00 $ 1,030.00", cell(traspasos, 2, 3) + " " + cell(traspasos, 2, 4) + " " + cell(traspasos, 2, 5));

        // The account statement opens its own result screen with a separate table.
        TableLayout cuenta = report(menu, 3, "TELCEL", ResultReportesEdoCtaActivity.class, R.id.tableResultadosEdoCta);
        assertEquals(6, cuenta.getChildCount());
        // The summary is the last row.
        int total = cuenta.getChildCount() - 1;
        // Charges are 100.00 + 50.00 + 1,000.00 = 1,150.00 and the credit is 10.00. Against the
        // 5,000.00 opening balance that the top-up test implies (4,900.00 after 100.00), 5,000.00
        // − 1,150.00 + 10.00 = 3,860.00.
        assertEquals("$ 1,150.00 $ 10.00 $ 3,860.00", cell(cuenta, total, 8) + " " + cell(cuenta, total, 9) + " " + cell(cuenta, total, 10));
    }

    @Test
    public void emptyRangeGivesEmptyTable() throws IOException {
        MenuPrincipalActivity menu = signInAfterOperations();
        FormReportesActivity form = fromMenu(menu, 8, FormReportesActivity.class);
        // A one-month range that the assertions below expect to hold none of the operations.
        pickDate(form, R.id.edtFechaInicial, 2020, 1, 1);
        pickDate(form, R.id.edtFechaFinal, 2020, 1, 31);
        // The field shows the chosen day unpadded, with the year last.
        assertEquals("1/1/2020", text(form, R.id.edtFechaInicial));
        click(form, R.id.btnVerReporte);
        TableLayout ventas = follow(form, ResultReportesActivity.class).findViewById(R.id.tableResultados);
        // Only two rows remain, and the total row's amount is 0.00.
        assertEquals(2, ventas.getChildCount());
        assertEquals("$ 0.00", cell(ventas, 1, 6));
    }

    @Test
    public void activationsAndBonusesReports() throws IOException {
        MenuPrincipalActivity menu = signInAfterOperations();
        FormActivacionesReporteActivity activaciones = fromMenu(menu, 9, FormActivacionesReporteActivity.class);
        // LocalDate.toString gives year-month-day, so the first part is the current year; the
        // range starts on the first day of the year before.
        String hoy = LocalDate.now().toString().split("-")[0];
        pickDate(activaciones, R.id.edtFechaInicialActivaciones, Integer.parseInt(hoy) - 1, 1, 1);
        afterGuards();
        // The report action is called directly with a null view.
        activaciones.doActionReportActivaciones(null);
        TableLayout tabla = follow(activaciones, ResultadoReporteActivacionesActivity.class).findViewById(R.id.tableResultadosActivaciones);
        // The header plus the single activation.
        assertEquals(2, tabla.getChildCount());
        assertEquals("895202000000000001", cell(tabla, 1, 5));

        FormBonificacionesReporteActivity bonos = fromMenu(menu, 10, FormBonificacionesReporteActivity.class);
        afterGuards();
        bonos.clickVerReporte(null);
        TableLayout bonificaciones = follow(bonos, ResultadoReporteBonificacionesActivity.class).findViewById(R.id.tableResultadosBonificaciones);
        // The activated SIM carries the 10.00 bonus that the account statement shows as credit.
        assertEquals("895202000000000001 $ 10.00", cell(bonificaciones, 1, 2) + " " + cell(bonificaciones, 1, 5));
    }

    @Test
    public void inventoryReportByPointOfSaleOrIccid() throws IOException {
        MenuPrincipalActivity menu = signInAfterOperations();
        FormInventarioReporteActivity form = fromMenu(menu, 11, FormInventarioReporteActivity.class);
        AutoCompleteTextView usuario = form.findViewById(R.id.edtUsuarioInventarioReporte);
        // The autocomplete loads the points of sale asynchronously; the wait ends once both
        // entries are present.
        waitFor(() -> usuario.getAdapter() != null && usuario.getAdapter().getCount() == 2);
        // Kept for the second query.
        String otro = usuario.getAdapter().getItem(1).toString();
        usuario.setText(usuario.getAdapter().getItem(0).toString());
        afterGuards();
        form.clickVerReporte(null);
        TableLayout porUsuario = follow(form, ResultadoReporteInventarioActivity.class).findViewById(R.id.tableResultadosInventario);
        // The first point gives three rows.
        assertEquals(3, porUsuario.getChildCount());

        // The lower-case entry still has to resolve to the other point, which yields only one row.
        usuario.setText(otro.toLowerCase());
        afterGuards();
        form.clickVerReporte(null);
        TableLayout otroUsuario = follow(form, ResultadoReporteInventarioActivity.class).findViewById(R.id.tableResultadosInventario);
        assertEquals(1, otroUsuario.getChildCount());

        // With the point of sale cleared and an ICCID typed, the query targets that one SIM.
        usuario.setText("");
        type(form, R.id.edtIccidInventarioReporte, "895202000000000003");
        afterGuards();
        form.clickVerReporte(null);
        TableLayout porIccid = follow(form, ResultadoReporteInventarioActivity.class).findViewById(R.id.tableResultadosInventario);
        assertEquals(2, porIccid.getChildCount());
        // Column 5 names the point of sale that holds the SIM.
        assertEquals("PV001", cell(porIccid, 1, 5));
    }

    @Test
    public void visitsReportShowsAddresses() throws IOException {
        // Fixes the coordinates and the address that a reverse lookup returns.
        setDeviceLocation(19.4326, -99.1332, "Av. Juárez 10, Centro");
        MenuPrincipalActivity menu = signInAfterOperations();
        FormVisitasReporteActivity form = fromMenu(menu, 12, FormVisitasReporteActivity.class);
        AutoCompleteTextView usuario = form.findViewById(R.id.edtUsuarioVisitasReporte);
        waitFor(() -> usuario.getAdapter() != null && usuario.getAdapter().getCount() == 2);
        usuario.setText(usuario.getAdapter().getItem(0).toString());
        // This field opens its picker on click, unlike the touch-driven fields handled by
        // pickDate.
        form.findViewById(R.id.edtFechaInicialVisitas).performClick();
        choose(form, 2026, 3, 5);
        // The visits form writes the date as ISO year-month-day.
        assertEquals("2026-03-05", text(form, R.id.edtFechaInicialVisitas));
        form.clickVerReporte(null);
        TableLayout tabla = follow(form, ResultadoReporteVisitasActivity.class).findViewById(R.id.tableResultadosVisitas);
        assertEquals(2, tabla.getChildCount());
        // The comparison is upper-cased, so only the text of the stored address must match, not
        // its case.
        assertEquals("AV. JUÁREZ 10, CENTRO", cell(tabla, 1, 3).toUpperCase());
    }

    @Test
    public void accountStatementWithUnreadableAmountAlerts() {
        // Starts the statement screen directly with a hand-built payload, skipping the form and
        // the portal.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultReportesEdoCtaActivity.class);
        // SALDO_FINAL is null, so the screen cannot read the closing amount and must show the
        // generic error.
        intent.putExtra("REGISTROS", "{\"SALDO_INICIAL\":\"100.00\",\"SALDO_FINAL\":null,"
                + "\"REGISTROS\":{\"SUMMARY\":{\"RETIRO\":\"0.00\",\"DEPOSITO\":\"0.00\"},\"DATA\":[]}}");
        open(ResultReportesEdoCtaActivity.class, intent);
        assertEquals("Ha ocurrido un error, intente de nuevo.", waitForDialog());
    }
}
