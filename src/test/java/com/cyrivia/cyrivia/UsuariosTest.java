/*
 * Drives the points-of-sale list and the add form against the portal. The list loads
 * asynchronously, and the add form preloads commission defaults and fills the address from the
 * device location. A rejected duplicate code is corrected in place, and the new point's opening
 * transfer is checked both in the bolsa balance and in the refreshed list. The users report is
 * queried once for a single point typed in lower case, and then again.
 */
package com.cyrivia.cyrivia;

import android.widget.AutoCompleteTextView;
import android.widget.TableLayout;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Jobs 12-13: list the points of sale, add one with the device's location, users report. */
public class UsuariosTest extends PortalTestBase {

    @Test
    public void addPointOfSaleWithLocation() {
        setDeviceLocation(19.4361, -99.1411, "Av. Reforma 222, Juárez");
        ResultUsuariosActivity lista = fromMenu(3, ResultUsuariosActivity.class);
        TableLayout tabla = lista.findViewById(R.id.tableUsuarios);
        // The header plus the two existing points.
        waitFor(() -> tabla.getChildCount() == 3);
        assertEquals("ABARROTES LUPITA", cell(tabla, 1, 0));
        click(lista, R.id.icoImgAdd);

        FormUsuariosActivity form = follow(lista, FormUsuariosActivity.class);
        // These are the commission defaults the form preloads.
        assertEquals("3.5", text(form, R.id.edtRecargaUsuarios));
        assertEquals("4", text(form, R.id.edtUtilTUsuarios));
        // Tapping the field's right-hand icon starts the location lookup, which fills in the
        // address set above.
        tapRightIcon(form, R.id.edtGeoposicionUsuarios);
        assertEquals("Av. Reforma 222, Juárez", text(form, R.id.edtGeoposicionUsuarios));
        type(form, R.id.edtNombreUsuarios, "Tienda Reforma");
        type(form, R.id.edtUsuarioUsuarios, "PV001");
        type(form, R.id.edtTraspasoUsuarios, "500");
        type(form, R.id.edtNipUsuarios, "1234");
        click(form, R.id.btnAgregarUsuario);
        // PV001 already exists, so the portal refuses it and the form stays open for a new code.
        assertEquals("El código PV001 ya está registrado.", waitForDialog());
        pressOk();

        type(form, R.id.edtUsuarioUsuarios, "PV003");
        type(form, R.id.edtNipUsuarios, "1234");
        click(form, R.id.btnAgregarUsuario);
        assertEquals("El usuario Tienda Reforma (PV003) fue agregado.", waitForDialog());
        pressOk();
        // The 500.00 opening transfer leaves 5,000.00 − 500.00 = 4,500.00.
        assertEquals("$4,500.00", consultarSaldo("TELCEL", "1234"));

        form.onBackPressed();
        ResultUsuariosActivity despues = follow(form, ResultUsuariosActivity.class);
        TableLayout nueva = despues.findViewById(R.id.tableUsuarios);
        waitFor(() -> nueva.getChildCount() == 4);
        // The new point appears as the last row.
        assertEquals("PV003", cell(nueva, 3, 1));
    }

    @Test
    public void usersReportForOneOrAll() {
        FormUsuariosReporteActivity form = fromMenu(4, FormUsuariosReporteActivity.class);
        AutoCompleteTextView usuario = form.findViewById(R.id.edtUsuarioReporteUsuarios);
        waitFor(() -> usuario.getAdapter() != null && usuario.getAdapter().getCount() == 2);
        // The lower-case entry must still match PV002.
        usuario.setText(usuario.getAdapter().getItem(1).toString().toLowerCase());
        afterGuards();
        form.verReporteUsuarios(null);
        ResultadoReporteUsuariosActivity uno = follow(form, ResultadoReporteUsuariosActivity.class);
        TableLayout tabla = uno.findViewById(R.id.tableResultadosUsuarios);
        // The header plus one point.
        assertEquals(2, tabla.getChildCount());
        assertEquals("PV002", cell(tabla, 1, 1));

        afterGuards();
        form.verReporteUsuarios(null);
        ResultadoReporteUsuariosActivity todos = follow(form, ResultadoReporteUsuariosActivity.class);
        // The second request returns the header plus both points.
        assertEquals(3, ((TableLayout) todos.findViewById(R.id.tableResultadosUsuarios)).getChildCount());
    }
}
