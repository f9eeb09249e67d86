/*
 * Orders objects by trying each given comparator in turn and returning the first non-zero result,
 * so later comparators only break ties left by earlier ones; with no comparators given, every pair
 * compares equal.
 */
package edu.nornedor.birds.android.commons.comparators;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ChainedComparator<T> implements Comparator<T> {

    private List<Comparator<T>> simpleComparators;

    public ChainedComparator(Comparator<T>... comparators) {
        this.simpleComparators = Arrays.asList(comparators);
    }

    @Override
    public int compare(T object, T otherObject) {
        for (Comparator<T> comp : simpleComparators) {
            int comparison = comp.compare(object, otherObject);
            if (comparison != 0) return comparison;
        }
        return 0;
    }
}
