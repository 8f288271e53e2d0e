/*
 * Shows the name and picture of one service, both taken from the NOMBRE_SERVICIO extra; the up
 * arrow closes the screen.
 */
package com.cyrivia.cyrivia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrivia.cyrivia.model.ValoresGlobales;
import com.squareup.picasso.Picasso;

/**
 * Information about the service named by the NOMBRE_SERVICIO extra: its name and image.
 */
public class InfoOtrosServiciosActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_otros_servicios);

        // This extra is required, because it is lowercased below and a null value would stop
        // onCreate.
        String servicio = getIntent().getStringExtra("NOMBRE_SERVICIO");
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleToolbar = findViewById(R.id.titleToolbar);
        titleToolbar.setText(getResources().getString(R.string.title_toolbar_info_servicio));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.tvNombreInfoServicio)).setText(servicio);
        // The image URL is the base plus the lowercased name plus ".jpg"; for example, "Agua"
        // loads urlImgServicios + "agua.jpg". ic_servicio is shown while it loads.
        Picasso.get().load(ValoresGlobales.urlImgServicios + servicio.toLowerCase() + ".jpg")
                .placeholder(R.drawable.ic_servicio).into((ImageView) findViewById(R.id.imgInfoServicio));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only finishes, returning to whichever screen opened this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
