/*
 * Shows one daily forecast column per list item in a RecyclerView: min and max temperature labels
 * around a bar whose height and offset reflect the temperatures. onCreateViewHolder inflates the
 * item layout, and onBindViewHolder fills in the text and then resizes the bar, the max label's
 * top margin and the container from the item's precomputed range values. The list is held by
 * reference, so its size is read again on every getItemCount call.
 */
package solvoza.radarapp.weather.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utility.DebugLog;
import com.utility.UtilsLib;

import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.custom.DailyChartItem;

import java.util.List;

public class DailyChartAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<DailyChartItem> items;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDailyViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates DailyChartViewHolder.
        bindDailyItem((DailyChartViewHolder) holder, position);
    }

    public class DailyChartViewHolder extends RecyclerView.ViewHolder {
        public TextView maxTempText;
        public TextView minTempText;
        public ImageView chartImage;
        public LinearLayout chartContainer;

        public DailyChartViewHolder(View itemView) {
            super(itemView);
            maxTempText = itemView.findViewById(R.id.tv_temp_max);
            minTempText = itemView.findViewById(R.id.tv_temp_min);
            chartContainer = itemView.findViewById(R.id.ll_container_chart_daily);
            chartImage = itemView.findViewById(R.id.iv_chart_item_daily);
        }
    }

    public DailyChartAdapter(Context context, List<DailyChartItem> items) {
        this.context = context;
        this.items = items;
    }

    public DailyChartViewHolder createDailyViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false);
        return new DailyChartViewHolder(view);
    }

    public void bindDailyItem(DailyChartViewHolder holder, int position) {
        StringBuilder maxTemp = new StringBuilder();
        StringBuilder minTemp = new StringBuilder();
        // Each label starts with a space and is trimmed at the end, so the displayed text is just
        // the number plus, on API 21 and newer, a trailing suffix character.
        minTemp.append(" ");
        minTemp.append(items.get(position).minTemp);
        maxTemp.append(" ");
        maxTemp.append(items.get(position).maxTemp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            minTemp.append("\u1d52");
            maxTemp.append("\u1d52");
        }
        holder.minTempText.setText(minTemp.toString().trim());
        holder.maxTempText.setText(maxTemp.toString().trim());
        sizeChartBars(holder.chartImage, holder.maxTempText, holder.chartContainer, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Bar height and top offset are scaled to a 120dp chart over the item's temperature range.
    private void sizeChartBars(View chartImage, View maxTempText, LinearLayout chartContainer, DailyChartItem item) {
        // Any exception, such as division by zero when tempRange is 0 or a parent that is not a
        // LinearLayout, is logged and leaves the views with whatever sizes they had before.
        try {
            int chartHeight = UtilsLib.convertDPtoPixel(context, 120);
            int max = item.tempRange;
            // Integer math divides first: with a 360px chart, tempRange 20 and tempSpan 10, the
            // step is 18px and the bar is 180px; with tempRange 7 the step truncates to 51px, so
            // the bar can fall short of the full height.
            int chartImageHeight = chartHeight / max * item.tempSpan;
            // The max label is pushed down one step per degree below the highest temperature:
            // highestTemp 30, maxTemp 25 and an 18px step give a 90px margin.
            int marginTopOfMaxTempText = (chartHeight / max) * Math.abs(item.highestTemp - item.maxTemp);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) chartImage.getLayoutParams();
            lp.height = chartImageHeight;
            chartImage.setLayoutParams(lp);

            LinearLayout.LayoutParams lpTopMargin = (LinearLayout.LayoutParams) maxTempText.getLayoutParams();
            lpTopMargin.topMargin = marginTopOfMaxTempText;
            maxTempText.setLayoutParams(lpTopMargin);

            LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) chartContainer.getLayoutParams();
            containerParams.height = item.containerHeight;
            chartContainer.setLayoutParams(containerParams);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
