package io.fenteno.common

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.widget.TextView
import androidx.annotation.RequiresApi
import io.fenteno.ext.PLYLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/** Typefaces for a label's font weight and font name. */
object FontHelper {
    private val loaded = ConcurrentHashMap<String, Typeface>()

    /** 100..900 for a weight name ("thin" .. "black", "semi_bold" or "semibold"), 400 when unknown. */
    private fun weightValue(weight: String?): Int = when (weight?.lowercase()?.replace("_", "")) {
        "thin" -> 100
        "extralight" -> 200
        "light" -> 300
        "medium" -> 500
        "semibold" -> 600
        "bold" -> 700
        "extrabold" -> 800
        "black" -> 900
        else -> 400
    }

    /** The view's typeface at the given weight; "italic" gives the regular weight in italic. */
    @RequiresApi(Build.VERSION_CODES.P)
    fun getTypeFace(weight: String?, view: TextView): Typeface =
        Typeface.create(view.typeface ?: Typeface.DEFAULT, weightValue(weight), weight == "italic")

    /** Before Android P only styles exist: weights from semi bold up are bold. */
    fun getTypeFaceBeforeAndroidP(weight: String?, view: TextView): Typeface {
        val style = when {
            weight == "italic" -> Typeface.ITALIC
            weightValue(weight) >= 600 -> Typeface.BOLD
            else -> Typeface.NORMAL
        }
        return Typeface.create(view.typeface ?: Typeface.DEFAULT, style)
    }

    /**
     * The font family [name]: a font file of the app's assets (`fonts/<name>.ttf` or `.otf`) first,
     * else the system's family of that name; null when neither exists. Loaded typefaces are kept.
     */
    suspend fun applyFont(name: String, context: Context): Typeface? {
        loaded[name]?.let { return it }
        return withContext(Dispatchers.IO) {
            val assets = context.assets
            val files = try {
                assets.list("fonts")?.toList().orEmpty()
            } catch (e: Exception) {
                emptyList()
            }
            val typeface = listOf("$name.ttf", "$name.otf").firstOrNull { it in files }?.let {
                try {
                    Typeface.createFromAsset(assets, "fonts/$it")
                } catch (e: Exception) {
                    PLYLogger.e("Unable to load font fonts/$it", e)
                    null
                }
            } ?: Typeface.create(name, Typeface.NORMAL).takeIf { it != Typeface.DEFAULT }
            if (typeface == null) PLYLogger.w("Font $name not found")
            else loaded[name] = typeface
            typeface
        }
    }
}
