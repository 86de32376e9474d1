/*
 * The constructor inflates the layout, loads the radar types and settles the stored selection,
 * then builds the grid adapter. The adapter keeps a reference to the radarTypes list but takes a
 * copy of the selectedType string, so the adapter is told about later choices through
 * setSelectedType. Taps on a cell come back to onRadarTypeSelected here. That method decides
 * whether the choice is applied and forwarded to the outer listener.
 */
package solvoza.radarapp.weather.radar.dropdown;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.utility.UtilsLib;

import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.models.radar.RadarType;
import solvoza.radarapp.weather.radar.utils.RadarConstants;
import solvoza.radarapp.weather.radar.data.RadarTypeLoader;
import solvoza.radarapp.weather.radar.view.RadarTypeNotifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down menu that lists radar types in a two-column grid. It stores the chosen type in
 * preferences and passes it on to the screen's RadarTypeListener.
 */
public class DropMenuView extends RadarTypeNotifier implements RadarTypeListener {

    private RecyclerView recyclerView;

    private DropMenuAdapter adapter;

    private solvoza.radarapp.weather.radar.RadarTypeListener listener;

    private Context context;

    private View menuView;

    private List<RadarType> radarTypes = new ArrayList<>();

    /**
     * These keys choose which types RadarTypeLoader builds. They are also checked against the
     * stored selection so that a stale preference is replaced.
     */
    private List<String> types;

    /**
     * This default only lasts until loadRadarTypes overwrites it with the stored preference.
     */
    private String selectedType = RadarConstants.DEFAULT_RADAR_TYPE;

    public DropMenuView(Context context, List<String> types, solvoza.radarapp.weather.radar.RadarTypeListener listener) {
        super(context);
        this.types = types;
        this.listener = listener;
        this.context = context;
        initView();
    }

    /**
     * loadRadarTypes must run before setupRecyclerView, because the adapter captures selectedType
     * when it is constructed.
     */
    public void initView() {
        menuView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(menuView);
        loadRadarTypes();
        setupRecyclerView();
    }

    private void loadRadarTypes() {
        radarTypes.clear();
        radarTypes.addAll(RadarTypeLoader.load(context, types));
        // The stored value is written back unchanged. It is then replaced if it is empty or its
        // key is not among the requested types. For example, if the stored type's key is missing
        // from types, the first loaded type is selected and saved. If nothing loads, the stored
        // value stays as it was and is not rewritten.
        selectedType = PreferenceHelper.getRadarType(context);
        if (!UtilsLib.isEmptyList(radarTypes)) {
            PreferenceHelper.setRadarType(context, selectedType);
            String key = RadarConstants.getTypeKey(selectedType);
            if (selectedType.isEmpty()
                    || !types.contains(key)) {
                selectedType = radarTypes.get(0).type;
                PreferenceHelper.setRadarType(context, selectedType);
            }
        }
    }

    @Override
    protected void setupRecyclerView() {
        adapter = new DropMenuAdapter(context, radarTypes, this, selectedType);
        recyclerView = menuView.findViewById(R.id.rv_drop_menu);
        GridLayoutManager manager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * When there is no network, only a toast is shown: the selection, the preference, the
     * highlight and the outer listener are all left untouched. When online, the choice is saved
     * before the highlight moves and before the outer listener is told.
     */
    @Override
    public void onRadarTypeSelected(RadarType type) {
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
        } else {
            selectedType = type.type;
            PreferenceHelper.setRadarType(context, selectedType);
            adapter.setSelectedType(selectedType);
            listener.onRadarTypeSelected(type);
        }
    }
}
