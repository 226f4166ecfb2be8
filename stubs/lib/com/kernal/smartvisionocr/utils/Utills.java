// Stand-in for the com.kernal plate/VIN recognition SDK (a device SDK, not served by a registry): its licence refuses every key.
package com.kernal.smartvisionocr.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utills {

    /** A file name part from the current time, e.g. "20240131_153000123". */
    public static String pictureName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
    }
}
