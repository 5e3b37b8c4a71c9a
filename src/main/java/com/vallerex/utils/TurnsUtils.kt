/*
 * Holds stateless helpers for display and parsing: two-decimal number formatting, string-to-number
 * parsing with fallbacks, date formatting and parsing in the Chinese locale, and the local start
 * of today, yesterday, this week and this month. getShowTimeFormat compares a timestamp against
 * those starts to pick a display pattern. The last three methods mask part of a name, phone number
 * or ID card number. Each parse helper catches any exception and returns its fallback instead of
 * throwing.
 */
package com.vallerex.utils

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TurnsUtils {

    fun keepTwoDecimalPlaces(value: Long): String {
        return try {
            // "#0.00" keeps at least one integer digit and exactly two decimals, with no grouping:
            // 1234 becomes "1234.00".
            DecimalFormat("#0.00").format(value)
        } catch (e: Exception) {
            value.toString()
        }
    }

    fun keepTwoDecimalPlaces(value: Double): String {
        return try {
            DecimalFormat("#0.00").format(value)
        } catch (e: Exception) {
            value.toString()
        }
    }

    fun keepTwoDecimalPlaces(value: String): String {
        return try {
            // "3.1" becomes "3.10"; a non-numeric string is returned as given.
            DecimalFormat("#0.00").format(value.toDouble())
        } catch (e: Exception) {
            value
        }
    }

    fun getDouble(str: String, defValue: Double): Double {
        return try {
            str.toDouble()
        } catch (e: Exception) {
            defValue
        }
    }

    fun getFloat(str: String, defValue: Float): Float {
        return try {
            str.toFloat()
        } catch (e: Exception) {
            defValue
        }
    }

    fun getInt(str: String, defValue: Int): Int {
        return try {
            str.toInt()
        } catch (e: Exception) {
            defValue
        }
    }

    /**
     * The fallback is an Int that is widened, so the default cannot exceed the Int range.
     */
    fun getLong(str: String, defValue: Int): Long {
        return try {
            str.toLong()
        } catch (e: Exception) {
            defValue.toLong()
        }
    }


    /**
     * @param
     * outFormat 目标格式
     */
    fun convertToString(date: Date, outFormat: String): String {
        // A new formatter is built on each call. Locale.CHINESE sets locale text such as the AM/PM
        // marker and weekday names that getShowTimeFormat prints.
        return SimpleDateFormat(outFormat, Locale.CHINESE).format(date)
    }

    /**
     *
     * @param
     * dateTimeStr 原时间 String
     * formatStr   原时间格式
     * defaultTime 解析失败则使用默认值
     */
    fun strToDate(dateTimeStr: String, formatStr: String, defaultTime: Long = 0): Date {
        val sdf = SimpleDateFormat(formatStr, Locale.CHINESE)
        return try {
            // An unparseable input or a null parse result gives Date(defaultTime), the epoch when
            // defaultTime is 0. Parsing is lenient, so out-of-range fields roll over.
            sdf.parse(dateTimeStr) ?: Date(defaultTime)
        } catch (e: Exception) {
            Date(defaultTime)
        }
    }

    //当天零点时间戳
    fun todayStartTimestamp(): Long {
        val now = System.currentTimeMillis()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = now
        calendar.timeZone = TimeZone.getDefault()
        // Zeroing the time fields while leaving the date gives local midnight of the current day.
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.timeInMillis
    }

    //日期是当年第几周
    fun getWeek(date: Date): Int {
        val calendar = Calendar.getInstance()
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(7);
        calendar.time = date
        // With Monday as first day and 7 minimal days, week 1 is the year's first full
        // Monday-to-Sunday week. January days before the first Monday count in the previous year's
        // last week, so they give 52 or 53.
        return calendar.get(Calendar.WEEK_OF_YEAR)
    }

    //昨天
    fun yesterdayStartTimestamp(): Long {
        // Yesterday's start is today's midnight minus a fixed 86,400,000 ms (24 hours).
        return todayStartTimestamp() - 86400000
    }

    //本周第一天时间戳
    fun weekStartTimestamp(): Long {
        val now = System.currentTimeMillis()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = now
        calendar.timeZone = TimeZone.getDefault()
        // Monday is the first day of the week whatever the default locale says, so this week's
        // Monday is picked.
        calendar.firstDayOfWeek = Calendar.MONDAY
        calendar[Calendar.DAY_OF_WEEK] = Calendar.MONDAY
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.timeInMillis
    }

    //本月第一天时间戳
    fun monthStartTimestamp(): Long {
        val now = System.currentTimeMillis()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = now
        calendar.timeZone = TimeZone.getDefault()
        calendar.add(Calendar.MONTH, 0)
        // Day 1 with the time cleared gives local midnight on the month's first day.
        calendar[Calendar.DAY_OF_MONTH] = 1
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.timeInMillis
    }

    /**
     * 获取某年某月的最大天数
     * year  年份 注意：int型，如：2009
     * month 月份 注意：int型，如：1  1月为1
     */
    fun monthMaxDayNum(year: Int, month: Int): Int {
        val calendar = Calendar.getInstance()
        calendar[Calendar.YEAR] = year
        // The month is taken 1-based and converted to Calendar's 0-based field. For example, year
        // 2024 and month 2 set MONTH to 1 and return 29.
        calendar[Calendar.MONTH] = month - 1
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    /**
     * 日期处理
     * 当天显示 上午 hh:mm
     * 昨天显示 昨天 HH:mm
     * 本周显示 周几 HH:mm
     * 当月显示 MM月dd日 HH:mm
     * 更早显示 yyyy年MM月dd日 HH:mm
     */
    fun getShowTimeFormat(timestamp: Long): String {
        // Boundaries are tested newest first, and the first match wins. If the month began on a
        // Wednesday, a Monday timestamp of that week matches the week branch before the month
        // branch. "a hh:mm" prints the locale's AM/PM marker with a 12-hour clock.
        return if (timestamp >= todayStartTimestamp()) {
            convertToString(Date(timestamp), "a hh:mm")
        } else if (timestamp >= yesterdayStartTimestamp()) {
            convertToString(Date(timestamp), "昨天 HH:mm")
        } else if (timestamp >= weekStartTimestamp()) {
            // "EEE" prints the weekday name in the Chinese locale.
            convertToString(Date(timestamp), "EEE HH:mm")
        } else if (timestamp >= monthStartTimestamp()) {
            convertToString(Date(timestamp), "MM月dd日 HH:mm")
        } else {
            convertToString(Date(timestamp), "yyyy年MM月dd日 HH:mm")
        }
    }

    /**
     * month 当前月份推荐传0 一个月前传-1
     */
    fun nextMonth(month: Int): Date {
        val cal = Calendar.getInstance()
        // Adds to the current date and time, keeping the day of month where the target month has
        // it. Otherwise Calendar clamps it, so from 31 January, 1 gives the last day of February.
        cal.add(Calendar.MONTH, month)
        return cal.time
    }

    // 系统年份
    fun getSysYear(): Int {
        val calendar = Calendar.getInstance()
        // The year is parsed back from its own digits, so the 2023 fallback is reached only if
        // that parse fails.
        return getInt(calendar[Calendar.YEAR].toString(), 2023)
    }

    /**
     * 获取用户名称简写
     * 保留前一半，其余补*
     */
    fun getUserNameShort(name: String): String {
        var name = name
        if (name.length > 1) {
            val stringBuilder = StringBuffer()
            val len = name.length / 2
            stringBuilder.append(name.subSequence(0, len))
            // length - len stars follow the kept half, so the result is as long as the name. For
            // example, "abcd" keeps "ab" and adds 2 stars, giving "ab**". Length 0 or 1 is
            // returned unchanged.
            for (i in 0 until name.length - len) {
                stringBuilder.append("*")
            }
            name = stringBuilder.toString()
        }
        return name
    }

    /**
     * 获取手机号简写
     */
    fun getPhoneShort(phone: String): String {
        var tempPhone = phone
        if (tempPhone.length == 11) {
            // Only an 11-character value is masked: indices 3 to 6 become "****", so "13812345678"
            // gives "138****5678".
            tempPhone = tempPhone.replaceRange(3, 7, "****")
        }
        return tempPhone
    }

    /**
     * 获取身份证号简写
     */
    fun getIDCardShort(idCard: String): String {
        var masked = idCard
        if (masked.length == 18) {
            // An 18-character number keeps its first 6 and last 4 characters. Lengths 11 to 17
            // mask indices 5 to 9. Ten characters or fewer are returned unchanged.
            masked = masked.replaceRange(6, 14, "********")
        } else if (masked.length > 10) {
            masked = masked.replaceRange(5, 10, "*****")
        }
        return masked
    }

}
