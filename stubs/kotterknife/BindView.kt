/*
 * Stand-in for kotterknife's bindView, which no registry serves: a property that looks its view up
 * in the activity's layout by id.
 */
package kotterknife

import android.app.Activity
import android.view.View
import kotlin.properties.ReadOnlyProperty

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> = ReadOnlyProperty { activity, property ->
    activity.findViewById<V>(id) ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
}
