/*
 * Click listener that dismisses the dialog it was built with, ignoring the clicked view.
 */
package app.media

import android.view.View
import androidx.appcompat.app.AlertDialog

class DismissDialogListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
