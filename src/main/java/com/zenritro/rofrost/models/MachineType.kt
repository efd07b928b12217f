/*
 * Maps each machine type to a display label, a shorter label and a table column index.
 */
package com.zenritro.rofrost.models

enum class MachineType {
    NONE,
    R290_114INCH,
    R290_2INCH,
    OLD_114INCH,
    OLD_2INCH;

    fun Name(): String {
        when (this) {
            NONE -> return "NONE"
            R290_114INCH -> return "ROFROST Turbo R290 ¼\""
            R290_2INCH -> return "ROFROST Turbo R290 2\""
            OLD_114INCH -> return "ROFROST ¼\""
            OLD_2INCH -> return "ROFROST 2\""
        }
    }

    /**
     * Only the R290 types get a shorter label; the other types return the same text as Name().
     */
    fun NameShort(): String {
        when (this) {
            NONE -> return "NONE"
            R290_114INCH -> return "R290 ¼\""
            R290_2INCH -> return "R290 2\""
            OLD_114INCH -> return "ROFROST ¼\""
            OLD_2INCH -> return "ROFROST 2\""
        }
    }

    /**
     * Types with the same pipe size share a column: NONE and the ¼" types use 0, and the 2" types
     * use 1.
     */
    fun tableColumn(): Int {
        when (this) {
            NONE -> return 0
            R290_114INCH -> return 0
            R290_2INCH -> return 1
            OLD_114INCH -> return 0
            OLD_2INCH -> return 1
        }
    }
}
