package store.televizia.site

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app against the stand-in site and prints its screen: mvn -q test -Dtest=Launch (not in the default run). */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun start() {
        Site.start()
        val a = Robolectric.setupActivity(MainActivity::class.java)
        until { column(a).childCount > 0 }
        println(a.title)
        views(column(a)).filterIsInstance<TextView>().forEach { println(it.text.ifEmpty { it.hint }) }
    }
}
