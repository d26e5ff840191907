/*
 * Renders a home-screen vocabulary widget from a JSON payload kept in shared preferences.
 * updateWidget parses the payload and builds one RemoteViews per card through buildWidgetViews.
 * With more than one card it stacks them in a flipper and picks the starting card from the clock.
 * buildWidgetViews applies the theme, text direction, colors, texts, images and a tap intent, and
 * uses setRoundedImageBitmap to decode Base64 images and round their corners. A subclass overrides
 * isSmall to get a compact layout that shows only the first meaning and no sized image.
 */
package io.torbeto.vocaland

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

open class VocabularyWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Each widget id is rebuilt on its own from the same stored payload, so all instances show
        // the same data.
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // A resize changes the size options that the medium layout uses to bound its image, so the
        // whole widget is rebuilt.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * buildWidgetViews checks this flag to choose the layout, how many meanings to show and
     * whether to draw the image.
     */
    open fun isSmall(): Boolean = false

    fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
    ) {
        val widgetData = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        val payload = widgetData.getString("vocabulary_widget_data", null)
        // A missing payload falls back to "{}" and malformed JSON to an empty object, so the
        // widget shows its empty state instead of failing.
        val json = try {
            JSONObject(payload ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        val cards = json.optJSONArray("cards")
        // A missing or non-array "cards" value counts as zero cards.
        val cardCount = cards?.length() ?: 0
        val rotationIntervalMs = context.resources
            .getInteger(R.integer.vocabulary_widget_rotation_interval_ms)
            .toLong()
        // Card shown first, chosen by the current rotation slot.
        val selectedIndex =
            if (cardCount > 0) {
                ((System.currentTimeMillis() / rotationIntervalMs) % cardCount).toInt()
            } else {
                // With no cards, the index is never used to pick a card, because the single-view
                // branch below is taken.
                0
            }
        val cardViews =
            if (cardCount > 1) {
                // Children are added in array order, so selectedIndex points straight at the
                // matching card view. For example, 3 cards and a slot of 185000 / 60000 = 3 give
                // index 0.
                RemoteViews(context.packageName, R.layout.widget_vocabulary_rotating).apply {
                    // Clears any children the inflated layout already has, so the flipper holds
                    // exactly cardCount card views.
                    removeAllViews(R.id.vocabulary_flipper)
                    for (index in 0 until cardCount) {
                        addView(
                            R.id.vocabulary_flipper,
                            buildWidgetViews(
                                context = context,
                                appWidgetManager = appWidgetManager,
                                appWidgetId = appWidgetId,
                                data = json,
                                card = cards?.optJSONObject(index),
                            ),
                        )
                    }
                    // The flipper starts at the card for the current time slot instead of always
                    // at the first card.
                    setDisplayedChild(R.id.vocabulary_flipper, selectedIndex)
                }
            } else {
                // With zero cards, card is null and buildWidgetViews shows the empty message.
                buildWidgetViews(
                    context = context,
                    appWidgetManager = appWidgetManager,
                    appWidgetId = appWidgetId,
                    data = json,
                    card = cards?.optJSONObject(0),
                )
            }

        appWidgetManager.updateAppWidget(appWidgetId, cardViews)
    }

    fun buildWidgetViews(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        data: JSONObject,
        card: JSONObject?,
    ): RemoteViews {
        // "dark" and "light" force a mode. Any other value follows the system night-mode flag.
        val themeName = data.optString("theme")
        val isDark =
            themeName == "dark" ||
                (themeName != "light" &&
                    (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES)
        val views =
            RemoteViews(
                context.packageName,
                if (isSmall()) {
                    R.layout.widget_vocabulary_small
                } else {
                    R.layout.widget_vocabulary_medium
                },
            )

        // Codes are uppercased first, so "ar" and "Ar" also switch the root to right-to-left.
        val rtlLanguages = listOf("AR", "FA")
        val language = data.optString("language").uppercase(Locale.ROOT)
        views.setInt(
            R.id.vocabulary_root,
            "setLayoutDirection",
            if (rtlLanguages.contains(language)) {
                View.LAYOUT_DIRECTION_RTL
            } else {
                View.LAYOUT_DIRECTION_LTR
            },
        )
        views.setInt(
            R.id.vocabulary_root,
            "setBackgroundResource",
            if (isDark) {
                R.drawable.widget_bg_rounded_dark
            } else {
                R.drawable.widget_bg_rounded
            },
        )

        val titleColor = if (isDark) Color.WHITE else Color.rgb(28, 28, 30)
        val bodyColor = if (isDark) Color.rgb(208, 212, 210) else Color.rgb(83, 98, 89)
        views.setTextColor(R.id.vocabulary_word, titleColor)
        views.setTextColor(R.id.vocabulary_meanings, bodyColor)
        views.setTextColor(R.id.vocabulary_empty, titleColor)
        // An "empty" string in the payload overrides the resource text.
        views.setTextViewText(
            R.id.vocabulary_empty,
            data.optString("empty", context.getString(R.string.widget_vocabulary_empty)),
        )

        // The empty message and the content/level views are mutually exclusive, switched only by
        // whether a card exists.
        views.setViewVisibility(R.id.vocabulary_empty, if (card == null) View.VISIBLE else View.GONE)
        views.setViewVisibility(
            R.id.vocabulary_content,
            if (card == null) View.GONE else View.VISIBLE,
        )
        views.setViewVisibility(R.id.vocabulary_level, if (card == null) View.GONE else View.VISIBLE)
        views.setTextViewText(R.id.vocabulary_word, card?.optString("word").orEmpty())

        // If there is no "meanings" array, the list is empty, and both text branches below then
        // produce an empty string.
        val meanings =
            card?.optJSONArray("meanings")?.let { array ->
                (0 until array.length()).map { index -> array.optString(index) }
            }
                ?: emptyList()
        // The small layout shows only the first meaning. The medium layout joins them all, so
        // ["a", "b"] becomes "a • b".
        views.setTextViewText(
            R.id.vocabulary_meanings,
            if (isSmall()) {
                meanings.firstOrNull().orEmpty()
            } else {
                meanings.joinToString(" \u2022 ")
            },
        )

        // A radius of 0 makes setRoundedImageBitmap skip rounding, so the ring bitmap is set as
        // decoded and the size bounds are not used.
        setRoundedImageBitmap(
            views = views,
            viewId = R.id.vocabulary_level,
            encoded = card?.optString("ring"),
            cornerRadiusPx = 0f,
            maxWidthPx = Int.MAX_VALUE,
            maxHeightPx = Int.MAX_VALUE,
        )

        if (!isSmall()) {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            // Landscape reads the max width and min height, portrait the min width and max height.
            // Missing or non-positive values fall back to 280 × 140 dp.
            val maxWidthDp = options.getInt(
                if (isLandscape) AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
                280,
            ).let { if (it > 0) it else 280 }
            val maxHeightDp = options.getInt(
                if (isLandscape) AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
                140,
            ).let { if (it > 0) it else 140 }
            val contentWidthDp = 28
            val contentHeightDp = 74
            val density = context.resources.displayMetrics.density
            // Width gets half of what is left after 28 dp of content, and height what is left
            // after 74 dp, with at least 1 dp. At 280 × 140 dp and density 2, that is (252 × 2) /
            // 2 = 252 px by 66 × 2 = 132 px.
            val maxImageWidth =
                (
                    max(maxWidthDp - contentWidthDp, 0) * density /
                        2
                    ).toInt()
            val maxImageHeight =
                (
                    max(maxHeightDp - contentHeightDp, 1) *
                        density
                ).toInt()
            // Caps the image view's width so the picture cannot crowd out the text beside it.
            views.setInt(R.id.vocabulary_image, "setMaxWidth", maxImageWidth)
            val hasImage = setRoundedImageBitmap(
                views = views,
                viewId = R.id.vocabulary_image,
                encoded = card?.optString("image"),
                cornerRadiusPx = 14f * density,
                maxWidthPx = maxImageWidth,
                maxHeightPx = maxImageHeight,
            )
            // The image stays hidden unless a bitmap was actually decoded and a card is present.
            views.setViewVisibility(
                R.id.vocabulary_image,
                if (hasImage && card != null) View.VISIBLE else View.GONE,
            )
        }

        // Tapping opens MainActivity with the vocabulary deep link. A new task is needed when
        // starting from a widget, and CLEAR_TOP reuses an existing instance.
        val intent =
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("torbeto://vocabulary-screen"),
                context,
                MainActivity::class.java,
            )
                .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
        // Every widget and card uses request code 42 with the same intent, so they share one
        // PendingIntent. FLAG_IMMUTABLE is required on newer Android versions.
        views.setOnClickPendingIntent(
            R.id.vocabulary_root,
            PendingIntent.getActivity(
                context,
                42,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )

        return views
    }

    companion object {
        /**
         * This is exposed as a Java static. It returns true only when a bitmap was decoded and
         * set, and clears the view in every other case.
         */
        @JvmStatic
        fun setRoundedImageBitmap(
            views: RemoteViews,
            viewId: Int,
            encoded: String?,
            cornerRadiusPx: Float,
            maxWidthPx: Int,
            maxHeightPx: Int,
        ): Boolean {
            // optString returns the text "null" for a JSON null, so that value is treated as no
            // image too.
            if (encoded.isNullOrEmpty() || encoded == "null") {
                views.setImageViewBitmap(viewId, null)
                return false
            }
            return try {
                val bytes = Base64.decode(encoded, Base64.DEFAULT)
                // decodeByteArray returns null for bytes that are not an image, and then the
                // function returns false.
                var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (bitmap != null && cornerRadiusPx > 0) {
                    // This is the scale at which the bitmap fits the bounds. For example, 600 ×
                    // 400 into 252 × 132 gives min(0.42, 0.33) = 0.33, so a 28 px radius becomes
                    // about 85 bitmap pixels.
                    val fitScale =
                        min(
                            maxWidthPx.toFloat() / bitmap.width,
                            maxHeightPx.toFloat() / bitmap.height,
                        )
                    // Radius in bitmap pixels, so it keeps its size once the image is fitted into the view.
                    val effectiveRadius = cornerRadiusPx / if (fitScale < 0.001f) 0.001f else fitScale
                    // The new ARGB bitmap starts transparent, so the area outside the rounded
                    // rectangle stays see-through.
                    val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                    val paint =
                        Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            shader =
                                BitmapShader(
                                    bitmap,
                                    Shader.TileMode.CLAMP,
                                    Shader.TileMode.CLAMP,
                                )
                        }
                    // The clamped shader copies the source pixels only inside the rounded
                    // rectangle.
                    Canvas(output).drawRoundRect(
                        RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()),
                        effectiveRadius,
                        effectiveRadius,
                        paint,
                    )
                    bitmap = output
                }
                views.setImageViewBitmap(viewId, bitmap)
                bitmap != null
            } catch (e: Exception) {
                views.setImageViewBitmap(viewId, null)
                false
            }
        }
    }
}
