// Stands in for the kotlin-android-extensions synthetic properties of layout activity_get_vip.xml
// (the compiler plugin no longer runs): each id the code uses, looked up by findViewById.
@file:Suppress("unused")

package kotlinx.android.synthetic.main.activity_get_vip

/**
 * Every property in this file runs findViewById on each read and caches nothing, so it finds a
 * view only once setContentView has put in a layout holding the id. The view found is cast to the
 * declared type where the property is read.
 */
inline val android.app.Activity.purchase_item_month: com.brinelin.vidLight.ui.view.PurchaseView
    get() = findViewById(com.brinelin.vidLight.R.id.purchase_item_month)

inline val android.app.Activity.purchase_item_year: com.brinelin.vidLight.ui.view.PurchaseView
    get() = findViewById(com.brinelin.vidLight.R.id.purchase_item_year)

inline val android.app.Activity.purchase_item_lifetime: com.brinelin.vidLight.ui.view.PurchaseView
    get() = findViewById(com.brinelin.vidLight.R.id.purchase_item_lifetime)

inline val android.app.Activity.iv_title: android.widget.ImageView
    get() = findViewById(com.brinelin.vidLight.R.id.iv_title)

/**
 * A ConstraintLayout Group draws nothing itself; visibility set on it is applied to the views it
 * lists by id in the layout.
 */
inline val android.app.Activity.group_purchase: androidx.constraintlayout.widget.Group
    get() = findViewById(com.brinelin.vidLight.R.id.group_purchase)

inline val android.app.Activity.cl_vip_container: androidx.constraintlayout.widget.ConstraintLayout
    get() = findViewById(com.brinelin.vidLight.R.id.cl_vip_container)

/**
 * A ConstraintLayout Placeholder shows no content of its own until a view's id is given to it as
 * its content.
 */
inline val android.app.Activity.placeholder: androidx.constraintlayout.widget.Placeholder
    get() = findViewById(com.brinelin.vidLight.R.id.placeholder)

/**
 * The activity_inspiration and activity_share packages also declare a player_view over the same
 * R.id; the import decides which property a call uses.
 */
inline val android.app.Activity.player_view: com.google.android.exoplayer2.ui.PlayerView
    get() = findViewById(com.brinelin.vidLight.R.id.player_view)

inline val android.app.Activity.btn_continue: android.widget.TextView
    get() = findViewById(com.brinelin.vidLight.R.id.btn_continue)

inline val android.app.Activity.tv_restore: android.widget.TextView
    get() = findViewById(com.brinelin.vidLight.R.id.tv_restore)

inline val android.app.Activity.tv_policy: android.widget.TextView
    get() = findViewById(com.brinelin.vidLight.R.id.tv_policy)

inline val android.app.Activity.tv_terms: android.widget.TextView
    get() = findViewById(com.brinelin.vidLight.R.id.tv_terms)

inline val android.app.Activity.iv_cancel: android.widget.ImageView
    get() = findViewById(com.brinelin.vidLight.R.id.iv_cancel)
