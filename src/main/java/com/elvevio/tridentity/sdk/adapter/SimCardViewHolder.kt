/*
 * Draws the selected or unselected look of one SIM-card row by swapping the row background and the
 * radio indicator. The view fields are lateinit and must be assigned before updateSelection runs,
 * or it throws. For the selected state, drawables are built in code from the theme's primary
 * button color, so they follow the current theme. The unselected state uses fixed drawable
 * resources.
 */
package com.elvevio.tridentity.sdk.adapter

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity.sdk.theme.ThemeStyler
import com.elvevio.tridentity.sdk.theme.ThemeStyler.scaleDp

internal class SimCardViewHolder {
    lateinit var root: View
    
    lateinit var textViewOperator: TextView
    lateinit var textViewOperatorId: TextView
    /**
     * Typed as View so a layout can use either an ImageView or a RadioButton; any other view type
     * is left unstyled because the when below has no else branch.
     */
    lateinit var radioButton: View
    
    fun updateSelection(position: Int, selectedPosition: Int) {
        val selected = selectedPosition == position
        
        root.background = if (selected) {
            val displayMetrics = root.context.resources.displayMetrics
            // 1dp is converted to pixels and truncated, so at density 2.75 the stroke is 2 px
            // rather than 2.75.
            val strokePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, displayMetrics).toInt()

            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = root.context.scaleDp(12).toFloat()
                // Alpha 10 out of 255 gives a tint of about 4% over the primary color, paired with
                // a full-strength 1dp border.
                setColor(ColorUtils.setAlphaComponent(ThemeStyler.getPrimaryButtonColorInt(), 10))
                setStroke(
                    strokePx,
                    ThemeStyler.getPrimaryButtonColorInt()
                )
            }
        } else {
            // If the resource cannot be loaded, getDrawable returns null and the row background is
            // cleared.
            ContextCompat.getDrawable(root.context, R.drawable.sim_selector_card_unselected_bg)
        }

        when (val rb = radioButton) {
            is ImageView -> {
                if (selected) {
                    // A fresh oval is built on every call, so a theme color change shows up on the
                    // next rebind.
                    rb.background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(ThemeStyler.getPrimaryButtonColorInt())
                    }
                    rb.setImageResource(R.drawable.sim_selector_check_white)
                } else {
                    rb.setBackgroundResource(R.drawable.sim_selector_radio_unselected_bg)
                    rb.setImageDrawable(null)
                }
            }
            is android.widget.RadioButton -> {
                rb.isChecked = selected
                // The tint is set on every call, whether or not the button is selected.
                rb.buttonTintList = ColorStateList
                    .valueOf(ThemeStyler.getPrimaryButtonColorInt())
            }
        }
    }
}
