// Stands in for the kotlin-android-extensions synthetic properties of layout fragment_canvas_ratio.xml
// (the compiler plugin no longer runs): each id the code uses, looked up by findViewById.
@file:Suppress("unused")

package kotlinx.android.synthetic.main.fragment_canvas_ratio

/**
 * Fragment properties search requireView(), the fragment's own root, not the activity. Reading one
 * before onCreateView has returned a view, or after onDestroyView, throws IllegalStateException.
 */
inline val androidx.fragment.app.Fragment.iv_origin: android.widget.ImageView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.iv_origin)

inline val androidx.fragment.app.Fragment.iv_1_1: android.widget.ImageView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.iv_1_1)

inline val androidx.fragment.app.Fragment.iv_4_5: android.widget.ImageView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.iv_4_5)

inline val androidx.fragment.app.Fragment.iv_3_4: android.widget.ImageView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.iv_3_4)

inline val androidx.fragment.app.Fragment.iv_4_3: android.widget.ImageView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.iv_4_3)

inline val androidx.fragment.app.Fragment.iv_16_9: android.widget.ImageView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.iv_16_9)

inline val androidx.fragment.app.Fragment.iv_9_16: android.widget.ImageView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.iv_9_16)

/**
 * fragment_effect_music declares an iv_confirm over the same R.id; each lookup searches only the
 * view of the fragment it is read on.
 */
inline val androidx.fragment.app.Fragment.iv_confirm: android.widget.ImageView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.iv_confirm)

inline val androidx.fragment.app.Fragment.iv_close: android.widget.ImageView
    get() = requireView().findViewById(com.brinelin.vidLight.R.id.iv_close)
