/*
 * Displays a list of ContenidoAmigoIlimitado packages as cards and, when a card is tapped, opens
 * VentaPaqueteActivity for that package. onCreateViewHolder inflates one card layout per row.
 * onBindViewHolder copies the title, description, amount, data, validity and an image resource
 * into the card and attaches a click listener, and goVentaPaquete builds the Intent. The list in
 * contenido_amigo is shared by binding, counting and clicks. setFilter swaps it for a copy of a
 * new list and triggers a full rebind.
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

import com.cyrivia.cyrivia.R;
import com.cyrivia.cyrivia.VentaPaqueteActivity;
import com.cyrivia.cyrivia.model.ContenidoAmigoIlimitado;

import java.util.ArrayList;

public class AmigoIlimitadoRecyclerView extends RecyclerView.Adapter<AmigoIlimitadoRecyclerView.MenuViewHolder> {

    private Context context;
    private ArrayList<ContenidoAmigoIlimitado> contenido_amigo;
    /**
     * Holds the package index of the most recently tapped card; the click handler writes it just
     * before goVentaPaquete reads it.
     */
    private int index_paquete;

    public AmigoIlimitadoRecyclerView(Context context, ArrayList<ContenidoAmigoIlimitado> contenido_amigo) {
        this.context = context;
        this.contenido_amigo = contenido_amigo;
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.cardview_item_amigo_ilimitado, parent, false);
        return new MenuViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, final int position) {
        holder.tv_titulo_amigo_ilimitado.setText(contenido_amigo.get(position).getTitulo());
        holder.tv_descripcion_amigo_ilimitado.setText(contenido_amigo.get(position).getDescripcion());
        holder.tv_monto_amigo_ilimitado.setText(contenido_amigo.get(position).getMonto());
        holder.tv_datos_amigo_ilimitado.setText(contenido_amigo.get(position).getDatos());
        holder.tv_vigencia_amigo_ilimitado.setText(contenido_amigo.get(position).getVigencia());
        holder.img_redes_amigo_ilimitado.setImageResource(contenido_amigo.get(position).getImgRedes());

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index sent is the item's own getIndexItem value, not its row position, so
                // after setFilter narrows the list, the card in row 0 can still open package 7.
                index_paquete = contenido_amigo.get(position).getIndexItem();
                goVentaPaquete(index_paquete);
            }
        });
    }

    /**
     * Starts the sale screen with the package index under "INDEX" and a fixed operator name under
     * "NOMBRE_OPERADOR". That name differs from the one InternetRecyclerView sends to the same
     * activity.
     */
    public void goVentaPaquete(int index) {

        Intent intent = new Intent(context, VentaPaqueteActivity.class);
        intent.putExtra("INDEX",index);
        intent.putExtra("NOMBRE_OPERADOR","TELCEL_PA");
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return contenido_amigo.size();
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder {

        /**
         * Views are looked up once per holder in the constructor, so binding only sets values on
         * cached references.
         */
        TextView tv_titulo_amigo_ilimitado, tv_descripcion_amigo_ilimitado, tv_monto_amigo_ilimitado,tv_datos_amigo_ilimitado,tv_vigencia_amigo_ilimitado;
        ImageView img_redes_amigo_ilimitado;
        CardView cardView;

        public MenuViewHolder(View itemView) {
            super(itemView);
            tv_titulo_amigo_ilimitado = itemView.findViewById(R.id.tvTituloAmigoI);
            tv_descripcion_amigo_ilimitado = itemView.findViewById(R.id.tvDesAmigoI);
            tv_monto_amigo_ilimitado = itemView.findViewById(R.id.tvMontoAmigoI);
            tv_datos_amigo_ilimitado = itemView.findViewById(R.id.tvDatosAmigoI);
            tv_vigencia_amigo_ilimitado = itemView.findViewById(R.id.tvVigenciaAmigoI);
            img_redes_amigo_ilimitado = itemView.findViewById(R.id.imgRedesAmigoI);
            cardView = itemView.findViewById(R.id.cardview_amigo_ilimitadoID);
        }
    }
    /**
     * Copies the given list into a fresh ArrayList instead of keeping the caller's reference, so
     * later changes to the argument do not alter the rows; an empty list leaves the view with no
     * rows.
     */
    public void setFilter(ArrayList<ContenidoAmigoIlimitado> contenidoAmigoNuevo){
        contenido_amigo = new ArrayList<>();
        contenido_amigo.addAll(contenidoAmigoNuevo);
        //Notificamos el resultado
        notifyDataSetChanged();
    }
}
