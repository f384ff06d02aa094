/*
 * Styles SDK screens from the shared theme held in SdkDefaults.defaultTheme, applying its colours,
 * font sizes, fonts and text casing to labels and buttons, and building the rounded shape
 * drawables used as backgrounds. Every public method reads the theme when it is called, so a
 * change to the theme takes effect on the next styling call. Configured colours are checked with
 * Color.parseColor and replaced by a fixed fallback hex when that throws IllegalArgumentException.
 * Corner radii go through scaleSp, so shapes grow on wider screens. The button stylers set text
 * and casing first and clear the AppCompat tint before setting the background.
 */
package com.elvevio.tridentity.sdk.theme

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.graphics.ColorUtils
import com.elvevio.tridentity.sdk.SdkDefaults
import com.elvevio.tridentity.sdk.adapter.DrawableFactory
import com.elvevio.tridentity.sdk.utils.TextTransforms
import java.util.Locale

object ThemeStyler {
    /**
     * Builds an asset path under fonts/ with a .ttf suffix and loads it. For example,
     * "assets/fonts/foo" becomes "fonts/foo" and then "fonts/foo.ttf", and "roboto_regular"
     * becomes "fonts/roboto_regular.ttf". Returns null when any step throws, so callers assign a
     * null typeface in that case.
     */
    fun loadFont(activity: Context?, fontStyle: String): Typeface? {
        val fontTypeface: Typeface?
        try {
            val tmpText: String = if (fontStyle.contains("assets/"))
                fontStyle.replace("assets/", "")
            else
                fontStyle

            val fontPath = if (!tmpText.contains("fonts/"))
                "fonts/$tmpText"
            else
                tmpText

            val finalFontPath = if (!fontPath.contains(".ttf"))
                "$fontPath.ttf"
            else
                fontPath

            fontTypeface = Typeface.createFromAsset(activity?.assets, finalFontPath)
        } catch (exception: Exception) {
            exception.message
            return null
        }
        return fontTypeface
    }

    /**
     * Styles a heading label from the heading customization. A missing font size means 18 sp, and
     * a missing font name means roboto_regular.
     */
    fun applyHeadingStyle(view: TextView, activity: Context?) {
        val headingCustomization =
            SdkDefaults.defaultTheme.uiCustomization?.labelCustomization?.headingCustomization

        applyLabelStyle(
            view, activity, headingCustomization?.textColor,
            headingCustomization?.fontSize ?: 18f, headingCustomization?.fontName
        )
    }


    /**
     * Styles a sub-heading label from the sub-heading customization the way applyHeadingStyle
     * styles headings. A missing font size means 16 sp, and a missing font name roboto_regular.
     */
    fun applySubHeadingStyle(view: TextView, activity: Context?) {
        val subHeadingCustomization =
            SdkDefaults.defaultTheme.uiCustomization?.labelCustomization?.subHeadingCustomization

        applyLabelStyle(
            view, activity, subHeadingCustomization?.textColor,
            subHeadingCustomization?.fontSize ?: 16f, subHeadingCustomization?.fontName
        )
    }

    /**
     * The label styling both take: an unparsable colour means #25272C, and a missing font name
     * roboto_regular.
     */
    private fun applyLabelStyle(
        view: TextView,
        activity: Context?,
        configuredTextColor: String?,
        fontSize: Float,
        fontName: String?
    ) {
        val textColor = try {
            Color.parseColor(requireNotNull(configuredTextColor))
            configuredTextColor
        } catch (e: IllegalArgumentException) {
            "#25272C"
        }

        // Non-negative sizes are clamped to 10..20 sp, so 25 becomes 20 and 18 stays 18. Negative
        // sizes become 10.
        val labelFontSize = fontSize
            .let { if (it >= 0f) it.coerceIn(10f, 20f) else 10f }

        view.setTextColor(Color.parseColor(textColor))
        view.textSize = labelFontSize // SP based
        view.typeface = loadFont(activity, fontName ?: "roboto_regular")
    }

    /**
     * Gives a dialog button the primary button's text colour, size and font; the caller sets the
     * background.
     */
    fun applyButtonStyle(view: TextView, activity: Context?) = applyPrimaryTextStyle(view, activity)

    /**
     * Text colour, size and font come from applyPrimaryTextStyle. The casing transform runs on the
     * button's current text, so the text must be set before this call.
     */
    fun stylePrimaryButton(
        button: AppCompatButton,
        context: AppCompatActivity
    ) {
        applyPrimaryTextStyle(button, context)

        val mode = getButtonTextTransformMode()
        button.text = transformText(button.text?.toString(), mode)

        if (button is AppCompatButton) {
            // The background tint is cleared so that AppCompat's tint list does not recolour the
            // solid primary drawable set next.
            button.backgroundTintList = null
        }

        button.background = createPrimaryDrawable(context)
    }

    /**
     * Gives the button an outline look: a transparent fill, a 1 dp border coloured from the
     * secondary enabledBackgroundColor, and a text colour from the secondary enabledTextColor.
     */
    fun styleSecondaryButton(
        button: AppCompatButton,
        context: AppCompatActivity
    ) {
        val theme = SdkDefaults.defaultTheme
        val secondary = theme.uiCustomization?.buttonCustomization?.secondaryButtonCustomization

        // Text
        val configuredTextColor = secondary?.enabledTextColor
        val textColorHex = try {
            Color.parseColor(requireNotNull(configuredTextColor))
            configuredTextColor
        } catch (e: IllegalArgumentException) {
            "#08112E"
        }
        button.setTextColor(Color.parseColor(textColorHex))

        val fontSizeSp = (theme.uiCustomization?.buttonCustomization?.fontSize ?: 14f)
            .let { if (it >= 0f) it.coerceIn(10f, 20f) else 10f }

        button.textSize = fontSizeSp

        // Text transform
        val mode = getButtonTextTransformMode()
        button.text = transformText(button.text?.toString(), mode)

        // Remove AppCompat background tint
        button.backgroundTintList = null

        // The width is truncated to whole pixels. At a density of 2.75, 1 dp gives 2.75 px, which
        // becomes a 2 px border.
        val strokeWidthPx = (1.dpToPx(context)).toInt()

        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius =
                scaleSp(context, SdkDefaults.defaultTheme.uiCustomization?.buttonCustomization?.buttonCornerRadius ?: 12)

            setColor(Color.TRANSPARENT)

            val configuredStrokeColor = SdkDefaults.defaultTheme.uiCustomization
                ?.buttonCustomization?.secondaryButtonCustomization?.enabledBackgroundColor
            val strokeColorHex = try {
                Color.parseColor(requireNotNull(configuredStrokeColor))
                configuredStrokeColor
            } catch (e: IllegalArgumentException) {
                "#E7E8E9"
            }

            setStroke(
                strokeWidthPx,
                Color.parseColor(strokeColorHex)
            )
        }

        button.background = drawable
    }

    /**
     * Converts dp to pixels using the screen density from the display metrics.
     */
    private fun Int.dpToPx(context: Context): Float =
        android.util.TypedValue.applyDimension(
            android.util.TypedValue.COMPLEX_UNIT_DIP,
            this.toFloat(),
            context.resources.displayMetrics
        )

    /**
     * Fills a rounded rectangle with the primary colour, using a corner radius of 12 scaled by
     * screen width.
     */
    fun createPrimaryDrawable(context: Context): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = scaleSp(context, 12)
            setColor(Color.parseColor(getPrimaryColorHex()))
        }
    }

    /**
     * Card background with a 14-unit corner radius. The fill is white blended 4% toward the
     * primary colour, and the border is white blended 12% toward it, so cards follow the theme
     * colour only faintly.
     */
    fun createCardDrawable(context: AppCompatActivity): GradientDrawable {

        val stroke = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1f,
            context.resources.displayMetrics
        )

        val primary = getPrimaryColorArgb()

        val drawable = DrawableFactory.createShapeDrawable(0) // RECTANGLE
        drawable.cornerRadius = scaleSp(context, 14)
        drawable.setColor(ColorUtils.blendARGB(Color.WHITE, primary, 0.04f))
        drawable.setStroke(stroke.toInt(), ColorUtils.blendARGB(Color.WHITE, primary, 0.12f))
        return drawable
    }

    /**
     * A vertical fade from the primary colour at alpha 64 of 255, through alpha 8, down to white
     * at the bottom.
     */
    fun createGradientBackground(): GradientDrawable {
        return GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                ColorUtils.setAlphaComponent(getPrimaryColorArgb(), 64),
                ColorUtils.setAlphaComponent(getPrimaryColorArgb(), 8),
                Color.WHITE
            )
        )
    }

    /**
     * Returns the configured primary button background colour as a hex string, or the fixed
     * fallback hex when parsing throws IllegalArgumentException.
     */
    fun getPrimaryColorHex(): String {
        val primaryHex=SdkDefaults.defaultTheme.uiCustomization?.buttonCustomization?.primaryButtonCustomization?.enabledBackgroundColor
        return try {
            Color.parseColor(requireNotNull(primaryHex))
            SdkDefaults.defaultTheme.uiCustomization?.buttonCustomization?.primaryButtonCustomization?.enabledBackgroundColor!!
        } catch (e: IllegalArgumentException) {
            "#0D1B2E"
        }
    }

    fun getPrimaryButtonColorHex(): String = getPrimaryColorHex()

    fun getPrimaryButtonColorInt(): Int = getPrimaryColorArgb()

    /**
     * Same source and fallback as getPrimaryColorHex, but returns the parsed ARGB int, which the
     * blending code needs.
     */
    fun getPrimaryColorArgb(): Int {
        val configuredColor =
            SdkDefaults.defaultTheme.uiCustomization?.buttonCustomization?.primaryButtonCustomization?.enabledBackgroundColor
        val primaryHex = try {
            Color.parseColor(requireNotNull(configuredColor))
            configuredColor
        } catch (e: IllegalArgumentException) {
            "#0D1B2E"
        }
        return Color.parseColor(primaryHex)
    }

    fun Context.scaleDp(value: Int): Float = scaleSp(this, value)

    // Scales a size by the device's smallest screen width and converts it from SP to pixels
    fun scaleSp(context: Context, value: Int): Float {
        // The factor is chosen by the smallest width in dp. A 411 dp device falls in the 400..479
        // band, so a value of 12 becomes 12.6 sp before conversion to pixels.
        val smallestScreenWidthDp = context.resources.configuration.smallestScreenWidthDp
        val factor = when {
            smallestScreenWidthDp < 320 -> 0.85f
            smallestScreenWidthDp < 360 -> 0.92f
            smallestScreenWidthDp < 400 -> 1.0f
            smallestScreenWidthDp < 480 -> 1.05f
            smallestScreenWidthDp < 600 -> 1.08f
            smallestScreenWidthDp < 720 -> 1.12f
            else -> 1.15f
        }
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            value * factor,
            context.resources.displayMetrics
        )
    }

    /**
     * Null or empty input is returned as an empty string or unchanged, before the mode is checked.
     */
    fun transformText(text: String?, mode: Int): String {
        if (text.isNullOrEmpty()) {
            return text ?: ""
        }
        return when (mode) {
            // 0 is not a valid transform mode
            0 -> throw NullPointerException()

            // No transform
            1 -> text

            // First letter upper case, the rest lower case
            2 -> text.take(1).uppercase(Locale.ROOT) + text.substring(1).lowercase(Locale.ROOT)

            // All caps
            3 -> text.uppercase(Locale.ROOT)

            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Reads the configured casing name and maps it to a mode for transformText. A missing value,
     * or an IllegalArgumentException from TextTransforms.parseType, gives mode 1, which leaves text
     * unchanged.
     */
    fun getButtonTextTransformMode(): Int {
        val theme = SdkDefaults.defaultTheme
        val textTransformString = theme?.uiCustomization?.buttonCustomization?.buttonTextTransform
            ?: return 1
        return try {
            // The name is upper-cased first, so the configured casing of the name itself does not
            // matter to the parser.
            val textTransform =
                textTransformString.uppercase(Locale.ROOT)
            TextTransforms.parseType(textTransform)
        } catch (e: IllegalArgumentException) {
            1
        }
    }

    /**
     * Applies the primary button's text colour, size and font from the button customization. The
     * size is clamped to 10..20 sp the same way as headings, with 14 sp when no size is set.
     */
    fun applyPrimaryTextStyle(
        view: TextView,
        activity: Context?
    ) {

        val primary = SdkDefaults.defaultTheme
            .uiCustomization
            ?.buttonCustomization

        val configuredTextColor =
            primary?.primaryButtonCustomization?.enabledTextColor

        val textSizeSp =
            (primary?.fontSize ?: 14f)
                .let { if (it >= 0f) it.coerceIn(10f, 20f) else 10f }

        val fontName =
            primary?.fontName
                ?: "roboto_regular"

        val textColorHex = try {
            Color.parseColor(requireNotNull(configuredTextColor))
            configuredTextColor
        } catch (e: IllegalArgumentException) {
            "#FFFFFF"
        }

        view.setTextColor(Color.parseColor(textColorHex))

        // SP based
        view.textSize = textSizeSp

        // loadFont may return null here, which leaves the view with a null typeface.
        view.typeface = loadFont(activity, fontName)
    }
}

fun Context.scaleSp(value: Int): Float = ThemeStyler.scaleSp(this, value)

fun getPrimaryColorArgb(): Int = ThemeStyler.getPrimaryColorArgb()
