/*
 * Lists internet data packages as cards and opens VentaPaqueteActivity for the tapped one.
 * onBindViewHolder copies the title, cost, data, validity and social-network text from each
 * ContenidoInternet into the card. It also sets a click listener that reads the item's index and
 * passes it to goToInternetPaquete. setFilter replaces the shown list with a copy of a new one and
 * rebinds every row.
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
import android.widget.TextView;

import com.cyrivia.cyrivia.R;
import com.cyrivia.cyrivia.VentaPaqueteActivity;
import com.cyrivia.cyrivia.model.ContenidoInternet;

import java.util.ArrayList;

public class InternetRecyclerView extends RecyclerView.Adapter<InternetRecyclerView.MenuViewHolder> {

    private Context context;
    private ArrayList<ContenidoInternet> contenidoInternet;
    /**
     * Index of the last tapped package, set by the click handler right before goToInternetPaquete
     * uses it.
     */
    private int index_paquete;

    public InternetRecyclerView(Context context, ArrayList<ContenidoInternet> contenidoInternet) {
        this.context = context;
        this.contenidoInternet = contenidoInternet;
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.cardview_item_internet, parent, false);
        return new MenuViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, final int position) {
        holder.tv_titulo_internet.setText(contenidoInternet.get(position).getTitulo());
        holder.tv_costo_internet.setText(contenidoInternet.get(position).getCosto());
        holder.tv_datos_internet.setText(contenidoInternet.get(position).getDatos());
        holder.tv_vigencia_internet.setText(contenidoInternet.get(position).getVigencia());
        holder.tv_redes_internet.setText(contenidoInternet.get(position).getRedesSociales());

        // The listener captures the position given at bind time and reads the item at that
        // position again when tapped, so the index comes from the list as it stands then.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Obtenemos el identificador para el paquete
                index_paquete = contenidoInternet.get(position).getIndexItem();
                goToInternetPaquete(index_paquete);
            }
        });
    }

    /**
     * Sends the same extras as the unlimited-package adapter, "INDEX" and "NOMBRE_OPERADOR", but
     * with its own operator name, so one sale activity is started for both kinds of package.
     */
    public void goToInternetPaquete(int index){
        Intent intent = new Intent(context,VentaPaqueteActivity.class);
        intent.putExtra("INDEX",index);
        intent.putExtra("NOMBRE_OPERADOR","TELCEL_INT");
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return contenidoInternet.size();
    }

    /**
     * An inner, non-static class, so each holder keeps a reference to this adapter.
     */
    public class MenuViewHolder extends RecyclerView.ViewHolder {

        TextView tv_titulo_internet, tv_costo_internet,tv_datos_internet,tv_vigencia_internet,tv_redes_internet;
        CardView cardView;

        public MenuViewHolder(View itemView) {
            super(itemView);
            tv_titulo_internet = itemView.findViewById(R.id.tvTituloInternet);
            tv_costo_internet = itemView.findViewById(R.id.tvCostoInternet);
            tv_datos_internet = itemView.findViewById(R.id.tvDatosInternet);
            tv_vigencia_internet = itemView.findViewById(R.id.tvVigenciaInternet);
            tv_redes_internet = itemView.findViewById(R.id.tvRedesSocInternet);
            cardView = itemView.findViewById(R.id.cardview_internet_amigo);
        }
    }
    /**
     * Copies the argument instead of keeping it, so the caller can keep editing its own list; an
     * empty list clears the view.
     */
    public void setFilter(ArrayList<ContenidoInternet>  contenidoInternetNuevo){
        contenidoInternet = new ArrayList<>();
        contenidoInternet.addAll(contenidoInternetNuevo);
        //Notificamos el resultado
        notifyDataSetChanged();
    }

}
