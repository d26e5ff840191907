/*
 * Checks under Robolectric what the vocabulary home-screen widgets render for a given JSON
 * payload. Each test stores the payload in shared preferences through place. The shadow
 * AppWidgetManager then creates a widget of the chosen provider and layout, and the test inspects
 * the view tree the shadow returns. The assertions cover card rotation in a flipper, text colour
 * by theme and night mode, the small layout, the empty state, image sizing on resize, image
 * decoding and rounding, and the tap intent. Qualifiers added with setQualifiers apply to every
 * later render in the same test.
 */
package io.torbeto.vocaland

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class VocabularyWidgetProviderTest {
    /**
     * The Robolectric application, used as the context both for shared preferences and for the
     * widget manager.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the widget manager, used to create widgets and to read back the view each one
     * currently displays.
     */
    private val manager = shadowOf(AppWidgetManager.getInstance(context))

    /**
     * Stores the payload and places one widget, returning its id. A null payload removes the key,
     * since putString with null acts as remove, so the widget finds no data. The defaults give the
     * medium widget.
     */
    private fun place(
        payload: String?,
        provider: Class<out AppWidgetProvider> = VocabularyWidgetProvider::class.java,
        layout: Int = R.layout.widget_vocabulary_medium,
    ): Int {
        // commit writes synchronously, so the payload is stored before createWidget makes the
        // provider draw.
        context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            .edit()
            .putString("vocabulary_widget_data", payload)
            .commit()
        return manager.createWidget(provider, layout)
    }

    private fun render(payload: String?) = manager.getViewFor(place(payload))

    /**
     * Text of a required child; requireViewById throws if the id is absent, so a missing view
     * fails the test.
     */
    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()

    /**
     * Builds a 40 by 40 solid red PNG as Base64 without line breaks, so it can sit inside a JSON
     * string literal.
     */
    private fun png(): String {
        val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    @Test
    fun twoCardsRotateInAFlipperShowingTheCardOfTheCurrentSlot() {
        val interval = context.resources.getInteger(R.integer.vocabulary_widget_rotation_interval_ms)
        // Rotation slot derived from the clock: with a 5000 ms interval, time 12000 gives 12000 /
        // 5000 = 2, and 2 % 2 = 0, the first card.
        val slot = { (System.currentTimeMillis() / interval % 2).toInt() }
        // The slot is read before and after rendering because the clock may cross an interval
        // boundary in between; the displayed child must match one of the two readings.
        val before = slot()
        val flipper = render(
            """{"language":"ar","cards":[{"word":"one","meanings":["a","b"]},{"word":"two"}]}""",
        ) as ViewFlipper

        assertEquals(2, flipper.childCount)
        assertTrue(flipper.displayedChild in setOf(before, slot()))
        val first = flipper.getChildAt(0)
        assertEquals("one", first.text(R.id.vocabulary_word))
        // Meanings are expected to be joined by a space, a bullet (U+2022) and a space.
        assertEquals("a \u2022 b", first.text(R.id.vocabulary_meanings))
        assertEquals("two", flipper.getChildAt(1).text(R.id.vocabulary_word))
        // Language ar is expected to lay the card out right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, first.layoutDirection)
    }

    @Test
    fun themeForcesTheTextColourOrFollowsNightMode() {
        // The theme fragment is spliced in before cards, so "theme":"dark", yields
        // {"theme":"dark","cards":[...]}, and an empty fragment yields no theme key at all.
        val wordColor = { theme: String ->
            render("""{$theme"cards":[{"word":"w"}]}""").requireViewById<TextView>(R.id.vocabulary_word).currentTextColor
        }
        val nearBlack = Color.rgb(28, 28, 30)
        // An explicit theme wins over the configuration; with no theme the colour follows the
        // night qualifier, checked before and after +night is added.
        assertEquals(Color.WHITE, wordColor(""""theme":"dark","""))
        assertEquals(nearBlack, wordColor(""))
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(Color.WHITE, wordColor(""))
        assertEquals(nearBlack, wordColor(""""theme":"light","""))
    }

    @Test
    fun smallWidgetShowsTheFirstMeaningAndNoImage() {
        // The small provider needs its own layout, so both defaults are overridden.
        val id = place(
            payload = """{"cards":[{"word":"w","meanings":["a","b"],"image":"${png()}"}]}""",
            provider = VocabularyWidgetSmallProvider::class.java,
            layout = R.layout.widget_vocabulary_small,
        )
        val view = manager.getViewFor(id)

        assertEquals("a", view.text(R.id.vocabulary_meanings))
        // findViewById returns null here: the image view is absent from the small layout, not
        // merely hidden.
        assertNull(view.findViewById(R.id.vocabulary_image))
    }

    @Test
    fun missingMalformedOrNonObjectCardsShowTheEmptyText() {
        val default = context.getString(R.string.widget_vocabulary_empty)
        // Three payloads: no stored data, JSON cut short, and a cards array holding a number
        // instead of an object, where the payload's own empty text None replaces the default
        // string.
        for ((payload, expected) in listOf(null to default, "{" to default, """{"empty":"None","cards":[5]}""" to "None")) {
            val view = render(payload)
            assertEquals(View.VISIBLE, view.requireViewById<View>(R.id.vocabulary_empty).visibility)
            assertEquals(expected, view.text(R.id.vocabulary_empty))
            // In the empty state the content and the level ring must both be gone, not just
            // covered.
            assertEquals(View.GONE, view.requireViewById<View>(R.id.vocabulary_content).visibility)
            assertEquals(View.GONE, view.requireViewById<View>(R.id.vocabulary_level).visibility)
        }
    }

    @Test
    fun resizeRebuildsTheImageLimitFromTheOrientationsWidth() {
        val id = place("""{"cards":[{"word":"w","image":"${png()}"}]}""")
        // Portrait sizing is expected to use the minimum width and landscape the maximum width.
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400)
        }
        val density = context.resources.displayMetrics.density
        val image = { manager.getViewFor(id).requireViewById<ImageView>(R.id.vocabulary_image) }

        // Updating the options delivers the new size to the provider, which must rebuild the image
        // limit from it.
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(id, options)
        // The expected limit is half of the width less 28 dp, in pixels: at density 1, (200 - 28)
        // / 2 = 86 in portrait and (400 - 28) / 2 = 186 in landscape.
        assertEquals(((200 - 28) * density / 2).toInt(), image().maxWidth)
        RuntimeEnvironment.setQualifiers("+land")
        // The options are sent again so the provider redraws under the landscape configuration.
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(id, options)
        assertEquals(((400 - 28) * density / 2).toInt(), image().maxWidth)
    }

    @Test
    fun tapOpensTheVocabularyScreen() {
        render("""{"cards":[{"word":"w"}]}""").requireViewById<View>(R.id.vocabulary_root).performClick()

        // The shadow application records activities started from the click; nextStartedActivity
        // takes the next one.
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("torbeto://vocabulary-screen"), intent.data)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Only these two flags are checked; other flags on the intent do not matter.
        assertEquals(flags, intent.flags and flags)
    }

    @Test
    fun imageIsShownRoundedAndHiddenWhenItCannotBeDecoded() {
        val image = render("""{"cards":[{"word":"w","image":"${png()}"}]}""")
            .requireViewById<ImageView>(R.id.vocabulary_image)
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        assertEquals(View.VISIBLE, image.visibility)
        // A transparent corner pixel and a red centre pixel show that the corners were rounded
        // while the middle of the 40 by 40 image was kept.
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)))
        assertEquals(Color.RED, bitmap.getPixel(20, 20))

        // Non-Base64 characters, well-formed Base64 text and the literal string null must each
        // leave the image view gone.
        for (bad in listOf("%%%", "aGVsbG8=", "null")) {
            val view = render("""{"cards":[{"word":"w","image":"$bad"}]}""")
            assertEquals(View.GONE, view.requireViewById<View>(R.id.vocabulary_image).visibility)
        }
    }
}
