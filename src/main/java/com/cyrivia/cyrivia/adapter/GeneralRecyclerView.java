/*
 * Shows the top-level menu as cards with a title and image, and routes a tap to one of three
 * screens based on the card's title text. onBindViewHolder fills each card and attaches a listener
 * that reads the title, stores it in tipoMenu and switches on it. Each go method first calls
 * Funciones.isNetworkAvailable with a no-connection message and starts its activity only when that
 * returns true.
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

import com.cyrivia.cyrivia.MenuAmigoIlimitadoActivity;
import com.cyrivia.cyrivia.MenuInternetActivity;
import com.cyrivia.cyrivia.R;
import com.cyrivia.cyrivia.RecargaActivity;
import com.cyrivia.cyrivia.extras.Funciones;
import com.cyrivia.cyrivia.model.ContenidoGeneral;

import java.util.List;

public class GeneralRecyclerView extends RecyclerView.Adapter<GeneralRecyclerView.MenuViewHolder> {

    private Context context;
    private List<ContenidoGeneral> contenidoGeneral;
    /**
     * Title of the last tapped card, written in the click handler and read by the switch right
     * after.
     */
    private String tipoMenu;

    public GeneralRecyclerView(Context context, List<ContenidoGeneral> contenidoGeneral) {
        this.context = context;
        this.contenidoGeneral = contenidoGeneral;
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.cardview_item_general, parent, false);
        return new MenuViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, final int position) {
        holder.title_general.setText(contenidoGeneral.get(position).getTitulo());
        holder.img_general.setImageResource(contenidoGeneral.get(position).getImgGeneral());
        holder.cardViewGeneral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipoMenu = contenidoGeneral.get(position).getTitulo();
                // Matching uses exact title strings, so a title with any other text, such as a
                // different spelling or language, falls through and the tap does nothing.
                switch (tipoMenu){
                    case "Recarga":
                        goRecarga();
                        break;
                    case "Internet Amigo":
                        goInternetAmigo();
                        break;
                    case "Amigo Ilimitado":
                        goAmigoIlimitado();
                        break;
                }
            }
        });
    }

    /**
     * Only this route adds an extra: "TIPO_RECARGA" set to "NORMAL" for RecargaActivity.
     */
    public void goRecarga(){

        if(Funciones.isNetworkAvailable(context,"Sin conexión a internet")){
            Intent intent = new Intent(context,RecargaActivity.class);
            intent.putExtra("TIPO_RECARGA", "NORMAL");
            context.startActivity(intent);
        }
    }

    /**
     * Uses the same connectivity guard as goRecarga, with no extras on the Intent.
     */
    public void goInternetAmigo(){
        if(Funciones.isNetworkAvailable(context,"Sin conexión a internet")){
            Intent intent = new Intent(context,MenuInternetActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Uses the same connectivity guard, with no extras; the activity starts only when the check
     * passes.
     */
    public void goAmigoIlimitado(){
        if(Funciones.isNetworkAvailable(context,"Sin conexión a internet")){
            Intent intent = new Intent(context,MenuAmigoIlimitadoActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    public int getItemCount() {
        return contenidoGeneral.size();
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder {

        TextView title_general;
        ImageView img_general;
        CardView cardViewGeneral;

        public MenuViewHolder(View itemView) {
            super(itemView);
            title_general = itemView.findViewById(R.id.tvGeneralTitulo);
            img_general = itemView.findViewById(R.id.imgGeneralMenu);
            cardViewGeneral = itemView.findViewById(R.id.cardview_general);
        }
    }
}
