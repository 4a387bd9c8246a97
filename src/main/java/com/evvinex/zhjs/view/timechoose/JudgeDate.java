/*
 * Tests whether a string parses in a SimpleDateFormat pattern; a null string counts as not a date.
 */
package com.evvinex.zhjs.view.timechoose;

import java.text.SimpleDateFormat;

public class JudgeDate {


    public static boolean isDate(String date, String timeFormat) {

        boolean isDate = true;

        if (!isNull(date)) {

            SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);

            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            sdf.setLenient(false);

            try {

                sdf.format(sdf.parse(date));

            } catch (Exception e) {

                isDate = false;

            }

        } else {

            isDate = false;

        }


        return isDate;

    }


    public static boolean isNull(String str) {

        if (str == null)

            return true;

        else

            return false;

    }

}
