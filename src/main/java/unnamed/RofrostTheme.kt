/*
 * Holds fixed colors, spacing and font sizes as read-only values, shared through one top-level
 * instance.
 */
package unnamed

class RofrostTheme {
    val uDropDown = " \u25bc"

    /**
     * Color.rgb packs each 0–255 channel into a single opaque ARGB int.
     */
    val roRed = android.graphics.Color.rgb(239, 58, 37)
    val roButtonRed = android.graphics.Color.rgb(213, 24, 31)

    val imagePadding = 1
    val buttonMargin = 5
    val buttonPadding = 7.0f
    val infoMargin = 5
    val progressHeight = 20

    val fontSizeTable = 11.0f
    val fontSizeHeading0 = 35.0f
    val fontSizeHeading1 = 18.0f
    val fontSizeHeading2 = 13.0f
    val fontSizeButton = 15.0f
}

val rt = RofrostTheme()
