/*
 * Tests the library of saved jobs: grouping by day, the list screen, opening a job read-only,
 * zooming and sharing a picture, and deleting a job. The saved helper writes two pictures and the
 * job file through Defaults for a given day and hour. The other tests then read them back through
 * Defaults.getAllItemsGrouped or LibraryActivity's list, whose children alternate between day
 * headings and job rows.
 */
package com.zenritro.rofrost

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jsibbold.zoomage.ZoomageView
import com.zenritro.rofrost.models.MachineType
import com.zenritro.rofrost.models.PipeDiameter
import com.zenritro.rofrost.models.RofrostJob
import com.zenritro.rofrost.utils.Defaults
import com.zenritro.rofrost.views.LibraryActivity
import com.zenritro.rofrost.views.ViewResult
import com.zenritro.rofrost.views.ZoomableImageView
import org.joda.time.DateTime
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /** A job as ViewResult saves it: two JPEGs and the job file. */
    private fun saved(day: Int, hour: Int, machine: MachineType = MachineType.R290_2INCH) = RofrostJob().apply {
        this.machine = machine
        diameter = PipeDiameter.mm22
        // Only the day and the hour vary between jobs, so the grouping and the ordering depend on
        // them alone.
        freezingCompletedDate = DateTime(2026, 12, day, hour, 30).toDate()
        image1 = "$id-1.jpg"
        image2 = "$id-2.jpg"
        Defaults.saveImage(app, picture(), image1)
        Defaults.saveImage(app, picture(), image2)
        Defaults.saveJob(app, this, id)
    }

    private fun files(job: RofrostJob) = listOf(job.id + ".job", job.image1, job.image2).map { File(app.filesDir, it) }

    /**
     * Headings and job rows are both TextViews in a single list. With two days, for example,
     * indexes 0 and 2 are headings and indexes 1 and 3 are jobs.
     */
    private fun rows(library: LibraryActivity) = library.findViewById<LinearLayout>(R.id.libraryList).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    @Test
    fun jobsAreGroupedByDayNewestFirst() {
        val older = saved(15, 9)
        val morning = saved(16, 8)
        val evening = saved(16, 18)
        val groups = Defaults.getAllItemsGrouped(app)
        // Days come newest first, and within a day the later job comes first: evening at 18:30
        // before morning at 8:30.
        assertEquals(listOf(16, 15), groups.map { it.dateTime.dayOfMonth })
        assertEquals(listOf(listOf(evening.id, morning.id), listOf(older.id)), groups.map { g -> g.children.map { it.id } })
    }

    @Test
    fun libraryShowsTheJobsAndOpensOneReadOnly() {
        saved(15, 9, MachineType.OLD_114INCH)
        val job = saved(16, 10)
        val library = run<LibraryActivity>(Intent(app, LibraryActivity::class.java)).get()
        val rows = rows(library)
        // The list holds two days, each with one heading and one job row, which makes four views.
        // rows[1] is the job on day 16.
        assertEquals(4, rows.size)
        assertTrue(rows[1].text.contains(MachineType.R290_2INCH.NameShort()))
        assertTrue(rows[1].text.contains("22mm"))
        assertTrue(rows[3].text.contains(MachineType.OLD_114INCH.NameShort()))

        click(rows[1])
        val result = start<ViewResult>(started(library, ViewResult::class.java))
        assertEquals(job.id, result.displayJob.id)
        // A job opened from the library has no save button, so it cannot be saved a second time.
        assertEquals(android.view.View.GONE, result.findViewById<android.view.View>(R.id.btnSave).visibility)
        assertNotNull(result.findViewById<ImageView>(R.id.image1).drawable)
        touch(result.findViewById(R.id.image2))
        // Touching a picture passes only its file name on to the zoom screen.
        assertEquals(job.image2, started(result, ZoomableImageView::class.java).getStringExtra("imageName"))
    }

    @Test
    @Config(shadows = [ShadowImageDecoderWithLength::class])
    fun zoomedPictureIsSharedThroughTheFileProvider() {
        val job = saved(16, 10)
        val intent = Intent(app, ZoomableImageView::class.java).putExtra("imageName", job.image1)
        val zoom = start<ZoomableImageView>(intent)
        assertNotNull(zoom.findViewById<ZoomageView>(R.id.zoomageView).drawable)
        assertTrue(shadowOf(zoom).clickMenuItem(R.id.action_share))
        val chooser = shadowOf(zoom).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared stream must be a content Uri under the app's own authority and not a file
        // path.
        assertEquals(Uri.parse("content://com.zenritro.rofrost/files/" + job.image1), send.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun longPressDeletesAJobWithItsPictures() {
        val kept = saved(15, 9)
        val gone = saved(16, 10)
        val library = run<LibraryActivity>(Intent(app, LibraryActivity::class.java)).get()
        // This long-presses the newer job on day 16, which is the row just under the first
        // heading.
        rows(library)[1].performLongClick()
        assertEquals(listOf("Delete"), items())
        choose(0)
        // All three files of the deleted job are removed, while the other job's files stay, and
        // the list shrinks from four views to one heading and one row.
        assertTrue(files(gone).none { it.exists() })
        assertTrue(files(kept).all { it.exists() })
        assertEquals(2, rows(library).size)
    }
}
