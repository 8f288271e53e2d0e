/*
 * Builds the home screen from a horizontal row of three sale cards and a vertical menu generated
 * from two parallel arrays. A menu tap reaches onItemClick with its position, which indexes
 * PANTALLAS directly; the position one past its end signs out. The SIM scanner is the only entry
 * gated on the camera permission. Both the direct path and the permission result go through
 * abrirActivacion, so the scanner always gets the same extra from this menu.
 */
package com.cyrivia.cyrivia;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.cyrivia.cyrivia.adapter.GeneralRecyclerView;
import com.cyrivia.cyrivia.adapter.MainRecyclerView;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.extras.ScannerListaSims;
import com.cyrivia.cyrivia.model.ContenidoGeneral;
import com.cyrivia.cyrivia.model.ContenidoMain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Home screen opened by LoginActivity: the sale cards (GeneralRecyclerView dispatches on their
 * titles) and the list of the other screens, with sign-out last.
 */
public class MenuPrincipalActivity extends AppCompatActivity implements MainRecyclerView.OnItemClickListener {

    /**
     * Request code that onRequestPermissionsResult checks to recognise the camera request made
     * here.
     */
    private static final int REQUEST_CAMERA = 1;

    /** The screens of the list, in order; the entry after the last one signs out. */
    private static final Class<?>[] PANTALLAS = {FormConsultaSaldoActivity.class, ResultTraspasosActivity.class,
            MenuOtrosServiciosActivity.class, ResultUsuariosActivity.class, FormUsuariosReporteActivity.class,
            FormVisitaInventarioActivity.class, FormNuevaVisitaActivity.class, ScannerListaSims.class,
            FormReportesActivity.class, FormActivacionesReporteActivity.class, FormBonificacionesReporteActivity.class,
            FormInventarioReporteActivity.class, FormVisitasReporteActivity.class, FormCambiaContrasenaActivity.class};
    /**
     * Parallel to PANTALLAS by index: 14 screen titles plus the sign-out title at index 14, so it
     * has one entry more. A new screen needs its class and its title at the same position, with
     * sign-out kept last.
     */
    private static final int[] TITULOS = {R.string.title_toolbar_consulta_saldo, R.string.title_toolbar_traspasos,
            R.string.title_toolbar_otros_servicios, R.string.title_toolbar_usuarios, R.string.title_toolbar_reportes_usuarios,
            R.string.title_toolbar_visita_inventario, R.string.title_toolbar_nueva_visita, R.string.title_toolbar_activar_sim,
            R.string.title_toolbar_reportes, R.string.title_toolbar_reportes_activaciones, R.string.title_toolbar_reportes_bonificaciones,
            R.string.title_toolbar_reportes_inventario, R.string.title_toolbar_reportes_visitas, R.string.title_toolbar_cambiar_contrasena,
            R.string.menu_cerrar_sesion};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_principal);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleToolbar = findViewById(R.id.titleToolbar);
        titleToolbar.setText(getResources().getString(R.string.title_toolbar_menu_principal));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        List<ContenidoGeneral> ventas = Arrays.asList(new ContenidoGeneral("Recarga", R.drawable.ic_menu_recarga),
                new ContenidoGeneral("Internet Amigo", R.drawable.ic_menu_internet),
                new ContenidoGeneral("Amigo Ilimitado", R.drawable.ic_menu_amigo));
        RecyclerView rvGeneral = findViewById(R.id.recyclerViewGeneralID);
        rvGeneral.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The card row scrolls horizontally.
        rvGeneral.setAdapter(new GeneralRecyclerView(this, ventas));

        List<ContenidoMain> menu = new ArrayList<>();
        // One row per title. Rows 0 to 13 get ic_menu_item, and row 14, where i equals
        // PANTALLAS.length, gets ic_menu_salir.
        for (int i = 0; i < TITULOS.length; i++) {
            menu.add(new ContenidoMain(getResources().getString(TITULOS[i]), "",
                    i < PANTALLAS.length ? R.drawable.ic_menu_item : R.drawable.ic_menu_salir));
        }
        RecyclerView rvMain = findViewById(R.id.recyclerViewMainID);
        rvMain.setLayoutManager(new LinearLayoutManager(this));
        // The activity is passed as the click listener, so row taps come back to onItemClick.
        rvMain.setAdapter(new MainRecyclerView(this, menu, this));
    }

    @Override
    public void onItemClick(int posicion) {
        // The sign-out position is checked first, because PANTALLAS[14] would be out of bounds.
        if (posicion == PANTALLAS.length) {
            Funciones.cerrarSesion(this);
        } else if (PANTALLAS[posicion] == ScannerListaSims.class) {
            // The scanner does not ask for the camera itself.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            else
                abrirActivacion();
        } else {
            // Every other entry opens its class with no extras.
            startActivity(new Intent(this, PANTALLAS[posicion]));
        }
    }

    /**
     * Shared by the already-granted path and the permission result, so the scanner receives
     * SCAN_MODE "ACTIVACION" either way.
     */
    private void abrirActivacion() {
        Intent intent = new Intent(this, ScannerListaSims.class);
        intent.putExtra("SCAN_MODE", "ACTIVACION");
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission was requested, so exactly one result is expected. On denial nothing
        // opens, and tapping the entry again repeats the check.
        if (requestCode == REQUEST_CAMERA && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            abrirActivacion();
    }
}
