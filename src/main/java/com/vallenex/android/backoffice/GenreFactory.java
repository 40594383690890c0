/*
 * Turns the genre data of a JSON record into one comma-separated string on a Genre object. Three
 * layouts are tried in priority order: a "genres" array of objects with a "name", then a single
 * "genre" string, then a "category" string list. Only the first one present is used. The string is
 * always set, and it is "" when none of them is present.
 */
package com.vallenex.android.backoffice;

import com.vallenex.android.ItvArray;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GenreFactory {

    // TAGS
    private static final String TAG = GenreFactory.class.getSimpleName();

    private static final String GENRE_ARRAY_TAG     = "genres";
    private static final String GENRE_NAME_TAG      = "name";

    private static final String SINGLE_GENRE_TAG    = "genre";

    private static final String LIST_GENRES_TAG     = "category";
    private static final String LIST_GENRE_ITEM_TAG = "value";

    private static final String CONCAT_GENRES = "genre";

    /**
     * Convert genre data from JSON to an ItvObject instance.
     */
    public static void setGenre(Genre itvObject, ItvJSONParser<?> parser, JSONObject json) {
        String genreString;
        List<String> genres = null;
        if (parser.has(json, GENRE_ARRAY_TAG)) {
            try {
                // If an item lacks "name", the exception stops the loop, but the names already
                // added are still joined and stored.
                ItvArray genresArray = parser.getItvArray(json, GENRE_ARRAY_TAG, SINGLE_GENRE_TAG);
                int numGenres = genresArray.length();
                if (numGenres != 0) {
                    genres = new ArrayList<>(genresArray.length());
                    for (int i = 0 ; i < numGenres; i++) {
                        genres.add(genresArray.getJSONObject(i).getString(GENRE_NAME_TAG));
                    }
                }
            } catch (JSONException e) {
                ItvLog.w(TAG, "unable to parse " + json.toString() + " error " + e.toString());
            }
        } else if (parser.has(json, SINGLE_GENRE_TAG)) {
            String genre = parser.getString(json, SINGLE_GENRE_TAG);
            genres = new ArrayList<>(1);
            genres.add(genre);
        } else if (parser.has(json, LIST_GENRES_TAG)) {
            // For example, category values ["Drama", "Comedy"] end up as "Drama, Comedy".
            String[] genresArray = ItvArray.toStringArray(
                    parser.getJSONArray(json, LIST_GENRES_TAG, LIST_GENRE_ITEM_TAG));
            genres = Arrays.asList(genresArray);
        }

        if (genres != null) {
            genreString = concatGenres(genres);
        } else {
            genreString = "";
        }

        itvObject.setGenre(genreString);
    }

    /**
     * Puts ", " between items and nothing after the last one; an empty list gives "".
     */
    private static String concatGenres(List<String> genreList) {
        StringBuilder sb = new StringBuilder("");
        for (String genre : genreList) {
            sb.append(genre);
            if (genre != genreList.get((genreList.size() - 1))) {
                sb.append(", ");
            }
        }

        return sb.toString();
    }
}
