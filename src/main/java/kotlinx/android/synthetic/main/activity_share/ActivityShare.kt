// Stands in for the kotlin-android-extensions synthetic properties of layout activity_share.xml
// (the compiler plugin no longer runs): each id the code uses, looked up by findViewById.
@file:Suppress("unused")

package kotlinx.android.synthetic.main.activity_share

/**
 * Each read looks the id up again in the activity's current content view; the activity_inspiration
 * package has an iv_back over the same R.id.
 */
inline val android.app.Activity.iv_back: android.widget.ImageView
    get() = findViewById(com.brinelin.vidLight.R.id.iv_back)

inline val android.app.Activity.iv_home: android.widget.ImageView
    get() = findViewById(com.brinelin.vidLight.R.id.iv_home)

/**
 * Declared as ImageButton, so the layout's view at this id must be an ImageButton or subclass, or
 * the read throws ClassCastException.
 */
inline val android.app.Activity.ib_video_controller: android.widget.ImageButton
    get() = findViewById(com.brinelin.vidLight.R.id.ib_video_controller)

inline val android.app.Activity.tv_save: android.widget.TextView
    get() = findViewById(com.brinelin.vidLight.R.id.tv_save)

inline val android.app.Activity.tv_face_book: android.widget.TextView
    get() = findViewById(com.brinelin.vidLight.R.id.tv_face_book)

inline val android.app.Activity.tv_instagram: android.widget.TextView
    get() = findViewById(com.brinelin.vidLight.R.id.tv_instagram)

inline val android.app.Activity.tv_more: android.widget.TextView
    get() = findViewById(com.brinelin.vidLight.R.id.tv_more)

inline val android.app.Activity.player_view: com.google.android.exoplayer2.ui.PlayerView
    get() = findViewById(com.brinelin.vidLight.R.id.player_view)

/**
 * Typed AspectRatioFrameLayout here but FrameLayout in the activity_inspiration package, though
 * both read R.id.video_container. Since the read casts to the declared class, this one needs the
 * layout's view to be an AspectRatioFrameLayout or a subclass.
 */
inline val android.app.Activity.video_container: com.google.android.exoplayer2.ui.AspectRatioFrameLayout
    get() = findViewById(com.brinelin.vidLight.R.id.video_container)

inline val android.app.Activity.tv_current_duration: android.widget.TextView
    get() = findViewById(com.brinelin.vidLight.R.id.tv_current_duration)

inline val android.app.Activity.tv_total_duration: android.widget.TextView
    get() = findViewById(com.brinelin.vidLight.R.id.tv_total_duration)

inline val android.app.Activity.seek_bar_progress: android.widget.SeekBar
    get() = findViewById(com.brinelin.vidLight.R.id.seek_bar_progress)
