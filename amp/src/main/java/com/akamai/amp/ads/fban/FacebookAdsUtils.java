package com.akamai.amp.ads.fban;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains helper operations for Facebook ad related data.
 */
public class FacebookAdsUtils {

    /**
     * Converts an int array to a List of Integer
     *
     * @param intArray int array to convert
     * @return List with int values, empty if the array is null
     */
    public static List<Integer> convert(int[] intArray) {
        // A null array yields an immutable empty list. The handler only reads it, copying through
        // clean().
        if (intArray == null) {
            return Collections.emptyList();
        }

        List<Integer> integerList = new ArrayList<>();
        for (int i : intArray) {
            integerList.add(i);
        }
        return integerList;
    }

}
