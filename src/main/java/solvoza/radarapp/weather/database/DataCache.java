/*
 * In-memory store of objects in three separate maps, keyed by class, by int or by string, shared
 * through one lazily created instance. Each map is created on the first push of its kind; get
 * reads an entry, and pop reads and removes it.
 */
package solvoza.radarapp.weather.database;

import java.util.HashMap;
import java.util.Map;

public class DataCache {

    private static DataCache instance;
    private Map<Class<?>, Object> dataMap;
    private Map<Integer, Object> intKeyMap;
    private Map<String, Object> stringKeyMap;

    public static DataCache getInstance() {
        if (instance == null) {
            synchronized (DataCache.class) {
                if (instance == null) {
                    instance = new DataCache();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the live map, or null before the first string-keyed push.
     */
    public Map<String, Object> getStringKeyMap() {
        return stringKeyMap;
    }

    /**
     * Keys by the runtime class, so a subclass instance is found only through the subclass, and a
     * later push of the same class replaces the earlier one.
     */
    public <T> void push(T data) {
        if (dataMap == null) {
            dataMap = new HashMap<>();
        }
        dataMap.put(data.getClass(), data);
    }

    public <T> T pop(Class type) {
        T data = (T) dataMap.get(type);
        dataMap.remove(type);
        return data;
    }

    public <T> T get(Class type) {
        return (T) dataMap.get(type);
    }

    public <T> void push(int key, T data) {
        if (intKeyMap == null) {
            intKeyMap = new HashMap<>();
        }
        intKeyMap.put(key, data);
    }

    public <T> T pop(int key) {
        T data = (T) intKeyMap.get(key);
        intKeyMap.remove(key);
        return data;
    }

    public <T> T get(int key) {
        return (T) intKeyMap.get(key);
    }

    public <T> void push(String key, T data) {
        if (stringKeyMap == null) {
            stringKeyMap = new HashMap<>();
        }
        stringKeyMap.put(key, data);
    }

    public <T> T pop(String key) {
        T data = (T) stringKeyMap.get(key);
        stringKeyMap.remove(key);
        return data;
    }

    public <T> T get(String key) {
        return (T) stringKeyMap.get(key);
    }
}
