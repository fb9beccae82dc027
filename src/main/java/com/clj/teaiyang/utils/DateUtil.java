/*
 * Works out the whole minutes between two "yyyy-MM-dd HH:mm:ss" strings, rounding up, and main
 * prints one example.
 */
package com.clj.teaiyang.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    // 计算时间差（分钟） 接收自定义格式的时间格式
    private static  long getTimeExpend(String startTime, String endTime) {
        long ls=1000;
        long ns=1000*60;
        long hs=1000*60*60;
        // 传入字串类型 yyyy-MM-dd HH:mm:ss
        // 转换
        long diff=getTimeMillis(endTime) -getTimeMillis(startTime) ;// 毫秒数差
        // 计算时间差
        long hour=diff/(hs);// 时
        //获得两个时间的毫秒时间差异
        long diffm=diff%(hs);
        long minute=diffm/(ns); //分
        //获得两个时间的毫秒时间差异
        long diffs=diffm%(ns);
        long second=diffs/(ls); //秒
        // Splitting into hours, minutes and seconds and then joining them again drops the leftover
        // milliseconds, so timeExpend is the difference cut down to whole seconds.
        long timeExpend = (hour*60*60 + minute*60 + second)*1000;

        // Example: 90,500 ms becomes 90,000 ms, which is 1.5 minutes, and the ceiling returns 2.
        return (long) Math.ceil(timeExpend/60000.0);
    }
    private  static long getTimeMillis(String strTime) {
        // SimpleDateFormat is lenient by default, so in main "14:22:99" rolls over to 14:23:39.
        // That gives 8,619 seconds, and the method returns 144 minutes.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = format.parse(strTime);
            return date.getTime();
        } catch (ParseException e) {
            // A string that cannot be parsed counts as epoch 0, so the difference is measured from
            // 1970.
            return 0;
        }
    }
    public static void main(String[] args) {
        System.out.println(getTimeExpend("2021-01-01 12:00:00","2021-01-01 14:22:99"));
    }
}
