package app.edit.panel

import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.view.BottomColorPaletteView
import com.brinelin.vidLight.ui.view.ColorPaletteView

class ColorPaletteListener(
    private val colorPaletteView: BottomColorPaletteView,
) : Function1<Int, Unit> {

    /**
     * The palette highlight is updated even when no colour listener is set.
     */
    override fun invoke(p1: Int) {
        val c = colorPaletteView.findViewById<ColorPaletteView>(R.id.color_palette_view)
        c.selectColor(p1)
        colorPaletteView.onColorChangeListener?.onColorChanged(p1)
    }

}
