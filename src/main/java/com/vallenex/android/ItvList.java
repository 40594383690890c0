package com.vallenex.android;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A class for adding some new List functions to
 * ArrayList
 *
 * @param <E> The class of the elements in the list
 */
public class ItvList<E extends CommonInfo> extends ArrayList<E> {
    private static final long serialVersionUID = 3835309256376248672L;
    private static final String TAG = ItvList.class.getSimpleName();

    public ItvList() {
        super();
    }

    public ItvList(int size) {
        super(size);
    }

    public ItvList(Collection<? extends E> collection) {
        super(collection);
    }

    public ItvList(E[] array) {
        for (E object : array) {
            add(object);
        }
    }

    /**
     * Parses every object of the array as an instance of the given class and appends it to this list.
     * Objects that fail to parse are skipped.
     */
    public <T extends E> ItvList<E> parseFromJSONArray(JSONArray list, Class<T> _class) {
        try {
            // One parser is reused for the whole array and is recycled only if no reflective error
            // escapes the loop.
            ItvJSONParser<T> parser = ItvJSONParser.getInstance(_class);
            for (int i = 0; i < list.length(); i++) {
                E item;
                try {
                    // A non-object element or a constructor failure skips just that element; the
                    // remaining elements are still parsed.
                    item = parser.toItvObject(list.getJSONObject(i));
                    add(item);
                } catch (JSONException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (IllegalArgumentException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (InvocationTargetException e) {
                    ItvLog.e(TAG, e.toString() + " " + _class.getSimpleName());
                }
            }
            // Reached only when the loop finishes; an IllegalAccess or Instantiation error leaves
            // the parser out of the bin.
            parser.recycle();
        } catch (IllegalAccessException e) {
            ItvLog.e(TAG, e.toString());
        } catch (InstantiationException e) {
            ItvLog.e(TAG, e.toString());
        } catch (NoSuchMethodException e) {
            ItvLog.e(TAG, "failed to obtain a pareser for " + _class.getCanonicalName() + " " + e.toString());

        }
        return this;
    }

    /**
     * Parses every object of the array using its "contentType" field and appends it to this list.
     * Objects that fail to parse are skipped.
     */
    public ItvList<E> parseFromJSONArray(JSONArray list) {
        for (int i = 0; i < list.length(); i++) {
            try {
                // The unchecked cast to E is not checked at run time, so an element of the wrong
                // type fails only later, when it is read as E.
                add((E) ItvJSONParser.parse(list.getJSONObject(i)));
            } catch (JSONException e) {
                ItvLog.e(TAG, e.toString());
            } catch (IllegalArgumentException e) {
                ItvLog.e(TAG, e.toString());
            } catch (InvocationTargetException e) {
                ItvLog.e(TAG, e.toString());
            } catch (NoSuchMethodException e) {
                ItvLog.e(TAG, e.toString());
            } catch (IllegalAccessException e) {
                ItvLog.e(TAG, e.toString());
            } catch (InstantiationException e) {
                ItvLog.e(TAG, e.toString());
            }
        }
        return this;
    }

    /**
     * Returns the index of the last object with the specified URI
     *
     * @param uri The uri of the object
     * @return the index of the object, or -1 if there is none
     */
    public int indexOfUri(String uri) {
        int result = -1;
        for (int i = 0; i < size(); i++) {
            // The scan goes through the whole list so the last match wins; an element with a null
            // uri throws.
            if (get(i).getUri().equals(uri)) {
                result = i;
            }
        }
        return result;
    }

    /**
     * Returns the first object in the list with the specified title.
     *
     * @param title The title
     * @return the Object, or null if there is none
     */
    public CommonInfo getByTitle(String title) {
        for (int i = 0; i < size(); i++) {
            if (get(i).getTitle().equals(title)) {
                return get(i);
            }
        }
        return null;
    }

    /**
     * Converts the ItvList to an Array of the most basic interface associated
     * with the class of which this ItvList consists
     *
     * @return <i>CommonInfo[]</i> An array of all elements in the list
     */
    @Override
    public CommonInfo[] toArray() {
        int count = size();
        CommonInfo[] result = new CommonInfo[count];
        for (int i = 0; i < count; i++) {
            result[i] = get(i);
        }
        return result;
    }

    /**
     * Converts the ItvList to an Array whose component type is the specified class
     *
     * @param c The specific Class for which the CastArray is required
     * @return An array of all elements in the list
     */
    public E[] toCastArray(Class<? extends E> c) {
        // The array's runtime type is c, so storing an element that is not a c throws
        // ArrayStoreException.
        E[] result = (E[]) Array.newInstance(c, size());
        for (int i = 0; i < size(); i++) {
            result[i] = get(i);
        }
        return result;
    }

    /**
     * Adds all elements in the list to this list in the specified location. If
     * <code>allowDups</code> is <i>false</i>, then it only adds items that are
     * not already in this list. This method adds the elements at the specified
     * location rather than at the end (the latter is the usual behaviour)
     *
     * @param index     - the index to which the element should be added
     * @param list      - the list to be added
     * @param allowDups - <i>true</i> to allow duplicate elements in the list, <i>false</i>
     *                  if you wish to strip the duplicates from the list
     */
    public void addAll(int index, ItvList<E> list, boolean allowDups) {
        int count = list.size();
        // Items are inserted at the same index in reverse, so they end up in their original order.
        // Duplicates inside the list being added are checked against this list as it grows.
        for (int i = count - 1; i >= 0; i--) {
            E item = list.get(i);
            if (allowDups || !this.contains(item)) {
                add(index, item);
            }
        }
    }

    /**
     * Adds all elements in the list to this list. If <code>allowDups</code> is
     * <i>false</i>, then it only adds items that are not already in this list
     *
     * @param list      - the list to be added
     * @param allowDups - <i>true</i> to allow duplicate elements in the list, <i>false</i>
     *                  if you wish to strip the duplicates from the list
     */
    public void addAll(ItvList<E> list, boolean allowDups) {
        // Uses the current size, so items are appended in order.
        addAll(this.size(), list, allowDups);
    }

    /**
     * Adds all elements in the list to this list that have one of the specified
     * ItvObject Types
     *
     * @param list  - the list to be added
     * @param types - the ItvObject Type(s) to be contained in this list
     */
    public void addAll(ItvList<E> list, ItvObjectType... types) {
        for (E object : list) {
            boolean in = false;
            for (ItvObjectType t : types) {
                if (t == object.getType()) {
                    in = true;
                    break;
                }
            }
            if (in) {
                add(object);
            }
        }
    }

    /**
     * Removes all elements that have one of the specified ItvObject Types
     *
     * @param types - the ItvObject Type(s) to be removed
     */
    public void removeAllWithType(ItvObjectType... types) {
        // The iterator is used so elements can be removed during the scan without a
        // ConcurrentModificationException.
        Iterator<E> iterator = iterator();
        while (iterator.hasNext()) {
            E object = iterator.next();
            boolean remove = false;
            for (ItvObjectType t : types) {
                if (t == object.getType()) {
                    remove = true;
                    break;
                }
            }
            if (remove) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns a new list of the elements that have one of the specified ItvObject Types
     */
    public ItvList<E> getAllWithType(ItvObjectType... types) {
        ItvList<E> output = new ItvList<E>();
        for (E object : this) {
            for (ItvObjectType t : types) {
                // There is no break here, so a type given twice in types adds the object twice.
                if (t == object.getType()) {
                    output.add(object);
                }
            }
        }
        return output;
    }


    public ItvList<E> getAllNonRestricted() {
        return this;
    }

    /**
     * Inserts each item of the list before the first element of this list that it compares lower than.
     * Items that compare lower than no element are not added.
     */
    public ItvList<E> accumulate(List<E> list, Comparator<E> comparator) {
        // An empty target list accepts nothing, because the inner loop never runs.
        for (E item : list) {
            for (E current : this) {
                if (comparator.compare(item, current) < 0) {
                    // indexOf finds the first equal element, which may come before the current one
                    // when there are duplicates. Adding during the for-each is allowed only
                    // because the break leaves that iterator at once.
                    add(indexOf(current), item);
                    break;
                }
            }
        }
        return this;
    }
}
