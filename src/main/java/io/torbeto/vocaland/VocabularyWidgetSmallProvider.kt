/*
 * Selects the compact widget layout by reporting isSmall as true.
 */
package io.torbeto.vocaland

class VocabularyWidgetSmallProvider : VocabularyWidgetProvider() {
    override fun isSmall() = true
}
