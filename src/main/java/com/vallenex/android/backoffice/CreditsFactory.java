/*
 * Fills a Credits object from one JSON record that can come in either of two layouts. When a
 * "credits" object is present, hosts, actors and directors are each read through the parser into
 * person objects and stored as lists. Actors and directors are also joined into display strings.
 * Otherwise the flat cast and credits name lists are joined straight into the cast and director
 * strings, without building person objects. All methods are static, and the only state they change
 * is the Credits object passed in.
 */
package com.vallenex.android.backoffice;

import com.vallenex.android.ItvArray;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.Credits;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditsFactory {

    // TAGS

    private static final String TAG = CreditsFactory.class.getSimpleName();

    /**
     * Top-level key whose presence selects the structured layout; the three list tags below are
     * read as children of it, each paired with its per-item tag.
     */
    private static final String CREDITS_TAG                     = "credits";
    private static final String HOSTS_TAG                       = "hosts";
    private static final String HOST_ITEM_TAG                   = "host";
    private static final String ACTORS_TAG                      = "actors";
    private static final String ACTOR_ITEM_TAG                  = "actor";
    private static final String DIRECTORS_TAG                   = "directors";
    private static final String DIRECTOR_ITEM_TAG               = "director";
    /**
     * Flat-layout keys; each is read together with CREDITS_CAST_ITEM_TAG as a string array.
     */
    private static final String CREDITS_FIRST_LAST_NAME_TAG     = "creditsFirstLastName";
    private static final String CAST_FIRST_LAST_NAME_TAG        = "castFirstLastName";
    private static final String CREDITS_CAST_ITEM_TAG           = "value";

    /**
     * Convert credits data from JSON to an ItvObject instance.
     */
    public static void setCredits(Credits itvObject, ItvJSONParser<?> parser, JSONObject json) {
        // The two layouts are exclusive: flat name lists are read only when "credits" is missing,
        // so a record carrying both gets only the structured data.
        if (parser.has(json, CREDITS_TAG)) {
            ItvLog.d(TAG, "found credits array");

            // hosts
            final ItvArray hosts = parser.getItvArray(json, CREDITS_TAG, HOSTS_TAG, HOST_ITEM_TAG);
            int numHosts = hosts.length();
            // An empty or absent hosts list leaves the object's hosts untouched rather than
            // setting an empty list.
            if (numHosts != 0) {
                List<ItvPersonObject> hostsList = new ArrayList<>();
                for (int i = 0; i < numHosts; i++) {
                    try {
                        // An entry that cannot become a person, such as one with neither a first
                        // nor a last name, is logged and skipped. The stored list can therefore be
                        // shorter than the JSON array, or even empty.
                        hostsList.add(new ItvPersonObject(hosts.getJSONObject(i)));
                    } catch (JSONException e) {
                        ItvLog.e(TAG, e.toString());
                    }
                }

                itvObject.setHosts(hostsList);
            }

            // cast
            final ItvArray actors = parser.getItvArray(json, CREDITS_TAG, ACTORS_TAG, ACTOR_ITEM_TAG);
            int numActors = actors.length();
            if (numActors != 0) {
                List<ItvPersonObject> actorsList = new ArrayList<>();
                for (int i = 0; i < numActors; i++) {
                    try {
                        actorsList.add(new ItvPersonObject(actors.getJSONObject(i)));
                    } catch (JSONException e) {
                        ItvLog.e(TAG, actors.getJSONObject(i).toString() + " " + e.toString());
                    }
                }

                itvObject.setActors(actorsList);

                // build cast string
                StringBuilder sb = new StringBuilder("");
                for (ItvPersonObject actor : actorsList) {
                    sb.append(actor.name);
                    if (actor != actorsList.get((actorsList.size() - 1))) {
                        sb.append(", ");
                    }
                }
                itvObject.setCastString(sb.toString());
            }

            // directors
            final ItvArray directors = parser.getItvArray(json, CREDITS_TAG, DIRECTORS_TAG, DIRECTOR_ITEM_TAG);
            int numDirectors = directors.length();
            if (numDirectors != 0) {
                List<ItvPersonObject> directorsList = new ArrayList<>();
                for (int i = 0; i < numDirectors; i++) {
                    try {
                        directorsList.add(new ItvPersonObject(directors.getJSONObject(i)));
                    } catch (JSONException e) {
                        ItvLog.e(TAG, e.toString());
                    }
                }

                itvObject.setDirectors(directorsList);

                // build director string
                StringBuilder sb = new StringBuilder("");
                for (ItvPersonObject director : directorsList) {
                    sb.append(director.name);
                    if (director != directorsList.get((directorsList.size() - 1))) {
                        sb.append(", ");
                    }
                }
                itvObject.setDirectorString(sb.toString());
            }
        } else {  // No credits tag was used - try to extract the data from the first/last name lists
            if (parser.has(json, CREDITS_FIRST_LAST_NAME_TAG)) {
                ItvLog.d(TAG, "found credits first last name");
                final List<String> creditsList = Arrays.asList(ItvArray.toStringArray(
                        parser.getJSONArray(json, CREDITS_FIRST_LAST_NAME_TAG, CREDITS_CAST_ITEM_TAG)));
                if (creditsList != null) {
                    // The flat credits name list is stored as the director string, not as a list
                    // of people.
                    itvObject.setDirectorString(concatNames(creditsList));
                }
            }

            if (parser.has(json, CAST_FIRST_LAST_NAME_TAG)) {
                ItvLog.d(TAG, "found cast first last name");
                final List<String> castList = Arrays.asList(ItvArray.toStringArray(
                        parser.getJSONArray(json, CAST_FIRST_LAST_NAME_TAG, CREDITS_CAST_ITEM_TAG)));
                if (castList != null) {
                    itvObject.setCastString(concatNames(castList));
                }
            }
        }
    }

    /**
     * Joins the strings with ", " between items, so ["Ann Lee", "Bo Ray"] becomes "Ann Lee, Bo
     * Ray"; an empty list gives "".
     */
    private static String concatNames(List<String> names) {
        StringBuilder sb = new StringBuilder("");
        for (String name : names) {
            sb.append(name);
            if (name != names.get((names.size() - 1))) {
                sb.append(", ");
            }
        }

        return sb.toString();
    }
}
