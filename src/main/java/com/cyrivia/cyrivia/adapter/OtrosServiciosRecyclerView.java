/*
 * Binds a list of ContenidoOtrosServicios to cards that show a name and a Picasso-loaded image.
 * Each bind attaches a click listener that starts FormOtrosServiciosActivity with the service name
 * and the text of its parameters. setFilter swaps in a copy of a new list and redraws every card.
 */
package com.cyrivia.cyrivia.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrivia.cyrivia.FormOtrosServiciosActivity;
import com.cyrivia.cyrivia.R;
import com.cyrivia.cyrivia.model.ContenidoOtrosServicios;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Payable service cards: name and image. Tapping a card opens FormOtrosServiciosActivity for
 * that service with its parameters.
 */
public class OtrosServiciosRecyclerView extends RecyclerView.Adapter<OtrosServiciosRecyclerView.MenuViewHolder> {

    private Context context;
    private ArrayList<ContenidoOtrosServicios> contenidoOtrosServicios;

    public OtrosServiciosRecyclerView(Context context, ArrayList<ContenidoOtrosServicios> contenidoOtrosServicios) {
        this.context = context;
        this.contenidoOtrosServicios = contenidoOtrosServicios;
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.cardview_item_otros_servicios, parent, false);
        return new MenuViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, final int position) {
        // Final so the listener captures the service bound at this position. Each bind replaces
        // the listener, so a recycled card opens the service it now shows.
        final ContenidoOtrosServicios servicio = contenidoOtrosServicios.get(position);
        holder.tv_nombre.setText(servicio.getNombre());
        // The image URL is taken from the model as given, and ic_servicio is shown while it loads.
        Picasso.get().load(servicio.getImg_servicio()).placeholder(R.drawable.ic_servicio).into(holder.img_servicio);

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FormOtrosServiciosActivity.class);
                intent.putExtra("NOMBRE_SERVICIO", servicio.getNombre());
                // Intent extras here are plain strings, so the parameters are passed in their
                // toString text form.
                intent.putExtra("PARAMS", servicio.getParams().toString());
                context.startActivity(intent);
            }
        });
    }

    /**
     * Copies into a fresh list, so later changes to the caller's list don't alter what is shown
     * until the next setFilter. notifyDataSetChanged redraws everything because any position may
     * have changed.
     */
    public void setFilter(ArrayList<ContenidoOtrosServicios> listaServicios) {
        this.contenidoOtrosServicios = new ArrayList<>();
        this.contenidoOtrosServicios.addAll(listaServicios);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Counts the current list, which after setFilter is the copied one.
        return contenidoOtrosServicios.size();
    }

    /**
     * Looks up the card's views once per inflation, so binding does not search the layout each
     * time.
     */
    public static class MenuViewHolder extends RecyclerView.ViewHolder {

        TextView tv_nombre;
        ImageView img_servicio;
        CardView cardView;

        public MenuViewHolder(View itemView) {
            super(itemView);
            tv_nombre = itemView.findViewById(R.id.tvNombreOtrosServicios);
            img_servicio = itemView.findViewById(R.id.imgOtrosServicios);
            cardView = itemView.findViewById(R.id.cardview_otros_servicios);
        }
    }
}
