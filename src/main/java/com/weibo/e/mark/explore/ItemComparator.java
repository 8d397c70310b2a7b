/*
 * Orders MarkItem objects by markTimeTs and then by markId, casting raw Objects, so every element
 * being sorted must be a MarkItem.
 */
package com.weibo.e.mark.explore;

import java.util.Comparator;

import com.weibo.e.mark.model.MarkItem;

final class ItemComparator implements Comparator{

    final IndexFragment fragment;

    ItemComparator(IndexFragment indexfragment) {
        super();
        fragment = indexfragment;
    }

    // Newest mark time first, then higher mark id first
    @Override
    public int compare(Object o1, Object o2) {
        MarkItem i1 = (MarkItem) o1;
        MarkItem i2 = (MarkItem) o2;
        // Traces: timestamps 100 vs 200 give 1, so o1 sorts after o2. Equal timestamps with ids 5
        // vs 7 also give 1. Equal timestamps and ids give 0, and every other case gives -1.
        if(i1.markTimeTs <= i2.markTimeTs){
            if(i1.markTimeTs < i2.markTimeTs) return 1;
            if(i1.markId <= i2.markId){
                if(i1.markId < i2.markId) return 1;
                return 0;
            }
            return -1;
        }
        return -1;
    }

}
