/*
 * Moves business, branch, campaign and category-tab data between server JSON, a content provider
 * and the app's model objects. Each read builds a content URI on the provider authority, with a
 * path naming the query and optional query parameters. It walks the cursor into Business, Branch,
 * Campaign or Tab objects, then closes the cursor and calls schemaHelper.closeDb. Text columns are
 * localized through resolveMapValue with the language from the settings store, and image columns
 * are prefixed with a stored base path. Insert methods build ContentValues and return the
 * provider's bulk insert count, while reads log failures and return whatever they gathered.
 */
package app.sync2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pelderio.stamp.R;
import com.pelderio.stamp.cache.sync.provider.STContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.Branch;
import app.model.Business;
import app.model.Campaign;
import app.model.Tab;
import app.settings.SettingsStore;
import app.settings.Validators;

public class BusinessRepository extends JsonFieldReader {
    private static final String TAG = BusinessRepository.class.getSimpleName();
    /**
     * A SettingsStore made by this class itself; it supplies the language, the business image path
     * and the category image path used when rows become models.
     */
    SettingsStore settings;

    public BusinessRepository(Context context) {
        super(context);
        this.settings = new SettingsStore(context);
    }

    /**
     * Writes every tab in one bulk insert and returns the provider's count. A missing key in any
     * entry throws before the insert, so nothing is written and 0 comes back; the exception is
     * dropped without a log.
     */
    public int insertTabs(JSONArray tabs) {
        int numNewTabs = 0;
        try {
            // The array is sized to the input, so an empty JSON array still reaches bulkInsert
            // with zero rows.
            ContentValues[] tabValues = new ContentValues[tabs.length()];
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tab = tabs.getJSONObject(i);
                tabValues[i] = new ContentValues();
                tabValues[i].put("tab_id", tab.getInt("tab_id"));
                tabValues[i].put("tab_name", tab.getString("tab_name"));
                tabValues[i].put("tab_tag", tab.getString("tab_tag"));
                tabValues[i].put("tab_image", tab.getString("tab_image"));
            }
            numNewTabs = this.context.getContentResolver().bulkInsert(STContentProvider.insertTabUri, tabValues);
        } catch (Exception e) {
        }
        return numNewTabs;
    }

    /**
     * Asks the provider for businesses matching searchStr and returns one Business per cursor row,
     * each with one branch and one campaign attached. A null cursor or no rows gives an empty
     * list, and a failure partway is logged and returns the businesses built so far.
     */
    public List<Business> searchBusiness(String searchStr) {
        List<Business> allBusiness = new ArrayList<>();
        try {
            Uri.Builder uriBuilder = new Uri.Builder();
            // Uri.Builder encodes the search text into the search_str parameter, so spaces and
            // symbols survive the trip; the matching itself happens in the provider.
            uriBuilder.scheme("content").authority("com.pelderio.stamp.provider.stcontentprovider").appendPath("select_search_business").appendQueryParameter("search_str", searchStr);
            Uri uri = uriBuilder.build();
            // The provider decides the columns; getColumnIndexOrThrow below throws
            // IllegalArgumentException when one is absent, which lands in the catch and ends the
            // loop.
            Cursor cursor = this.context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Business business = new Business();
                    business.id = cursor.getInt(cursor.getColumnIndexOrThrow("bus_id"));
                    // Name and detail go through resolveMapValue with the current language, the
                    // same call used for localized text fields here.
                    business.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_name")), this.settings.getLanguage());
                    business.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_detail")), this.settings.getLanguage());
                    // Plain concatenation: no separator is added between the stored business path
                    // and the name getLogoImage picks from bus_image for the current language.
                    business.logoUrl = this.settings.getBusinessPath() + getLogoImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), this.settings.getLanguage());
                    // bus_tag is read as a JSON object holding a tag array; see parseTag.
                    business.tags = parseTag(cursor.getString(cursor.getColumnIndexOrThrow("bus_tag")));
                    Branch branch = new Branch();
                    // The branch columns come from the same row as the business, so each item
                    // carries exactly one branch.
                    branch.id = cursor.getInt(cursor.getColumnIndexOrThrow("brn_id"));
                    branch.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("brn_name")), this.settings.getLanguage());
                    branch.status = cursor.getString(cursor.getColumnIndexOrThrow("brn_status"));
                    branch.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("brn_lat"));
                    branch.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("brn_lng"));
                    Campaign campaign = new Campaign();
                    campaign.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_id"));
                    campaign.businessId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_bus_id"));
                    campaign.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_crd_id"));
                    business.branch = branch;
                    business.campaign = campaign;
                    allBusiness.add(business);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            // closeDb on the inherited schemaHelper runs after the cursor is closed, on every read
            // that does not throw.
            this.schemaHelper.closeDb();
        } catch (Exception ex) {
            Log.e(TAG, "searchBusiness error", ex);
        }
        return allBusiness;
    }

    /**
     * Pages through all businesses; offset travels as a string query parameter and its meaning is
     * left to the provider. Unlike the nearby queries, this one leaves backgroundUrl, country and
     * status unset on each Business.
     */
    public List<Business> getAllBusiness(int offset) {
        List<Business> allBusiness = new ArrayList<>();
        try {
            Uri.Builder uriBuilder = new Uri.Builder();
            // Only the path segment differs from the other list queries, and it selects which
            // provider query runs.
            uriBuilder.scheme("content").authority("com.pelderio.stamp.provider.stcontentprovider").appendPath("select_all_business").appendQueryParameter("offset", String.valueOf(offset));
            Uri uri = uriBuilder.build();
            Cursor cursor = this.context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Business business = new Business();
                    business.id = cursor.getInt(cursor.getColumnIndexOrThrow("bus_id"));
                    business.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_name")), this.settings.getLanguage());
                    business.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_detail")), this.settings.getLanguage());
                    business.logoUrl = this.settings.getBusinessPath() + getLogoImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), this.settings.getLanguage());
                    business.tags = parseTag(cursor.getString(cursor.getColumnIndexOrThrow("bus_tag")));
                    Branch branch = new Branch();
                    branch.id = cursor.getInt(cursor.getColumnIndexOrThrow("brn_id"));
                    branch.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("brn_name")), this.settings.getLanguage());
                    branch.status = cursor.getString(cursor.getColumnIndexOrThrow("brn_status"));
                    branch.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("brn_lat"));
                    branch.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("brn_lng"));
                    Campaign campaign = new Campaign();
                    campaign.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_id"));
                    campaign.businessId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_bus_id"));
                    campaign.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_crd_id"));
                    business.branch = branch;
                    business.campaign = campaign;
                    allBusiness.add(business);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            this.schemaHelper.closeDb();
        } catch (Exception ex) {
            Log.e(TAG, "getAllBusiness error", ex);
        }
        return allBusiness;
    }

    /**
     * Same row mapping as getNearbyBusiness, with whereTag sent to the provider as an extra filter
     * parameter. Both nearby reads also fill backgroundUrl, country and status, which
     * getAllBusiness leaves unset.
     */
    public List<Business> getNearbyBusinessByTag(int offset, String whereTag) {
        List<Business> allBusiness = new ArrayList<>();
        try {
            Uri.Builder uriBuilder = new Uri.Builder();
            // whereTag is encoded by Uri.Builder like any other parameter; how it filters is up to
            // the provider.
            uriBuilder.scheme("content").authority("com.pelderio.stamp.provider.stcontentprovider").appendPath("select_nearby_business_tag").appendQueryParameter("offset", String.valueOf(offset)).appendQueryParameter("whereTag", whereTag);
            Uri uri = uriBuilder.build();
            Cursor cursor = this.context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Business business = new Business();
                    business.id = cursor.getInt(cursor.getColumnIndexOrThrow("bus_id"));
                    business.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_name")), this.settings.getLanguage());
                    business.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_detail")), this.settings.getLanguage());
                    business.logoUrl = this.settings.getBusinessPath() + getLogoImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), this.settings.getLanguage());
                    // Logo and background both come from the one bus_image column; getLogoImage
                    // and getBackgroundImage each pick their own entry from it for the current
                    // language.
                    business.backgroundUrl = this.settings.getBusinessPath() + getBackgroundImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), this.settings.getLanguage());
                    business.country = cursor.getString(cursor.getColumnIndexOrThrow("bus_country"));
                    business.tags = parseTag(cursor.getString(cursor.getColumnIndexOrThrow("bus_tag")));
                    business.status = cursor.getString(cursor.getColumnIndexOrThrow("bus_status"));
                    Branch branch = new Branch();
                    branch.id = cursor.getInt(cursor.getColumnIndexOrThrow("brn_id"));
                    branch.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("brn_name")), this.settings.getLanguage());
                    branch.status = cursor.getString(cursor.getColumnIndexOrThrow("brn_status"));
                    branch.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("brn_lat"));
                    branch.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("brn_lng"));
                    Campaign campaign = new Campaign();
                    campaign.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_id"));
                    campaign.businessId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_bus_id"));
                    campaign.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_crd_id"));
                    business.branch = branch;
                    business.campaign = campaign;
                    allBusiness.add(business);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            this.schemaHelper.closeDb();
        } catch (Exception ex) {
            Log.e(TAG, "getAllBusiness error", ex);
        }
        return allBusiness;
    }

    /**
     * Reads the businesses behind the history query, with no paging or filter parameter. Rows
     * carry a campaign but no branch, so business.branch stays unset on every item.
     */
    public List<Business> getBusinessHistory() {
        List<Business> allBusinessHistory = new ArrayList<>();
        try {
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme("content").authority("com.pelderio.stamp.provider.stcontentprovider").appendPath("select_business_history");
            Uri uri = uriBuilder.build();
            Cursor cursor = this.context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Business businessHistory = new Business();
                    businessHistory.id = cursor.getInt(cursor.getColumnIndexOrThrow("bus_id"));
                    businessHistory.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_name")), this.settings.getLanguage());
                    businessHistory.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_detail")), this.settings.getLanguage());
                    businessHistory.logoUrl = this.settings.getBusinessPath() + getLogoImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), this.settings.getLanguage());
                    businessHistory.backgroundUrl = this.settings.getBusinessPath() + getBackgroundImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), this.settings.getLanguage());
                    businessHistory.country = cursor.getString(cursor.getColumnIndexOrThrow("bus_country"));
                    businessHistory.tags = parseTag(cursor.getString(cursor.getColumnIndexOrThrow("bus_tag")));
                    businessHistory.status = cursor.getString(cursor.getColumnIndexOrThrow("bus_status"));
                    // Campaign ids come from the same row, so each history item carries exactly
                    // one campaign.
                    Campaign campaign = new Campaign();
                    campaign.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_id"));
                    campaign.businessId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_bus_id"));
                    campaign.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_crd_id"));
                    businessHistory.campaign = campaign;
                    allBusinessHistory.add(businessHistory);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            this.schemaHelper.closeDb();
        } catch (Exception ex) {
            Log.e(TAG, "getAllBusinessHistory error", ex);
        }
        return allBusinessHistory;
    }

    /**
     * Reads one page of businesses from the provider's nearby query, sending only the offset. Each
     * item gets its logo, background, country, tags, status, one branch and one campaign.
     */
    public List<Business> getNearbyBusiness(int offset) {
        List<Business> allBusiness = new ArrayList<>();
        try {
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme("content").authority("com.pelderio.stamp.provider.stcontentprovider").appendPath("select_nearby_business").appendQueryParameter("offset", String.valueOf(offset));
            Uri uri = uriBuilder.build();
            Cursor cursor = this.context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Business business = new Business();
                    business.id = cursor.getInt(cursor.getColumnIndexOrThrow("bus_id"));
                    business.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_name")), this.settings.getLanguage());
                    business.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_detail")), this.settings.getLanguage());
                    business.logoUrl = this.settings.getBusinessPath() + getLogoImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), this.settings.getLanguage());
                    business.backgroundUrl = this.settings.getBusinessPath() + getBackgroundImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), this.settings.getLanguage());
                    business.country = cursor.getString(cursor.getColumnIndexOrThrow("bus_country"));
                    business.tags = parseTag(cursor.getString(cursor.getColumnIndexOrThrow("bus_tag")));
                    business.status = cursor.getString(cursor.getColumnIndexOrThrow("bus_status"));
                    Branch branch = new Branch();
                    branch.id = cursor.getInt(cursor.getColumnIndexOrThrow("brn_id"));
                    branch.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("brn_name")), this.settings.getLanguage());
                    branch.status = cursor.getString(cursor.getColumnIndexOrThrow("brn_status"));
                    branch.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("brn_lat"));
                    branch.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("brn_lng"));
                    Campaign campaign = new Campaign();
                    campaign.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_id"));
                    campaign.businessId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_bus_id"));
                    campaign.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_crd_id"));
                    business.branch = branch;
                    business.campaign = campaign;
                    allBusiness.add(business);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            this.schemaHelper.closeDb();
        } catch (Exception ex) {
            Log.e(TAG, "getAllBusiness error", ex);
        }
        return allBusiness;
    }

    /**
     * Reads a JSON object of the form {"tag":[...]} and returns each array element as text, so
     * {"tag":["cafe",7]} gives ["cafe", "7"]. A null or empty input returns null rather than an
     * empty list, and malformed JSON or a missing tag key returns an empty list.
     */
    public List<String> parseTag(String tag) {
        if (Validators.isNullOrEmpty(tag)) {
            return null;
        }
        List<String> tags = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(tag);
            JSONArray jsonArr = json.getJSONArray("tag");
            for (int i = 0; i < jsonArr.length(); i++) {
                tags.add(jsonArr.get(i).toString());
            }
        } catch (Exception e) {
        }
        return tags;
    }

    /**
     * Same as parseTag but reads the tags key; tab rows use this form while business rows use tag,
     * so using one on the other's data yields an empty list.
     */
    public List<String> parseTags(String tags) {
        if (Validators.isNullOrEmpty(tags)) {
            return null;
        }
        List<String> tagsList = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(tags);
            JSONArray jsonArr = json.getJSONArray("tags");
            for (int i = 0; i < jsonArr.length(); i++) {
                tagsList.add(jsonArr.get(i).toString());
            }
        } catch (Exception e) {
        }
        return tagsList;
    }

    /**
     * Builds the tab list in display order: the all-merchants and all-history tabs, which carry
     * only a name, then one tab per category row. The two fixed tabs are added before the try, so
     * the result holds at least two entries even when the query fails.
     */
    public List<Tab> getAllTabs() {
        List<Tab> allTabs = new ArrayList<>();
        // Two fixed tabs always come first
        Tab allMerchantsTab = new Tab();
        allMerchantsTab.name = this.context.getString(R.string.all_merchants);
        allTabs.add(allMerchantsTab);
        Tab allHistoryTab = new Tab();
        allHistoryTab.name = this.context.getString(R.string.all_history);
        allTabs.add(allHistoryTab);
        try {
            Cursor cursor = this.context.getContentResolver().query(STContentProvider.selectBusinessCategoryUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Tab tab = new Tab();
                    tab.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("tab_name")), this.settings.getLanguage());
                    // tab_tag goes through parseTags, so it must hold a tags array, not the tag
                    // array used for businesses.
                    tab.tags = parseTags(cursor.getString(cursor.getColumnIndexOrThrow("tab_tag")));
                    // Unlike business images, tab_image is used as stored, with no language
                    // lookup, right after the category path.
                    tab.imageUrl = this.settings.getCategoryPath() + cursor.getString(cursor.getColumnIndexOrThrow("tab_image"));
                    allTabs.add(tab);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            this.schemaHelper.closeDb();
        } catch (Exception ex) {
            Log.e(TAG, "getAllTab error", ex);
        }
        return allTabs;
    }

    /**
     * Returns a Business built from the first row only, or null when the id has no row or the
     * query fails, so callers must check for null. Tags, branch and campaign are left unset.
     */
    public Business getBusinessById(int busId) {
        Business business = null;
        try {
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme("content").authority("com.pelderio.stamp.provider.stcontentprovider").appendPath("select_business_by_id").appendQueryParameter("business_id", String.valueOf(busId));
            Uri uri = uriBuilder.build();
            Cursor cursor = this.context.getContentResolver().query(uri, null, null, null, null);
            // Any rows after the first are ignored, since the cursor is never advanced.
            if (cursor != null && cursor.moveToFirst()) {
                business = new Business();
                business.id = cursor.getInt(cursor.getColumnIndexOrThrow("bus_id"));
                business.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_name")), this.settings.getLanguage());
                business.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_detail")), this.settings.getLanguage());
                business.logoUrl = this.settings.getBusinessPath() + getLogoImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), this.settings.getLanguage());
                business.backgroundUrl = this.settings.getBusinessPath() + getBackgroundImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), this.settings.getLanguage());
                business.country = cursor.getString(cursor.getColumnIndexOrThrow("bus_country"));
                business.status = cursor.getString(cursor.getColumnIndexOrThrow("bus_status"));
            }
            if (cursor != null) {
                cursor.close();
            }
            this.schemaHelper.closeDb();
        } catch (Exception ex) {
            Log.e(TAG, "getBusinessByID error", ex);
        }
        return business;
    }

    /**
     * Returns the total inserted across both tables. An error while parsing gives 0 and writes
     * nothing. An error on the inactive insert leaves the active rows written and returns their
     * count, because the catch falls through to the return.
     */
    public int insertBusinesses(JSONArray businesses) {
        int numNewBusinesses = 0;
        try {
            List<ContentValues> activeValues = new ArrayList<>();
            List<ContentValues> inactiveValues = new ArrayList<>();
            // Each entry goes to exactly one list by bus_status. Only the exact string INACTIVE
            // counts as inactive, so any other status, lowercase inactive included, becomes a full
            // active row.
            for (int i = 0; i < businesses.length(); i++) {
                JSONObject business = businesses.getJSONObject(i);
                ContentValues values = new ContentValues();
                if ("INACTIVE".equals(business.getString("bus_status"))) {
                    // An inactive row carries only the id and status; the other fields are not
                    // read, so they may be absent from inactive entries.
                    values.put("bus_id", business.getInt("bus_id"));
                    values.put("bus_status", business.getString("bus_status"));
                    inactiveValues.add(values);
                } else {
                    values.put("bus_id", business.getInt("bus_id"));
                    values.put("bus_name", business.getString("bus_name"));
                    values.put("bus_detail", business.getString("bus_detail"));
                    values.put("bus_image", business.getString("bus_image"));
                    values.put("bus_country", business.getString("bus_country"));
                    // bus_tag is stored as received; parseTag later reads it expecting an object
                    // with a tag array.
                    values.put("bus_tag", business.getString("bus_tag"));
                    values.put("bus_status", business.getString("bus_status"));
                    activeValues.add(values);
                }
            }
            // Active rows are inserted before inactive ones, and an empty list skips its provider
            // call.
            if (activeValues.size() > 0) {
                numNewBusinesses = this.context.getContentResolver().bulkInsert(STContentProvider.insertBusinessUri, activeValues.toArray(new ContentValues[activeValues.size()]));
            }
            if (inactiveValues.size() > 0) {
                numNewBusinesses += this.context.getContentResolver().bulkInsert(STContentProvider.insertBusinessInactiveUri, inactiveValues.toArray(new ContentValues[inactiveValues.size()]));
            }
        } catch (Exception e) {
        }
        return numNewBusinesses;
    }
}
