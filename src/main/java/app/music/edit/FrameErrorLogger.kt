package app.music.edit

import android.util.Log
import h.a.u.c_2

object FrameErrorLogger : c_2<Throwable> {
    override fun accept(t: Throwable) {
        // Only the message is logged; the stack trace is dropped.
        Log.e("FilterFragment", "loadVideoFrame: ${t.localizedMessage}")
    }
}
