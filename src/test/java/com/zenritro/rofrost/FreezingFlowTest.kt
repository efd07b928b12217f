/*
 * Drives the freezing workflow screen by screen under Robolectric: identifying the machine,
 * setting up the job, the checklist, the stopwatch, checking and photographing the frozen pipe,
 * and showing and saving the result. Each test seeds the shared job on app (or its saved copy in
 * Defaults), opens one screen, acts on its views or dialogs, and then checks the job fields and
 * the next started activity. StopWatch runs a real timer thread, so its controller is kept in a
 * field and torn down after every test.
 */
package com.zenritro.rofrost

import android.Manifest
import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.text.InputType
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.zenritro.rofrost.models.MachineType.*
import com.zenritro.rofrost.models.PipeDiameter
import com.zenritro.rofrost.models.PipeMaterial
import com.zenritro.rofrost.models.RofrostJob
import com.zenritro.rofrost.utils.Defaults
import com.zenritro.rofrost.views.*
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.Date
import kotlin.concurrent.timerTask

@RunWith(RobolectricTestRunner::class)
class FreezingFlowTest {
    private fun <T : Activity> open(cls: Class<T>) = run<T>(Intent(app, cls))

    private var stopWatch: ActivityController<StopWatch>? = null

    /**
     * The controller is remembered only for StopWatch, so that stopTheTimer can find it after the
     * test, whether the test passed or failed.
     */
    private fun stopWatch() = open(StopWatch::class.java).also { stopWatch = it }

    /** Destroying the screen cancels its timer, whose thread would outlive the test. */
    @After
    fun stopTheTimer() {
        // The safe calls skip tests that never opened a stopwatch, and the lifecycle is walked in
        // order: pause, then stop, then destroy.
        stopWatch?.pause()?.stop()?.destroy()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The 1000L makes the product a Long. For example, ago(418) is 418000 ms before now.
     */
    private fun ago(seconds: Int) = Date(System.currentTimeMillis() - seconds * 1000L)

    /** The stopwatch's timer ticks on its own thread each second and hands the tick to the UI. */
    private fun awaitTick(done: () -> Boolean) {
        // This polls for up to 30 × 100 ms = 3 s. It returns silently on timeout, so the caller's
        // next assertion reports the failure.
        for (i in 1..30) {
            Thread.sleep(100)
            // Idling after each sleep lets the tick that the timer thread handed to the UI be
            // applied before done is checked.
            idle()
            if (done()) return
        }
    }

    /**
     * apply returns the job itself, so callers can chain startFreezing. calcParameters is what
     * fills in the proposed time for this machine and diameter.
     */
    private fun setUpJob() = app.job.apply {
        machine = R290_114INCH
        diameter = PipeDiameter.mm12
        calcParameters()
    }

    @Test
    fun scannerReplyIdentifiesTheMachine() {
        // The test registers an activity for the scan intent, so that tapping the barcode button
        // resolves to a scanner instead of finding nothing.
        val scan = Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT)
        val scanner = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.google.zxing.client.android"; name = "Capture" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(scan, scanner)
        val screen = open(IdentifyDevice::class.java).get()
        click(screen.findViewById(R.id.btnScanBarcode))
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(scan.action, request.intent.action)
        // The scanner request is cleared, so the later nextStartedActivity checks see only what
        // the scan reply starts.
        shadowOf(screen).clearNextStartedActivities()

        // A cancelled reply must leave the machine at NONE and must move on to no other screen.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals(NONE, app.job.machine)
        assertNull(shadowOf(screen).nextStartedActivity)

        // This code is expected to yield R290_114INCH and to be kept verbatim as the serial
        // number.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "1234560071"))
        assertEquals(R290_114INCH, app.job.machine)
        assertEquals("1234560071", app.job.serialNumber)
        started(screen, SetupFreezing::class.java)
    }

    @Test
    fun typedCodeIdentifiesTheMachineAndSavesTheJob() {
        val screen = open(IdentifyDevice::class.java).get()
        click(screen.findViewById(R.id.btnEnterBarcode))
        // The dialog's custom view is the input field, and it accepts only numbers.
        val input = shadowOf(latestDialog()).view as EditText
        assertEquals(InputType.TYPE_CLASS_NUMBER, input.inputType)
        input.setText("1234560061")
        press(latestDialog(), BUTTON_POSITIVE)
        // The job is read back through Defaults.getLastJob, which proves it was saved and not only
        // held in memory.
        assertEquals(R290_2INCH, Defaults.getLastJob(app).machine)
        assertEquals("1234560061", Defaults.getLastJob(app).serialNumber)
        started(screen, SetupFreezing::class.java)
    }

    @Test
    fun checkCodeReadsCharactersSevenToNineElseOffersTheR290Models() {
        val screen = open(IdentifyDevice::class.java).get()
        // These are the code/machine pairs the screen is expected to recognise without asking the
        // user.
        for ((code, machine) in listOf("1234560051" to R290_114INCH, "1234560081" to R290_2INCH)) {
            screen.checkCode(code) { }
            assertEquals(machine, app.job.machine)
        }
        // One code is only eight characters long and the other is not recognised. Both must fall
        // back to a choice between the two R290 models.
        for (code in listOf("12345600", "1234560091")) {
            // The job is reset on each pass, so the machine from the previous pass cannot satisfy
            // the assertion.
            app.job = RofrostJob()
            screen.checkCode(code) { }
            assertEquals(listOf(R290_114INCH.Name(), R290_2INCH.Name()), items())
            // Index 1 is R290_2INCH in the offered list. The saved job must still carry the
            // unrecognised code as its serial number.
            choose(1)
            assertEquals(R290_2INCH, Defaults.getLastJob(app).machine)
            assertEquals(code, app.job.serialNumber)
        }
    }

    @Test
    fun olderDeviceIsChosenWithoutSerialNumber() {
        val screen = open(IdentifyDevice::class.java).get()
        click(screen.findViewById(R.id.btnOlderDevice))
        assertEquals(listOf(OLD_114INCH.Name(), OLD_2INCH.Name()), items())
        choose(0)
        assertEquals(OLD_114INCH, Defaults.getLastJob(app).machine)
        assertEquals(app.getString(R.string.not_registered), Defaults.getLastJob(app).serialNumber)
        started(screen, SetupFreezing::class.java)
    }

    @Test
    fun setupOffersMaterialAndDiameterAndRecommendsTheTime() {
        app.job.machine = R290_114INCH
        app.job.freezingBeginDate = Date()
        val screen = open(SetupFreezing::class.java).get()
        val next = screen.findViewById<Button>(R.id.btnNext)
        // Next stays disabled and half transparent until both a material and a diameter are
        // chosen.
        assertFalse(next.isEnabled)
        assertEquals(0.5f, next.alpha)

        touch(screen.findViewById(R.id.lblMaterial))
        assertEquals(listOf("Copper", "Steel"), items())
        choose(0)
        touch(screen.findViewById(R.id.lblDiameter))
        assertEquals(app.job.GetDiameters().map { it.NameForChooser() }, items())
        // The diameter is chosen by its label rather than by a fixed index, so the order of
        // GetDiameters does not matter.
        choose(items().indexOf("12mm 1/2\""))
        assertEquals("7 minutes", text(screen, R.id.lblDuration))
        assertTrue(next.isEnabled)

        // The machine label leads back to identification.
        touch(screen.findViewById(R.id.lblMachineDropDown))
        started(screen, IdentifyDevice::class.java)
        click(next)
        // The begin date set before the screen opened is cleared when the user moves on. The saved
        // job therefore carries no stale start.
        assertNull(Defaults.getLastJob(app).freezingBeginDate)
        assertEquals(PipeDiameter.mm12, Defaults.getLastJob(app).diameter)
        started(screen, CheckSetup::class.java)
    }

    @Test
    fun checklistNeedsAllSixBoxes() {
        val screen = open(CheckSetup::class.java).get()
        val boxes = listOf(R.id.chb1, R.id.chb2, R.id.chb3, R.id.chb4, R.id.chb5, R.id.chb6)
            .map { screen.findViewById<CheckBox>(it) }
        val next = screen.findViewById<Button>(R.id.btnNext)
        // With five of the six boxes checked, the button must still be disabled.
        boxes.dropLast(1).forEach { click(it) }
        assertFalse(next.isEnabled)
        click(boxes.last())
        assertTrue(next.isEnabled)
        click(next)
        started(screen, StopWatch::class.java)
    }

    @Test
    fun stopwatchCountsDownBeepsAndThenLetsTheUserGoOn() {
        setUpJob()
        // The beep resource is given a media info entry with a 100 ms duration, so Robolectric's
        // media player can prepare and play it.
        val beep = DataSource.toDataSource("android.resource://" + app.packageName + "/" + R.raw.beepbeep)
        ShadowMediaPlayer.addMediaInfo(beep, ShadowMediaPlayer.MediaInfo(100, 0))
        val screen = stopWatch().get()
        assertEquals(app.getString(R.string.first_disclaimer), message())
        assertTrue(text(screen, R.id.lblExtraInfo).startsWith(R290_114INCH.Name()))
        // 07:00 is the 420 s proposed for R290_114INCH with mm12.
        assertEquals("07:00", text(screen, R.id.lblDuration))
        val next = screen.findViewById<Button>(R.id.btnNext)
        assertEquals("Start", next.text.toString())

        click(next)
        assertEquals("Next", next.text.toString())
        assertFalse(next.isEnabled)
        // Showing the screen again (screen off and on) replaces the timer and cancels the old one.
        val first = screen.timer!!
        // Stopping and restarting the controller stands in for the screen going off and on.
        stopWatch!!.stop().restart()
        // A cancelled java.util.Timer throws IllegalStateException on schedule, which proves that
        // the first timer was cancelled.
        assertThrows(IllegalStateException::class.java) { first.schedule(timerTask {}, 0) }
        app.job.freezingBeginDate = ago(418)
        // 418 s into the 420 s run, 2 s remain. The check accepts 00:01 because a tick may land a
        // second later, and the alarm is already expected to be playing at this point.
        awaitTick { text(screen, R.id.lblStopwatch).startsWith("00:0") }
        assertTrue(text(screen, R.id.lblStopwatch) in listOf("00:02", "00:01"))
        assertTrue(screen.alarmSound!!.isPlaying)
        assertFalse(next.isEnabled)

        // At 421 s the run is past its 420 s, so the display must stop at 00:00 and enable Next.
        app.job.freezingBeginDate = ago(421)
        awaitTick { next.isEnabled }
        assertEquals("00:00", text(screen, R.id.lblStopwatch))
        assertTrue(next.isEnabled)
        click(next)
        started(screen, CheckFreezing::class.java)
    }

    @Test
    fun addedTimeTakesTheUserBackToTheStopwatchWithTheExtraDuration() {
        setUpJob().startFreezing()
        val screen = open(CheckFreezing::class.java).get()
        click(screen.findViewById(R.id.btnAddExtraTime))
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // 0 hours and 5 minutes becomes 300 extra seconds.
        picker.updateTime(0, 5)
        // TimePickerDialog is an AlertDialog, so the press helper can push its positive button.
        press(picker as android.app.AlertDialog, BUTTON_POSITIVE)
        assertEquals(300.0, app.job.extraFreezingTimeSeconds, 0.0)
        // The check screen finishes, and the reopened stopwatch then counts the 300 s of extra
        // time instead of the 420 s proposal.
        assertTrue(screen.isFinishing)

        val watch = stopWatch().get()
        assertEquals(app.getString(R.string.extra_freezing_duration), text(watch, R.id.lblRecommended))
        assertEquals("05:00", text(watch, R.id.lblDuration))
    }

    @Test
    fun frozenPipeIsDocumentedOnlyWithTheCamera() {
        setUpJob().startFreezing()
        val screen = open(CheckFreezing::class.java).get()
        click(screen.findViewById(R.id.btnFreezingOk))
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(screen).lastRequestedPermission.requestedPermissions)
        shadowOf(screen).clearNextStartedActivities()
        // A denial is fed straight into the screen's permission callback. It must produce the
        // camera message and start no activity.
        screen.onRequestPermissionsResult(52, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.app_needs_camera), message())
        assertNull(shadowOf(screen).nextStartedActivity)

        // Once the permission is granted, the same button skips the request and shows the remark.
        // Confirming the remark stamps the completion date.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click(screen.findViewById(R.id.btnFreezingOk))
        assertEquals(app.getString(R.string.remark_check_before_opening), message())
        press(latestDialog(), BUTTON_POSITIVE)
        assertNotNull(app.job.freezingCompletedDate)
        started(screen, DocumentFreezing::class.java)
    }

    @Test
    fun twoPicturesAreTakenADroppedOneIsRetakenThenTheResultOpens() {
        // Camera 0 is registered so that the screen has a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val screen = open(DocumentFreezing::class.java).get()
        val holder = shadowOf(screen.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        // The surface callbacks are fired by hand, creation first and then a 480×640 size, as a
        // real surface would report them.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        holder.emitSurfaceChanged(0, 480, 640)
        val button = screen.findViewById<Button>(R.id.btnTakePicture)
        val image1 = screen.findViewById<ImageView>(R.id.image1)
        val image2 = screen.findViewById<ImageView>(R.id.image2)

        // Pictures are delivered straight to the callback with jpeg() bytes, without a real
        // capture.
        screen.onPictureTaken(jpeg(), screen.camera)
        assertEquals("Take another picture", button.text.toString())
        screen.onPictureTaken(jpeg(), screen.camera)
        assertEquals("Next", button.text.toString())
        assertNotNull(image2.drawable)

        // Touching the first image drops that picture. One picture remains, the second slot is
        // emptied, and the button asks for another picture again.
        touch(image1)
        assertEquals(1, screen.images.size)
        assertNull((image2.drawable as BitmapDrawable).bitmap)
        assertEquals("Take another picture", button.text.toString())
        screen.onPictureTaken(jpeg(), screen.camera)

        click(button)
        assertEquals(app.getString(R.string.remark_position_clamps_high), message())
        // Confirming the clamp remark hands the pictures to app.globalImages and the job itself to
        // app.displayJob before the result opens.
        press(latestDialog(), BUTTON_POSITIVE)
        assertEquals(screen.images, app.globalImages)
        assertSame(app.job, app.displayJob)
        started(screen, ViewResult::class.java)
    }

    @Test
    fun resultShowsTheJobAndSaveStoresItForTheLibrary() {
        val job = app.job.apply {
            machine = R290_2INCH
            serialNumber = "1234560061"
            material = PipeMaterial.Fe
            diameter = PipeDiameter.G1
            calcParameters()
            freezingBeginDate = ago(1500)
            // The completion date is set 1500000 ms = 1500 s = 25 minutes after the start, which
            // matches the 25 minutes recommended for R290_2INCH on steel G1.
            freezingCompletedDate = Date(freezingBeginDate!!.time + 1_500_000)
        }
        app.displayJob = job
        app.globalImages = listOf(picture(), picture())
        val screen = open(ViewResult::class.java).get()
        assertNotNull(screen.findViewById<ImageView>(R.id.image2).drawable)
        assertNotEquals("", text(screen, R.id.lblDate))
        assertEquals(R290_2INCH.Name(), text(screen, R.id.lblMachine))
        assertEquals("Serial number: 1234560061", text(screen, R.id.lblSerialNumber))
        assertEquals("Steel (Fe)", text(screen, R.id.lblMaterial))
        // The table name of the diameter is shown after an em space.
        assertEquals("\u2003G 1\"", text(screen, R.id.lblDiameter))
        assertEquals("25 minutes", text(screen, R.id.lblRecommendedFreezingTime))
        assertEquals("25 minutes", text(screen, R.id.lblActualFreezingTime))

        click(screen.findViewById(R.id.btnSave))
        assertTrue(File(app.filesDir, job.id + ".job").exists())
        for (image in listOf(job.image1, job.image2)) {
            // Each saved picture must start with the JPEG start-of-image marker, which shows that
            // the bitmaps were written as JPEG.
            assertTrue(File(app.filesDir, image).readBytes().take(2) == listOf(0xFF.toByte(), 0xD8.toByte()))
        }
        val back = started(screen, StartScreen::class.java)
        // The result leads back to an existing StartScreen with CLEAR_TOP. There the library
        // button is now visible because a job has been saved.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        val startScreen = start<StartScreen>(back)
        assertEquals(View.VISIBLE, startScreen.findViewById<View>(R.id.btnLibrary).visibility)
    }
}
