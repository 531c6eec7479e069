/*
 * Rx Action that dismisses the given dialog when it runs, for example when a stream completes.
 */
package app.callbacks

import androidx.appcompat.app.AlertDialog
import io.reactivex.functions.Action

class DialogDismissAction(private val dialog: AlertDialog) : Action {
    override fun run() {
        dialog.dismiss()
    }
}
