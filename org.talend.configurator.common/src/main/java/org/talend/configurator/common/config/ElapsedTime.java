package org.talend.configurator.common.config;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ElapsedTime {

    /**
     * Whole days from one date to the other, negative when to lies before from.
     */
    public static long getNbDays(Date from, Date to) {
        return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
    }
}
