/*
 * Keeps a full-text index of the articles in downloaded issues in an SQLite FTS table, and runs
 * ranked searches over it. uiEvent drives the indexing. App start or database creation triggers
 * one indexing run over all stored documents. A ready issue package indexes that one issue, and an
 * archive deletion removes the deleted issues' rows. search runs performSearch on the IO
 * dispatcher, which refills lastSearchResults and posts EV_SEARCH_FINISHED. Whether the initial
 * indexing is done is shared through a preference and the companion's indexingInProgress flag.
 */
package de.torrera.search

import android.content.ContentValues
import android.content.Context
import android.util.Log
import com.obnomex.events.EV
import com.obnomex.events.EvReceiver
import com.obnomex.p4p.App
import com.obnomex.p4p.model.PdfDocument
import com.obnomex.util.download.zip.packages.IssuePackage
import de.torrera.model.reader.SZHtmlArticle
import de.torrera.model.reader.SZHtmlPage
import de.torrera.reader.BaseHtmlInterface
import de.torrera.reader.SZHtmlInterface
import de.torrera.reader.SZMHtmlInterface
import io.requery.android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.util.Vector

class SearchManager(context: Context) : EvReceiver {
    /**
     * Jobs launched here are not tied to any lifecycle, so indexing and searches go on running
     * after the caller has gone.
     */
    private val externalScope: CoroutineScope = GlobalScope
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Each constant holds the ORDER BY clause that is put into SEARCH_QUERY. In FTS5 a lower bm25
     * rank means a better match, so ascending rank lists the best hits first.
     */
    enum class OrderingType(val orderingQuery: String) {
        DATE("date DESC, rank ASC"), RELEVANCE("rank ASC")
    }

    private var _currentOrderType = OrderingType.DATE
    val currentOrderType: OrderingType
        get() = _currentOrderType

    /**
     * Kept so that setOrderingType can run the same phrase again. It stays empty until the first
     * non-empty search.
     */
    private var _lastSearchPhrase = ""
    val lastSearchPhrase: String
        get() = _lastSearchPhrase

    val lastSearchResults = mutableListOf<SearchHtmlArticle>()

    internal val dbHelper = SearchDbHelper(context)

    /**
     * Returns the number of articles committed for the issue, or 0 if loading fails or finds no
     * pages. For a null document or a missing issue package, the result is the value of the log
     * call, which is -1 while DBG is false. In every one of these cases indexDocs posts no change
     * event.
     */
    internal suspend fun addIssue(pdfDocument: PdfDocument?) = withContext(defaultDispatcher) {
        pdfDocument?.let { document ->
            log("addIssue | Remove document -> $document")
            // Old rows are deleted first so that indexing an issue again never duplicates its
            // articles. This delete runs outside the transaction below, so it stays in effect even
            // if loading or inserting fails.
            removeIssue(document)
            App.get().getIssuePackage(document)?.let {
                var articleCount = 0
                // The structure field picks the reader: "SZM" gets SZMHtmlInterface and every
                // other value gets SZHtmlInterface.
                val bhi: BaseHtmlInterface = if (document.structure == "SZM") {
                    SZMHtmlInterface(document, null, it.dir.absolutePath, "manifest.xml", false)
                } else {
                    SZHtmlInterface(document, null, it.dir.absolutePath, "manifest.xml", false)
                }
                if (bhi.performLoadingHtmlIssue()) {
                    log("addIssue | Document was opened -> $document")
                    if (bhi.pages.isNullOrEmpty()) {
                        log("addIssue | No pages found -> $document")
                    } else {
                        val db = dbHelper.writableDatabase
                        // All of the issue's inserts commit together. If any insert throws,
                        // setTransactionSuccessful is skipped, endTransaction rolls back, and the
                        // count is reset to 0.
                        db.beginTransaction()
                        try {
                            // Top-level items may be articles or pages. For a page, only its
                            // direct children are checked for articles.
                            bhi.pages.forEach { item ->
                                if (item is SZHtmlArticle) {
                                    articleCount += insertArticle(document, item, db)
                                } else if (item is SZHtmlPage) {
                                    item.childItems.forEach { child ->
                                        if (child is SZHtmlArticle) {
                                            articleCount += insertArticle(document, child, db)
                                        }
                                    }
                                }
                            }
                            db.setTransactionSuccessful()
                            log("addIssue | Document processed with articles count: $articleCount -> $document")
                        } catch (throwable: Throwable) {
                            log("addIssue | Document caused an exception $throwable")
                            articleCount = 0
                        } finally {
                            db.endTransaction()
                        }
                    }
                }
                articleCount
            } ?: run {
                log("addIssue | Document not downloaded -> $document")
            }
        } ?: log("addIssue | Document is null")
    }

    private suspend fun indexDocs(initial: Boolean, pdfDocuments: List<PdfDocument>?) {
        withContext(defaultDispatcher) {
            // toList iterates over a copy of the list. A null list yields false, so the indexed
            // flag is not set.
            val processed = pdfDocuments?.toList()?.let { documents ->
                documents.forEach { document ->
                    log("indexDocs | Process document -> $document")
                    val added = addIssue(document)
                    log("indexDocs | Document processed with $added articles added")
                    // Only issues that gained rows are announced, so a result of 0 or -1 posts
                    // nothing.
                    if (added > 0) {
                        EV.post(EV_SEARCH_INDEX_CHANGED, document)
                    }
                }
                true
            } ?: false
            // Only the initial run marks the archive as indexed, which also clears
            // indexingInProgress.
            if (processed && initial) {
                setArticlesIndexed(true)
            }
        }
    }

    @Throws(JSONException::class)
    internal suspend fun insertArticle(document: PdfDocument, article: SZHtmlArticle, db: SQLiteDatabase) = withContext(defaultDispatcher) {
        val values = ContentValues()
        values.put("issueId", document.issueId)
        values.put("articleId", article.articleId)
        values.put("title", article.title)
        values.put("overline", article.overline)
        values.put("subtitle", article.subtitle)
        values.put("teaser", article.teaser)
        values.put("body", article.articleText)
        values.put("date", document.publicationDate.time)
        // The article's JSON is stored so that performSearch can rebuild a SearchHtmlArticle from
        // it.
        values.put("articleDictionary", article.jsonObject.toString())
        // insert returns -1 on failure, so this gives 1 per stored row and 0 otherwise, and
        // addIssue sums the results.
        if (db.insert("articles", null, values) > -1) {
            1
        } else {
            0
        }
    }

    /**
     * Runs only when the preference says indexing has not finished and no run is active. The flag
     * is set before the launch, so a second trigger does not start a parallel run. A null archive
     * or a null document list starts nothing.
     */
    private fun performInitialIndexingIfNeeded() {
        if (!articlesIndexed() && !indexingInProgress) {
            App.get()?.archive()?.storedDocuments?.let {
                log("performInitialIndexingIfNeeded with docs ${it.size}")
                indexingInProgress = true
                externalScope.launch {
                    indexDocs(true, it)
                }
            }
        }
    }

    private suspend fun performSearch(originalPhrase: String) {
        withContext(defaultDispatcher) {
            // Typographic quote marks become plain double quotes so that FTS phrase syntax
            // recognises them. The original phrase is still used for highlighting the snippet and
            // in the finished event.
            val phrase = originalPhrase
                .replace("“", "\"")
                .replace("”", "\"")
                .replace("„", "\"")
                .replace("‟", "\"")
            if (phrase.isEmpty()) {
                log("performSearch | Resulting phrase is empty.")
            } else {
                log("performSearch | Resulting phrase: $phrase")
                val searchResult = mutableListOf<SearchHtmlArticle>()
                try {
                    val db = dbHelper.readableDatabase
                    // The ordering clause is formatted into the SQL because ORDER BY cannot take a
                    // bound parameter, and its text comes only from the enum. The phrase is bound
                    // with a trailing *, so its last term matches as a prefix: "berl" becomes
                    // "berl*" and finds "berlin".
                    val cursor = db.rawQuery(
                        String.format(SEARCH_QUERY, currentOrderType.orderingQuery),
                        arrayOf("$phrase*")
                    )
                    try {
                    log("performSearch | Results count: ${cursor.count}")
                    // The do/while runs its body once even when there are no rows. The reads then
                    // throw, the inner catch logs this, and the result stays empty.
                    cursor.moveToFirst()
                    do {
                        // Errors are caught per row, so a bad record drops only that article. Rows
                        // whose issue is no longer in the archive are skipped.
                        try {
                            val issueId = cursor.getString("issueId")
                            val document = App.get().archive()?.getDocument(issueId)
                            if (document != null) {
                                log("performSearch | Found document: $document")
                                val articleJson = JSONObject(cursor.getString("articleDictionary"))
                                val article = SearchHtmlArticle(document, articleJson)
                                log("performSearch | Found article: $article")
                                article.setBodySnippet(originalPhrase, cursor.getString("bodySnippet"))
                                searchResult.add(article)
                            }
                        } catch (throwable: Throwable) {
                            log("performSearch | Process article failed -> $throwable")
                        }
                    } while (cursor.moveToNext())
                    } finally {
                        cursor.close()
                    }
                } catch (throwable: Throwable) {
                    log("performSearch | Process request failed -> $throwable")
                }
                log("performSearch | Finished processing for $originalPhrase with result count: ${searchResult.size}")
                // The list is cleared and refilled under its own monitor, so readers that lock it
                // never see it half filled. This also runs after a failed query, which leaves the
                // list empty.
                synchronized(lastSearchResults) {
                    lastSearchResults.clear()
                    lastSearchResults.addAll(searchResult)
                }
                EV.post(EV_SEARCH_FINISHED, Pair(originalPhrase, searchResult))
            }
        }
    }

    /**
     * Deletes every row of the issue and returns true if any existed. A null document returns
     * false.
     */
    internal suspend fun removeIssue(document: PdfDocument?) = withContext(defaultDispatcher) {
        document?.let {
            val deletedRows = dbHelper.writableDatabase.delete("articles", "issueId= ?", arrayOf(it.issueId))
            log("removeIssue | Document ${if (deletedRows > 0) "was removed succesfully" else "wasn't in DB"} -> $it")
            deletedRows > 0
        } ?: false.also {
            log("removeIssue | Document is invalid")
        }
    }

    /**
     * The phrase is stored before the background search starts, so setOrderingType can run it
     * again.
     */
    fun search(phrase: String?) {
        phrase ?: return
        if (phrase.isEmpty())
            return
        _lastSearchPhrase = phrase
        log("search | start search phrase: $phrase")
        externalScope.launch {
            performSearch(phrase)
        }
    }

    /**
     * Before any search the stored phrase is empty, so search returns at once and only the
     * ordering event is posted.
     */
    fun setOrderingType(orderType: OrderingType) {
        _currentOrderType = orderType
        search(lastSearchPhrase)
        EV.post(EV_SEARCH_ORDERING_CHANGED, currentOrderType)
    }

    companion object {
        private const val DBG_TAG = "SearchManager"

        private const val DBG = false

        /**
         * Lives in the companion, so it is shared by all instances and cleared only by
         * setArticlesIndexed.
         */
        private var indexingInProgress = false

        private const val PREF_ISSUES_INDEXED = "prefIssuesIndexed"

        /**
         * An FTS5 snippet from column index 6: matches are wrapped in <b> tags, gaps are marked
         * with '...', and it holds at most 20 tokens.
         */
        private const val SEARCH_BODY_SNIPPET = "snippet(articles, 6, '<b>', '</b>', '...',  20) as bodySnippet"

        /**
         * The rank MATCH clause sets bm25 weights for this query, applied to the table's columns
         * in schema order. %s receives OrderingType.orderingQuery.
         */
        private const val SEARCH_QUERY = "SELECT $SEARCH_BODY_SNIPPET, issueId, articleDictionary FROM articles" +
                " WHERE articles MATCH ?" +
                " AND rank MATCH 'bm25(1.0, 1.0, 9.0, 10.0, 1.0, 8.0, 1.0, 1.0, 1.0)'" +
                " ORDER BY %s"

        /**
         * While DBG is false this returns -1, and addIssue can pass that value on as its own
         * result.
         */
        internal fun log(s: String) = if (DBG) Log.d(DBG_TAG, s) else -1

        fun articlesIndexed(): Boolean {
            return App.getPreferences().getBoolean(PREF_ISSUES_INDEXED, false)
        }

        fun setArticlesIndexed(indexed: Boolean) {
            log("setArticlesIndexed | indexed -> $indexed")
            App.getPreferences().edit().putBoolean(PREF_ISSUES_INDEXED, indexed).apply()
            indexingInProgress = false
        }

        const val EV_SEARCH_INDEX_CHANGED = "evSearchIndexChanged" // param: PdfDocument
        const val EV_SEARCH_FINISHED = "evSearchFinished" // param: Pair<String,List<SearchHtmlArticle>>
        const val EV_SEARCH_ORDERING_CHANGED = "evOrderingChanged"
    }

    /**
     * The writable database is requested at construction so that it is opened early.
     */
    init {
        dbHelper.writableDatabase
        EV.register("evAppInitDone", this)
        EV.register("evZipDirReady", this)
        EV.register("evArchivDeleteTaskDone", this)
        EV.register("evSearchDbCreated", this)
    }

    override fun uiEvent(eventName: String?, data: Any?): Boolean {
        return when (eventName ?: return false) {
            "evZipDirReady" -> {
                // The package is mapped to its archive document by issueId. A package not found in
                // the archive is ignored, but the event is still reported as handled.
                val document = (data as? IssuePackage)?.let { App.get().archive()?.getDocument(it.issueId) }
                if (document != null) {
                    log("uiEvent | $eventName | document $document")
                    externalScope.launch {
                        indexDocs(false, listOf(document))
                    }
                }
                true
            }
            "evArchivDeleteTaskDone" -> {
                externalScope.launch {
                    try {
                        // Expects a Vector of deleted PdfDocuments. Other data, and elements that
                        // are not PdfDocuments, are skipped.
                        val docs = data as? Vector<*>
                        log("uiEvent | $eventName | got docs ${docs?.size}")
                        docs?.forEach { doc ->
                            (doc as? PdfDocument)?.let { document ->
                                removeIssue(document)
                            }
                        }
                    } catch (throwable: Throwable) {
                        // failures while removing deleted documents are ignored
                    }
                }
                true
            }
            "evAppInitDone", "evSearchDbCreated" -> {
                // Both events can arrive, and the flags in performInitialIndexingIfNeeded keep
                // indexing to a single run.
                performInitialIndexingIfNeeded()
                true
            }
            else -> false
        }
    }
}
