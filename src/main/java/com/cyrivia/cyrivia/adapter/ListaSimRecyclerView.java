/*
 * Displays SIM entries as read-only cards showing each ICCID and its number. No click handling is
 * attached: binding only sets the two text views. setFilter swaps the backing list for a copy of a
 * new one and redraws everything.
 */
package com.cyrivia.cyrivia.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrivia.cyrivia.R;
import com.cyrivia.cyrivia.model.ContenidoListaSim;

import java.util.ArrayList;

public class ListaSimRecyclerView extends RecyclerView.Adapter<ListaSimRecyclerView.MenuViewHolder> {

    private Context context;
    private ArrayList<ContenidoListaSim> contenido_lista_sim;

    public ListaSimRecyclerView(Context context,ArrayList<ContenidoListaSim> contenido_lista_sim) {
        this.context = context;
        this.contenido_lista_sim = contenido_lista_sim;
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.cardview_item_lista_sim, parent, false);
        return new MenuViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, final int position) {

        holder.tv_iccid.setText(contenido_lista_sim.get(position).getIccid());
        holder.tv_numero.setText(contenido_lista_sim.get(position).getNumero());

    }

    @Override
    public int getItemCount() {
        return contenido_lista_sim.size();
    }

    public class MenuViewHolder extends RecyclerView.ViewHolder {

        TextView tv_iccid, tv_numero;
        CardView cardView_lista_sim;

        public MenuViewHolder(View itemView) {
            super(itemView);
            tv_iccid = itemView.findViewById(R.id.tvICCIDListaSim);
            tv_numero = itemView.findViewById(R.id.tvNumeroListaSim);
            cardView_lista_sim = itemView.findViewById(R.id.cardview_lista_sim);
        }
    }
    /**
     * Fills a fresh ArrayList from the argument, so the rows stop tracking the list given to the
     * constructor. notifyDataSetChanged then rebinds all rows, since no per-item difference is
     * computed.
     */
    public void setFilter(ArrayList<ContenidoListaSim> contenidoListaSims){
        contenido_lista_sim = new ArrayList<>();
        contenido_lista_sim.addAll(contenidoListaSims);
        //Notificamos el resultado
        notifyDataSetChanged();
    }
}
