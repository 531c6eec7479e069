/*
 * Click listener that runs the optional action, if one was given, and then dismisses the dialog.
 */
package app.media

import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog

class ActionConfirmListener(private val action: (() -> Unit)?, private val dialog: AlertDialog, context: Context?) : View.OnClickListener {
    override fun onClick(v: View?) {
        action?.invoke()
        dialog.dismiss()
    }
}
