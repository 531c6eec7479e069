/*
 * Rebinds the rv_frames list item at each received index. The value must be an Int, and if the
 * list has no adapter yet nothing happens.
 */
package app.callbacks

import androidx.recyclerview.widget.RecyclerView
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.MainActivity
import io.reactivex.functions.Consumer

class FrameAdapterNotifier<T>(private val activity: MainActivity) : Consumer<T> {
    override fun accept(t: T) {
        activity.findViewById<RecyclerView>(R.id.rv_frames).adapter?.notifyItemChanged(t as Int)
    }
}
