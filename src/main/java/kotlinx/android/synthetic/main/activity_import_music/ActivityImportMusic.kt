// Stands in for the kotlin-android-extensions synthetic properties of layout activity_import_music.xml
// (the compiler plugin no longer runs): each id the code uses, looked up by findViewById.
@file:Suppress("unused")

package kotlinx.android.synthetic.main.activity_import_music

inline val android.app.Activity.top_album_select_view: com.brinelin.vidLight.ui.view.TopAlbumSelectView
    get() = findViewById(com.brinelin.vidLight.R.id.top_album_select_view)

inline val android.app.Activity.tv_title: android.widget.TextView
    get() = findViewById(com.brinelin.vidLight.R.id.tv_title)

inline val android.app.Activity.iv_fold: android.widget.ImageView
    get() = findViewById(com.brinelin.vidLight.R.id.iv_fold)

inline val android.app.Activity.btn_import_music: android.widget.TextView
    get() = findViewById(com.brinelin.vidLight.R.id.btn_import_music)

inline val android.app.Activity.iv_cancel: android.widget.ImageView
    get() = findViewById(com.brinelin.vidLight.R.id.iv_cancel)

inline val android.app.Activity.rv_video: androidx.recyclerview.widget.RecyclerView
    get() = findViewById(com.brinelin.vidLight.R.id.rv_video)
