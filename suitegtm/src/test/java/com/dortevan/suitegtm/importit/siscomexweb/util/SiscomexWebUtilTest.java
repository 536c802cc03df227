/*
 * Checks how getPeriodsByMonth splits a date range into month periods that are numbered in order.
 */
package com.dortevan.suitegtm.importit.siscomexweb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortevan.suitegtm.legacy.commons.utils.TrSwPeriodo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SiscomexWebUtilTest {

    @Test
    void aPeriodStartingInDecemberSplitsIntoWholeMonthsFromTheFirstOfJanuary() throws Exception {
        List<String> periods = new ArrayList<String>();
        for (TrSwPeriodo period : SiscomexWebUtil.getInstance(null, true).getPeriodsByMonth("15/12/2024", "10/02/2025")) {
            periods.add(period.getOrder() + ": " + period.getStart() + "-" + period.getEnd());
        }

        // The first period runs from the start day to the end of its month, middle months are
        // whole, the last stops at the end day, and the order counts from 1.
        assertEquals(Arrays.asList("1: 15/12/2024-31/12/2024", "2: 01/01/2025-31/01/2025", "3: 01/02/2025-10/02/2025"), periods);
    }
}
