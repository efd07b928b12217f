/*
 * Formats a count of seconds as text, either in a long form with localized minute and second words
 * from string resources or in a compact clock form. The Double overloads truncate with toInt and
 * then delegate to the Int versions. A negative input gets a leading "-" and is then formatted by
 * its absolute value.
 */
package com.zenritro.rofrost.utils

import android.content.Context
import com.zenritro.rofrost.R
import kotlin.math.abs

class StringConverters {
    companion object {
        fun formatDurationLong(context: Context, seconds: Double): String {
            return formatDurationLong(context, seconds.toInt());
        }

        fun formatDuration(secs: Double): String {
            return formatDuration(secs.toInt());
        }

        /**
         * Hours are never split out: 61 gives "1 minute 1 second", 120 gives "2 minutes", 0 gives
         * "0 seconds", and 3700 gives "61 minutes 40 seconds".
         */
        fun formatDurationLong(context: Context, secondsParam: Int): String {
            var seconds = secondsParam;
            var result: String = "";
            if (seconds < 0) {
                result += "-";
                seconds = abs(seconds);
            }
            val min = seconds / 60;
            val sec = seconds % 60

            if (min==1) {
                result+=String.format( "%d", min) + " " +context.getString(R.string.minute);
            }
            else if (min>1){
                result += String.format( "%d", min) + " " +context.getString(R.string.minutes);
            }
            // Seconds are shown when nonzero, or when minutes are zero, so the text always holds a
            // number.
            if (sec!=0 || min == 0) {
                if (result.isNotEmpty()) {
                    result += " "
                }
                if (sec==1) {
                    result+=  "%d".format(sec)+ " " +context.getString(R.string.second)
                }
                else {
                    result+= "%d".format(sec)+ " " +context.getString(R.string.seconds)
                }
            }
            return result;
        }

        /**
         * Below 3600 the result is mm:ss, so 125 gives "02:05" and -90 gives "-01:30"; from 3600
         * up it is hh:mm:ss, so 3725 gives "01:02:05", and hours are not wrapped, so 90000 gives
         * "25:00:00".
         */
        fun formatDuration(secondsParam: Int): String {
            var seconds = secondsParam;
            var result: String = "";
            if (seconds < 0) {
                result += "-";
                seconds = abs(seconds);
            }
            if (seconds < 60 * 60) {
                val min = seconds / 60;
                return result+ String.format("%02d:%02d", min % 60, seconds % 60);
            } else {
                val hours = seconds / 60 / 60;
                val min = seconds / 60;
                return result+ String.format("%02d:%02d:%02d", hours, min % 60, seconds % 60);
            }
        }
    }
}
