/*
 * Builds once, at class load, a strictly increasing list of whole percentages from 0 to 200,
 * spaced evenly on a log scale with ten steps per factor of ten around 100. The result is 0, 2, 3,
 * 4, 5, 6, 8, 10, 13, 16, 20, 25, 32, 40, 50, 63, 79, 100, 126, 158, 200.
 */
package com.torrato.ddz;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;

public abstract class SpeedSteps {
    public static final List<Integer> STEPS;

    static {
        // factor is 10^0.1 ≈ 1.2589; going up gives 125.9, 158.5 and 199.5, which round to 126,
        // 158 and 200.
        double factor = Math.pow(10.0d, 0.1d);
        ArrayList up = new ArrayList();
        double curr = 100.0d;
        while (true) {
            curr *= factor;
            // The 200.5 limit lets 199.5 through, so 200 is reached; the next step, about 251,
            // ends the loop.
            if (curr > 200.5d) {
                break;
            }
            int rounded = MathKt.roundToInt(curr);
            if (rounded <= 200) {
                Integer lastOrNull = (Integer) CollectionsKt.lastOrNull(up);
                if (lastOrNull == null || rounded != lastOrNull.intValue()) {
                    up.add(Integer.valueOf(rounded));
                }
            }
        }
        ArrayList down = new ArrayList();
        double curr2 = 100.0d;
        while (true) {
            curr2 /= factor;
            // Stops below 1.5, so the smallest rounded value is 2; 0 is added separately below.
            if (curr2 < 1.5d) {
                break;
            }
            int rounded2 = MathKt.roundToInt(curr2);
            if (rounded2 >= 2) {
                Integer lastOrNull2 = (Integer) CollectionsKt.lastOrNull(down);
                // Near the bottom, steps are under one unit apart, so duplicates appear; e.g. 3.16
                // and 2.51 both round to 3, and the second is skipped.
                if (lastOrNull2 == null || rounded2 != lastOrNull2.intValue()) {
                    down.add(Integer.valueOf(rounded2));
                }
            }
        }
        ArrayList xs = new ArrayList();
        xs.add(0);
        // down was built in descending order, so reversing it puts the values in ascending order
        // below 100.
        Iterator it = CollectionsKt.reversed(down).iterator();
        while (it.hasNext()) {
            Object element = it.next();
            xs.add(Integer.valueOf(((Number) element).intValue()));
        }
        xs.add(100);
        Iterator it2 = up.iterator();
        while (it2.hasNext()) {
            Object element2 = it2.next();
            int it3 = ((Number) element2).intValue();
            if (it3 > 100) {
                xs.add(Integer.valueOf(it3));
            }
        }
        // Adds 200 only if the largest value so far is below it, so 200 is the top step.
        if (((Number) CollectionsKt.last((List) xs)).intValue() < 200) {
            xs.add(200);
        }
        // distinct then sorted gives a strictly increasing list whatever order the values were
        // added in.
        STEPS = CollectionsKt.sorted(CollectionsKt.distinct(xs));
    }
}
