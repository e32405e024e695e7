/*
 * Holds optional style settings for template views, lines, text, images, check boxes and a round
 * close control, read and written through kotlinx.serialization. Every property starts as null, so
 * a key absent from the input leaves that setting unset. Snake-case keys map to camel-case
 * properties through SerialName, and because the class and all its properties are open, subclasses
 * can override any of them.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The generated serializer treats each property with a default as optional when decoding.
 */
@Serializable
open class Style {
    // View
    @SerialName("background_color") open var backgroundColor: String? = null
    @SerialName("background_gradient") open var backgroundGradient: BackgroundGradient? = null
    /**
     * The border gradient reuses the BackgroundGradient type of the background gradient.
     */
    @SerialName("border_gradient") open var borderGradient: BackgroundGradient? = null
    open var height: String? = null
    open var width: String? = null
    /**
     * Padding is a single Float, while sizes such as height and width are strings.
     */
    open var padding: Float? = null
    @SerialName("max_width") open var maxWidth: String? = null
    @SerialName("min_width") open var minWidth: String? = null
    @SerialName("max_height") open var maxHeight: String? = null
    @SerialName("min_height") open var minHeight: String? = null
    @SerialName("corner_radius") open var cornerRadius: Float? = null
    @SerialName("border_width") open var borderWidth: Float? = null
    @SerialName("border_color") open var borderColor: String? = null
    @SerialName("h_align") open var hAlign: String? = null
    @SerialName("v_align") open var vAlign: String? = null
    open var alpha: Float? = null

    // Line
    open var thickness: Float? = null
    open var color: String? = null

    // Text
    open var font: Font? = null
    open var alignment: String? = null
    open var strike: String? = null
    open var underline: String? = null

    // Image
    @SerialName("content_mode") open var contentMode: String? = null
    open var proportion: Double? = null

    // Check box
    @SerialName("unselected_color") open var unSelectedColor: String? = null
    @SerialName("selected_color") open var selectedColor: String? = null

    //close_round
    open var size: String? = null

    override fun toString(): String {
        // Builds one line from the field values in a fixed order, printing null for any unset
        // field.
        return "Style(backgroundColor=$backgroundColor, backgroundGradient=$backgroundGradient, borderGradient=$borderGradient, height=$height, width=$width, padding=$padding, maxWidth=$maxWidth, minWidth=$minWidth, maxHeight=$maxHeight, minHeight=$minHeight, cornerRadius=$cornerRadius, borderColor=$borderColor, borderWidth=$borderWidth, hAlign=$hAlign, vAlign=$vAlign, alpha=$alpha, alignment=$alignment, thickness=$thickness, color=$color, font=$font, strike=$strike, underline=$underline, unSelectedColor=$unSelectedColor, contentMode=$contentMode, proportion=$proportion, selectedColor=$selectedColor, )"
    }
}
