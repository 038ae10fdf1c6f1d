/*
 * Formats dates as locale-default date, time and combined strings. It also builds two chat labels
 * that choose a today, weekday or full-date form by comparing the date's day-of-year and year with
 * now. The filename-safe form only replaces slashes with dashes, so any other characters the
 * locale format emits stay as they are.
 */
package com.elronix.crisis.extensions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import android.text.format.DateUtils

fun Date.toSimpleDateString(): String {
    return SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(this)
}

fun Date.toSimpleTimeString(): String {
    return SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(this)
}

fun Date.toSimpleDateTimeString(): String {
    return this.toSimpleDateString() + " " + this.toSimpleTimeString()
}

fun Date.toSimpleDateTimeStringFilenameSafe(): String {
    return (this.toSimpleDateString() + " " + this.toSimpleTimeString()).replace("/", "-")
}

/**
 * dayDiff subtracts day-of-year values, so Wednesday against Monday gives 2. Values from 0 to 6
 * in this year show "Today" or the weekday, and anything else shows the full date.
 */
fun Date.toChatMessageTimestampString(): String {
    val nowCal = Calendar.getInstance()
    val day = nowCal.get(Calendar.DAY_OF_YEAR)
    val year = nowCal.get(Calendar.YEAR)
    // nowCal is reused here: after this line its fields describe the receiver, while day and year
    // still hold today's values.
    nowCal.time = this
    val dayDiff = day - nowCal.get(Calendar.DAY_OF_YEAR)
    return if (dayDiff <= 6 && dayDiff > -1 && year == nowCal.get(Calendar.YEAR)) {
        if (DateUtils.isToday(this.time)) {
            "Today ${SimpleDateFormat("h:mm a").format(this)}"
        } else {
            SimpleDateFormat("E h:mm a").format(this)
        }
    } else {
        SimpleDateFormat("E, MMM d, h:mm a").format(this)
    }
}

fun Date.toChatDateSpacerString(): String {
    val nowCal = Calendar.getInstance()
    val day = nowCal.get(Calendar.DAY_OF_YEAR)
    val year = nowCal.get(Calendar.YEAR)
    nowCal.time = this
    // This is the same day-of-year and year rule as toChatMessageTimestampString. Only the today
    // and weekday patterns differ: a comma after "Today" and the full weekday name.
    val dayDiff = day - nowCal.get(Calendar.DAY_OF_YEAR)
    return if (dayDiff <= 6 && dayDiff > -1 && year == nowCal.get(Calendar.YEAR)) {
        if (DateUtils.isToday(this.time)) {
            "Today, ${SimpleDateFormat("h:mm a").format(this)}"
        } else {
            SimpleDateFormat("EEEE, h:mm a").format(this)
        }
    } else {
        SimpleDateFormat("E, MMM d, h:mm a").format(this)
    }
}
