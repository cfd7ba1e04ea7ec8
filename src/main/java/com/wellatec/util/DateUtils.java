/*
 * Formats a count of seconds since the epoch as a Chinese-style date and time in the default time
 * zone, multiplying by 1000 because SimpleDateFormat expects milliseconds.
 */
package com.wellatec.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 时间格式化工具
 */
public class DateUtils {
    /**
     * 时间戳(秒)转化为格式化日期
     *
     * @param dateTime 秒
     * @return 格式化date
     */
    public static String formatTime(long dateTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.SIMPLIFIED_CHINESE);
        return format.format(dateTime* 1000);  //秒转换为毫秒
    }
}
