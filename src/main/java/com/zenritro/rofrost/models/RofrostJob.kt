/*
 * Models one pipe-freezing job: machine, material and diameter are kept as enum-name strings
 * behind typed properties, and nullable timestamps track the normal and extra freezing phases.
 * calcParameters checks the diameter against what GetDiameters allows for the current material and
 * machine, then turns the table's minutes into proposedFreezingTimeSeconds. After startFreezing,
 * freezingCompleted and remainingFreezingTime compare elapsed seconds to that budget, and an extra
 * phase from startExtraFreezing takes precedence. clearDataDefinedByFreezingProcess resets the
 * timing state, and deleteMe removes the job's stored files.
 */
package com.zenritro.rofrost.models

import android.content.Context

import com.zenritro.rofrost.utils.Defaults

import java.util.Date
import java.util.UUID

import org.joda.time.DateTime

import unnamed.Helper

class RofrostJob {
    /**
     * Enum name held as plain text; the typed property below parses it on every read, so a string
     * naming no MachineType constant makes the getter throw.
     */
    var int_machine = MachineType.NONE.toString()

    var machine: MachineType
        get() = MachineType.valueOf(int_machine)
        set(newValue) {
            int_machine = newValue.toString()
        }

    var int_material = PipeMaterial.Cu.toString()
    var material: PipeMaterial
        get() = PipeMaterial.valueOf(int_material)
        set(newValue) {
            int_material = newValue.toString()
        }

    var int_diameter = PipeDiameter.none.toString()
    var diameter: PipeDiameter
        get() = PipeDiameter.valueOf(int_diameter)
        set(newValue) {
            int_diameter = newValue.toString()
        }

    var serialNumber = "unknown"

    /**
     * Null means the phase has not started; the -1.0 durations below mark an unset time, which
     * hasExtraTime tests.
     */
    var extraFreezingBeginDate: Date? = null
    var freezingBeginDate: Date? = null
    var freezingCompletedDate: Date? = null
    var proposedFreezingTimeSeconds = -1.0
    var extraFreezingTimeSeconds = -1.0

    var setupCheckCompleted: Boolean = false

    var image1: String = ""
    var image2: String = ""

    fun deleteImagesResources() {
        if (image1.isNotEmpty()) {
            Helper.delete(image1)
        }
        if (image2.isNotEmpty()) {
            Helper.delete(image2)
        }
    }

    fun setFreezingCompleted(){
        this.freezingCompletedDate = Date()
    }

    fun freezingInProgress(): Boolean {

        return this.freezingBeginDate != null
    }

    fun freezingCompleted(): Boolean {
        extraFreezingBeginDate?.let {
            val now = Date()
            // An extra phase overrides the normal one: with extraFreezingTimeSeconds 120 and 130 s
            // elapsed this returns true, whatever the normal phase shows.
            if (now.timeIntervalSince(it) > extraFreezingTimeSeconds) {
                return true
            }
            return false
        }
        freezingBeginDate?.let {
            val now = Date()
            if (now.timeIntervalSince(it) > proposedFreezingTimeSeconds) {
                return true
            }
            return false
        }
        return false
    }

    val overallFreezingTime: Double
        get() {
            // Zero unless both begin and completion are stamped; completion 900 s after begin
            // returns 900.0.
            freezingCompletedDate?.let{ x ->
                freezingBeginDate?.let { y ->
                    return x.timeIntervalSince(y)
                }
            }
            return 0.0
        }

    val remainingFreezingTime: Double
        get() {
            // Goes negative once the budget is overrun: proposed 600 s, started 650 s ago, returns
            // -50.0; before any start it returns 0.0.
            extraFreezingBeginDate?.let{ x ->
                val now = Date()
                return extraFreezingTimeSeconds - now.timeIntervalSince(x)
            }
            freezingBeginDate?.let{ x ->
                val now = Date()
                return proposedFreezingTimeSeconds - now.timeIntervalSince(x)
            }
            return 0.0
        }


    fun startFreezing() {
        this.freezingBeginDate = Date()
    }

    fun startExtraFreezing(duration: Double) {
        this.extraFreezingBeginDate = Date()
        extraFreezingTimeSeconds = duration
    }

    /**
     * Leaves proposedFreezingTimeSeconds and the job parameters as they are, so a rerun keeps the
     * same budget.
     */
    fun clearDataDefinedByFreezingProcess() {

        setupCheckCompleted = false
        freezingBeginDate = null
        extraFreezingBeginDate = null
        freezingCompletedDate = null
        extraFreezingTimeSeconds = -1.0
    }

    fun hasExtraTime() : Boolean {
        // Zero counts as extra time; only a negative value such as the -1.0 sentinel reads as
        // none.
        return extraFreezingTimeSeconds >= 0
    }

    fun hasAllParameters() : Boolean {
        return (diameter != PipeDiameter.none && machine != MachineType.NONE)
    }

    @JvmField
    var chosen : Boolean = true

    // Freezing time in minutes per diameter, indexed by the machine's table column.
    private val table = mapOf(
        PipeDiameter.none to listOf(0.0, 0.0),
        PipeDiameter.mm_1 to listOf(5/60.0, 1.0),
        PipeDiameter.mm10 to listOf(6.0, 6.0),
        PipeDiameter.mm12 to listOf(7.0, 7.0),
        PipeDiameter.mm1415 to listOf(8.0, 8.0),
        PipeDiameter.mm16 to listOf(9.0, 9.0),
        PipeDiameter.mm18 to listOf(10.0, 10.0),
        PipeDiameter.mm20 to listOf(12.0, 12.0),
        PipeDiameter.mm22 to listOf(14.0, 14.0),
        PipeDiameter.mm_ to listOf(19.0, 18.0),
        PipeDiameter.mm28 to listOf(22.0, 19.0),
        PipeDiameter.mm__ to listOf(23.0, 21.0),
        PipeDiameter.mm32 to listOf(24.0, 23.0),
        PipeDiameter.mm35 to listOf(29.0, 28.0),
        PipeDiameter.mm42 to listOf(45.0, 40.0),
        PipeDiameter.mm54 to listOf(0.0, 55.0),


        PipeDiameter.G18 to listOf(6.0, 6.0),
        PipeDiameter.G14 to listOf(8.0, 8.0),
        PipeDiameter.G38 to listOf(9.0, 10.0),
        PipeDiameter.G12 to listOf(11.0, 13.0),
        PipeDiameter.G34 to listOf(15.0, 18.0),
        PipeDiameter.G1 to listOf(22.0, 25.0),
        PipeDiameter.G114 to listOf(45.0, 40.0),
        PipeDiameter.G112 to listOf(0.0, 50.0),
        PipeDiameter.G2 to listOf(0.0, 80.0))

    /**
     * Enum ranges compare ordinals, so each result holds every PipeDiameter declared between the
     * two bounds, in declaration order; the two 114INCH machine types get a lower upper bound.
     */
    fun GetDiameters() : List<PipeDiameter> {
        if( material == PipeMaterial.Cu ) {
            if( machine==MachineType.R290_114INCH || machine==MachineType.OLD_114INCH) {
                return (PipeDiameter.mm10..PipeDiameter.mm42).toList()
            }
            return (PipeDiameter.mm10..PipeDiameter.mm54).toList()
        }
        if( machine==MachineType.R290_114INCH || machine==MachineType.OLD_114INCH) {
            return (PipeDiameter.G18..PipeDiameter.G114).toList()
        }
        return (PipeDiameter.G18..PipeDiameter.G2).toList()
    }

    fun ClosedRange<PipeDiameter>.toList(): List<PipeDiameter> {
        val result = mutableListOf<PipeDiameter>()
        // Scans all constants because a range of enums cannot be iterated directly.
        for (p in PipeDiameter.values()){
            if(contains(p)){
                result.add(p)
            }
        }
        return result
    }

    fun calcParameters() {
        // Reset comes first so the lookup below uses the none row, all 0.0, instead of an excluded
        // diameter; mm22 at 14.0 minutes gives 840.0 seconds.
        if (GetDiameters().contains(diameter)==false) {
            diameter = PipeDiameter.none
        }
        proposedFreezingTimeSeconds = this.getFreezingTimeMinutes()*60.0
    }

    fun getTable() : Map<PipeDiameter, List<Double>> {
        return table
    }

    fun getFreezingTimeMinutes() : Double {
        // Column index comes from the machine; the non-null assertion throws if the diameter has
        // no row.
        return table[diameter]!![machine.tableColumn()]
    }

    val startTime: DateTime
        get() {
            return DateTime(freezingCompletedDate)
        }

    fun deleteMe(context: Context) {
        Defaults.deleteFile(context,id+".job")
        Defaults.deleteFile(context, image1)
        Defaults.deleteFile(context, image2)
    }


    /**
     * Gets a fresh random UUID when the object is built; deleteMe names the job file after it.
     */
    var id = UUID.randomUUID().toString()
}
