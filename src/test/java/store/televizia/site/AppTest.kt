/*
 * Drives MainActivity under Robolectric against the local HTTP server started by Site. The tests
 * check failure screens, channel paging and filtering, the gallery and its viewer, picture
 * loading, zoom gestures, form upload and language choice. The helper until keeps idling the main
 * looper, so results posted from the activity's worker threads are applied, and start also waits
 * for the first screen's title. Views are found by walking the window's tree. S.lang is global, so
 * each test resets it before running.
 */
package store.televizia.site

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import java.io.File
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Title of the first screen the server sends; start waits for it.
     */
    private val title = "Televizia: TV at home"

    @Before fun georgian() { S.lang = "ka" }

    /**
     * A screen or a failure adds children to the column, so this waits for either one.
     */
    private fun launch() = Robolectric.setupActivity(MainActivity::class.java).also { a -> until { column(a).childCount > 0 } }
    private fun start(): MainActivity { Site.start(); return launch().also { until { it.title == title } } }
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
    private fun button(a: Activity, t: String) = views(a).first { it is Button && it.text == t } as Button
    private fun edit(a: Activity, hint: String) = views(a).first { it is EditText && it.hint == hint } as EditText
    /**
     * Each event uses t as both its down time and event time, at y 250 and the given x.
     */
    private fun touch(v: View, t: Long, action: Int, x: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 250f, 0))
    /**
     * Down, then up 50 ms later at the same point; two such taps 150 ms apart make a double tap in
     * the zoom test.
     */
    private fun tap(v: View, t: Long) { touch(v, t, MotionEvent.ACTION_DOWN, 250f); touch(v, t + 50, MotionEvent.ACTION_UP, 250f) }

    @Test fun startShowsNoConnectionThenRetries() {
        // With the server stopped the connection is refused, so only the noconn message and a
        // retry button appear.
        Site.stop()
        val a = launch()
        assertEquals(listOf(S.t("noconn"), S.t("retry")), texts(column(a)))
        Site.start()
        button(a, S.t("retry")).performClick()
        until { a.title == title }
    }

    @Test fun httpErrorAndNonJsonBodyAreTold() {
        Site.start()
        val app = RuntimeEnvironment.getApplication()
        for ((page, key) in listOf("missing.json" to "screen_fail", "a.png" to "badresp")) {
            // Rewrites the manifest's site meta-data before each launch: missing.json gets a 404
            // and so screen_fail, while a.png returns a body that isn't JSON and so badresp.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString("site", Site.URL + page)
            assertEquals(listOf(S.t(key), S.t("retry")), texts(column(launch())))
        }
    }

    @Test fun channelsFilterCountAndPage() {
        val a = start()
        val count = views(a).first { it is TextView && it.text.endsWith(S.t("channels")) } as TextView
        val box = column(a).getChildAt(column(a).indexOfChild(count) + 1) as ViewGroup
        val more = button(a, S.t("show_more"))
        val search = edit(a, S.t("search_ch"))
        // The site lists 25 channels shown 20 at a time; one click adds the last 5 and hides the
        // button.
        assertEquals("25 არხი", count.text.toString())
        assertEquals(20, box.childCount)
        more.performClick()
        assertEquals(25, box.childCount)
        assertEquals(View.GONE, more.visibility)
        // SPORT matches "Sport 1" and "Sport 2", so the filter ignores case; a miss shows the
        // nothing row with the button hidden, and a blank query restores all 25 with paging reset
        // to 20.
        search.setText("SPORT")
        assertEquals(listOf("2 არხი", "Sport 1", "Sport 2"), listOf(count.text.toString()) + texts(box))
        search.setText("zzz")
        assertEquals(listOf("0 არხი", S.t("nothing")), listOf(count.text.toString()) + texts(box))
        assertEquals(View.GONE, more.visibility)
        search.setText(" ")
        assertEquals("25 არხი", count.text.toString())
        assertEquals(20, box.childCount)
        assertEquals(View.VISIBLE, more.visibility)
    }

    @Test fun galleryPagesAndViewerOpensPagesAndCloses() {
        val a = start()
        val pager = views(a).first { it is ViewPager } as ViewPager
        // The counter sits right after the pager in the column.
        val pos = column(a).getChildAt(column(a).indexOfChild(pager) + 1) as TextView
        pager.currentItem = 1
        assertEquals("2 / 3", pos.text.toString())
        // Pages are found by their tag, which the test expects to equal the resolved picture URL,
        // and the wait covers pages created after the page change.
        until { views(pager).any { it.tag == Site.URL + "b.png" } }
        views(pager).first { it.tag == Site.URL + "b.png" }.performClick()
        val d = ShadowDialog.getLatestDialog()
        val viewer = views(d.window!!.decorView).first { it is ViewPager } as ViewPager
        val count = views(d.window!!.decorView).first { it is TextView } as TextView
        assertEquals("2 / 3", count.text.toString())
        // Moving the viewer updates its own counter, here to 3 / 3.
        viewer.currentItem = 2
        assertEquals("3 / 3", count.text.toString())
        until { views(viewer).any { it.tag == Site.URL + "wide.png" } }
        tap(views(viewer).first { it.tag == Site.URL + "wide.png" }, SystemClock.uptimeMillis())
        // Advances the main looper's clock by one second, so work the tap posts with a delay can
        // run before the dialog check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(d.isShowing)
    }

    @Test fun imgFailsDownsizesAndCaches() {
        Site.start()
        val app = RuntimeEnvironment.getApplication()
        val iv = ImageView(app)
        var failed = 0
        // An empty URL fails at once without any waiting, while a 404 fails later from the
        // background.
        Img.load(iv, "") { failed++ }
        assertEquals(1, failed)
        Img.load(iv, Site.URL + "missing.png") { failed++ }
        until { failed == 2 }
        Img.load(iv, Site.URL + "wide.png")
        until { iv.drawable != null }
        val bmp = (iv.drawable as BitmapDrawable).bitmap
        // The decoded bitmap is expected to be 1500 px wide; a second load into a new view gets
        // the same Bitmap object at once, so results are reused by URL.
        assertEquals(1500, bmp.width)
        val again = ImageView(app)
        Img.load(again, Site.URL + "wide.png")
        assertSame(bmp, (again.drawable as BitmapDrawable).bitmap)
    }

    @Test fun zoomFitsDoubleTapsAndPansInside() {
        val z = ZoomImageView(RuntimeEnvironment.getApplication())
        // A 1000x500 picture in a 500x500 view fits at scale 0.5, making it 250 px tall and
        // centred with 125 px above.
        z.setImageBitmap(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888))
        z.layout(0, 0, 500, 500)
        val m = FloatArray(9)
        fun at(i: Int) = m.also { z.imageMatrix.getValues(it) }[i]
        assertEquals(0.5f, at(Matrix.MSCALE_X), 1e-4f)
        assertEquals(125f, at(Matrix.MTRANS_Y), 1e-4f)
        val t = SystemClock.uptimeMillis()
        // The double tap zooms to 1.25, so the picture becomes 1250 px wide.
        tap(z, t); tap(z, t + 150)
        assertEquals(1.25f, at(Matrix.MSCALE_X), 1e-4f)
        touch(z, t + 1000, MotionEvent.ACTION_DOWN, 250f)
        // Dragging right by 2000 px stops at translate 0, which keeps the picture's left edge at
        // the view's left.
        touch(z, t + 1010, MotionEvent.ACTION_MOVE, 2250f)
        assertEquals(0f, at(Matrix.MTRANS_X), 1e-4f)
        // Dragging far left stops at 500 - 1250 = -750, the right edge at the view's right; a
        // second double tap then returns to the fitted 0.5.
        touch(z, t + 1020, MotionEvent.ACTION_MOVE, -5000f)
        touch(z, t + 1030, MotionEvent.ACTION_UP, -5000f)
        assertEquals(-750f, at(Matrix.MTRANS_X), 1e-4f)
        tap(z, t + 2000); tap(z, t + 2150)
        assertEquals(0.5f, at(Matrix.MSCALE_X), 1e-4f)
    }

    @Test fun formSendsFieldsOptionAndFile() {
        val a = start()
        edit(a, "Phone").setText("555 12 34")
        val spinner = views(a).first { it is Spinner } as Spinner
        spinner.setSelection(1)
        until { spinner.selectedView != null }
        // The spinner's selected row uses the activity's text colour.
        assertEquals(a.TXT, (spinner.selectedView as TextView).currentTextColor)
        // The file holds 7 bytes, which the server reports back as the file's size.
        val file = File(a.cacheDir, "receipt.txt").apply { writeText("paid 20") }
        button(a, S.t("pick_file")).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertTrue(S.t("file_ok") in texts(column(a)))
        button(a, "Send").performClick()
        until { a.title == "Received" }
        // The server's reply lists the text fields and then the file, one per line; spinner index
        // 1 is Premium.
        assertEquals("phone: 555 12 34\nplan: Premium\nreceipt: receipt.txt (7 bytes)", texts(column(a))[0])
    }

    @Test fun formWithoutFileSendsNothing() {
        val a = start()
        button(a, "Send").performClick()
        assertEquals(S.t("no_file"), ShadowToast.getTextOfLatestToast())
        // Waits and idles so that any request would have had time to replace the screen.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(title, a.title)
    }

    @Test fun languageChoiceRedrawsAndIsKept() {
        val a = start()
        // Menu item 0 opens the chooser, and item 2 is English.
        shadowOf(a).clickMenuItem(0)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("Language" in texts(a.window.decorView))
        edit(a, "🔍 Search channels")
        button(a, "Show more")
        // Resetting S.lang is not enough, because the new activity reads the saved English choice
        // in onCreate.
        S.lang = "ka"
        edit(start(), "🔍 Search channels")
    }

    @Test fun textsFallBack() {
        // An unknown key comes back as itself, and an unknown language code still yields a text
        // for an existing key.
        assertEquals("no_such_key", S.t("no_such_key"))
        S.lang = "de"
        assertEquals("ენა", S.t("lang_title"))
    }
}
