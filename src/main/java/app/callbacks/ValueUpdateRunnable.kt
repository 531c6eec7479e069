/*
 * Runnable that sets the main screen's current-position LiveData to a fixed value. setValue
 * requires the main thread, so it must run there.
 */
package app.callbacks

import com.brinelin.vidLight.ui.activity.MainActivity

class ValueUpdateRunnable(private val owner: MainActivity, private val value: Int) : Runnable {
    override fun run() {
        owner.viewModel.currentPositionLiveData.value = value
    }

}
