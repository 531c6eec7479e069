/*
 * Builds and shows two modal dialogs from inflated layouts: one offers try again or give up, the
 * other has a single continue button. Each method creates the AlertDialog before wiring its
 * buttons, because the private listeners hold that dialog in order to dismiss it. Neither dialog
 * closes on a back press or an outside tap. Both remove the window padding and background and
 * stretch to full width before showing. Each method returns the dialog it has already shown.
 */
package app.media

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brinelin.vidLight.R

object DialogUtil {

    private class TryAgainClickListener(private val dialog: AlertDialog, private val onTryAgain: (() -> Unit)?) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Dismisses first, so the retry callback runs after this dialog is dismissed; a null
            // callback just closes the dialog.
            dialog.dismiss()
            onTryAgain?.invoke() ?: Unit
        }
    }

    fun showTryAgainDialog(context: Context, onTryAgain: (() -> Unit)?): AlertDialog {
        val inflater = LayoutInflater.from(context)
        // Inflated with no parent, so the layout's root size comes from the window settings
        // applied below.
        val dialogView = inflater.inflate(R.layout.dialog_try_again, null)

        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .create()

        dialogView.findViewById<TextView>(R.id.tv_try_again).setOnClickListener(TryAgainClickListener(dialog, onTryAgain))

        dialogView.findViewById<TextView>(R.id.tv_give_up).setOnClickListener(GiveUpClickListener(dialog))

        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.window?.decorView?.setPadding(0, 0, 0, 0)
        dialog.window?.setBackgroundDrawableResource(R.color.transparent)
        // The attributes are read, widened and assigned back so that the window applies the new
        // width; all of this is skipped if the window is null.
        val layoutParams = dialog.window?.attributes
        layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window?.attributes = layoutParams
        // Shown only after the window settings are applied.
        dialog.show()

        return dialog
    }

    private class GiveUpClickListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }


    private class ContinueClickListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }

    fun showContinueDialog(context: Context): AlertDialog {
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_continue, null)

        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .create()
        dialogView.findViewById<TextView>(R.id.tv_continue).setOnClickListener(ContinueClickListener(dialog))

        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.window?.decorView?.setPadding(0, 0, 0, 0)
        dialog.window?.setBackgroundDrawableResource(R.color.transparent)
        // Same full-width window setup as in the try-again dialog.
        val layoutParams = dialog.window?.attributes
        layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window?.attributes = layoutParams
        dialog.show()

        return dialog
    }


}
