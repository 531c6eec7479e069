/*
 * Adapts a `RecordTask` to Runnable by running one `recordFrame` step, which then reposts itself.
 */
package app.render.task

class RecordTaskRunner(private val task: RecordTask) : Runnable {
    override fun run() {
        task.recordFrame()
    }
}
