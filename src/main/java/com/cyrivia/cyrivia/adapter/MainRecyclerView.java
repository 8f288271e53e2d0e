/*
 * Shows the main menu cards, each with a title, description and image, and reports taps to a
 * caller-supplied OnItemClickListener instead of starting screens itself. onBindViewHolder fills
 * the views and then calls the holder's bind. bind sets a click listener on the whole row that
 * passes the bound position back to the listener.
 */
package com.cyrivia.cyrivia.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrivia.cyrivia.R;
import com.cyrivia.cyrivia.model.ContenidoMain;

import java.util.List;

public class MainRecyclerView extends RecyclerView.Adapter<MainRecyclerView.MenuViewHolder>{

    //Lista para mostrar los datos
    private List<ContenidoMain> contenidoMain;
    private Context context;
    /**
     * Supplied once through the constructor and handed to every holder on bind. It must not be
     * null, because the click handler calls it directly.
     */
    private OnItemClickListener listener;

    public MainRecyclerView(Context context, List<ContenidoMain> contenidoMain, OnItemClickListener listener) {
        this.context = context;
        this.contenidoMain = contenidoMain;
        this.listener = listener;
    }
    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.cardview_item_main, parent, false);
        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, final int position) {
        holder.tituloMain.setText(contenidoMain.get(position).getTitulo());
        holder.desMain.setText(contenidoMain.get(position).getDescripcion());
        holder.imgMain.setImageResource(contenidoMain.get(position).getImagen());
        // Called on every bind, so a recycled holder's click listener is replaced and reports its
        // new position rather than the old one.
        holder.bind(position,listener);

    }

    @Override
    public int getItemCount() {
        return contenidoMain.size();
    }


    public class MenuViewHolder extends RecyclerView.ViewHolder{

        private TextView tituloMain;
        private TextView desMain;
        ImageView imgMain;
        CardView cardView;

        public MenuViewHolder(View itemView) {
            super(itemView);
            tituloMain = itemView.findViewById(R.id.tvMenuTitulo);
            desMain = itemView.findViewById(R.id.tvMenuDes);
            imgMain = itemView.findViewById(R.id.imgMainMenu);
            cardView = itemView.findViewById(R.id.cardview_main);
        }

        /**
         * The listener goes on itemView, the row's root view, so a tap anywhere in the row counts,
         * not just a tap on the CardView.
         */
        public void bind(final int posicion, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(posicion);
                }
            });
        }
    }

    /**
     * Callers implement this to receive the tapped row's position, for example 0 for the first
     * card, and choose what to open.
     */
    public interface OnItemClickListener{
        void onItemClick(int posicion);
    }
}
