/*
 * Receives the layer list sent by the radar page's script and passes the layer names to a
 * LayersListener. The JSON is parsed into LayerItem objects, and only their names are forwarded.
 */
package solvoza.radarapp.weather.radar;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.gson.annotations.SerializedName;
import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RadarJsBridge {
    private Context context;
    private LayersListener listener;

    public RadarJsBridge(Context context, LayersListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @JavascriptInterface
    public void returnAndroid(String jsonData) {
        List<String> layers = new ArrayList<String>();
        try {
            if (TextUtils.isEmpty(jsonData) == false) {
                JSONObject object = new JSONObject(jsonData);
                List<LayerItem> items = DataUtils.getListData(
                        object.getJSONArray("layouts").toString(), LayerItem.class);
                if (!UtilsLib.isEmptyList(items)) {
                    for (LayerItem item : items) {
                        layers.add(item.layerName);
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        DebugLog.loge("\n************\ndata: " + jsonData + "\nlayers: " + layers.size() + "\n************");
        if (listener != null) {
            listener.setLayers(layers);
        }
    }

    /**
     * Gson fills layerName from the name key; an entry without it adds a null name.
     */
    class LayerItem {
        @SerializedName("name")
        public String layerName;
    }
}
