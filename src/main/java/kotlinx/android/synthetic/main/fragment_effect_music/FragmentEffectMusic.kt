// Stands in for the kotlin-android-extensions synthetic properties of layout fragment_effect_music.xml
// (the compiler plugin no longer runs): each id the code uses, looked up by findViewById.
@file:Suppress("unused")

package kotlinx.android.synthetic.main.fragment_effect_music

/**
 * As in fragment_canvas_ratio, each read calls requireView() and findViewById afresh. It must
 * therefore fall between onCreateView and onDestroyView, and no view is held between reads.
 */
inline val androidx.fragment.app.Fragment.iv_confirm: android.widget.ImageView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.iv_confirm)

inline val androidx.fragment.app.Fragment.tv_music: android.widget.TextView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.tv_music)

inline val androidx.fragment.app.Fragment.tv_effect: android.widget.TextView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.tv_effect)

inline val androidx.fragment.app.Fragment.tv_delete: android.widget.TextView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.tv_delete)

inline val androidx.fragment.app.Fragment.tv_duration: android.widget.TextView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.tv_duration)

/**
 * FXHorizontalScrollView, MusicDurationView, BottomMusicSelectView and BottomMusicCutoutView are
 * app classes; the view at each id must be of that class, since the read casts to it.
 */
inline val androidx.fragment.app.Fragment.scroll_music: com.brinelin.vidLight.ui.view.FXHorizontalScrollView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.scroll_music)

inline val androidx.fragment.app.Fragment.ll_music_duration_container: android.widget.LinearLayout
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.ll_music_duration_container)

/**
 * Only the RecyclerView is returned; its adapter and layout manager are whatever the calling
 * fragment set on it.
 */
inline val androidx.fragment.app.Fragment.rv_video_frame: androidx.recyclerview.widget.RecyclerView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.rv_video_frame)

inline val androidx.fragment.app.Fragment.music_duration_view: com.brinelin.vidLight.ui.view.MusicDurationView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.music_duration_view)

inline val androidx.fragment.app.Fragment.bottom_music_select_view: com.brinelin.vidLight.ui.view.BottomMusicSelectView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.bottom_music_select_view)

inline val androidx.fragment.app.Fragment.bottom_music_cutout_view: com.brinelin.vidLight.ui.view.BottomMusicCutoutView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.bottom_music_cutout_view)
