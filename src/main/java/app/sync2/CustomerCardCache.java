/*
 * Bridges customer and card data between the content provider and the app's model objects. Reads
 * join customer columns with card columns into Customer objects, each holding a CardInfo, and
 * localize names and image paths with the language from settingsStore. Writes build one
 * ContentValues per customer and send them in a single bulkInsert, taking the session tokens from
 * settingsStore instead of from the input. The context, settingsStore, schemaHelper and the
 * card-field helpers come from JsonFieldReader. Most methods catch their own exceptions and return
 * an empty or default result; saveCustomers is the one that lets them propagate.
 */
package app.sync2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pelderio.stamp.cache.sync.provider.STContentProvider;

import app.model.CardInfo;
import app.model.Customer;
import app.settings.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CustomerCardCache extends JsonFieldReader {
    private static final String tag = CustomerCardCache.class.getSimpleName();

    public CustomerCardCache(final Context context) {
        super(context);
    }

    /**
     * Builds the list shown for the customer's cards: one Customer per provider row, each with its
     * CardInfo attached, then a final placeholder entry. Two rows give a list of three, and zero
     * rows give a list holding only the placeholder.
     */
    public List<Customer> getAllCustomerCards() {
        List<Customer> cards = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(STContentProvider.selectCustomerCardUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CardInfo card = new CardInfo();
                    card.id = cursor.getInt(cursor.getColumnIndexOrThrow("crd_id"));
                    // Card name and image fields hold per-language values that resolveMapValue and
                    // the getCard helpers pick from using the current language.
                    card.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("crd_name")), settingsStore.getLanguage());
                    card.logoUrl = settingsStore.getCardPath() + getCardLogo(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")),settingsStore.getLanguage());
                    card.iconUrl = settingsStore.getCardPath() + getCardIcon(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")),settingsStore.getLanguage());
                    // backgroundUrl is set only when a background exists for the language;
                    // otherwise it keeps its default instead of becoming the card path followed by
                    // "null".
                    if(getCardBackground(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")),settingsStore.getLanguage()) != null){
                        card.backgroundUrl = settingsStore.getCardPath() + getCardBackground(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")),settingsStore.getLanguage());
                    }
                    card.type = cursor.getString(cursor.getColumnIndexOrThrow("crd_type"));
                    card.period = cursor.getLong(cursor.getColumnIndexOrThrow("crd_period"));
                    card.status = cursor.getString(cursor.getColumnIndexOrThrow("crd_status"));
                    card.baseColor = getBaseColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    card.textColor = getTextColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    card.format = getFormat(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));

                    String strCondition = cursor.getString(cursor.getColumnIndexOrThrow("crd_condition"));

                    // The condition column can hold a literal "null" string as well as SQL NULL,
                    // and both are skipped. privilegeLevels is set only when the JSON has
                    // privilege.levels, and that is what later separates item type 4 from 3.
                    if (strCondition != null && !"null".equals(strCondition)) {
                        JSONObject jCondition = new JSONObject(strCondition);
                        if (jCondition.has("privilege")) {
                            JSONObject jPrivilege = jCondition.getJSONObject("privilege");
                            if (jPrivilege.has("levels")) {
                                card.privilegeLevels = jPrivilege.getJSONArray("levels");
                            }
                        }
                    }

                    Customer customer = new Customer();
                    customer.id = cursor.getInt(cursor.getColumnIndexOrThrow("cus_id"));
                    customer.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cus_crd_id"));
                    customer.username = cursor.getString(cursor.getColumnIndexOrThrow("cus_username"));
                    customer.firstName = cursor.getString(cursor.getColumnIndexOrThrow("cus_firstname"));
                    customer.lastName = cursor.getString(cursor.getColumnIndexOrThrow("cus_lastname"));
                    customer.birthday = cursor.getString(cursor.getColumnIndexOrThrow("cus_birthday"));
                    customer.telephone = cursor.getString(cursor.getColumnIndexOrThrow("cus_telephone"));
                    customer.age = cursor.getInt(cursor.getColumnIndexOrThrow("cus_age"));
                    customer.gender = cursor.getString(cursor.getColumnIndexOrThrow("cus_gender"));
                    customer.expiredDate = cursor.getInt(cursor.getColumnIndexOrThrow("cus_expired_date"));

                    customer.token = cursor.getString(cursor.getColumnIndexOrThrow("cus_token"));
                    customer.tokenExpiredDate = cursor.getInt(cursor.getColumnIndexOrThrow("cus_token_expired_date"));
                    customer.refreshToken = cursor.getString(cursor.getColumnIndexOrThrow("cus_refresh_token"));
                    customer.refreshTokenExpiredDate = cursor.getLong(cursor.getColumnIndexOrThrow("cus_rtoken_expired_date"));
                    customer.status = cursor.getString(cursor.getColumnIndexOrThrow("cus_status"));
                    customer.points = cursor.getInt(cursor.getColumnIndexOrThrow("cus_points"));
                    customer.type = cursor.getString(cursor.getColumnIndexOrThrow("cus_type"));

                    // list item type: 1 stamp, 2 credit, 3 membership without levels, 4 membership with levels
                    if (card.type.equalsIgnoreCase("CREDIT")) customer.itemType = 2;
                    else if (card.type.equalsIgnoreCase("MEMBERSHIP")) {
                        if (card.privilegeLevels != null) customer.itemType = 4;
                        else customer.itemType = 3;
                    } else {
                        customer.itemType = 1;
                    }

                    customer.privilege = cursor.getInt(cursor.getColumnIndexOrThrow("cus_privilege"));
                    customer.card = card;
                    cards.add(customer);
                } while (cursor.moveToNext());
            }

            // The trailing placeholder with itemType 0 and no card is appended after the real rows
            // whenever the loop finishes. An exception thrown earlier skips it, so the catch path
            // returns whatever rows were added before the failure, without the placeholder.
            Customer scan = new Customer();
            scan.itemType = 0;
            cards.add(scan);

            if (cursor != null) cursor.close();

            schemaHelper.closeDb();
        } catch (Exception e) {
            // The cursor is closed on the error path too, because it is declared outside the try
            // here.
            if (cursor != null) cursor.close();
            schemaHelper.closeDb();
            Log.e(tag, "getAllCustomerCard error", e);
        }

        return cards;
    }

    /**
     * Reads only the first row of the customer query and returns null when there is none or when
     * reading fails. No card data or privilege is filled in here.
     */
    public Customer getCustomer() {
        Customer customer = null;

        try {
            Cursor cursor = context.getContentResolver().query(STContentProvider.selectCustomerUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                customer = new Customer();
                customer.id = cursor.getInt(cursor.getColumnIndexOrThrow("cus_id"));
                customer.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cus_crd_id"));
                customer.username = cursor.getString(cursor.getColumnIndexOrThrow("cus_username"));
                customer.firstName = cursor.getString(cursor.getColumnIndexOrThrow("cus_firstname"));
                customer.lastName = cursor.getString(cursor.getColumnIndexOrThrow("cus_lastname"));
                customer.birthday = cursor.getString(cursor.getColumnIndexOrThrow("cus_birthday"));
                customer.telephone = cursor.getString(cursor.getColumnIndexOrThrow("cus_telephone"));
                customer.age = cursor.getInt(cursor.getColumnIndexOrThrow("cus_age"));
                customer.gender = cursor.getString(cursor.getColumnIndexOrThrow("cus_gender"));
                customer.expiredDate = cursor.getInt(cursor.getColumnIndexOrThrow("cus_expired_date"));

                customer.token = cursor.getString(cursor.getColumnIndexOrThrow("cus_token"));
                // Read as a long here, while the list and card-id lookups read the same column as
                // an int.
                customer.tokenExpiredDate = cursor.getLong(cursor.getColumnIndexOrThrow("cus_token_expired_date"));
                customer.refreshToken = cursor.getString(cursor.getColumnIndexOrThrow("cus_refresh_token"));
                customer.refreshTokenExpiredDate = cursor.getLong(cursor.getColumnIndexOrThrow("cus_rtoken_expired_date"));
                customer.status = cursor.getString(cursor.getColumnIndexOrThrow("cus_status"));
                customer.points = cursor.getInt(cursor.getColumnIndexOrThrow("cus_points"));
                customer.type = cursor.getString(cursor.getColumnIndexOrThrow("cus_type"));
            }
            if (cursor != null) cursor.close();
            schemaHelper.closeDb();
        } catch (Exception e) {
            Log.e(tag, "getCustomer error", e);
        }

        return customer;
    }

    /**
     * isActive only switches the provider path between the active-only and the unfiltered card
     * lookup; both pass the same card_id parameter and are mapped the same way.
     */
    public Customer getCustomerCardByCardId(int cardId, boolean isActive) {
        Customer customer = null;

        try {
            Uri.Builder builder = new Uri.Builder();
            if (isActive) {
                builder
                        .scheme("content")
                        .authority("com.pelderio.stamp.provider.stcontentprovider")
                        .appendPath("select_active_customer_card_by_card_id")
                        .appendQueryParameter("card_id", String.valueOf(cardId));
            }
            else {
                builder
                        .scheme("content")
                        .authority("com.pelderio.stamp.provider.stcontentprovider")
                        .appendPath("select_customer_card_by_card_id")
                        .appendQueryParameter("card_id", String.valueOf(cardId));
            }
            Uri url = builder.build();

            Cursor cursor = context.getContentResolver().query(url, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Each row replaces customer, so when several rows match, the last row's customer
                // and card are returned. With no rows the result stays null.
                do {
                    CardInfo card = new CardInfo();
                    card.id = cursor.getInt(cursor.getColumnIndexOrThrow("crd_id"));
                    card.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("crd_name")), settingsStore.getLanguage());
                    // Unlike the list query, this lookup also fills in the localized description.
                    // It does not parse crd_condition or set itemType.
                    card.description = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("crd_description")), settingsStore.getLanguage());
                    card.logoUrl = settingsStore.getCardPath() + getCardLogo(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")),settingsStore.getLanguage());
                    card.iconUrl = settingsStore.getCardPath() + getCardIcon(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")),settingsStore.getLanguage());
                    if(getCardBackground(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")),settingsStore.getLanguage()) != null){
                        card.backgroundUrl = settingsStore.getCardPath() + getCardBackground(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")),settingsStore.getLanguage());
                    }
                    card.type = cursor.getString(cursor.getColumnIndexOrThrow("crd_type"));
                    card.period = cursor.getLong(cursor.getColumnIndexOrThrow("crd_period"));
                    card.status = cursor.getString(cursor.getColumnIndexOrThrow("crd_status"));
                    card.baseColor = getBaseColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    card.textColor = getTextColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    card.format = getFormat(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));

                    customer = new Customer();
                    customer.id = cursor.getInt(cursor.getColumnIndexOrThrow("cus_id"));
                    customer.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cus_crd_id"));
                    customer.username = cursor.getString(cursor.getColumnIndexOrThrow("cus_username"));
                    customer.firstName = cursor.getString(cursor.getColumnIndexOrThrow("cus_firstname"));
                    customer.lastName = cursor.getString(cursor.getColumnIndexOrThrow("cus_lastname"));
                    customer.birthday = cursor.getString(cursor.getColumnIndexOrThrow("cus_birthday"));
                    customer.telephone = cursor.getString(cursor.getColumnIndexOrThrow("cus_telephone"));
                    customer.age = cursor.getInt(cursor.getColumnIndexOrThrow("cus_age"));
                    customer.gender = cursor.getString(cursor.getColumnIndexOrThrow("cus_gender"));
                    customer.expiredDate = cursor.getInt(cursor.getColumnIndexOrThrow("cus_expired_date"));

                    customer.token = cursor.getString(cursor.getColumnIndexOrThrow("cus_token"));
                    customer.tokenExpiredDate = cursor.getInt(cursor.getColumnIndexOrThrow("cus_token_expired_date"));
                    customer.refreshToken = cursor.getString(cursor.getColumnIndexOrThrow("cus_refresh_token"));
                    customer.refreshTokenExpiredDate = cursor.getLong(cursor.getColumnIndexOrThrow("cus_rtoken_expired_date"));
                    customer.status = cursor.getString(cursor.getColumnIndexOrThrow("cus_status"));
                    customer.points = cursor.getInt(cursor.getColumnIndexOrThrow("cus_points"));
                    customer.type = cursor.getString(cursor.getColumnIndexOrThrow("cus_type"));
                    customer.privilege = cursor.getInt(cursor.getColumnIndexOrThrow("cus_privilege"));
                    customer.card = card;
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
            schemaHelper.closeDb();
        } catch (Exception e) {
        }

        return customer;
    }

    /**
     * Returns the count_customer column of the first row, or 0 when the cursor is empty or the
     * query fails.
     */
    public int countCustomers() {
        int count = 0;

        try {
            Cursor cursor = context.getContentResolver().query(STContentProvider.selectCustomerMistakeUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndexOrThrow("count_customer"));
            }
            if (cursor != null) cursor.close();
            schemaHelper.closeDb();
        } catch (Exception e) {
            Log.e(tag, "getCustomerMistake error", e);
        }

        return count;
    }

    /**
     * There is no try here, so a provider failure propagates to the caller. An empty list sends an
     * empty array to bulkInsert. The returned count is whatever the provider reports.
     */
    public int saveCustomers(List<Customer> customers) {
        ContentValues[] cvArray = new ContentValues[customers.size()];
        for (int i = 0; i < customers.size(); i++) {
            Customer customer = customers.get(i);
            cvArray[i] = new ContentValues();
            cvArray[i].put("cus_id", customer.id);
            cvArray[i].put("cus_crd_id", customer.cardId);
            cvArray[i].put("cus_username", customer.username);
            cvArray[i].put("cus_firstname", customer.firstName);
            cvArray[i].put("cus_lastname", customer.lastName);
            cvArray[i].put("cus_birthday", customer.birthday);
            cvArray[i].put("cus_telephone", customer.telephone);
            cvArray[i].put("cus_age", customer.age);
            cvArray[i].put("cus_gender", customer.gender);
            cvArray[i].put("cus_expired_date", customer.expiredDate);
            // The token fields come from settingsStore, not from the Customer objects, so every saved
            // row gets the current session's tokens.
            cvArray[i].put("cus_token", settingsStore.getToken());
            cvArray[i].put("cus_token_expired_date", settingsStore.getTokenExpireDate());
            cvArray[i].put("cus_refresh_token", settingsStore.getRefreshToken());
            cvArray[i].put("cus_rtoken_expired_date", settingsStore.getRefreshTokenExpireDate());
            cvArray[i].put("cus_status", customer.status);
            cvArray[i].put("cus_points", customer.points);
            cvArray[i].put("cus_type", customer.type);
            cvArray[i].put("cus_privilege", customer.privilege);
        }

        return context.getContentResolver().bulkInsert(STContentProvider.insertCustomerUri, cvArray);
    }

    /**
     * Returns 0 on any error, including a partly built array, because inserted is reset in the
     * catch.
     */
    public int insertCustomers(JSONArray jsonArr) {
        int inserted = 0;

        try {
            ContentValues[] cvArray = new ContentValues[jsonArr.length()];
            for (int i = 0; i < jsonArr.length(); i++){
                JSONObject object = jsonArr.getJSONObject(i);

                // Defaults used when cus_data is empty or is not a JSON object: blank strings, age
                // 0 and privilege -1, which marks "no privilege given".
                int privilege = -1;
                String firstname = "";
                String lastname  = "";
                String birthday  = "";
                String telephone = "";
                int age = 0;
                String gender    = "";
                // cus_data is a JSON document stored as a string inside the row.
                // JSONTokener.nextValue parses it into an object, array or scalar, and only an
                // object is read. A missing cus_data key throws and fails the whole batch.
                if (object.getString("cus_data").length() > 0) {
                    Object cusData = new JSONTokener(object.getString("cus_data")).nextValue();
                    if (cusData instanceof JSONObject) {
                        JSONObject customer = (JSONObject) cusData;

                        firstname = JsonUtils.optString(customer, "firstname");
                        lastname = JsonUtils.optString(customer, "lastname");
                        birthday = JsonUtils.optString(customer, "birthday");
                        telephone = JsonUtils.optString(customer, "telephone");
                        age = (JsonUtils.optInt(customer, "age") != 0) ? JsonUtils.optInt(customer, "age") : 0;
                        gender = JsonUtils.optString(customer, "gender");

                        // privilege is read only when the key is present, so a stored -1 means the
                        // key was absent and not a server value.
                        if (customer.has("privilege")) {
                            privilege = JsonUtils.optInt(customer, "privilege");
                        } else {
                            privilege = -1;
                        }
                    }
                }

                cvArray[i] = new ContentValues();
                cvArray[i].put("cus_id", JsonUtils.optInt(object, "cus_id"));
                cvArray[i].put("cus_crd_id", JsonUtils.optInt(object, "cus_crd_id"));
                cvArray[i].put("cus_username", JsonUtils.optString(object, "cus_username"));
                cvArray[i].put("cus_firstname", firstname);
                cvArray[i].put("cus_lastname", lastname);
                cvArray[i].put("cus_birthday", birthday);
                cvArray[i].put("cus_telephone", telephone);
                cvArray[i].put("cus_age", age);
                cvArray[i].put("cus_gender", gender);
                cvArray[i].put("cus_expired_date", JsonUtils.optInt(object, "cus_expired_date"));
                // As in saveCustomers, every inserted row gets the current session tokens from
                // settingsStore, whatever the JSON contains.
                cvArray[i].put("cus_token", settingsStore.getToken());
                cvArray[i].put("cus_token_expired_date", settingsStore.getTokenExpireDate());
                cvArray[i].put("cus_refresh_token", settingsStore.getRefreshToken());
                cvArray[i].put("cus_rtoken_expired_date", settingsStore.getRefreshTokenExpireDate());
                cvArray[i].put("cus_status", JsonUtils.optString(object, "cus_status"));
                cvArray[i].put("cus_points", JsonUtils.optInt(object, "cus_points"));
                cvArray[i].put("cus_type", JsonUtils.optString(object, "cus_type"));
                cvArray[i].put("cus_privilege", privilege);
            }

            // One bulkInsert covers the whole array, so either every row is sent or none is.
            inserted += context.getContentResolver().bulkInsert(STContentProvider.insertCustomerUri, cvArray);
        } catch (Exception e) {
            inserted = 0;

            Log.e(tag, "insertCustomer error", e);
        }

        return inserted;
    }
}
