/*
 * Rounds src half up to scale decimals using its exact binary value, so 2.675 at scale 2 gives
 * 2.67.
 */
package com.tellavan.wonderros.utils;

import java.math.BigDecimal;

public class NumberConverter {
    public static double keepDoubleValue(double src, int scale){
        return new BigDecimal(src).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
