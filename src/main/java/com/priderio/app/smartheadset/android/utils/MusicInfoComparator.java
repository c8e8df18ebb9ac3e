/*
 * Orders MusicInfo entries by their sort letters: entries that start with a letter come first, in
 * String order, and the rest follow. The raw Comparator casts both arguments, so any other type
 * throws ClassCastException.
 */
package com.priderio.app.smartheadset.android.utils;

import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

import java.util.Comparator;

public class MusicInfoComparator implements Comparator{

    @Override
    public int compare(Object o1, Object o2) {
        return compareByLetters((MusicInfo) o1, (MusicInfo) o2);
    }

    public int compareByLetters(MusicInfo o1, MusicInfo o2) {
        int result;

        /**
         * -1 c1<c2; 0 c1=c2; 1 c1>c2
         */
        if (!(AppUtils.startsWithLetter(o2.getSortLetters()))) {
            // If o2 does not start with a letter, o1 goes first only when it does; two entries
            // that both lack a leading letter compare equal.
            return AppUtils.startsWithLetter(o1.getSortLetters()) ? -1 : 0;
        } else if (!(AppUtils.startsWithLetter(o1.getSortLetters()))) {
            return 1;
        } else {
            DebugLog.debug("ender", "compare o1.getSortLetters() = " + o1.getSortLetters());
            DebugLog.debug("ender", "compare o2.getSortLetters() = " + o2.getSortLetters());
            // When both start with a letter, plain compareTo decides, so case and character value
            // count.
            result = o1.getSortLetters().compareTo(o2.getSortLetters());
        }
        return result;
    }
}
