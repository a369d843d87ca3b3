/*
 * Runs a live article search in which each text change calls SearchManager.search. Results come
 * back through the "evSearchFinished" event as a (phrase, articles) pair, and the fragment shows
 * them only if the phrase still matches SearchManager.lastSearchPhrase. A RecyclerView adapter and
 * view holder turn each SearchHtmlArticle into a row with title, snippet, date/group/page info and
 * an optional preview image; tapping a row opens the article in the reader. The ordering buttons
 * mirror SearchManager.currentOrderType and are refreshed on "evOrderingChanged". The last phrase
 * is saved in the instance state and searched again on the next onResume.
 */
package de.torrera

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.StringSignature
import com.obnomex.events.EV
import com.obnomex.events.EvReceiver
import com.obnomex.p4p.App
import de.torrera.databinding.FragmentSearchBinding
import de.torrera.databinding.ItemArticleSearchBinding
import de.torrera.databinding.SearchHeaderBinding
import de.torrera.model.reader.SZHtmlArticle
import de.torrera.model.reader.SZHtmlPage
import de.torrera.reader.BaseHtmlInterface
import de.torrera.reader.SZHtmlInterface
import de.torrera.reader.SZMHtmlInterface
import de.torrera.search.SearchHtmlArticle
import de.torrera.search.SearchManager
import de.torrera.search.showIf
import java.text.SimpleDateFormat
import java.util.Locale

class SearchFragment : SZFragment(), EvReceiver, View.OnClickListener, TextWatcher {
    /**
     * Non-null only between onCreateView and onDestroyView; `binding` throws if it is read outside
     * that window.
     */
    private var _binding: FragmentSearchBinding? = null
    private val binding: FragmentSearchBinding get() = _binding!!
    private val headerBinding: SearchHeaderBinding get() = binding.searchHeader
    private val searchAdapter = SearchAdapter()
    /**
     * Set from saved state in onCreate and used once in onResume, then cleared.
     */
    private var pendingSearchPhrase = ""

    @SuppressLint("NotifyDataSetChanged")
    inner class SearchAdapter : RecyclerView.Adapter<SearchArticleViewHolder>() {
        private var phrase = ""

        private val items: MutableList<SearchHtmlArticle> = mutableListOf()
        /**
         * Replaces the entire list with a copy of newItems and redraws every row, not just the
         * changed ones.
         */
        fun setArticles(phrase: String, newItems: List<SearchHtmlArticle>) {
            this.phrase = phrase
            this.items.clear()
            this.items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return this.items.size
        }

        override fun onBindViewHolder(holder: SearchArticleViewHolder, position: Int) {
            holder.setupWith(this.phrase, this.items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchArticleViewHolder {
            return SearchArticleViewHolder(
                ItemArticleSearchBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false,
                )
            )
        }
    }

    inner class SearchArticleViewHolder(
        private val binding: ItemArticleSearchBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        private val context = binding.root.context

        // Loads the article's issue and returns the title of the page that contains the article
        private fun findPageTitle(article: SZHtmlArticle): String? {
            val searchDocument = article.document ?: return null
            val localIssuePackage = App.get().getIssuePackage(searchDocument)

            // "SZM" selects the SZM interface; any other structure value, including null, uses
            // SZHtmlInterface.
            val htmlInterface: BaseHtmlInterface = if (searchDocument.structure == "SZM") {
                SZMHtmlInterface(
                    searchDocument,
                    null,
                    localIssuePackage.dir.absolutePath,
                    "manifest.xml",
                    false
                )
            } else {
                SZHtmlInterface(
                    searchDocument,
                    null,
                    localIssuePackage.dir.absolutePath,
                    "manifest.xml",
                    false
                )
            }
            // pages is read right after this call, so the issue must be loaded first; this happens
            // on every bind of a row.
            htmlInterface.performLoadingHtmlIssue()

            // Takes the first page whose childItems contain the article; the result is null if
            // there is no such page or the page is not an SZHtmlPage.
            return htmlInterface.pages?.firstOrNull { htmlPage -> htmlPage?.childItems?.contains(article) == true }
                ?.let { htmlPage -> htmlPage as? SZHtmlPage }
                ?.title
        }

        fun setupWith(phrase: String, article: SearchHtmlArticle) {
            this.binding.articleTitle.text = article.title
            this.binding.articleOverline.text = article.overline
            // The snippet is parsed as HTML; when there is no snippet, the field is set to an
            // empty string.
            this.binding.articleContent.text = article.getBodySnippet(phrase)?.let { snippet ->
                HtmlCompat.fromHtml(snippet, 0)
            } ?: ""
            // Formats the publication date as two-digit day, two-digit month and four-digit year,
            // separated by dots.
            val formatter = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            val dateString = formatter.format(article.document.publicationDate)
            // If the page title is found, the longer string with date, group name and page title
            // is used; otherwise the short string with date and group only. A missing group
            // becomes an empty name.
            this.binding.articleDateInfo.text = findPageTitle(article)?.let { pageTitle ->
                this.context.getString(
                    R.string.search_result_date_info,
                    dateString,
                    article.document.findGroup()?.name ?: "",
                    pageTitle
                )
            } ?: context.getString(
                R.string.search_result_date_info_short,
                dateString,
                article.document.findGroup()?.name ?: ""
            )
            val previewFile = article.previewImageFile
            // The image view is shown only when the preview file exists, so rows without an image
            // hide it instead of keeping a recycled image.
            this.binding.articleImage.showIf(previewFile != null && previewFile.exists())
            article.previewImageFile?.let { imageFile ->
                if (imageFile.exists()) {
                    Glide.with(this.context)
                        .load(imageFile)
                        .signature(StringSignature(article.articleId))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(this.binding.articleImage)
                }
            }
            this.binding.root.setOnClickListener {
                // The tap is tracked with the article title before the result is opened in the
                // main activity.
                SZApp.get().ga.trackEvent("meineausgaben_suchergebnis", article.title)
                this@SearchFragment.mainActivity.openSearchResultsHtml(article)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.sharedElementEnterTransition = AutoTransition()
        // A missing bundle or key gives an empty phrase, which onResume then skips.
        this.pendingSearchPhrase = savedInstanceState?.getString(KEY_SAVED_PHRASE, "") ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        this._binding = FragmentSearchBinding.inflate(inflater, container, false)
        this.headerBinding.orderByDateBtn.setOnClickListener(this)
        this.headerBinding.orderByRelevanceBtn.setOnClickListener(this)
        this.headerBinding.clearSearchPhraseBtn.setOnClickListener(this)
        this.headerBinding.searchCancelBtn.setOnClickListener(this)
        this.headerBinding.searchInput.addTextChangedListener(this)
        // The editor action only drops focus and hides the keyboard; returning false leaves the
        // default handling of the action in place.
        this.headerBinding.searchInput.setOnEditorActionListener { view, _, _ ->
            view?.clearFocus()
            hideKeyboard(view)
            false
        }
        // Losing focus in any way also hides the keyboard.
        this.headerBinding.searchInput.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                hideKeyboard(view)
            }
        }

        with(binding.searchResultsList) {
            this.layoutManager = LinearLayoutManager(this@SearchFragment.context)
            this.adapter = this@SearchFragment.searchAdapter
        }

        return this.binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The watcher is removed while the binding is still set, because headerBinding throws once
        // _binding is null.
        this.headerBinding.searchInput.removeTextChangedListener(this)
        this._binding = null
    }

    override fun onResume() {
        super.onResume()
        // Both events are registered on every resume; uiEvent filters them further through
        // canHandleUIEvent.
        EV.register("evSearchFinished", this)
        EV.register("evOrderingChanged", this)
        // The restored phrase is searched once and then cleared, so later resumes do not repeat
        // the search.
        if (this.pendingSearchPhrase.isNotEmpty()) {
            SZApp.get().searchManager.search(this.pendingSearchPhrase)
            this.pendingSearchPhrase = ""
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the manager's last phrase, not the current contents of the text field.
        outState.putString(KEY_SAVED_PHRASE, SZApp.get().searchManager.lastSearchPhrase)
    }

    private fun setupOrderingButtons() {
        val orderingType = SZApp.get().searchManager.currentOrderType
        // DATE and RELEVANCE each activate their own button; any other ordering type leaves both
        // buttons inactive.
        this.headerBinding.orderByDateBtn.isActivated = orderingType == SearchManager.OrderingType.DATE
        this.headerBinding.orderByRelevanceBtn.isActivated = orderingType == SearchManager.OrderingType.RELEVANCE
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val phrase = s.toString()
        // An empty field shows the info panel and clears the count and the list; any other text
        // starts a new search on every keystroke.
        val searchInfoShown = s?.isEmpty() == true
        val clearBtnShown = !searchInfoShown

        this.headerBinding.clearSearchPhraseBtn.showIf(clearBtnShown)
        this.binding.searchInfoContainer.showIf(searchInfoShown)
        if (!searchInfoShown) {
            SZApp.get().searchManager.search(phrase)
        } else {
            this.headerBinding.resultsCount.text = ""
            this.searchAdapter.setArticles("", emptyList())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupOrderingButtons()
        // The soft keyboard is requested only if the input actually received focus.
        if (this.headerBinding.searchInput.requestFocus()) {
            (this.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.showSoftInput(this.headerBinding.searchInput, 0)
        }
        // The headline shows the number of stored documents and is left unchanged when there is no
        // archive or no document list.
        App.get().archive()?.storedDocuments?.let {
            this.binding.searchInfoHeadline.text = this.getString(
                R.string.search_info_headline,
                it.size
            )
        }
    }

    override fun uiEvent(eventName: String, data: Any?): Boolean {
        // When canHandleUIEvent is false, no event is consumed and the method returns false.
        if (canHandleUIEvent()) {
            when {
                eventName == "evSearchFinished" -> {
                    // The data is assumed to be a (phrase, articles) Pair; a different type makes
                    // this cast throw.
                    val (resultPhrase, articles) =
                        (data as Pair<String, List<SearchHtmlArticle>>)
                    // Late results are dropped: if the user typed "ab" after "a", results for "a"
                    // arriving afterwards do not match lastSearchPhrase "ab" and are ignored. The
                    // event still counts as handled.
                    if (resultPhrase == SZApp.get().searchManager.lastSearchPhrase) {
                        this.headerBinding.resultsCount.text = this.getString(
                            R.string.search_results_count, articles.size, resultPhrase
                        )
                        this.searchAdapter.setArticles(resultPhrase, articles)
                        // Scrolls back to the first row so that new results start at the top.
                        this.binding.searchResultsList.smoothScrollToPosition(0)
                    }
                    return true
                }

                eventName == "evOrderingChanged" -> {
                    setupOrderingButtons()
                    return true
                }

                else -> {
                    return false
                }
            }
        } else {
            return false
        }
    }

    override fun onClick(v: View?) {
        when {
            v == this.headerBinding.clearSearchPhraseBtn -> {
                // Clearing the text fires onTextChanged with empty text, which resets the count
                // and the list.
                this.headerBinding.searchInput.text?.clear()
            }

            v == this.headerBinding.searchCancelBtn -> {
                // Cancel behaves like the back button of the hosting activity.
                this.activity?.onBackPressed()
            }

            v == this.headerBinding.orderByDateBtn -> {
                // The buttons are not updated here; they change when the "evOrderingChanged" event
                // reaches uiEvent.
                SZApp.get().searchManager?.setOrderingType(SearchManager.OrderingType.DATE)
            }

            v == this.headerBinding.orderByRelevanceBtn -> {
                SZApp.get().searchManager?.setOrderingType(SearchManager.OrderingType.RELEVANCE)
            }
        }
    }

    companion object {
        /**
         * Bundle key for the last search phrase, written in onSaveInstanceState and read in
         * onCreate.
         */
        private const val KEY_SAVED_PHRASE = "keySavedPhrase"
    }
}
