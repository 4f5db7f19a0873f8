/*
 * Delegates to commons-lang3: the first non-null value, or null if none.
 */
package com.company.product.utils;

public class ObjectUtils {

    @SafeVarargs
    public static <T> T firstNonNull(T... values) {
        return org.apache.commons.lang3.ObjectUtils.firstNonNull(values);
    }
}
