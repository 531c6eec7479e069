/*
 * Handles the share dialog's confirm button by calling ShareActivity.openMarket and then closing
 * the dialog.
 */
package app.callbacks

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.brinelin.vidLight.ui.activity.ShareActivity

class ShareConfirmListener(
    private val activity: ShareActivity,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The market is opened first, and the dialog is dismissed only after that call returns.
        ShareActivity.openMarket(activity)
        dialog.dismiss()
    }
}
