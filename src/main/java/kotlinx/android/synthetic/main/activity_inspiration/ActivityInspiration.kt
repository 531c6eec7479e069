// Stands in for the kotlin-android-extensions synthetic properties of layout activity_inspiration.xml
// (the compiler plugin no longer runs): each id the code uses, looked up by findViewById.
@file:Suppress("unused")

package kotlinx.android.synthetic.main.activity_inspiration

inline val android.app.Activity.rv_videos: androidx.recyclerview.widget.RecyclerView
    get() = findViewById(com.brinelin.vidLight.R.id.rv_videos)

inline val android.app.Activity.player_view: com.google.android.exoplayer2.ui.PlayerView
    get() = findViewById(com.brinelin.vidLight.R.id.player_view)

inline val android.app.Activity.progress_bar: android.widget.ProgressBar
    get() = findViewById(com.brinelin.vidLight.R.id.progress_bar)

inline val android.app.Activity.video_container: android.widget.FrameLayout
    get() = findViewById(com.brinelin.vidLight.R.id.video_container)

inline val android.app.Activity.iv_back: android.widget.ImageView
    get() = findViewById(com.brinelin.vidLight.R.id.iv_back)

inline val android.app.Activity.tv_start_making: android.widget.TextView
    get() = findViewById(com.brinelin.vidLight.R.id.tv_start_making)

inline val android.app.Activity.ib_play: android.widget.ImageButton
    get() = findViewById(com.brinelin.vidLight.R.id.ib_play)
