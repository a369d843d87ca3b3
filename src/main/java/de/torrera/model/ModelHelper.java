/*
 * Builds lowercase tracking identifiers for documents, items, products, regions and login state,
 * and resolves display names for issue groups. An item id is composed from the document id plus
 * the parent and item paths, each built by getItemPath. Group names are looked up first in the
 * issues model and then in string-array resources of "key|name" entries. Those arrays are loaded
 * on first use and cached in static fields.
 */
package de.torrera.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.RegionModel;

import de.torrera.R;
import de.torrera.model.reader.SZHtmlArticle;
import de.torrera.model.reader.SZHtmlItem;
import de.torrera.model.reader.SZHtmlPage;

import java.util.Locale;

public class ModelHelper {

    public static final int TIMES_TO_SHOW_TUTORIAL = 1;

    /**
     * The key strings are what gets stored, so changing one loses any values saved under it.
     */
    public static final String PREF_SZM_TUTORIAL_COUNT = "prefSZMTutorial";
    public static final String PREF_SZ_TUTORIAL_COUNT = "prefSZTutorial";
    public static final String PREF_OLD_PREFERENCES = "LoginStateMachine";
    public static final String PREF_OLD_PREFERENCES_LOGIN = "LoginStateMachineusername";
    public static final String PREF_OLD_PREFERENCES_PASS = "LoginStateMachinepassword";
    public static final String PREF_TEXT_SIZE = "SESSION_PREFS";
    public static final String PREF_MIGRATION_FINSHED = "prefMigrationFinished";
    public static final String PREF_LOGIN_MIGRATION_FINSHED = "prefLoginMigrationFinished";
    public static final String PREF_COLLECT_STATS = "prefConstent";
    public static final String PREF_COLLECT_P4PLIFE = "prefP4PLife";
    public static final String PREF_CUSTOM_BASE_URL = "prefBaseUrl";
    public static final String PREF_CUSTOM_BASE_SSO_URL = "prefBaseSSOUrl";
    public static final String PREF_DEBUG_WEBVIEWS = "prefDebugWebViews";

    /**
     * Filled from resources on the first call and not reread afterwards.
     */
    private static String[] groupNames;
    private static String[] parsedGroupNames;

    /**
     * An article gives its id; with includeTitle, its title is lowercased with spaces turned into
     * underscores and placed before the id, so title "Top  News" and id "a12" give "top_news/a12".
     * A page gives only its converted title. Returns null for other item types, for a page without
     * a title, and for an article yielding neither part.
     */
    private static String getItemPath(SZHtmlItem item, boolean includeTitle) {
        if(item != null && item instanceof SZHtmlArticle) {
            SZHtmlArticle article = (SZHtmlArticle) item;
            String path = article.getArticleId() == null ? "" : article.getArticleId();
            if(includeTitle && article.getTitle() != null) {
                String title = article.getTitle().toLowerCase(Locale.getDefault())
                        .replaceAll("  ", " ").replaceAll(" ", "_");
                if(title.length() > 0 && path.length() > 0) {
                    path = title + "/" + path;
                } else if(title.length() > 0) path = title;
            }
            if(path.length() > 0) return path;
        } else if(item != null && item instanceof SZHtmlPage) {
            SZHtmlPage page = (SZHtmlPage) item;
            if(page.getTitle() != null) {
                return page.getTitle().toLowerCase(Locale.getDefault())
                        .replaceAll("  ", " ").replaceAll(" ", "_");
            }
        }
        return null;
    }

    /**
     * E.g. product "ABC" and issue id "123" give "abc/123"; returns null when either is missing.
     */
    public static String gaDocumentId(PdfDocument issue) {
        if(issue != null && issue.getProduct() != null && issue.getIssueId() != null) {
            String path = issue.getProduct().toLowerCase(Locale.getDefault());
            return path + "/" + issue.getIssueId();
        }
        return null;
    }

    /**
     * Joins the document id, parent path and item path with slashes, skipping missing parts and
     * trimming a trailing slash, e.g. "abc/123/top_news/a12". Gives an empty string when every
     * part is missing, and null only without an item or document.
     */
    public static String gaItemId(SZHtmlItem item, boolean includeTitle) {
        if(item != null && item.getDocument() != null) {
            String id = "";
            String productId = gaDocumentId(item.getDocument());
            if(productId != null) {
                id += productId + "/";
            }
            if(item.getParent() != null) {
                String path = getItemPath(item.getParent(), includeTitle);
                if(path != null && path.length() > 0) {
                    id += path + "/";
                }
            }
            String itemId = getItemPath(item, includeTitle);
            if(itemId != null && itemId.length() > 0) {
                id += itemId;
            }
            return id.endsWith("/") ? id.substring(0, id.length()-1) : id;
        }
        return null;
    }

    /**
     * Returns null when App.get().sso() is null, otherwise "login_true" or "login_false".
     */
    public static String gaLoginState() {
        if(App.get().sso() == null)
            return null;
        return "login_"+(App.get().sso().isLoggedIn() ? "true" : "false");
    }

    public static String gaProduct(PdfDocument issue) {
        if(issue != null && issue.getProduct() != null) {
            return issue.getProduct().toLowerCase(Locale.getDefault());
        }
        return "sz";
    }

    /**
     * The name check, which ignores case, wins over the group's product; "sz" is the fallback in
     * both overloads.
     */
    public static String gaProduct(PdfGroup group) {
        if(group != null && "Sport am Wochenende".equalsIgnoreCase(group.getName())) {
            return "spowe";
        }
        if(group != null && group.getProduct() != null) {
            return group.getProduct().toLowerCase(Locale.getDefault());
        }
        return "sz";
    }

    public static String gaRegion(RegionModel.Region region) {
        if(region != null && region.getRegionId() != null) {
            return region.getRegionId().toLowerCase(Locale.getDefault());
        }
        return null;
    }

    /**
     * Lookup order is the issues model's group for group and product, then any group for the
     * product, then the groupsName entry whose part before the first "|" equals product. Server
     * groups go through getGroupName(PdfGroup) only when their name is non-null.
     */
    public static String getGroupName(String group, String product) {
        if(product == null || App.get().getState() == null) {
            return null;
        }
        if(App.get().getState().getIssuesModel()!= null){
            PdfGroup serverGroup = App.get().getState().getIssuesModel().findGroup(group, product);
            if(serverGroup != null && serverGroup.getName() != null) {
                return getGroupName(serverGroup);
            }

            serverGroup = App.get().getState().getIssuesModel().findGroupByProduct(product);
            if(serverGroup != null && serverGroup.getName() != null) {
                return getGroupName(serverGroup);
            }
        }
        if(groupNames == null) {
            groupNames = App.get().getResources().getStringArray(R.array.groupsName);
        }
        for(String groupName : groupNames) {
            String[] parts = groupName.split("\\|", 2);
            if (product.equals(parts[0])) {
                return parts[1];
            }
        }
        return null;
    }

    /**
     * Maps the name through groupsParsedNames entries split at the first "|", returning an
     * unmapped name unchanged; group and its name must be non-null.
     */
    public static String getGroupName(PdfGroup group) {
        if(parsedGroupNames == null) {
            parsedGroupNames = App.get().getResources().getStringArray(R.array.groupsParsedNames);
        }
        for(String groupName : parsedGroupNames) {
            String[] parts = groupName.split("\\|", 2);
            if (group.getName().equals(parts[0])) {
                return parts[1];
            }
        }
        return group.getName();
    }

}
