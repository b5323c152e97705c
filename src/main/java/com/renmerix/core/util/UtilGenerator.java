package com.renmerix.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UtilGenerator {

    /** Formats a time in milliseconds with a SimpleDateFormat pattern, e.g. "yyyy.MM.dd HH:mm:ss". */
    public static String millisec2Date(String pattern, long millisec) {
        return new SimpleDateFormat(pattern).format(new Date(millisec));
    }
}
