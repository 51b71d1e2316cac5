/*
 * Robolectric tests of a student's lesson screen and the two viewers it opens: PdfViewerActivity
 * for PDFs and receipts, and MaterialViewerActivity for other materials. Each test signs in,
 * launches an activity with intent extras and waits for a known text. Robolectric only records the
 * activities a screen starts, so the tests take each recorded intent and launch it by hand.
 * Materials open through the nth "Abrir material" button, and index 0 is the PDF. Offline cases
 * switch the stub server off and then check stored files, the stub's request counts, toasts and
 * the operations queued in CacheStore.
 */
package com.caltanix.aula

import android.app.Activity
import android.content.Intent
import android.graphics.pdf.PdfRenderer
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** Lesson, PDF viewer and material viewer, on lesson 1 of the seed (PDF, image, text, video and link materials). */
class StudentLessonTest : ScreenHarness() {
    /**
     * Signs in as STUDENT and opens the lesson with [id]. The "complete" button appears only once
     * the lesson has loaded, so callers can read its texts straight away.
     */
    private fun lesson(id: Int = 1): LessonActivity {
        signIn(STUDENT)
        return launch(LessonActivity::class.java, Intent().putExtra("lesson_id", id)).also { waitForText(it, "Marcar tema como completado") }
    }

    /** Clicks the [n]th view showing exactly [text]. */
    private fun clickNth(activity: Activity, text: String, n: Int) {
        // Walks the tree depth-first and keeps only views whose whole text equals [text], in
        // layout order, so n counts from the top. "Abrir" therefore never matches "Abrir
        // material".
        fun all(view: View): List<View> = when {
            view is TextView && view.text.toString() == text -> listOf(view)
            view is ViewGroup -> (0 until view.childCount).flatMap { all(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Fails with an index error if there are fewer than n+1 matches. The main looper is not
        // idled after the click, so callers wait for its effects themselves, as toast does.
        all(activity.window.decorView)[n].performClick()
    }

    /** Waits for the screen that [from] starts next (a download may come first) and checks its class. */
    private fun started(from: Activity, type: Class<*>): Intent {
        // The peek leaves the intent in place, so the check can repeat on every poll.
        // nextStartedActivity then removes it, so a later call sees the intent started after it.
        waitFor("a started ${type.simpleName}") { shadowOf(from).peekNextStartedActivity()?.component?.className == type.name }
        return shadowOf(from).nextStartedActivity
    }

    private fun openMaterial(lesson: LessonActivity, n: Int): Intent {
        clickNth(lesson, "Abrir material", n)
        // In lesson 1, material 0 is the PDF. Materials 1 to 3 (image, text, video) go to
        // MaterialViewerActivity, as the image, text and video test reads them.
        val type = if (n == 0) PdfViewerActivity::class.java else MaterialViewerActivity::class.java
        return started(lesson, type)
    }

    /**
     * Polls only the most recent toast's text until it equals [text].
     */
    private fun toast(text: String) = waitFor("toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun lessonShowsItsContentAndOpensMaterialsActivitiesAndPractice() {
        val lesson = lesson()
        assertTrue(texts(lesson).containsAll(listOf("La empresa y su organización", "Elementos de la empresa, departamentos y organigrama.",
            "25 min. aprox.", "Guía del tema", "Organigrama de una empresa")))
        assertTrue(shows(lesson, "Una empresa organiza personas y medios"))
        // The lesson body's markup is rendered, so no raw tag text reaches the screen.
        assertFalse(shows(lesson, "<b>"))

        val pdf = openMaterial(lesson, 0).getStringExtra("pdf_file_path")!!
        // Opening the PDF stores it under filesDir/offline/materials/1/, and the viewer receives
        // that local path rather than a URL. The path is also the failure message.
        assertTrue(pdf, pdf.startsWith(File(context.filesDir, "offline/materials/1/").path))
        assertEquals(1, stub.requestCount("/api/v1/material/file"))
        // With no answer from the server the stored copy still opens, and one never stored does not.
        stub.setOffline(true)
        assertEquals(pdf, openMaterial(lesson, 0).getStringExtra("pdf_file_path"))
        // The count stays at 1, which shows the second open used the stored file and made no new
        // download.
        assertEquals(1, stub.requestCount("/api/v1/material/file"))
        // Material 1 was never opened online, so nothing was stored for it. Offline it yields only
        // this toast and starts no screen.
        clickNth(lesson, "Abrir material", 1)
        toast("Este material todavía no está guardado en el dispositivo.")
        stub.setOffline(false)

        // Exact matching hits the assessment's "Abrir" button and skips the "Abrir material"
        // buttons. The assessment started has id 1.
        click(lesson, "Abrir", exact = true)
        assertEquals(1, started(lesson, AssessmentActivity::class.java).getIntExtra("assessment_id", 0))
        click(lesson, "Test de entrenamiento")
        assertEquals(1, started(lesson, PracticeActivity::class.java).getIntExtra("lesson_id", 0))
    }

    @Test
    fun markingCompleteSavesProgressOrQueuesItWithNoAnswer() {
        // Once lesson 3 is marked, program 1's course screen shows 100% for "1. El balance de
        // situación". The percentage is the text that follows the title in texts order.
        val lesson = lesson(3)
        click(lesson, "Marcar tema como completado")
        toast("Progreso actualizado.")
        val course = launch(CourseActivity::class.java, Intent().putExtra("program_id", 1))
        waitForText(course, "1. El balance de situación")
        texts(course).let { assertEquals("100% completado", it[it.indexOf("1. El balance de situación") + 1]) }

        // Lesson 2 has no practice enabled, so no practice button.
        val second = lesson(2)
        assertFalse(shows(second, "Test de entrenamiento"))
        // Both lesson screens are opened while the stub is online, so they have content to click
        // once it goes offline.
        val first = lesson(1)
        stub.setOffline(true)
        click(second, "Marcar tema como completado")
        toast("Guardado. Se sincronizará automáticamente.")
        // Exactly one operation is queued: the progress of lesson 2. It is stored as JSON text and
        // checked by substring.
        val queued = CacheStore(context).pendingOperations().single()
        assertTrue(queued, queued.contains("\"type\":\"progress\"") && queued.contains("\"lesson_id\":2"))

        // An expired session signs out and queues nothing.
        stub.reset()
        click(first, "Marcar tema como completado")
        waitFor("the sign-out") { !SessionStore(context).hasSession() }
        started(first, LoginActivity::class.java)
        // The count is still 1, so the rejected request from lesson 1 was not added to the queue.
        assertEquals(1, CacheStore(context).pendingOperations().size)
    }

    @Test
    fun pdfViewerShowsAReceiptAndAMaterialPageByPage() {
        signIn(STUDENT)
        val payments = launch(StudentPaymentsActivity::class.java)
        waitForText(payments, "REC-0001")
        click(payments, "REC-0001")
        // A receipt from the payments page has one page.
        waitForText(follow(payments, PdfViewerActivity::class.java), "Página 1 de 1")

        // The intent that opening lesson 1's PDF started is launched by hand. This PDF has two
        // pages.
        val pdf = launch(PdfViewerActivity::class.java, openMaterial(lesson(), 0))
        waitForText(pdf, "Página 1 de 2")
        val pages = pdf.findViewById<RecyclerView>(R.id.pages)
        // Scrolling only works once some pages are laid out as children.
        waitFor("the pages laid out") { pages.childCount > 0 }
        // Pages grow as they are drawn, so the list is scrolled to its end until the last one shows.
        waitFor("page 2 of 2") { pages.scrollBy(0, pages.computeVerticalScrollRange()); shows(pdf, "Página 2 de 2") }

        // Leaving while a page is still being drawn (under the renderer's lock, as the list draws
        // it) waits for that page instead of closing the document under it.
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, openMaterial(lesson(), 0)).setup()
        waitForText(viewer.get(), "Página 1 de 2")
        // Reads the activity's renderer field by reflection so the thread below can take the same
        // lock the viewer draws under.
        val renderer = PdfViewerActivity::class.java.getDeclaredField("renderer").apply { isAccessible = true }.get(viewer.get()) as PdfRenderer
        val drawing = CountDownLatch(1)
        // openPage is zero-based, so this holds the second page open under the renderer's monitor
        // for 300 ms. The latch makes sure the page is open before teardown begins.
        thread { synchronized(renderer) { renderer.openPage(1).use { drawing.countDown(); Thread.sleep(300) } } }
        drawing.await()
        // No assertion follows, so the test passes only if this teardown finishes without
        // throwing.
        viewer.pause().stop().destroy()
    }

    @Test
    fun pdfViewerRefusesOtherHostsKeepsReceiptsAndRetriesAMissingFile() {
        signIn(STUDENT)
        fun viewer(extra: String, value: String) = launch(PdfViewerActivity::class.java, Intent().putExtra(extra, value))
        // A URL on another host is refused before any request, as the zero count shows.
        waitForText(viewer("pdf_url", "https://otro.example/api/v1/receipt?id=1"), "El documento no pertenece a CALTANIX.")
        assertEquals(0, stub.requestCount("/api/v1/receipt"))
        val receipt = BuildConfig.API_BASE_URL + "/api/v1/receipt?id=1"
        waitForText(viewer("pdf_url", receipt), "Página 1 de 1")
        stub.setOffline(true)
        // Offline, the same receipt opens again from a stored copy. Over both opens only one
        // receipt request was made.
        waitForText(viewer("pdf_url", receipt), "Página 1 de 1")
        assertEquals(1, stub.requestCount("/api/v1/receipt"))
        stub.setOffline(false)
        // A receipt id the server does not know shows the not-available message.
        waitForText(viewer("pdf_url", BuildConfig.API_BASE_URL + "/api/v1/receipt?id=99"), "Documento no disponible.")

        val file = File(context.filesDir, "offline/materials/1/guia")
        // A local path with no file behind it shows the same message, and "Reintentar" reads the
        // path again.
        val missing = viewer("pdf_file_path", file.path)
        waitForText(missing, "Documento no disponible.")
        file.parentFile!!.mkdirs()
        // Writes a small file with a PDF header that declares three page objects. After the retry,
        // the viewer reports three pages for it.
        file.writeText("%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n2 0 obj << /Type /Page >> endobj\n3 0 obj << /Type /Page >> endobj\n")
        click(missing, "Reintentar")
        waitForText(missing, "Página 1 de 3")
    }

    @Test
    fun imageTextAndVideoMaterialsShowInTheirViews() {
        val lesson = lesson()
        val image = launch(MaterialViewerActivity::class.java, openMaterial(lesson, 1))
        // The image view must be visible and must hold a decoded drawable.
        assertTrue(image.findViewById<ImageView>(R.id.image).let { it.visibility == View.VISIBLE && it.drawable != null })
        val text = launch(MaterialViewerActivity::class.java, openMaterial(lesson, 2))
        assertTrue(text.findViewById<View>(R.id.textScroll).visibility == View.VISIBLE && shows(text, "Organigrama: gráfico que muestra"))
        val video = launch(MaterialViewerActivity::class.java, openMaterial(lesson, 3))
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.video).visibility)
        // The video plays in its own view, so the fallback stays hidden.
        assertEquals(View.GONE, video.findViewById<View>(R.id.fallback).visibility)
    }

    @Test
    fun otherKindsFallBackAndOpenOutsideWithoutCrashing() {
        // Builds the viewer straight from a file path, MIME type and title, with no server
        // involved.
        fun viewer(file: File, mime: String) = launch(MaterialViewerActivity::class.java,
            Intent().putExtra("material_file", file.path).putExtra("material_mime", mime).putExtra("material_title", file.name))
        fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        // The file is written under filesDir so that the viewer can offer a content URI for it.
        val zip = File(context.filesDir, "offline/materials/9/datos.zip").apply { parentFile!!.mkdirs(); writeText("PK") }
        val other = viewer(zip, "application/zip")
        assertTrue(shown(other, R.id.fallback) && shown(other, R.id.openExternal))
        click(other, "Abrir con otra aplicación")
        val out = shadowOf(other).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        // The outgoing intent carries a FileProvider content URI whose path mirrors the file's
        // place under filesDir. It also grants the receiving app read permission.
        assertEquals("content://com.caltanix.aula.fileprovider/offline/materials/9/datos.zip", out.dataString)
        assertEquals("application/zip", out.type)
        assertTrue(out.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // With checkActivities(true), Robolectric resolves each started intent and throws
        // ActivityNotFoundException when nothing handles it. The viewer answers with the toast
        // checked below.
        shadowOf(other.application).checkActivities(true)
        click(other, "Abrir con otra aplicación")
        assertEquals("No hay ninguna aplicación para abrir este archivo.", ShadowToast.getTextOfLatestToast())

        // A picture that does not decode can still go outside; a file that is gone cannot.
        val broken = viewer(File(zip.parentFile, "roto.png").apply { writeText("no") }, "image/png")
        assertTrue(shown(broken, R.id.fallback) && shown(broken, R.id.openExternal) && !shown(broken, R.id.image))
        // nada.txt is never written, so the viewer gets a path to a missing file.
        val gone = viewer(File(zip.parentFile, "nada.txt"), "text/plain")
        assertTrue(shown(gone, R.id.fallback) && !shown(gone, R.id.openExternal) && !shown(gone, R.id.textScroll))
    }
}
