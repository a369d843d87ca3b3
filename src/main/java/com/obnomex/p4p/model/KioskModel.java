package com.obnomex.p4p.model;

import android.content.SharedPreferences;

import com.obnomex.p4p.App;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class representing all kiosk contents
 */
public class KioskModel implements P4PCache.P4PCacheable {

    /*
    * Contains all pdf groups
    */
    private List<KioskPdfGroup> groups = new ArrayList<KioskPdfGroup>();
    /*
    * Group for showing the newest issue among all products
    */
    private KioskPdfGroup floatingGroup = null;
    /**
     * List of services recommendation about another document issues
     */
    private List<PdfDocument> recommendations = new ArrayList<>();

    /**
     * The product must equal the group's product exactly. The issue id is then looked up in the
     * main document and the further documents.
     */
    private boolean groupContainsIssue(KioskModel.KioskPdfGroup group, String issueId, String
            product){
        if(group!=null && issueId!=null && product!=null){
            if(!product.equals(group.getProduct())){
                return false;
            }
            KioskPdfGroup pgroup = group;
            PdfDocument document = pgroup.getDocument();
            if(document!=null && issueId.equals(document.getIssueId())){
                return true;
            }
            List<PdfDocument> moreDocuments = pgroup.getMoreDocuments();
            for(PdfDocument d : moreDocuments){
                if(d!=null && issueId.equals(d.getIssueId())){
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * @param document {@link com.obnomex.p4p.model.PdfDocument} for check
     * @return true if document issue is not the one most recently displayed for its product on the kiosk
     */
    public static boolean canDisplayNewIssueOnKiosk(PdfDocument document){
        if(document == null || document.getIssueId()==null){
            return false;
        }
        String productName = document.getProduct();
        // The preference key is the product appended to a fixed prefix, so a null product is
        // stored under a key ending in "null".
        String presentIssueId = App.getPreferences().getString("LATEST_DISPLAYED_ISSUE_" + productName, null);
        // True when nothing is stored for the product or the stored id differs, ignoring case.
        return !(presentIssueId!=null && presentIssueId.equalsIgnoreCase(document.getIssueId()));
    }

    /**
     * Parsing {@link KioskModel} from json string
     * @param jsonString raw json string of main kiosk list
     * @return prased KioskModel or null
     */
    public static KioskModel fromJSON(String jsonString) {

        try {
            JSONObject obj = new JSONObject(jsonString);
            KioskModel ret = new KioskModel();

            // For all issue groups
            JSONArray issuesArray = obj.optJSONArray("issues");
            // "issues" and "recommendations" are required. If either is missing, optJSONArray
            // returns null, length() throws, and the whole parse returns null. "floatingIssue" is
            // optional.
            for (int i = 0; i < issuesArray.length(); ++i) {
                JSONObject currentJsonDoc = issuesArray.optJSONObject(i);
                if (currentJsonDoc != null) {
                    KioskPdfGroup pdfGroup = KioskPdfGroup.fromJSON(currentJsonDoc);
                    if (pdfGroup != null) {
                        ret.groups.add(pdfGroup);
                    }
                }
            }

            // Floating Issue
            JSONObject floatingIssueJson = obj.optJSONObject("floatingIssue");
            if(floatingIssueJson!=null){
                KioskPdfGroup group = KioskPdfGroup.fromJSON(floatingIssueJson);
                if(group!=null){
                    ret.floatingGroup = group;
                }
            }

            // Recommendations
            JSONArray recommendationsJsonArray = obj.optJSONArray("recommendations");
            for(int i = 0; i < recommendationsJsonArray.length(); ++i) {
                JSONObject currentJsonDoc = recommendationsJsonArray.optJSONObject(i);
                if(currentJsonDoc!=null) {
                    PdfDocument pdfDocument = PdfDocument.fromJSON(currentJsonDoc);
                    ret.recommendations.add(pdfDocument);
                }
            }

            return ret;
        } catch (Throwable th) {
        }
        return null;
    }

    /**
     * Stores in shared preferences the issue id of document as the latest displayed one of its product
     * @param document to set id
     */
    public static void setNewIssueOnKioskDisplayed(PdfDocument document){
        if(document == null || document.getIssueId()==null){
            return ;
        }
        String productId = document.getProduct();
        SharedPreferences.Editor editor;
        editor = App.editPreferences();
        editor.putString("LATEST_DISPLAYED_ISSUE_" + productId, document.getIssueId());
        // commit() writes synchronously, so the value is already on disk when this method returns.
        editor.commit();
    }

    /**
     * @param model {@link KioskModel} to compare with this model
     * @return true if all info within sended model and assigned model is equal
     */
    public  boolean compareContent(KioskModel model){
        if(model == null){
            return  false;
        }
        try
        {
            ByteArrayOutputStream raw1, raw2;
            DataOutputStream out;

            raw1 = new ByteArrayOutputStream();
            out = new DataOutputStream(raw1);
            // The comparison uses the full serialized form, including group order, the floating
            // group and recommendations. A serialization failure counts as not equal.
            model.p4pCacheSerialize(out);

            raw2 = new ByteArrayOutputStream();
            out = new DataOutputStream(raw2);
            this.p4pCacheSerialize(out);

            return Arrays.equals(raw1.toByteArray(), raw2.toByteArray());
        }
        catch(Throwable th)
        {
            return false;
        }

    }

    /**
     * Searches for {@link KioskPdfGroup} with provided issue id and product type
     *
     * @param issueId id of the issue in the PdfGroup
     * @param product product in the PdfGroup
     * @return founded kiosk pdf group or null
     */
    public KioskPdfGroup findKioskPdfGroup(String issueId, String product) {
        if (issueId == null || product == null) {
            return null;
        }
        for(KioskModel.KioskPdfGroup group : groups){
            if(groupContainsIssue(group, issueId, product)) {
                return group;
            }
        }

            // The floating group is checked after the main groups, so an issue present in both
            // returns the main group.
            if(floatingGroup!=null) {
                if(groupContainsIssue(floatingGroup, issueId, product)) {
                    return floatingGroup;
                }
            }

        return null;
    }

    /**
     * Searching for the issue by specified issueId in all groups, floating group, recommendations
     *
     * @param issueId document issue id for search
     * @return founded pdf document or null
     */
    public PdfDocument getDocument(String issueId){
        if(issueId == null || issueId.length() == 0){
            return null;
        }
        // Search order is groups, then the floating group, then recommendations. Ids are compared
        // case-sensitively, and the first hit wins.
        for(KioskPdfGroup group : groups){
            List<PdfDocument> allDocuments = group.getAllDocuments();
            for(PdfDocument doc : allDocuments){
                if(doc.getIssueId().equals(issueId)){
                    return doc;
                }
            }
        }

        if(floatingGroup!=null){
            List<PdfDocument> allDocuments = floatingGroup.getAllDocuments();
            for(PdfDocument doc : allDocuments){
                if(doc.getIssueId().equals(issueId)){
                    return doc;
                }
            }
        }

        for(PdfDocument document : recommendations){
            if(document.getIssueId().equals(issueId)){
                return document;
            }
        }

        return null;
    }

    /**
     * Search in all kiosk issues for most newer documents for provided product
     *
     * @param product product type for search
     * @return founded issue or null
     */
    public PdfDocument getLatestDocument(String product){
        if(product == null || product.length()== 0){
            return null;
        }

        // Candidates are collected into a new list, so sorting never reorders the model's own
        // lists. The same document may appear more than once if several sources contain it.
        List<PdfDocument> allIssuesWithProduct = new ArrayList<>();
        for(KioskModel.KioskPdfGroup group : groups){
            if(product.equalsIgnoreCase(group.getProduct())){
                allIssuesWithProduct.addAll(group.getAllDocuments());
            }
        }

        if(floatingGroup!=null) {
            for(PdfDocument document : floatingGroup.getAllDocuments()){
                if(document.getProduct().equalsIgnoreCase(product)){
                    allIssuesWithProduct.add(document);
                }
            }
        }

        for(PdfDocument document : recommendations){
            if(document.getProduct().equalsIgnoreCase(product)){
                allIssuesWithProduct.add(document);
            }
        }

        if(allIssuesWithProduct.size()>0){
            // The result is whichever document PdfDocument.COMPARATOR places first.
            Collections.sort(allIssuesWithProduct,PdfDocument.COMPARATOR);
            return allIssuesWithProduct.get(0);
        }

        return null;
    }

    /**
     * Returns list of specified main {@link KioskPdfGroup}s count
     *
     * @param numOfIssues number of issues for return
     * @return List of specified size of main {@link KioskPdfGroup}s
     */
    public List<KioskPdfGroup> getMainIssues(int numOfIssues){
        List<KioskPdfGroup> groups = new ArrayList<>();
        if(this.groups!=null) {
            for (KioskPdfGroup g : this.groups) {
                // Groups are taken in list order up to numOfIssues. The floating group comes last
                // and only if a slot remains. A limit of 0 or less gives an empty list.
                if(groups.size()<numOfIssues) {
                    groups.add(g);
                }
            }
        }
        if(floatingGroup!=null && groups.size()<numOfIssues) {
            groups.add(floatingGroup);
        }

        return groups;
    }

    /**
     * Returns new unseen kiosk issue for sending to notification
     *
     * @return not seen PdfDocument or null
     */
    public PdfDocument getNewIssueOnKiosk(){
        if(groups.size()>0){
            for(KioskModel.KioskPdfGroup pgroup : groups) {
                PdfDocument document = pgroup.mainDocument;
                String productName = null;
                if(document!=null){
                    productName = document.getProduct();
                }
                if(document == null || document.getIssueId()==null || productName==null){
                    continue;
                }
                String presentIssueId = App.getPreferences().getString("LATEST_DISPLAYED_ISSUE_" + productName, null);
                // Products with no stored id are skipped, so a product is only reported after
                // setNewIssueOnKioskDisplayed has recorded one issue for it.
                if(presentIssueId==null){
                    continue;
                }
                // This returns the first group whose main issue differs exactly from the stored
                // id.
                if(!presentIssueId.equals(document.getIssueId())){
                    return document;
                }
            }
        }
        return null;
    }

    /**
     * Generate list providing about document recommendations
     *
     * @param limit number of groups kept as main issues; main documents of the groups beyond it are recommended
     * @return List of recommendations {@link PdfDocument} list
     */
    public List<PdfDocument> getRecommendedIssues(int limit){
        /* Main documents that do not fit into the limit go first (floating group first,
         * then groups from the end of the list), followed by the service recommendations
         */
        List<PdfDocument> recommendedIssues = new ArrayList<PdfDocument>();
        // One slot per main group, plus one for the floating group if present.
        int filledSlots = groups.size() + (floatingGroup!=null ? 1 : 0);
        int minPriority = 1;
        // The floating group's main document is the first to give up its slot, but only when a
        // slot must be given up and the document exists.
        if(filledSlots >limit && floatingGroup!=null && floatingGroup.mainDocument!=null) {
            recommendedIssues.add(0, floatingGroup.mainDocument);
            filledSlots--;
        }

        // Groups then give up slots from the end of the list. A group without a main document
        // frees no slot, and the next one up is tried. Each pick is inserted at position 0.
        // Example: 5 groups, floating present, limit 3 → 6 slots; floating goes (5), then
        // groups[4] (4), then groups[3] (3). The result is groups[3], groups[4], floating, then
        // the service recommendations.
        while (filledSlots > limit && minPriority <= groups.size()) {
            KioskPdfGroup kioskPdfGroup = groups.get(groups.size() - minPriority);
            if(kioskPdfGroup!=null && kioskPdfGroup.mainDocument!=null){
                recommendedIssues.add(0, kioskPdfGroup.mainDocument);
                filledSlots--;
            }
            minPriority++;
        }

        if(recommendations!=null && recommendations.size()>0){
            recommendedIssues.addAll(recommendations);
        }
        return recommendedIssues;
    }
    @Override
    public void p4pCacheDeserialize(DataInput in) throws Throwable {
        // The version is checked before anything is cleared, so a stale cache throws with the
        // model unchanged.
        if (in.readInt() != 1) {
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;
        }
        this.groups.clear();
        this.recommendations.clear();

        //main groups
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            KioskPdfGroup g = new KioskPdfGroup();
            g.p4pCacheDeserialize(in);
            this.groups.add(g);
        }

        //floating group
        boolean floatingExists = in.readInt() > 0;
        if(floatingExists){
            KioskPdfGroup g = new KioskPdfGroup();
            g.p4pCacheDeserialize(in);
            this.floatingGroup = g;
        }else{
            this.floatingGroup =null;
        }

        //recommendations
        count = in.readInt();
        for(int i = 0; i < count; ++i) {
            PdfDocument d = new PdfDocument();
            d.p4pCacheDeserialize(in);
            this.recommendations.add(d);
        }
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) throws Throwable {
        // Layout: version 1, group count, groups, floating flag 1/0 with an optional group,
        // recommendation count, recommendations. The order must match p4pCacheDeserialize.
        out.writeInt(1);

        //main groups
        out.writeInt(this.groups.size());
        for (int i = 0; i < this.groups.size(); i++) {
            this.groups.get(i).p4pCacheSerialize(out);
        }

        //floating group
        if(this.floatingGroup!=null) {
            out.writeInt(1);
            this.floatingGroup.p4pCacheSerialize(out);
        }else{
            out.writeInt(0);
        }
        //recommendations
        out.writeInt(this.recommendations.size());
        for(int i = 0; i < this.recommendations.size();++i) {
            this.recommendations.get(i).p4pCacheSerialize(out);
        }

    }

    /**
     * Detailed groups of kiosk contents
     */
    public static class KioskPdfGroup implements P4PCache.P4PCacheable{
        private List<PdfDocument> moreDocuments = new ArrayList<>();

        private PdfDocument mainDocument;


        /**
         * Package-private, so groups come from fromJSON or from deserialization.
         */
        KioskPdfGroup(){};


        /**
         * Parsing {@link KioskPdfGroup} from json object
         *
         * @param jsonObj main object
         * @return parsed KioskPdfGrop os null
         */
        protected static KioskPdfGroup fromJSON(JSONObject jsonObj) {
            try {


                KioskPdfGroup ret = new KioskPdfGroup();

                // "mainIssue" is optional, and the group may end up without a main document.
                // "latestIssues" is required; without it the parse returns null.
                JSONObject mainDocumentJsonObj = jsonObj.optJSONObject("mainIssue");
                PdfDocument mainDocument = null;
                if (mainDocumentJsonObj != null) {
                    PdfDocument document = PdfDocument.fromJSON(mainDocumentJsonObj);
                    if (document != null) {
                        mainDocument = document;
                        ret.mainDocument = mainDocument;
                    }
                }

                JSONArray latestDocumentArray = jsonObj.optJSONArray("latestIssues");
                for (int i = 0; i < latestDocumentArray.length(); ++i) {
                    JSONObject celeObj = latestDocumentArray.optJSONObject(i);
                    if (celeObj != null) {
                        PdfDocument latestDocument = PdfDocument.fromJSON(celeObj);
                        ret.moreDocuments.add(latestDocument);
                    }
                }
                return ret;
            } catch (Throwable th) {
            }
            return null;
        }

        /**
         * @return all documents, including main
         */
        public List<PdfDocument> getAllDocuments() {
            // A new list with the main document first, followed by the further documents. Changing
            // it does not affect the group.
            List<PdfDocument> docs = new ArrayList<>();

            if(mainDocument!=null) {
                docs.add(mainDocument);
            }

            if(moreDocuments.size()>0) {
                docs.addAll(moreDocuments);
            }

            return docs;

        }

        public PdfDocument getDocument() { return mainDocument;}

        public List<PdfDocument> getMoreDocuments() { return moreDocuments;}

        public String getProduct(){
            // When the main document has no product, the first further document with a product
            // decides. If none has one, the result is null.
            if(mainDocument!=null && mainDocument.getProduct()!=null) {
                return mainDocument.getProduct();
            }
            for(PdfDocument document : moreDocuments){
                if(document.getProduct()!=null){
                    return document.getProduct();
                }
            }
            return null;
        }

        @Override
        public void p4pCacheDeserialize(DataInput in) throws Throwable {
            if (in.readInt() != 1) {
                throw P4PCache.CACHED_OLD_STRUCTURE_EX;
            }
            this.moreDocuments.clear();

            // A positive int marks a stored main document. Otherwise it is reset to null, so
            // reused instances do not keep an old one.
            boolean mainDocumentExists = in.readInt() > 0;
            if(mainDocumentExists){
                PdfDocument d = new PdfDocument();
                d.p4pCacheDeserialize(in);
                this.mainDocument = d;
            }else{
                this.mainDocument=null;
            }

            int count = in.readInt();
            for(int i = 0; i < count; ++i) {
                PdfDocument d = new PdfDocument();
                d.p4pCacheDeserialize(in);
                this.moreDocuments.add(d);
            }
        }

        @Override
        public void p4pCacheSerialize(DataOutput out) throws Throwable {
            // Layout: version 1, main flag 1/0 with an optional document, count, further
            // documents.
            out.writeInt(1);

            if(this.mainDocument!=null) {
                out.writeInt(1);
                this.mainDocument.p4pCacheSerialize(out);
            }else{
                out.writeInt(0);
            }
            out.writeInt(this.moreDocuments.size());
            for(int i = 0; i < this.moreDocuments.size();++i) {
                this.moreDocuments.get(i).p4pCacheSerialize(out);
            }
        }
    }
}
