/*
 * Click listener that opens this app's store page through a market URI and then dismisses the
 * dialog.
 */
package app.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog

class RateAppClickListener(private val context: Context, private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        // If no activity can handle the URI, the exception is logged and the dialog still closes.
        try {
            val url = "market://details?id=" + context.packageName
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.d("DialogUtil", "showRatingDialog: $e")
        }
        dialog.dismiss()
    }
}
