/*
 * Stores a payload in the widgets' preferences and renders a medium and a small widget through the
 * shadow AppWidgetManager. For each card it prints the word, the meanings, any empty text, whether
 * the image and the level ring are visible, and the layout direction. The card count comes from
 * the flipper's children when the root is a ViewFlipper; otherwise it is zero or one, depending on
 * whether the empty text is showing. Finally it clicks the medium widget's visible card and prints
 * the component, action and data of the activity that starts.
 */
package io.torbeto.vocaland

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The home screen's part, for the README's start command: stores the payload file that
 * -Dwidget.data names as the app does, places both widgets and prints what they show.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetExample {
    @Test
    fun show() {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            .edit()
            .putString("vocabulary_widget_data", System.getProperty("widget.data")?.let { File(it).readText() })
            .commit()
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        // False both when the view is absent from the layout, as the image is in the small one,
        // and when it is not visible.
        val shows = { view: View, viewId: Int -> view.findViewById<View>(viewId)?.visibility == View.VISIBLE }
        val views = listOf(
            "medium" to manager.getViewFor(manager.createWidget(VocabularyWidgetProvider::class.java, R.layout.widget_vocabulary_medium)),
            "small" to manager.getViewFor(manager.createWidget(VocabularyWidgetSmallProvider::class.java, R.layout.widget_vocabulary_small)),
        )
        for ((name, view) in views) {
            val flipper = view as? ViewFlipper
            // A flipper's children are its cards; otherwise the root itself is the single card.
            val cards = flipper?.let { (0 until it.childCount).map(it::getChildAt) } ?: listOf(view)
            val count = flipper?.childCount ?: if (shows(view, R.id.vocabulary_empty)) 0 else 1
            // displayedChild is zero-based, so one is added to print a card number that starts at
            // 1.
            println("$name widget: $count card(s), showing card ${(flipper?.displayedChild ?: 0) + 1}")
            cards.forEachIndexed { index, card ->
                val text = { viewId: Int -> card.requireViewById<TextView>(viewId).text }
                val empty = if (shows(card, R.id.vocabulary_empty)) ", empty text \"${text(R.id.vocabulary_empty)}\"" else ""
                println(
                    "  card ${index + 1}: word \"${text(R.id.vocabulary_word)}\", " +
                        "meanings \"${text(R.id.vocabulary_meanings)}\"$empty, " +
                        "image shown ${shows(card, R.id.vocabulary_image)}, " +
                        "level ring shown ${shows(card, R.id.vocabulary_level)}, " +
                        "direction ${if (card.layoutDirection == View.LAYOUT_DIRECTION_RTL) "RTL" else "LTR"}",
                )
            }
        }
        val medium = views[0].second
        ((medium as? ViewFlipper)?.currentView ?: medium).requireViewById<View>(R.id.vocabulary_root).performClick()
        val intent = shadowOf(context).nextStartedActivity
        println("tap on the medium widget starts ${intent.component?.className}, ${intent.action}, ${intent.data}")
    }
}
