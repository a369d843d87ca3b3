/*
 * Shows HTML articles opened from search, choosing the first article from the launching intent. It
 * uses SZSearchHtmlInterface as its HTML interface so that a search-result position can be
 * resolved to an item. navigateToArticleUrl looks at the article id first and then at the search
 * position, and jumps only when one of them resolves to an item. The layout adds a back button
 * that routes to onBackPressed.
 */
package de.torrera

import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.obnomex.html.HtmlInterface
import com.obnomex.p4p.model.PdfDocument
import de.torrera.reader.SZSearchHtmlInterface

class HtmlArticlesActivity : HtmlActivity() {

    companion object {
        const val EXTRA_ARTICLE_POSITION_IN_SEARCH_RESULTS = "htmlArticlePositionInSearchResults"
        const val EXTRA_ARTICLE_ID_TO_OPEN = "htmlArticleIdToOpen"
    }

    /**
     * The cast depends on htmlInterface being the object built by initHtmlInterface below, which
     * is always an SZSearchHtmlInterface.
     */
    private val searchHtmlInterface: SZSearchHtmlInterface
        get() = this.htmlInterface as SZSearchHtmlInterface

    override fun getIssueStructure(): String {
        // Falls back to "SZ" when there is no pager adapter, no current item or no structure.
        return this.currentHtmlPagerAdapter?.currentItem?.structure ?: "SZ"
    }

    override fun initHtmlInterface(
        document: PdfDocument?,
        htmlDirPath: String?,
    ): HtmlInterface {
        return SZSearchHtmlInterface(this)
    }

    override fun navigateToArticleUrl(): Boolean {
        val targetArticleId = this.intent.getStringExtra(EXTRA_ARTICLE_ID_TO_OPEN) ?: ""
        // -1 is the default when the extra is absent, so the position branch below runs only for
        // positions of 0 or more.
        val targetSearchPosition = this.intent.getIntExtra(EXTRA_ARTICLE_POSITION_IN_SEARCH_RESULTS, -1)
        // A non-empty id takes priority over the position; if neither is given, or the lookup
        // finds nothing, the method returns false without navigating.
        val targetItem = when {
            targetArticleId.isNotEmpty() -> {
                this.htmlInterface.findItemWithId(targetArticleId)
            }

            targetSearchPosition >= 0 -> {
                this.searchHtmlInterface.findItemWithPosition(targetSearchPosition)
            }

            else -> {
                null
            }
        } ?: return false

        gotoItem(targetItem)
        return true
    }

    override fun setupLayoutOnCreate(): ViewPager {
        val pager = super.setupLayoutOnCreate()
        // The base layout is set up first so that searchBackBtn exists in the inflated view before
        // the listener is attached.
        this.findViewById<TextView>(R.id.searchBackBtn).setOnClickListener { this.onBackPressed() }
        return pager
    }

    override fun getLayoutId(): Int {
        return R.layout.html_search_articles_reader_activity
    }

    override fun supportsTutorial(): Boolean {
        return false
    }

    override fun validateDocument(): Boolean {
        return true
    }

}
