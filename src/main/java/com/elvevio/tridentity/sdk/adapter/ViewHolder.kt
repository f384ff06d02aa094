/*
 * Holds the views of one SIM row and restyles them for the selected or unselected state.
 * updateSelection compares the row's position with the selected position. It then sets the card
 * background and updates the indicator, which may be an ImageView or a RadioButton, using
 * getPrimaryColorArgb for the highlight colour.
 */
package com.elvevio.tridentity.sdk.adapter

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity.sdk.theme.getPrimaryColorArgb
import com.elvevio.tridentity.sdk.theme.scaleSp

internal class ViewHolder {
    lateinit var root:View
    lateinit var textViewOperator: TextView
    lateinit var textViewOperatorId: TextView
    /**
     * This is typed as View so that the layout can supply either an ImageView or a RadioButton;
     * updateSelection branches on which one it gets.
     */
    lateinit var radioButton: View

    fun updateSelection(position: Int, selectedPosition: Int) {
        val isSelected = selectedPosition == position

        val cardBackground = if (isSelected) {
            val context = root.context
            // The 1 dp border is converted to pixels and truncated, so a display density of 2.0
            // gives 2 px.
            val strokeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                1f,
                context.resources.displayMetrics
            ).toInt()
            DrawableFactory.createShapeDrawable(GradientDrawable.RECTANGLE)
                .apply {
                    cornerRadius = context.scaleSp(12).toFloat()
                    // An alpha of 10 out of 255 gives only a faint tint of the primary colour
                    // behind the card.
                    setColor(ColorUtils.setAlphaComponent(getPrimaryColorArgb(), 10))
                    setStroke(strokeWidth, getPrimaryColorArgb())
                }
        } else {
            ContextCompat.getDrawable(
                root.context,
                R.drawable.tridentity_sim_selector_card_unselected_bg
            )
        }
        root.background = cardBackground

        // Any other view type is left unchanged.
        when (val indicator = radioButton) {
            is ImageView -> {
                if (isSelected) {
                    indicator.background = DrawableFactory.createShapeDrawable(GradientDrawable.OVAL)
                        .apply { setColor(getPrimaryColorArgb()) }
                    indicator.setImageResource(
                        R.drawable.tridentity_sim_selector_check_white
                    )
                } else {
                    indicator.setBackgroundResource(
                        R.drawable.tridentity_sim_selector_radio_unselected_bg
                    )
                    // Clearing the image stops a recycled view from still showing the check mark.
                    indicator.setImageDrawable(null)
                }
            }

            is RadioButton -> {
                indicator.isChecked = isSelected
                indicator.buttonTintList = ColorStateList.valueOf(getPrimaryColorArgb())
            }
        }
    }
}
