/*
 * Click listener that launches GetVipActivity with the source label "unlock dialog" and then
 * dismisses the dialog.
 */
package app.media

import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.brinelin.vidLight.ui.activity.GetVipActivity

class UnlockVipClickListener(action: (() -> Unit)?, private val dialog: AlertDialog, private val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The label passed here tells GetVipActivity which screen the user came from.
        GetVipActivity.launch(context, "unlock dialog")
        dialog.dismiss()
    }
}
