/*
 * Tests the start screen and its legal gate. The gate shows the disclaimer first and then the data
 * protection declaration, whose acceptance is stored in accepted_checksum.default. The tests also
 * cover the legal texts that LegalHelper looks up in files, the download that refreshes those
 * texts, and the Start and Library buttons that open only after the declaration is accepted.
 * accept() records the same combination of declaration text and version name that legalAccepted
 * compares against, so changing either makes the acceptance lapse.
 */
package com.zenritro.rofrost

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import com.sun.net.httpserver.HttpServer
import com.zenritro.rofrost.models.MachineType
import com.zenritro.rofrost.models.RofrostJob
import com.zenritro.rofrost.utils.Defaults
import com.zenritro.rofrost.utils.DownloadFileFromURL
import com.zenritro.rofrost.views.IdentifyDevice
import com.zenritro.rofrost.views.LibraryActivity
import com.zenritro.rofrost.views.SetupFreezing
import com.zenritro.rofrost.views.StartScreen
import io.sentry.Sentry
import kotlinx.android.synthetic.main.activity_start_screen.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.LegalHelper
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    /**
     * The file is read only through its existence, which shows whether acceptance was ever stored.
     */
    private val acceptedFile get() = File(app.filesDir, "accepted_checksum.default")

    private fun accept() = Defaults.setLastAccepted(app, LegalHelper.getDsgvo(app) + LegalHelper.getVersionName(app))

    @Test
    fun startShowsDisclaimerThenDeclarationUntilAccepted() {
        // The last job saved before launch becomes the app's current job when the start screen
        // opens.
        Defaults.saveLastJob(app, RofrostJob().apply { machine = MachineType.OLD_2INCH })
        val screen = launch<StartScreen>()
        assertNotNull(Sentry.getStoredClient())
        assertEquals(MachineType.OLD_2INCH, app.job.machine)
        // The library button stays invisible while no job has been saved.
        assertEquals(View.INVISIBLE, screen.btnLibrary.visibility)
        assertEquals(app.getString(R.string.first_disclaimer), message())
        press(latestDialog(), BUTTON_POSITIVE)
        assertTrue(message().contains("ROFROST keeps all data"))
        // Declining the declaration stores nothing, so the next launch asks again.
        press(latestDialog(), BUTTON_NEGATIVE)
        assertFalse(acceptedFile.exists())

        launch<StartScreen>()
        press(latestDialog(), BUTTON_POSITIVE)
        press(latestDialog(), BUTTON_POSITIVE)
        assertTrue(LegalHelper.legalAccepted(app))

        // With a saved job and a stored acceptance, only the disclaimer appears. After it is
        // confirmed no new dialog follows, and the library button is visible.
        Defaults.saveJob(app, RofrostJob(), "saved")
        val again = launch<StartScreen>()
        val disclaimer = latestDialog()
        press(disclaimer, BUTTON_POSITIVE)
        assertSame(disclaimer, latestDialog())
        assertEquals(View.VISIBLE, again.btnLibrary.visibility)
    }

    @Test
    fun infoButtonShowsDeclarationWithOkOnlyAndImprint() {
        val screen = launch<StartScreen>()
        touch(screen.infoButton)
        assertEquals(listOf("Data protection declaration", "Imprint"), items())
        choose(0)
        val declaration = message()
        assertTrue(declaration.contains("ROFROST keeps all data") && declaration.contains("the camera"))
        // Every placeholder in the declaration must have been filled in before it is shown.
        assertFalse(declaration.contains("%"))
        // Opened from the info button, the declaration is for reading only: it has no decline
        // button, and pressing OK does not store acceptance.
        assertEquals(View.GONE, latestDialog().getButton(BUTTON_NEGATIVE).visibility)
        press(latestDialog(), BUTTON_POSITIVE)
        assertFalse(acceptedFile.exists())

        touch(screen.infoButton)
        choose(1)
        assertTrue(message().startsWith("Imprint"))
    }

    @Test
    fun legalTextsComeFromDownloadThenOwnLanguageThenEnglish() {
        val locale = Locale.getDefault()
        // The default locale is changed to German, and the finally block restores it so that other
        // tests keep their language.
        Locale.setDefault(Locale.GERMAN)
        try {
            // With no German file present, the lookup falls back to the English text, and getHtml
            // leaves %appname% unreplaced.
            assertTrue(LegalHelper.getHtml(app, "dsgvo_").contains("%appname% keeps"))
            File(app.filesDir, "dsgvo_de.html").writeText("<p>%appname%: %items%</p>")
            File(app.filesDir, "items_de.html").writeText("Kamera")
            // Files in filesDir win over the bundled ones. getDsgvo replaces %appname% and
            // %items%, and the expected result includes a newline after each file's text.
            assertEquals("<p>ROFROST: Kamera\n</p>\n", LegalHelper.getDsgvo(app))
        } finally {
            Locale.setDefault(locale)
        }
        // An unknown prefix with no file in any language yields the fixed fallback text.
        assertEquals("Generic text because of fail", LegalHelper.getHtml(app, "missing_"))
    }

    @Test
    fun acceptanceLapsesWhenTextOrVersionChanges() {
        accept()
        assertTrue(LegalHelper.legalAccepted(app))
        // A changed items file changes the declaration text, so the earlier acceptance no longer
        // matches.
        File(app.filesDir, "items_en.html").writeText("<ul><li>location</li></ul>")
        assertFalse(LegalHelper.legalAccepted(app))
        accept()
        // A new version name makes acceptance lapse too, even for the same text.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.0"
        assertFalse(LegalHelper.legalAccepted(app))
    }

    @Test
    fun downloadReplacesTheFileOnlyWhenComplete() {
        // Port 0 binds the loopback server to any free port, which the test reads back for the
        // base URL.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/dsgvo_en.html") { exchange ->
            exchange.sendResponseHeaders(200, 10)
            exchange.responseBody.use { it.write("<p>new</p>".toByteArray()) }
        }
        server.createContext("/cut.html") { exchange ->
            exchange.sendResponseHeaders(200, 100)
            exchange.responseBody.write("<p>cu".toByteArray())
            exchange.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:" + server.address.port + "/"
            val file = File(app.filesDir, "dsgvo_en.html")
            val tmp = File(app.filesDir, "dsgvo_en.html_temp")
            file.writeText("<p>old</p>")
            // missing.html has no handler, so the server answers with an error status. Both
            // failures must keep the old file and remove the temporary one.
            for (failing in listOf("missing.html", "cut.html")) {
                // get() blocks until doInBackground has returned its result.
                assertFalse(DownloadFileFromURL(URL(base + failing), file, tmp).execute().get())
                assertEquals("<p>old</p>", file.readText())
                assertFalse(tmp.exists())
            }
            assertTrue(DownloadFileFromURL(URL(base + "dsgvo_en.html"), file, tmp).execute().get())
            assertEquals("<p>new</p>", file.readText())
            assertFalse(tmp.exists())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun startAndLibraryRunOnlyBehindTheAcceptedDeclaration() {
        val screen = launch<StartScreen>()
        press(latestDialog(), BUTTON_POSITIVE)
        // Here the declaration is declined, so Start must ask again, this time with a decline
        // button.
        press(latestDialog(), BUTTON_NEGATIVE)
        click(screen.btnStart)
        assertEquals(app.getString(R.string.decline), latestDialog().getButton(BUTTON_NEGATIVE).text)
        // Declining again leaves the user on the start screen with nothing started.
        press(latestDialog(), BUTTON_NEGATIVE)
        assertNull(shadowOf(screen).nextStartedActivity)

        click(screen.btnStart)
        press(latestDialog(), BUTTON_POSITIVE)
        // With no machine chosen yet, Start goes to identification. Once a machine is set on the
        // job, it goes straight to the setup screen.
        started(screen, IdentifyDevice::class.java)
        app.job.machine = MachineType.R290_2INCH
        click(screen.btnStart)
        started(screen, SetupFreezing::class.java)
        click(screen.btnLibrary)
        started(screen, LibraryActivity::class.java)
    }
}
