/*
 * Builds a receipt from the Intent extras, with the lines chosen by ORIGEN. On accept it closes
 * the earlier screens of that sale flow through their static activity references, then closes
 * itself.
 */
package com.cyrivia.cyrivia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyrivia.cyrivia.extras.ScannerListaSims;

/**
 * Receipt of a sale. ORIGEN "RECARGA" (top-ups and packages) shows destination, amount, folio,
 * balance and bonus; "ACTIVACION" has no balance; "OTROS_SERVICIOS" only amount and folio. Its
 * accept button closes the receipt and the screens of the finished sale.
 */
public class RecargaExitosaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recarga_exitosa);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleToolbar = findViewById(R.id.titleToolbar);
        titleToolbar.setText(getResources().getString(R.string.title_toolbar_recarga_exitosa));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Final so the click listener below can read it.
        final String origen = getIntent().getStringExtra("ORIGEN");
        StringBuilder detalle = new StringBuilder();
        // equals is called on the literal, so a missing ORIGEN still shows the destination line.
        if (!"OTROS_SERVICIOS".equals(origen))
            detalle.append("Destino: ").append(getIntent().getStringExtra("DESTINO")).append("\n");
        detalle.append("Monto: $").append(getIntent().getStringExtra("MONTO")).append("\n");
        detalle.append("Folio: ").append(getIntent().getStringExtra("FOLIO"));
        if ("RECARGA".equals(origen))
            detalle.append("\nSaldo: $").append(getIntent().getStringExtra("SALDO"));
        // The bonus line appears only when the extra is non-empty; RecargaActivity sends "" for a
        // null bonus.
        String bonificacion = getIntent().getStringExtra("BONIFICACION");
        if (bonificacion != null && !bonificacion.isEmpty())
            detalle.append("\nBonificación: ").append(bonificacion);
        ((TextView) findViewById(R.id.tvDetalleRecargaExitosa)).setText(detalle.toString());

        Button btnAceptar = findViewById(R.id.btnAceptarRecargaExitosa);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null checks keep the button working when those screens were never opened. A
                // "RECARGA" origin closes nothing else, so RecargaActivity reappears with its
                // number fields cleared.
                if ("OTROS_SERVICIOS".equals(origen) && FormOtrosServiciosActivity.otr_services_activity != null) {
                    FormOtrosServiciosActivity.otr_services_activity.finish();
                } else if ("ACTIVACION".equals(origen)) {
                    if (ShowDataSimActivity.show_data_sim_activity != null)
                        ShowDataSimActivity.show_data_sim_activity.finish();
                    if (ScannerListaSims.scanner_activity != null)
                        ScannerListaSims.scanner_activity.finish();
                }
                finish();
            }
        });
    }
}
