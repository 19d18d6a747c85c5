package com.sybelor.app.utils;

public class MathUtils {

    /**
     * Maps value linearly from [fromLow, fromHigh] onto [toLow, toHigh], without clamping. For
     * example, 150 in [0, 300] gives 50 in [0, 100], and 0.25 in [0, 1] gives 0.75 in [1, 0].
     */
    public static float map(float value, float fromLow, float fromHigh, float toLow, float toHigh) {
        return (value - fromLow) * (toHigh - toLow) / (fromHigh - fromLow) + toLow;
    }
}
