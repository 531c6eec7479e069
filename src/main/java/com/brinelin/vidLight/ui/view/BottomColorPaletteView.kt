/*
 * A sliding bottom panel that holds a colour palette above a row of recently used colours. show()
 * records the palette's current colour so that cancel can select it again and report it to
 * onColorChangeListener. Confirm moves the colour to the front of the recent list, reports it,
 * hides the panel and sets a flag, so the next show() plays a reveal animation. The listener
 * setter forwards to the palette view, so palette changes reach the same listener directly. Taps
 * on recent colours go through a ColorPaletteListener built with this panel.
 */
package com.brinelin.vidLight.ui.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.media.AppUtils
import app.edit.panel.ColorPaletteListener
import app.edit.panel.SlidingPanelLayout
import com.brinelin.vidLight.R

class BottomColorPaletteView(context: Context, attrs: AttributeSet?) :
    SlidingPanelLayout(context, attrs, 0), View.OnClickListener {

    /**
     * The palette colour at the most recent show(); cancel restores it.
     */
    private var savedColor = 0

    private var pendingRecentAdd = false

    init {
        findViewById<ImageView>(R.id.iv_cancel).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_color_palette_up).setOnClickListener(this)
        findViewById<RecentlyUsedColorView>(R.id.recently_used_color)
            .selectUsedColorListener = ColorPaletteListener(this)
    }

    /**
     * The value is pushed into the palette view before it is stored, so both hold the same
     * listener; assigning null clears both.
     */
    var onColorChangeListener: ColorPaletteView.OnColorChangeListener? = null
        set(value) {
            findViewById<ColorPaletteView>(R.id.color_palette_view).onColorChangeListener = value
            field = value
        }

    override fun show() {
        super.show()
        // Read after super.show(), so each opening of the panel overwrites the colour that cancel
        // will restore.
        savedColor = findViewById<ColorPaletteView>(R.id.color_palette_view).currentColor

        // A confirm sets this flag, and the next show clears it as it plays the reveal: the
        // palette rises 22dp while the recent row fades in over 200 ms.
        if (pendingRecentAdd) {
            pendingRecentAdd = false
            findViewById<ColorPaletteView>(R.id.color_palette_view).let {
                // The animation starts from 0 each time, and the palette is left at −22dp when it
                // ends; the three animators run as one set.
                ObjectAnimator.ofFloat(
                    it,
                    "translationY",
                    0f,
                    AppUtils.dp2px(-22, context).toFloat()
                )
            }?.also {
                val tvAlpha = findViewById<TextView>(R.id.tv_recently_used).let {
                    ObjectAnimator.ofFloat(it, "alpha", 0f, 1f)
                }
                val colorAlpha = findViewById<RecentlyUsedColorView>(R.id.recently_used_color)
                    .let { ObjectAnimator.ofFloat(it, "alpha", 0f, 1f) }
                AnimatorSet().also { animatSet ->
                    animatSet.playTogether(it, tvAlpha, colorAlpha)
                    animatSet.duration = 200
                    animatSet.start()
                }
            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_cancel -> {
                hide()
                // Cancel selects the saved colour and also reports it, so the listener ends on the
                // colour it had before the panel opened.
                findViewById<ColorPaletteView>(R.id.color_palette_view).selectColor(savedColor)
                onColorChangeListener?.onColorChanged(savedColor)
            }

            R.id.iv_color_palette_up -> {
                pendingRecentAdd = true// 将动画执行延迟到show调用后
                val recentlyUsedColorView = findViewById<RecentlyUsedColorView>(R.id.recently_used_color)
                val currentColor = findViewById<ColorPaletteView>(
                    R.id.color_palette_view
                ).currentColor
                // 最近使用的颜色最多保留8个，最新的放在最前面
                synchronized(recentlyUsedColorView) {
                    if (recentlyUsedColorView.usedColorList.contains(currentColor)) {
                        recentlyUsedColorView.usedColorList.remove(currentColor)
                    } else if (recentlyUsedColorView.usedColorList.size >= 8) {
                        recentlyUsedColorView.usedColorList.removeLast()
                    }
                    recentlyUsedColorView.usedColorList.addFirst(currentColor)
                    // Redraws the row so the reordered list is shown.
                    recentlyUsedColorView.invalidate()
                }
                // The palette is read a second time; it gives the same colour that was just added
                // to the list.
                val newColor = findViewById<ColorPaletteView>(R.id.color_palette_view).currentColor
                onColorChangeListener?.onColorChanged(newColor)
                hide()
            }
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.bottom_color_palette_view
    }

    /**
     * Returning true keeps touches on the panel from reaching views behind it.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }


}
