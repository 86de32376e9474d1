// Stand-in for the maker's com.utility library (not served by any registry): JSON to objects
// with Gson; null when the text does not parse.
package com.utility;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class DataUtils {

    public static <T> T parserObject(String json, Class<T> clazz) {
        try {
            return new Gson().fromJson(json, clazz);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    public static <T> List<T> getListData(String json, Class<T> clazz) {
        try {
            return new Gson().fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }
}
