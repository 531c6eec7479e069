package app.callbacks

/**
 * Writes the given value into the activity view model's progress when run.
 */
class ValueUpdateRunnable(private val owner: ProgressListener, private val value: Int) : Runnable {
    override fun run() {
        owner.activity.viewModel.progress.value = value
    }

}
