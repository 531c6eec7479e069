/*
 * Handles a picked colour by marking it selected in the palette view, then passing it to the
 * panel's colour change listener if one is set.
 */
package app.edit.panel

import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.view.BottomColorPaletteView
import com.brinelin.vidLight.ui.view.ColorPaletteView

class ColorPaletteListener(
    private val colorPaletteView: BottomColorPaletteView,
) : Function1<Int, Unit> {

    override fun invoke(color: Int) {
        colorPaletteView.findViewById<ColorPaletteView>(R.id.color_palette_view).selectColor(color)
        colorPaletteView.onColorChangeListener?.onColorChanged(color)
    }

}
