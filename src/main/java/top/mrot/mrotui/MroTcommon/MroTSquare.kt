/*
 * A ConstraintLayout that measures itself with the width spec in both dimensions, so its height is
 * held to the same constraint as its width.
 */
package top.mrot.mrotui.MroTcommon

import android.content.Context
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

class MroTSquare @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)  : ConstraintLayout(context,attrs,defStyleAttr) {
    // Height follows the width, keeping the layout square
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
