/*
 * Pairs a search text with the SearchAddressEntity list it produced.
 */
package solvoza.radarapp.weather.models.search;

import java.util.List;

/**
 * The results of one online search, under the text that was searched.
 */
public class SearchAddress {
    public String key;
    public List<SearchAddressEntity> results;
}
