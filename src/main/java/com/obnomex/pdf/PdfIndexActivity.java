package com.obnomex.pdf;

/**
 * Page grid of the reader (returns rawPageIdx + 1 as result code); this app configures none.
 */
public class PdfIndexActivity extends PdfReaderBaseActivity {
}
