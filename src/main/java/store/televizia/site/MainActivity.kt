/*
 * Fetches JSON screens over HTTP and renders each one as a vertical column of views built in code
 * inside a ScrollView. onCreate restores the saved language and reads the start URL from the
 * manifest's "site" meta-data. It then calls load, which runs the request on a worker thread and
 * hands either the parsed JSONObject or a message key back to the UI thread. put clears the
 * column, draws, and keeps the draw lambda, so a language change can replay it without fetching
 * again. show builds the text, gallery, channels and form parts from the keys present, and a
 * form's submit calls load again with a multipart POST body.
 */
package store.televizia.site

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The app's one screen: shows the site's screens (JSON) as a scrolling column built in code. */
class MainActivity : Activity() {
    /** Text colour of the views made here, dark on the light theme. */
    val TXT = Color.rgb(33, 33, 33)
    /**
     * Column that put clears and refills; screen parts and failure messages are added here.
     */
    private lateinit var root: LinearLayout
    /** Draws what is shown now, so a new language can draw it again. */
    private var draw: () -> Unit = {}
    /** Takes the file that the picker returns. */
    private var picked: ((Uri) -> Unit)? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Without a saved choice, the current S.lang is kept as the default.
        S.lang = getPreferences(MODE_PRIVATE).getString("lang", S.lang)!!
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        setContentView(ScrollView(this).apply { addView(root) })
        // The start URL comes from the manifest meta-data key "site"; the tests rewrite it to
        // point the first load at other paths.
        load(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData.getString("site")!!)
    }

    /** Fetches a screen off the main thread and shows it, or why it failed with a retry; a body makes it a POST. */
    private fun load(url: String, type: String? = null, body: (() -> ByteArray)? = null): Unit = Thread {
        // r ends up as either the parsed screen or a message key: "noconn" for I/O failures,
        // "screen_fail" for HTTP 400 and above, and "badresp" for a body that isn't a JSON object.
        val r: Any = try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 10000; c.readTimeout = 20000
            if (body != null) {
                // The body lambda runs here on the worker thread, so a form's file reads happen
                // off the UI thread, and a retry calls it again to rebuild the bytes.
                val bytes = body()
                c.doOutput = true; c.setRequestProperty("Content-Type", type)
                // Fixed-length mode sends the known size as Content-Length instead of chunking the
                // body.
                c.setFixedLengthStreamingMode(bytes.size); c.outputStream.use { it.write(bytes) }
            }
            // This is checked before inputStream is read, because reading it throws for error
            // codes; a 404 therefore becomes screen_fail, not noconn.
            if (c.responseCode >= 400) "screen_fail"
            else try { JSONObject(c.inputStream.use { String(it.readBytes()) }) } catch (e: JSONException) { "badresp" }
        } catch (e: IOException) { "noconn" }
        // Views may only be touched on the UI thread, so the result is handed back through
        // runOnUiThread.
        runOnUiThread {
            // Retry reuses the same url, type and body lambda, so a failed form POST is resent
            // with the values captured at submit time.
            if (r is JSONObject) put { show(r, url) }
            else put { root.addView(tv(S.t(r as String))); root.addView(button(S.t("retry")) { load(url, type, body) }) }
        }
    }.start()

    /**
     * draw is stored before drawing, so a later language change replays exactly this screen, a
     * failure message included, from the kept JSON without a new request.
     */
    private fun put(d: () -> Unit) { draw = d; root.removeAllViews(); d() }

    private fun tv(t: String) = TextView(this).apply { text = t; setTextColor(TXT) }

    private fun button(t: String, click: () -> Unit) = Button(this).apply { text = t; setOnClickListener { click() } }

    /**
     * Every part is optional; they stack in a fixed order (text, gallery, channels, form), and the
     * title goes to the activity rather than the column.
     */
    private fun show(s: JSONObject, url: String) {
        if (s.has("title")) title = s.getString("title")
        if (s.has("text")) root.addView(tv(s.getString("text")))
        s.optJSONArray("gallery")?.let { gallery(it, url) }
        s.optJSONArray("channels")?.let { channels(it) }
        s.optJSONObject("form")?.let { form(it, url) }
    }

    private fun gallery(a: JSONArray, url: String) {
        val urls = List(a.length()) { URL(URL(url), a.getString(it)).toString() }
        val pos = tv("1 / ${urls.size}")
        root.addView(ViewPager(this).apply {
            // A tap on a page opens the viewer at that page's index.
            adapter = Pages(urls, false) { viewer(urls, it) }
            // The counter is 1-based: page index 1 of three pictures shows "2 / 3".
            addOnPageChangeListener(GalleryPageListener { pos.text = "${it + 1} / ${urls.size}" })
        }, LinearLayout.LayoutParams(-1, 600))
        root.addView(pos)
    }

    /** Full-screen viewer of the pictures from [i] on; a tap closes it. */
    private fun viewer(urls: List<String>, i: Int) {
        val d = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val cnt = TextView(this).apply { setTextColor(Color.WHITE); text = "${i + 1} / ${urls.size}" }
        d.setContentView(FrameLayout(this).apply {
            addView(ViewPager(this@MainActivity).apply {
                // In the viewer, a tap on any page only closes the dialog; the index is ignored.
                adapter = Pages(urls, true) { d.dismiss() }
                // Set after the adapter, so the pages it selects among already exist.
                currentItem = i
                addOnPageChangeListener(ViewerPageListener(cnt, urls))
            })
            addView(cnt)
        })
        d.show()
    }

    /** Picture pages, zoomable in the viewer; a tap on page i calls tap(i), a failed picture leaves a grey page. */
    private inner class Pages(val urls: List<String>, val zoom: Boolean, val tap: (Int) -> Unit) : PagerAdapter() {
        override fun getCount() = urls.size
        /**
         * instantiateItem returns the view itself as the page key, so an identity comparison is
         * enough.
         */
        override fun isViewFromObject(v: View, o: Any) = v === o
        override fun destroyItem(c: ViewGroup, i: Int, o: Any) = c.removeView(o as View)
        override fun instantiateItem(c: ViewGroup, i: Int): Any {
            val iv = if (zoom) ZoomImageView(this@MainActivity).apply { onTap = { tap(i) } }
            else ImageView(this@MainActivity).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setOnClickListener { tap(i) } }
            // A failed picture keeps its page with a grey background, so page indexes stay aligned
            // with urls.
            Img.load(iv, urls[i]) { iv.setBackgroundColor(Color.GRAY) }
            c.addView(iv)
            return iv
        }
    }

    private fun channels(a: JSONArray) {
        // all keeps the full list; listRef holds the list currently shown, and shownRef counts the
        // rows already added to box.
        val all = ArrayList(List(a.length()) { a.getJSONObject(it) })
        val listRef = Ref.ObjectRef<List<JSONObject>>().apply { element = all }
        val shownRef = Ref.IntRef()
        val countTv = tv("")
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val more = Button(this)
        root.addView(EditText(this).apply {
            hint = S.t("search_ch"); setTextColor(TXT)
            // The watcher gets the same refs, views and page size of 20 as the first build below.
            addTextChangedListener(ChannelFilterWatcher(listRef, all, box, shownRef, countTv, this@MainActivity, 20, more))
        })
        root.addView(countTv); root.addView(box); root.addView(more)
        // The first build shows up to 20 rows of the unfiltered list.
        addChannelsRebuild(box, shownRef, countTv, listRef, this, 20, more)
    }

    private fun form(f: JSONObject, url: String) {
        val fields = f.getJSONArray("fields")
        // Each field keeps a getter rather than a value, so the text or choice is read only when
        // the submit button is pressed.
        val values = ArrayList<Pair<String, () -> String>>()
        val fileFields = ArrayList<String>()
        // Keyed by field name: picking again for the same field replaces the earlier file, and
        // LinkedHashMap keeps the order of first picks for the upload.
        val files = LinkedHashMap<String, UploadFile>()
        for (i in 0 until fields.length()) {
            val o = fields.getJSONObject(i)
            val name = o.getString("name")
            // A missing or unknown type falls back to a text box.
            when (o.optString("type")) {
                "select" -> {
                    val a = o.getJSONArray("options")
                    val sp = Spinner(this).apply { adapter = FormSpinnerAdapter(this@MainActivity, ArrayList(List(a.length()) { a.getString(it) })) }
                    root.addView(tv(o.optString("label"))); root.addView(sp)
                    values.add(name to { sp.selectedItem as String })
                }
                "file" -> {
                    val line = tv(S.t("no_file"))
                    root.addView(tv(o.optString("label")))
                    root.addView(button(S.t("pick_file")) {
                        // Only one handler waits at a time: the most recently tapped pick button's
                        // lambda, bound to its own field name, receives the next picker result.
                        picked = { files[name] = UploadFile(name, it); line.text = S.t("file_ok") }
                        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                        // onActivityResult hands any OK result that carries a data URI to picked,
                        // whatever the request code.
                        startActivityForResult(Intent.createChooser(pick, S.t("pick_receipt")), 1)
                    })
                    root.addView(line)
                    fileFields.add(name)
                }
                else -> {
                    val e = EditText(this).apply { hint = o.optString("label"); setTextColor(TXT) }
                    root.addView(e)
                    values.add(name to { e.text.toString() })
                }
            }
        }
        root.addView(button(f.optString("submit")) {
            // Every file field needs a pick before sending; otherwise only a toast appears and no
            // request is made.
            if (!files.keys.containsAll(fileFields)) Toast.makeText(this, S.t("no_file"), Toast.LENGTH_SHORT).show()
            else {
                // Field values are read now, on the UI thread, before the worker thread starts.
                val v = values.map { (n, get) -> n to get() }
                // A time-based boundary such as tvz123456789 marks where parts end, and the same
                // value is named in the Content-Type so the receiver can split the body.
                val b = "tvz" + System.nanoTime()
                load(URL(URL(url), f.getString("action")).toString(), "multipart/form-data; boundary=$b") {
                    val out = ByteArrayOutputStream()
                    fun part(n: String, file: String?, data: ByteArray) {
                        // Each part is written as --boundary CRLF, a Content-Disposition header
                        // with the name (plus filename for files), a blank line, the raw bytes,
                        // then CRLF.
                        out.write("--$b\r\nContent-Disposition: form-data; name=\"$n\"${file?.let { "; filename=\"$it\"" } ?: ""}\r\n\r\n".toByteArray())
                        out.write(data); out.write("\r\n".toByteArray())
                    }
                    // Text fields go first and files after them, so the reply lists them in that
                    // order.
                    v.forEach { (n, s) -> part(n, null, s.toByteArray()) }
                    files.values.forEach { part(it.field, fileName(it.uri), contentResolver.openInputStream(it.uri)!!.use { s -> s.readBytes() }) }
                    // The closing delimiter adds "--" after the boundary.
                    out.write("--$b--\r\n".toByteArray())
                    out.toByteArray()
                }
            }
        })
    }

    private fun fileName(u: Uri) = contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: u.lastPathSegment

    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        // A cancelled pick, or a result without a URI, leaves the field unchanged.
        if (res == RESULT_OK) data?.data?.let { picked?.invoke(it) }
    }

    override fun onCreateOptionsMenu(m: Menu): Boolean {
        // A single always-visible item; selecting it opens the language chooser.
        m.add(S.t("lang_title")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Indexes match the labels below, so choice w picks codes[w].
        val codes = arrayOf("ka", "ru", "en")
        AlertDialog.Builder(this).setTitle(S.t("lang_title")).setItems(arrayOf("ქართული", "Русский", "English")) { _, w ->
            S.lang = codes[w]
            // Saved so the next onCreate restores it; invalidateOptionsMenu refreshes the item's
            // title, and put(draw) redraws the current screen in the new language.
            getPreferences(MODE_PRIVATE).edit().putString("lang", S.lang).apply()
            invalidateOptionsMenu(); put(draw)
        }.show()
        return true
    }

    companion object {
        /** Shows the first page of listRef.element in box, the count, and "show more" while rows stay hidden. */
        fun addChannelsRebuild(box: LinearLayout, shownRef: Ref.IntRef, countTv: TextView, listRef: Ref.ObjectRef<List<JSONObject>>,
                               activity: MainActivity, page: Int, more: Button) {
            // Resetting the shown count makes paging start over for the current list.
            box.removeAllViews(); shownRef.element = 0
            countTv.text = "${listRef.element.size} " + S.t("channels")
            if (listRef.element.isEmpty()) box.addView(activity.tv(S.t("nothing")))
            more.text = S.t("show_more")
            // Rebinding on each rebuild makes "show more" page through the current list: with 25
            // rows and a page of 20, the first call shows 20 and one click shows the last 5.
            more.setOnClickListener { addPage(box, shownRef, listRef.element, activity, page, more) }
            addPage(box, shownRef, listRef.element, activity, page, more)
        }

        private fun addPage(box: LinearLayout, shownRef: Ref.IntRef, list: List<JSONObject>, activity: MainActivity, page: Int, more: Button) {
            // end is clamped to the list size: shown 20, page 20 and size 25 give end 25 and rows
            // 20 to 24; the button hides once end reaches the size, an empty list included.
            val end = minOf(list.size, shownRef.element + page)
            for (i in shownRef.element until end) box.addView(activity.tv(list[i].optString("name")))
            shownRef.element = end
            more.visibility = if (end < list.size) View.VISIBLE else View.GONE
        }
    }
}
