package de.torrera.search;

import com.obnomex.p4p.model.PdfDocument;

import de.torrera.model.reader.SZHtmlArticle;

import org.json.JSONObject;

/**
 * An article found by the full-text search, rebuilt from the JSON stored in the search index.
 */
public class SearchHtmlArticle extends SZHtmlArticle {

    public SearchHtmlArticle(PdfDocument document, JSONObject articleDictionary) {
        super(document, articleDictionary);
    }
}
