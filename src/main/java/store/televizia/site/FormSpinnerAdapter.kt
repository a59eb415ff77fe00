/*
 * Spinner adapter on the platform dropdown-item layout that recolors each closed-state view with
 * `activity.TXT`.
 */
package store.televizia.site

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class FormSpinnerAdapter(private val activity: MainActivity, list: ArrayList<String>) :
    ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, list) {
    /**
     * Only this view is recolored. Dropdown rows keep the layout's default color.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent) as TextView
        v.setTextColor(activity.TXT)
        return v
    }
}
