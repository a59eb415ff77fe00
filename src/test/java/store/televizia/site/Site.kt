package store.televizia.site

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.net.Socket
import org.robolectric.Shadows.shadowOf

/** Runs the stand-in site (stubs/SiteServer.java) on the port that the manifest names. */
object Site {
    const val URL = "http://127.0.0.1:8080/"
    private var process: Process? = null

    fun start() {
        if (process != null) return
        process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SiteServer.java").inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        until { runCatching { Socket("127.0.0.1", 8080).close() }.isSuccess }
    }

    fun stop() {
        process?.apply { destroy(); waitFor() }
        process = null
    }
}

/** Runs the main looper until [ok] holds. */
fun until(ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (!ok()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf()

fun views(a: Activity) = views(a.window.decorView)

/** The column that MainActivity fills, once a screen or a failure is shown. */
fun column(a: Activity) = views(a).first { it is android.widget.LinearLayout && it.parent is android.widget.ScrollView } as ViewGroup
