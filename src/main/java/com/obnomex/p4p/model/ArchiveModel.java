/*
 * Keeps the user's stored documents and the subset marked as archived, and persists both through
 * the encrypted storage base in bins 1 and 2. loadData must run first: until then both lists are
 * null. documentIds mirrors the issue ids of stored documents for fast lookups. The archived state
 * is also kept as an id set under "migratedDocs" in the shared preferences, and the archive checks
 * and the unmark methods consult it as well as the in-memory list. Changes to the archived list
 * post EV_ARCHIVED_DOCS_CHANGED with the affected document. Most methods are synchronized on the
 * model.
 */
package com.obnomex.p4p.model;

import android.content.SharedPreferences;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.migration.MigrationManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ArchiveModel extends CryptedStorage{
	public final static String EV_ARCHIVED_DOCS_CHANGED = "evArchivedDocsChanged";

	private List<PdfDocument> storedDocuments = null;
	private List<PdfDocument> archivedDocuments = null;

	private HashSet<String> documentIds = new HashSet<String>(); // contains of the issueIds of the stored Documents to speed up: checking if documents are duplicated and finding them fast
	
	public ArchiveModel(String path, byte[] keyForStorage) {
		super(path, keyForStorage);
	}

	// destroy all current cached documents
	// called when we modify the storedDocuments
	public synchronized void destroyAllCache(){
		cachedDocuments.clear();
	}

	private List<PdfDocument> cachedDocuments = new ArrayList<PdfDocument>();
	
	/**
	 * Returns null for a null document or when the filter denies access. Otherwise it returns the
	 * cached instance that equals doc if there is one, or doc itself.
	 */
	public synchronized PdfDocument getStoredDocument(PdfDocument doc, DocAccessFilter filter){
		if (doc == null){
			return null;
		}
		else {
			if (filter != null && !filter.hasDocAccess(doc)) {
				// no access to doc
				return null;
			}
			else {
				int idx = cachedDocuments.indexOf(doc);

				if (idx > -1) {// result was already cached
					return cachedDocuments.get(idx);
				} else {
					return doc; // the doc is not cached yet
				}
			}
		}
	}

	/**
	 * With a null filter the same list object is returned, not a copy. With a filter a new list
	 * holds only the accessible documents.
	 */
	public synchronized List<PdfDocument> getStoredDocuments(List<PdfDocument> docs, DocAccessFilter filter) {
		List<PdfDocument> rv = new ArrayList<PdfDocument>();
		if (filter != null) {
			for (PdfDocument doc : docs) {
				if (filter.hasDocAccess(doc)) {
					rv.add(doc);
				}
			}
			return rv;
		}
		return docs;
	}
	
	/**
	 * Not synchronized. Returns the live list, which is null before loadData.
	 */
	public List<PdfDocument> getStoredDocuments() {
		return storedDocuments;
	}

	public synchronized List<PdfDocument> getArchivedDocuments() {
		return archivedDocuments;
	}

	public synchronized boolean hasDocument(PdfDocument doc){
		boolean rv = false;

		if (doc != null) {
			rv = hasDocumentById(doc.getIssueId());
		}

		return rv;
	}

	/**
	 * An id counts as present if it is in the stored-id set or belongs to any archived document,
	 * even one that is not stored.
	 */
	public synchronized boolean hasDocumentById(String issueId){
		if (issueId == null){
			return false;
		}
		else{
			if (documentIds.contains(issueId)){
				return true;
			}

			for (PdfDocument d : archivedDocuments){
				if (d.getIssueId().equals(issueId)){
					return true;
				}
			}

			return false;
		}
	}

	public synchronized PdfDocument getDocument(String issueId){
		if (issueId != null && storedDocuments != null) {
			for (PdfDocument d : storedDocuments) {
				if (issueId.equals(d.getIssueId())) {
					return d;
				}
			}
		}
		return null;
	}

	/**
	 * Clears the cache, then looks for a stored document equal to item when its id is already
	 * known. With override the match is replaced and saved. Without it nothing changes. If the id
	 * is known but no stored document is equal, item is still appended. item must not be null.
	 */
	public synchronized void addDocument(PdfDocument item, boolean override){
		destroyAllCache();

		if (documentIds.contains(item.getIssueId())){
			// we have a document with the same issueId
			for (int i = 0; i < storedDocuments.size(); i++) {
				PdfDocument doc = storedDocuments.get(i);
				if (doc.equals(item)) {
					// found the doc that is equal to item

					if (override) {
						storedDocuments.set(i, item);
						save();
					}

					return;
				}
			}
		}

		storedDocuments.add(item);
		documentIds.add(item.getIssueId());

		save();
	}

	/**
	 * Drops the id from the set before scanning the list. The result is the result of save, or
	 * false when nothing equal was stored. The archived list and preferences are left as they are.
	 */
	public synchronized boolean removeDocument(PdfDocument doc){
		if (hasDocument(doc)) {
			// remove doc
			destroyAllCache();

			documentIds.remove(doc.getIssueId());

			for (int i = 0; i < storedDocuments.size(); i++){
				PdfDocument d = storedDocuments.get(i);

				if (d.equals(doc)) {
					storedDocuments.remove(i);
					return save();
				}
			}

			return false;
		}
		else{
			return false;
		}
	}

	/**
	 * Matches by issue id and removes only the first stored match for each document, then clears
	 * its archived state, which can save on its own. An empty collection returns false without
	 * saving. Otherwise the result of the final save is returned.
	 */
	public synchronized boolean removeDocuments(Collection<PdfDocument> docs) {
		if (docs.isEmpty()) {
			return false;
		}

		// remove doc
		destroyAllCache();

		for (PdfDocument doc:docs) {
			final String docIssueId = doc.getIssueId();

			documentIds.remove(docIssueId);

			for (Iterator<PdfDocument> it = storedDocuments.iterator(); it.hasNext(); ) {
				final PdfDocument d = it.next();

				if (d.getIssueId().equals(docIssueId)) {
					it.remove();
					break;
				}
			}

			// also remove the archieved state, if any
			unmarkDocumentAsArchived(doc);
		}

		return save();
	}

	/**
	 * Checks the in-memory archived list by equality first, then falls back to the id set in the
	 * preferences.
	 */
	public synchronized boolean isDocumentArchived(PdfDocument doc) {
		if (doc == null){
			return false;
		}

		for (PdfDocument d : archivedDocuments){
			if (d.equals(doc)){
				return true;
			}
		}

		return isDocumentArchived(doc.getIssueId());
	}

	/**
	 * Looks only at the "migratedDocs" preference set. A null id or a missing set gives false.
	 */
	public synchronized boolean isDocumentArchived(final String issueId) {
		if (issueId == null){
			return false;
		}

		boolean res = false;

		SharedPreferences pref = App.getPreferences();
		Set<String> docIds = pref.getStringSet("migratedDocs", null);

		if (MigrationManager.DBG) {
			String log = "isDocumentArchived"
					+ " docIds "+(docIds!=null?docIds.toString():"null")
					+" issueId "  + issueId;
		}

		if (docIds != null && docIds.contains(issueId)) {
			res = true;
		}

		return res;
	}

	/**
	 * Returns false when an equal document is already archived. New entries go to the front of the
	 * list, and the document is also added to the stored documents if its id is not known yet. The
	 * model is saved and the event posted before returning true.
	 */
	public synchronized boolean markDocumentAsArchived(PdfDocument doc){
		if (doc == null){
			return false;
		}

		for (PdfDocument d : archivedDocuments){
			if (d.equals(doc)){
				return false;
			}
		}

		archivedDocuments.add(0, doc);

		if (!documentIds.contains(doc.getIssueId())){
			storedDocuments.add(doc);
			documentIds.add(doc.getIssueId());
		}

		save();

		EV.post(EV_ARCHIVED_DOCS_CHANGED, doc);

		return true;
	}

	/**
	 * Returns true if the document left either the archived list or the preference set.
	 */
	public synchronized boolean unmarkDocumentAsArchived(PdfDocument doc){
		boolean res = false;

		// remove doc from archieved doc list
		for (PdfDocument d : archivedDocuments){
			if (d.equals(doc)){
				// The break right after removal ends the for-each loop so it does not keep
				// iterating the list it just modified.
				archivedDocuments.remove(doc);
				save();

				EV.post(EV_ARCHIVED_DOCS_CHANGED, doc);
				res = true;
				break;
			}
		}

		// remove docId from migrated doc set
		SharedPreferences pref = App.getPreferences();
		Set<String> docIds = pref.getStringSet("migratedDocs", null);

		if (MigrationManager.DBG && docIds != null) {
			String log = "unmarkDocumentAsArchived" + " docIds " + docIds.toString();
		}

		if (docIds != null && doc.getIssueId() != null && docIds.contains(doc.getIssueId())) {
			// update migrated doc Ids
			Set<String> newDocIds = new HashSet<String>(docIds); // new SharedPreferences Set
			newDocIds.remove(doc.getIssueId());

			pref.edit().putStringSet("migratedDocs", newDocIds).apply();

			res = true;
		}

		return res;
	}

	/**
	 * Saves once after all documents are handled, and writes the preference set only if at least
	 * one id was removed.
	 */
	public synchronized void unmarkDocumentsAsArchived(Collection<PdfDocument> docs){
		// remove doc from archieved doc list
		final SharedPreferences pref = App.getPreferences();
		final Set<String> docIds = pref.getStringSet("migratedDocs", null);

		if (MigrationManager.DBG ) {
			String log = "unmarkDocumentsAsArchived" + " docIds " + (docIds!=null?docIds.toString():"null");
		}

		Set<String> newDocIds = null;	// only create new SharedPreferences Set if myDocIds is changed

		for (PdfDocument doc : docs) {
			if (archivedDocuments.contains(doc)) {
				archivedDocuments.remove(doc);
				EV.post(EV_ARCHIVED_DOCS_CHANGED, doc);
			}

			if (docIds != null && doc.getIssueId() != null && docIds.contains(doc.getIssueId())) {
				// remove docId from set
				if (newDocIds == null) {
					newDocIds = new HashSet<String>(docIds); // new SharedPreferences Set
				}
				newDocIds.remove(doc.getIssueId());
			}
		}

		save();

		if (newDocIds != null) {
			pref.edit().putStringSet("migratedDocs", newDocIds).apply();	// only apply when SharedPreferences Set is modified
		}
	}

	/**
	 * Runs its body only once: the lists are created on the first call, and later calls do
	 * nothing. load clears and refills the lists, so loadMigratedDocs must follow it or its
	 * documents would be lost.
	 */
	public synchronized void loadData(){
		if (storedDocuments == null){
			storedDocuments = new ArrayList<PdfDocument>();
			archivedDocuments = new ArrayList<PdfDocument>();

			load();
			loadMigratedDocs();
		}
	}

	/**
	 * loads the migrated documents and marks them as archived
	 */
	public synchronized void loadMigratedDocs(){
		SharedPreferences pref = App.getPreferences();

		if (pref.contains("migratedDocs")) {
			Set<String> docIds = pref.getStringSet("migratedDocs", null);
			if (MigrationManager.DBG) {
				String log = "loadMigratedDocs " + (docIds!=null?docIds.toString():"null");
			}

			if (docIds != null && docIds.size() > 0) {
				for (String docId : docIds) {
					PdfDocument doc = App.get().findDocument(docId);
					if (doc == null) {
						doc = MigrationManager.findDocument(docId);
					}
					if (doc != null) {
						if (MigrationManager.DBG) {
							String log = "loadMigratedDocs found doc " + docId;
						}
						markDocumentAsArchived(doc);
						addDocument(doc, false);
					}
				}
			}
		}
	}

	@Override
	public synchronized boolean save(){
		try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeInt(storedDocuments.size());

			for (int i = 0; i < storedDocuments.size(); i++){
				storedDocuments.get(i).p4pCacheSerialize(dos);
			}

			setBin(1, bos.toByteArray());
		}
		catch (Throwable e){
			return false;
		}

		try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeInt(archivedDocuments.size());

			for (int i = 0; i < archivedDocuments.size(); i++){
				archivedDocuments.get(i).p4pCacheSerialize(dos);
			}

			setBin(2, bos.toByteArray());
		}
		catch (Throwable e){
			return false;
		}

		return super.save();
	}

	@Override
	public synchronized boolean load() {
		// When the base storage loads, it clears the cache and both lists and rebuilds them from
		// the bins. A read error returns false and leaves the lists holding what was read up to
		// that point.
		if (super.load()){
			destroyAllCache();
			storedDocuments.clear();
			archivedDocuments.clear();

			byte[] data = getBin(1);

			if (data != null){
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

				try{
					int count = dis.readInt();
					for (int i = 0; i < count; i++){
						PdfDocument doc = new PdfDocument();

						doc.p4pCacheDeserialize(dis);

						// Documents whose issue id starts with "demo_" are rebuilt as demo
						// documents from their product.
						if (doc.mIssueId != null && doc.mIssueId.startsWith("demo_")) {
							// replace dummy doc with PdfDemoDocument
							doc = new PdfDemoDocument(doc.mProduct);
						}

						storedDocuments.add(doc);
						documentIds.add(doc.getIssueId());
					}
				}
				catch (Throwable e){
					return false;
				}
			}

			data = getBin(2);

			if (data != null){
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

				try{
					int count = dis.readInt();
					for (int i = 0; i < count; i++){
						PdfDocument doc = new PdfDocument();

						doc.p4pCacheDeserialize(dis);

						if (doc.mIssueId != null && doc.mIssueId.startsWith("demo_")) {
							// replace dummy doc with PdfDemoDocument
							doc = new PdfDemoDocument(doc.mProduct);
						}

						archivedDocuments.add(doc);
					}
				}
				catch (Throwable e){
					return false;
				}
			}

			return true;
		}
		else{
			return false;
		}
	}
}
