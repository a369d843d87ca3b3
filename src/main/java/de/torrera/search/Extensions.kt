/*
 * View and Cursor helpers for the search code.
 */
package de.torrera.search

import android.database.Cursor
import android.view.View

fun View.showIf(show: Boolean) {
    // GONE rather than INVISIBLE, so a hidden view takes no layout space.
    visibility = if (show) View.VISIBLE else View.GONE
}

/**
 * An unknown column name throws IllegalArgumentException through getColumnIndexOrThrow instead of
 * reading index -1.
 */
fun Cursor.getString(columnName: String): String = getString(getColumnIndexOrThrow(columnName))
