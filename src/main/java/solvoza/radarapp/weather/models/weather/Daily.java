package solvoza.radarapp.weather.models.weather;

import java.util.ArrayList;

public class Daily {

    private String summary;
    private String icon;
    private ArrayList<DataDay> data = new ArrayList<>();

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public ArrayList<DataDay> getData() {
        return data;
    }
}
