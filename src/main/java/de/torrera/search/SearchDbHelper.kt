package de.torrera.search

import android.content.Context
import com.obnomex.events.EV
import io.requery.android.database.sqlite.SQLiteDatabase
import io.requery.android.database.sqlite.SQLiteOpenHelper

/**
 * The full-text index SearchManager queries: one FTS5 table "articles" whose column order fixes
 * the snippet column (6 = body) and the bm25 weights. A new database resets the indexed flag, so
 * every stored issue is indexed again.
 */
class SearchDbHelper(context: Context) : SQLiteOpenHelper(context, "search.db", 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE VIRTUAL TABLE articles USING fts5(issueId UNINDEXED, articleId UNINDEXED, title, overline," +
                    " subtitle, teaser, body, date UNINDEXED, articleDictionary UNINDEXED)"
        )
        SearchManager.setArticlesIndexed(false)
        EV.post("evSearchDbCreated", null)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS articles")
        onCreate(db)
    }
}
