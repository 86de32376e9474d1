/*
 * Holds one day's low and high together with the span, the range and the highest value, worked out
 * once so the chart adapter can size and place that day's bar.
 */
package solvoza.radarapp.weather.custom;

/**
 * One day of the home screen's daily chart, in the chosen temperature unit. DailyChartAdapter
 * scales the bar by tempSpan over tempRange and pushes the max label down by how far maxTemp sits
 * below highestTemp.
 */
public class DailyChartItem {
    public int minTemp;
    public int maxTemp;
    // this day's max - min
    public int tempSpan;
    // highest max - lowest min over all the days shown
    public int tempRange;
    // highest max over all the days shown
    public int highestTemp;
    // in pixels
    public int containerHeight;

    public DailyChartItem(int minTemp, int maxTemp, int highestTemp, int lowestTemp, int containerHeight) {
        this.minTemp = minTemp;
        this.maxTemp = maxTemp;
        // E.g. min 50, max 70, highest 80 and lowest 50 give a span of 20 and a range of 30.
        this.tempSpan = maxTemp - minTemp;
        this.tempRange = highestTemp - lowestTemp;
        this.highestTemp = highestTemp;
        this.containerHeight = containerHeight;
    }
}
