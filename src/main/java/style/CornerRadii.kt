package style

/**
 * Corner radii in pixels, read as a list. RoundedIconDrawable uses only the first.
 */
class CornerRadii(radii: List<Float>) : List<Float> by radii
