/*
 * Shows stored SIM ICCIDs as swipeable rows and lets the user delete one after confirming in a
 * popup dialog. Each row's SwipeLayout pulls out a delete button from the left edge. Tapping it
 * builds a Dialog whose accept button removes the ICCID key from the "listaSims" SharedPreferences
 * file, drops the item from list_confirm_iccid and notifies the RecyclerView. Swipe state is kept
 * by mItemManger, inherited from RecyclerSwipeAdapter, which needs each row bound at the end of
 * onBindViewHolder and the swipe view id from getSwipeLayoutResourceId. The popup view fields are
 * adapter-wide, so each delete tap replaces them with the views of the newly built dialog.
 */
package com.cyrivia.cyrivia.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrivia.cyrivia.R;
import com.cyrivia.cyrivia.model.ContenidoConfirmIccid;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.ArrayList;

public class ConfirmIccidRecyclerView extends RecyclerSwipeAdapter<ConfirmIccidRecyclerView.SimpleViewHolder> {

    private ArrayList<ContenidoConfirmIccid> list_confirm_iccid;
    private Context mContext;
    //Variables para el PopUp
    private TextView tv_btn_aceptar,tv_btn_cancelar,tv_title_popup;
    private ImageView img_img_popup,img_back_popup;
    private Dialog popupDialog;

    public ConfirmIccidRecyclerView(Context context, ArrayList<ContenidoConfirmIccid> list_confirm_iccid) {
        this.mContext = context;
        this.list_confirm_iccid = list_confirm_iccid;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.swipe_iccid_layout, parent, false);
        return new SimpleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder viewHolder, final int position) {

        //Obtenemos el ICCID desde la clase
        viewHolder.tv_iccid.setText(list_confirm_iccid.get(position).getIccid());

        //Rellenamos nuestro swipe
        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // The left drag edge is bound to the row's delete-button container, so swiping in PullOut
        // mode slides that container in beside the row content.
        viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, viewHolder.swipeLayout.findViewById(R.id.lyoDeleteButton));

        //Boton para eliminar la tarjeta
        viewHolder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new non-cancelable dialog is built on every tap, so the back button or a touch
                // outside does not close it; the user must answer with accept or cancel.
                popupDialog = new Dialog(mContext);
                popupDialog.setContentView(R.layout.popup_visita);
                popupDialog.setCancelable(false);

                tv_btn_aceptar = popupDialog.findViewById(R.id.tvBtnAceptarPopUp);
                tv_btn_cancelar = popupDialog.findViewById(R.id.tvBtnCancelPopUp);
                img_img_popup = popupDialog.findViewById(R.id.imgPopUp);
                img_back_popup = popupDialog.findViewById(R.id.titleBackgroundPopUp);
                tv_title_popup = popupDialog.findViewById(R.id.tvTitlePopUp);

                //Modificamos los valores
                tv_title_popup.setText(mContext.getResources().getString(R.string.popup_texto_elimina));
                img_back_popup.setBackgroundColor(Color.parseColor("#FF4630"));
                img_img_popup.setBackgroundResource(R.drawable.pop_delete);

                tv_btn_aceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The ICCID string itself is the key in the "listaSims" preferences, so
                        // removing that key forgets the SIM. apply writes in the background
                        // without blocking the click.
                        SharedPreferences.Editor editor = mContext.getSharedPreferences("listaSims", Context.MODE_PRIVATE).edit();

                        //Obtenemos el ICCID
                        editor.remove(list_confirm_iccid.get(position).getIccid());
                        //Aplicamos los cambios
                        editor.apply();

                        // The swipe layout leaves the manager's shown set before the item leaves
                        // the list. notifyItemRemoved then animates the removal, and
                        // notifyItemRangeChanged rebinds the rows after it so their listeners
                        // capture their new positions. For example, in a list of 5 where position
                        // 1 is removed, the rows from position 1 onward are rebound.
                        mItemManger.removeShownLayouts(viewHolder.swipeLayout);
                        list_confirm_iccid.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, list_confirm_iccid.size());
                        mItemManger.closeAllItems();
                        popupDialog.dismiss();

                    }
                });

                tv_btn_cancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Regresamos todo a su estado original
                        popupDialog.dismiss();
                    }
                });

                // A transparent window background lets the layout's own shape show instead of the
                // default dialog frame.
                popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                popupDialog.show();
            }
        });

        // mItemManger is member in RecyclerSwipeAdapter Class
        mItemManger.bindView(viewHolder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return list_confirm_iccid.size();
    }

    /**
     * Replaces the list with a copy of the argument. Later deletions act on that copy, while the
     * matching preferences entry is removed either way.
     */
    public void setFilter(ArrayList<ContenidoConfirmIccid> contenidoConfirmIccidsNuevo){
        list_confirm_iccid = new ArrayList<>();
        list_confirm_iccid.addAll(contenidoConfirmIccidsNuevo);
        //Notificamos el resultado
        notifyDataSetChanged();
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public SwipeLayout swipeLayout;
        public TextView tv_iccid;
        public ImageButton btn_delete;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe_iccid);
            tv_iccid = itemView.findViewById(R.id.tvICCIDConfirmICCID);
            btn_delete = itemView.findViewById(R.id.btnDelete);
        }
    }

    /**
     * RecyclerSwipeAdapter asks for this id to find the SwipeLayout inside each row; every row
     * uses the same layout, so the position is not needed.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe_iccid;
    }
}
