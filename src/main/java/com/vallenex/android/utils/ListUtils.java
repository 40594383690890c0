package com.vallenex.android.utils;

import com.vallenex.android.ItvList;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListUtils {
    /**
     * Combines several lists into one, taking elements from each list in turn.
     *
     * @param itemsPerList the number of elements from each list to be added
     * @param lists the lists to be combined
     * @return The combined list.
     */
    public static List<CommonInfo> combineLists(int itemsPerList, List<CommonInfo>... lists) {
        // A single list is returned as is, not copied.
        int nLists = lists.length;
        if (nLists == 1) {
            return lists[0];
        }

        ItvList<CommonInfo> combinedList = new ItvList<CommonInfo>();
        ArrayList<Iterator<CommonInfo>> iterators = new ArrayList<Iterator<CommonInfo>>(nLists);

        int totalSize = 0;
        for (int i = 0; i < nLists; i++) {
            iterators.add(lists[i].iterator());
            totalSize += lists[i].size();
        }

        // Each round takes up to itemsPerList items from every list in turn; lists that are used up are
        // skipped.
        while (combinedList.size() < totalSize) {

            // add a certain number of items from each nested list
            for (int i = 0; i < nLists; i++) {
                Iterator<CommonInfo> iterator = iterators.get(i);
                for (int j = 0; j < itemsPerList; j++) {
                    if (iterator.hasNext()) {
                        combinedList.add(iterator.next());
                    }
                }
            }
        }
        return combinedList;
    }

    /**
     * Sorts a list by desired {@link ItvObjectType ItvObjectType(s)}.
     *
     * @param list the list to be sorted
     * @param orderedWithTypes the desired order of elements
     * @param <E> &nbsp;
     * @return The sorted list.
     */
    public static <E extends CommonInfo> List<E> sortListByType(List<E> list, ItvObjectType... orderedWithTypes) {
        // Elements whose type is not listed are dropped. An element appears once for each time its
        // type is listed.
        ItvList<E> sorted = new ItvList<E>(list.size());

        for (ItvObjectType type : orderedWithTypes) {
            for (E elem : list) {
                if (elem.getType() == type) {
                    sorted.add(elem);
                }
            }
        }

        return sorted;
    }

    /**
     * Filters a list using provided function.
     *
     * @param list the list to filter
     * @param filter the function used to filter list
     * @param <E> &nbsp;
     * @return The new list, filtered according to passed function.
     */
    public static <E extends CommonInfo> List<E> filter(List<E> list, F1<Boolean, E> filter) {
        // The input list is not changed; matches keep their order.
        ItvList<E> filtered = new ItvList<E>(list.size());

        for (E elem : list) {
            if (filter.apply(elem)) {
                filtered.add(elem);
            }
        }

        return filtered;
    }

    /**
     * Filter function interface. Used for filtering lists.
     *
     * @param <Result> the type of filtering result
     * @param <Param> the type of elements in the list
     */
    public interface F1<Result, Param> {
        /**
         * A null result from apply throws when it is unboxed in filter.
         */
        public Result apply(Param elem);
    }
}
