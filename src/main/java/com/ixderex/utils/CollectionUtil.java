package com.ixderex.utils;

import java.util.Collection;

/**
 * 集合工具
 */
public class CollectionUtil {

    /**
     * True for null or a collection without elements.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
