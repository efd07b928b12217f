/*
 * Checks the job rules without any screen: the timing of the freezing run, the diameters offered
 * per machine and material, the recommended times, and the formatting of durations and names. Each
 * job is built directly with a machine, material and diameter. calcParameters then derives the
 * proposed time or drops a diameter that is not offered.
 */
package com.zenritro.rofrost

import com.zenritro.rofrost.models.MachineType
import com.zenritro.rofrost.models.MachineType.*
import com.zenritro.rofrost.models.PipeDiameter
import com.zenritro.rofrost.models.PipeDiameter.*
import com.zenritro.rofrost.models.PipeMaterial
import com.zenritro.rofrost.models.RofrostJob
import com.zenritro.rofrost.utils.StringConverters
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The seconds are widened to milliseconds as a Long, so a long span does not overflow Int.
     */
    private fun ago(seconds: Int) = Date(System.currentTimeMillis() - seconds * 1000L)

    private fun job(machine: MachineType, material: PipeMaterial, diameter: PipeDiameter = none) = RofrostJob().also {
        it.machine = machine
        it.material = material
        it.diameter = diameter
    }

    @Test
    fun freezingEndsAfterTheProposedTimeOrTheExtraTimeOnceStarted() {
        // R290_114INCH with copper mm12 gives a proposed time of 420 s.
        val job = job(R290_114INCH, PipeMaterial.Cu, mm12).apply { calcParameters() }
        assertFalse(job.freezingInProgress() || job.freezingCompleted())
        assertEquals(0.0, job.remainingFreezingTime, 0.0)
        job.freezingBeginDate = ago(400)
        assertFalse(job.freezingCompleted())
        // After 400 s of the 420 s, 20 s remain. The one-second tolerance covers the time the test
        // itself takes to run.
        assertEquals(20.0, job.remainingFreezingTime, 1.0)
        job.freezingBeginDate = ago(421)
        assertTrue(job.freezingCompleted())

        // Starting extra time reopens a run that had already finished, and the remaining time now
        // counts down from the 300 s instead.
        job.startExtraFreezing(300.0)
        assertTrue(job.hasExtraTime())
        assertFalse(job.freezingCompleted())
        assertEquals(300.0, job.remainingFreezingTime, 1.0)
        job.extraFreezingBeginDate = ago(301)
        assertTrue(job.freezingCompleted())

        assertEquals(0.0, job.overallFreezingTime, 0.0)
        // The overall time stays 0 until a completion date exists. A completion 90500 ms after the
        // start gives 90.5 s.
        job.freezingCompletedDate = Date(job.freezingBeginDate!!.time + 90_500)
        assertEquals(90.5, job.overallFreezingTime, 0.0)

        job.clearDataDefinedByFreezingProcess()
        assertFalse(job.freezingInProgress() || job.hasExtraTime())
        assertNull(job.freezingCompletedDate)
        // Clearing the data of the freezing run keeps the proposed time, which comes from the
        // machine, material and diameter rather than from the run.
        assertEquals(420.0, job.proposedFreezingTimeSeconds, 0.0)
    }

    @Test
    fun diametersOnOfferDependOnMachineAndMaterial() {
        fun offered(machine: MachineType, material: PipeMaterial) = job(machine, material).GetDiameters()
        // These are the copper sizes offered on R290_114INCH. OLD_2INCH offers the same sizes plus
        // mm54.
        assertEquals((listOf(mm10, mm12, mm1415, mm16, mm18, mm20, mm22, mm_, mm28, mm__, mm32, mm35, mm42)),
            offered(R290_114INCH, PipeMaterial.Cu))
        assertEquals(offered(R290_114INCH, PipeMaterial.Cu) + mm54, offered(OLD_2INCH, PipeMaterial.Cu))
        assertEquals(listOf(G18, G14, G38, G12, G34, G1, G114), offered(OLD_114INCH, PipeMaterial.Fe))
        // OLD_114INCH offers steel G sizes up to G114, and R290_2INCH adds G112 and G2 to them.
        assertEquals(offered(OLD_114INCH, PipeMaterial.Fe) + listOf(G112, G2), offered(R290_2INCH, PipeMaterial.Fe))
    }

    @Test
    fun recommendedTimeComesFromTheTableColumnOfTheMachine() {
        assertEquals(1140.0, job(R290_114INCH, PipeMaterial.Cu, mm_).apply { calcParameters() }.proposedFreezingTimeSeconds, 0.0)
        // The same diameter mm_ gives 1140 s on R290_114INCH but 1080 s on R290_2INCH, because
        // their table columns are 0 and 1.
        assertEquals(1080.0, job(R290_2INCH, PipeMaterial.Cu, mm_).apply { calcParameters() }.proposedFreezingTimeSeconds, 0.0)
        assertEquals(4800.0, job(OLD_2INCH, PipeMaterial.Fe, G2).apply { calcParameters() }.proposedFreezingTimeSeconds, 0.0)

        // mm54 is not offered for R290_114INCH with copper. calcParameters therefore resets the
        // diameter to none, proposes 0 s and leaves the job incomplete.
        val unoffered = job(R290_114INCH, PipeMaterial.Cu, mm54).apply { calcParameters() }
        assertEquals(none, unoffered.diameter)
        assertEquals(0.0, unoffered.proposedFreezingTimeSeconds, 0.0)
        assertFalse(unoffered.hasAllParameters())
        // A metric size on a steel job is likewise dropped to none.
        assertEquals(none, job(R290_2INCH, PipeMaterial.Fe, mm12).apply { calcParameters() }.diameter)
    }

    @Test
    fun durationsAreFormattedShortAndLong() {
        assertEquals("02:05", StringConverters.formatDuration(125))
        // 3725 s is 1 h 2 min 5 s. Hours appear only when they are not zero, and 90000 s stays 25
        // hours instead of turning into days.
        assertEquals("01:02:05", StringConverters.formatDuration(3725))
        assertEquals("25:00:00", StringConverters.formatDuration(90000))
        // The fraction is cut toward zero and the sign is kept, so -65.9 s becomes -65 s, which is
        // shown as -01:05.
        assertEquals("-01:05", StringConverters.formatDuration(-65.9))

        assertEquals("0 seconds", StringConverters.formatDurationLong(app, 0))
        assertEquals("1 second", StringConverters.formatDurationLong(app, 1))
        assertEquals("1 minute", StringConverters.formatDurationLong(app, 60))
        // The long form has no hours, so 3700 s is shown as 61 minutes and 40 seconds. Units with
        // a value of 1 use the singular.
        assertEquals("61 minutes 40 seconds", StringConverters.formatDurationLong(app, 3700))
        // -179.9 s is cut to -179 s, which is 2 minutes 59 seconds with one leading minus sign.
        assertEquals("-2 minutes 59 seconds", StringConverters.formatDurationLong(app, -179.9))
    }

    @Test
    fun enumsNameTheirValuesForChooserTableAndUi() {
        assertEquals("16mm 5/8\"", mm16.NameForChooser())
        assertEquals("18mm", mm18.NameForChooser())
        assertEquals("1\u215B\"", mm__.NameForChooser())
        assertEquals("G 1\u00BC\"", G114.NameForTable())
        assertEquals("14/15mm", mm1415.NameForTable())
        // The diameter none has an empty name in the table.
        assertEquals("", none.NameForTable())
        assertEquals("Copper (Cu)", PipeMaterial.Cu.NameForUI(app))
        // Both 114INCH models use column 0 and both 2INCH models use column 1, whether R290 or
        // OLD.
        assertEquals(listOf(0, 1, 0, 1), listOf(R290_114INCH, R290_2INCH, OLD_114INCH, OLD_2INCH).map { it.tableColumn() })
    }
}
