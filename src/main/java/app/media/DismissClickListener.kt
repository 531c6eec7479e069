/*
 * Click listener whose click dismisses the given dialog and does nothing else.
 */
package app.media

import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog

class DismissClickListener(action: (() -> Unit)?, private val dialog: AlertDialog, context: Context?) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
