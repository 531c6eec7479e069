// Stands in for the kotlin-android-extensions synthetic properties of layout activity_select_video.xml
// (the compiler plugin no longer runs): each id the code uses, looked up by findViewById.
@file:Suppress("unused")

package kotlinx.android.synthetic.main.activity_select_video

inline val android.app.Activity.top_album_select_view: com.brinelin.vidLight.ui.view.TopAlbumSelectView
    get() = findViewById(com.brinelin.vidLight.R.id.top_album_select_view)

inline val android.app.Activity.view_pager2: androidx.viewpager2.widget.ViewPager2
    get() = findViewById(com.brinelin.vidLight.R.id.view_pager2)

inline val android.app.Activity.iv_fold: android.widget.ImageView
    get() = findViewById(com.brinelin.vidLight.R.id.iv_fold)

inline val android.app.Activity.tab_select_material: com.google.android.material.tabs.TabLayout
    get() = findViewById(com.brinelin.vidLight.R.id.tab_select_material)
