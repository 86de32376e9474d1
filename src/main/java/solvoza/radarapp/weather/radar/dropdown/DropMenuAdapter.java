/*
 * Turns a list of RadarType entries into grid cells built from item_menu_drop. The cell whose type
 * matches selectedType, ignoring case, is drawn as active. A tap only passes that row's RadarType
 * to the RadarTypeListener. The owner then has to call setSelectedType to move the highlight, and
 * that call rebinds every row.
 */
package solvoza.radarapp.weather.radar.dropdown;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.models.radar.RadarType;

import java.util.List;

public class DropMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<RadarType> radarTypes;
    private Context context;
    /**
     * Compared with each row's type using equalsIgnoreCase, so a null value matches no row and
     * nothing is highlighted.
     */
    private String selectedType;

    private RadarTypeListener listener;

    public DropMenuAdapter(Context context, List<RadarType> radarTypes, RadarTypeListener listener, String selectedType) {
        this.context = context;
        this.radarTypes = radarTypes;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    /**
     * notifyDataSetChanged rebinds all rows, so the previously active row goes back to the
     * inactive look as well as the new one gaining it.
     */
    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        notifyDataSetChanged();
    }

    @Override
    public MenuItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMenuItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((MenuItemHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one view type, so every holder comes from createMenuItemHolder and the
        // cast in onBindViewHolder always holds.
        return 0;
    }

    public MenuItemHolder createMenuItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new MenuItemHolder(view);
    }

    /**
     * Both branches set the icon, background and text colour. Holders are recycled, so a row that
     * was once active would keep the active look if only the matching case set them.
     */
    public void bindItem(MenuItemHolder holder, int position) {
        final RadarType type = radarTypes.get(position);
        holder.titleView.setText(type.title);

        ///check to set item Active type Menu
        if (type.type.equalsIgnoreCase(selectedType)) {
            holder.iconView.setImageResource(type.iconActive);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.iconView.setImageResource(type.icon);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }
        // A new click listener is attached on every bind and captures this position's type, so a
        // recycled holder reports the row it now shows.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRadarTypeSelected(type);
            }
        });
    }

    @Override
    public int getItemCount() {
        return radarTypes.size();
    }

    /**
     * The three child views are looked up once, when the holder is created, and reused on every
     * bind.
     */
    public class MenuItemHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView iconView;
        ViewGroup container;

        public MenuItemHolder(View convertView) {
            super(convertView);
            titleView = convertView.findViewById(R.id.tv_type_map_radar);
            iconView = convertView.findViewById(R.id.iv_type_map_radar);
            container = convertView.findViewById(R.id.view_type_radar_item);
        }
    }
}
