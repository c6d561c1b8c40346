package app.dalsalia.usage

import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

/**
 * Lists the launchable apps with the group's saved ones checked; a tap toggles
 * an app. Done saves the checked packages and returns their number in the
 * "count" extra, Cancel returns without saving. Closes itself for an unknown group.
 */
class GroupPickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val group = GroupId.from(intent.getStringExtra(EXTRA_GROUP))
        if (group == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_picker)
        val store = LocalStore(this)
        // One row per app, even when it has several launcher entries.
        val apps = packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0,
        ).distinctBy { it.activityInfo.packageName }.sortedBy { it.loadLabel(packageManager).toString().lowercase() }
        // Saved apps that are no longer listed (uninstalled) drop out of the set.
        val checked = store.packages(group).filter { pkg -> apps.any { it.activityInfo.packageName == pkg } }.toMutableSet()

        findViewById<TextView>(R.id.picker_title).text = getString(R.string.picker_title, group.label)
        val adapter = object : ArrayAdapter<ResolveInfo>(this, R.layout.item_picker_app, apps) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = convertView ?: layoutInflater.inflate(R.layout.item_picker_app, parent, false)
                val app = apps[position]
                row.findViewById<ImageView>(R.id.picker_app_icon).setImageDrawable(app.loadIcon(packageManager))
                row.findViewById<TextView>(R.id.picker_app_label).text = app.loadLabel(packageManager)
                row.findViewById<CheckBox>(R.id.picker_app_check).isChecked = app.activityInfo.packageName in checked
                return row
            }
        }
        val list = findViewById<ListView>(R.id.picker_list)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val pkg = apps[position].activityInfo.packageName
            if (!checked.remove(pkg)) checked.add(pkg)
            adapter.notifyDataSetChanged()
        }

        findViewById<Button>(R.id.picker_cancel).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        findViewById<Button>(R.id.picker_done).setOnClickListener {
            store.writePackages(group, checked)
            setResult(RESULT_OK, Intent().putExtra(EXTRA_COUNT, checked.size))
            finish()
        }
    }

    private companion object {
        const val EXTRA_GROUP = "group"
        const val EXTRA_COUNT = "count"
    }
}
