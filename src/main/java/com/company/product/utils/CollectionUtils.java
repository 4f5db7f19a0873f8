/*
 * arl returns a resizable ArrayList copy, unlike the fixed-size list Arrays.asList returns.
 */
package com.company.product.utils;

import java.util.ArrayList;
import java.util.Arrays;

public class CollectionUtils {

    @SafeVarargs
    public static <T> ArrayList<T> arl(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
