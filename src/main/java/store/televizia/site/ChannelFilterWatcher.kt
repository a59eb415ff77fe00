/*
 * Filters a channel list as the user types. After each edit, the trimmed, lowercased query selects
 * the entries of `all` whose "name" contains it. The result goes into the shared `listRef`, and
 * `MainActivity.addChannelsRebuild` then redraws using the same refs.
 */
package store.televizia.site

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class ChannelFilterWatcher(
    private val listRef: Ref.ObjectRef<List<JSONObject>>,
    private val all: ArrayList<JSONObject>,
    private val box: LinearLayout,
    private val shownRef: Ref.IntRef,
    private val countTv: TextView,
    private val activity: MainActivity,
    private val page: Int,
    private val more: Button
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(e: Editable?) {
        val q = e?.toString().orEmpty().trim().lowercase()
        // An empty query puts the `all` list itself back, not a filtered copy. Matching is a
        // case-insensitive substring test, so "bbc" matches "BBC One".
        listRef.element = if (q.isEmpty()) all else all.filter { it.optString("name").lowercase().contains(q) }
        MainActivity.addChannelsRebuild(box, shownRef, countTv, listRef, activity, page, more)
    }
}
