/*
 * Holds one shared comparator that orders files by modification time, oldest first, for any
 * sorting call.
 */
package com.midevan.community.util.comparators;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by last-modified time, oldest first.
 */
public class LastModifiedFileComparator {

    public static final Comparator<File> LASTMODIFIED_COMPARATOR = new Comparator<File>() {
        public int compare(File aLhs, File aRhs) {
            long lhs = aLhs.lastModified();
            long rhs = aRhs.lastModified();
            // Compares rather than subtracts, because a long difference cast to int could overflow
            // and flip its sign.
            return lhs < rhs ? -1 : (lhs > rhs ? 1 : 0);
        }
    };
}
