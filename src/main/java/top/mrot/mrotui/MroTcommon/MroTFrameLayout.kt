package top.mrot.mrotui.MroTcommon

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Provides the three standard view constructors so the layout can be inflated from XML or created
 * in code.
 */
class MroTFrameLayout : FrameLayout {
    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

}
