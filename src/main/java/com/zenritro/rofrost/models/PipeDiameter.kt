package com.zenritro.rofrost.models

/**
 * Sizes with no metric name (mm_, mm__ and the G threads) show only their imperial name.
 */
enum class PipeDiameter {
    none,
    mm_1,
    mm10,
    mm12,
    mm1415,
    mm16,
    mm18,
    mm20,
    mm22,
    mm_,
    mm28,
    mm__,
    mm32,
    mm35,
    mm42,
    mm54,
    G18,
    G14,
    G38,
    G12,
    G34,
    G1,
    G114,
    G112,
    G2;

    // Metric and imperial names joined by a space, e.g. 16mm 5/8"
    fun NameForChooser(): String {
        var result: String = ""

        var metric: String = NameMetric();
        if (metric.length > 0) {
            result = metric + "mm"
        }

        var imperial = NameImperial();
        if (imperial.length > 0) {
            if (result.length > 0) {
                result += " "
            }
            result += imperial + '"'
        }

        return result;
    }

    // Shows the metric name if there is one, otherwise the imperial one
    // Example value for "Metric - mm" : 16mm
    // Example value for "Imperial"    : 5/8"
    fun NameForTable(): String {
        var metric: String = NameMetric();
        if (metric.length > 0) {
            return metric + "mm"
        }
        var imperial = NameImperial();
        if (imperial.length > 0) {
            return imperial + '"'
        }

        return ""
    }

    // The pipe diameter as written in Metric in "mm"
    // For Example: 16
    fun NameMetric(): String {
        // The G thread sizes reach the else branch and so have no metric name.
        when (this) {
            none -> return ""
            mm_1 -> return "1"
            mm10 -> return "10"
            mm12 -> return "12"
            mm1415 -> return "14/15"
            mm16 -> return "16"
            mm18 -> return "18"
            mm20 -> return "20"
            mm22 -> return "22"
            mm_ -> return ""
            mm28 -> return "28"
            mm__ -> return ""
            mm32 -> return "32"
            mm35 -> return "35"
            mm42 -> return "42"
            mm54 -> return "54"
            else -> return ""
        }

    }

    // The pipe diameter in Inches. For Example: 5/8"
    fun NameImperialExt(): String {
        return NameImperial() + '"'
    }

    /**
     * G thread names carry their own "G " prefix, so mm_ gives 1 while G1 gives G 1.
     */
    fun NameImperial(): String {
        when (this) {
            none -> return ""
            mm_1 -> return "1/32"
            mm10 -> return "3/8"
            mm12 -> return "1/2"
            mm1415 -> return ""
            mm16 -> return "5/8"
            mm18 -> return ""
            mm20 -> return "3/4"
            mm22 -> return "7/8"
            mm_ -> return "1"
            mm28 -> return ""
            mm__ -> return "1" + '\u215B'     // 1⅛
            mm32 -> return "1" + '\u00BC'     // 1¼
            mm35 -> return "1" + '\u215C'     // 1⅜
            mm42 -> return ""
            mm54 -> return "2" + '\u215B'     // 2⅛

            G18 -> return "G 1/8"
            G14 -> return "G 1/4"
            G38 -> return "G 3/8"
            G12 -> return "G 1/2"
            G34 -> return "G 3/4"
            G1 -> return "G 1"
            G114 -> return "G 1" + '\u00BC'   // G 1¼
            G112 -> return "G 1" + '\u00BD'   // G 1½
            G2 -> return "G 2"
        }
    }

}
