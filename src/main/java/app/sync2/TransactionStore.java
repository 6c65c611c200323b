/*
 * Keeps stamp transactions in a content provider and turns them into JSON for sending. Reads map
 * each cursor row to a Transaction, and writes go through ContentValues keyed by the trn_ columns.
 * Bulk updates fix or merge customer ids. The context, schemaHelper and settingsStore come from
 * JsonFieldReader, and schemaHelper.closeDb is called after the list and sum reads. Both JSON
 * builders share one rule: a row whose stamp serial is "0" takes its campaign id and value from
 * the campaign, and its serial from the stamper matched by hardware key, using the two helpers
 * built in the constructor.
 */
package app.sync2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pelderio.stamp.cache.sync.provider.STContentProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Store transaction
 *
 */

public class TransactionStore extends JsonFieldReader {
    private static final String logTag = TransactionStore.class.getSimpleName();
    /**
     * Used only by toJson and listToJson, to resolve rows whose stamp serial is "0" to a stamper
     * serial.
     */
    private final StamperStore stamperStore;
    /**
     * Used only by toJson and listToJson; supplies the campaign id and point value for rows whose
     * stamp serial is "0".
     */
    private final CampaignRepository campaignRepository;
    public TransactionStore(Context context) {
        super(context);
        // Both helpers are built on the same context as this store.
        stamperStore = new StamperStore(context);
        campaignRepository = new CampaignRepository(context);
    }

    /**
     * 25 random characters followed by the current time in seconds
     */
    static public String randomSerial(){
        // Pool of 62 letters and digits; each of the 25 picks is uniform over it via
        // nextInt(alphabet.length), so changing the string changes the odds only through its
        // length.
        final char[] alphabet = "ABCaDbEcFd0e1f2gGhHiIjJkKlLm3n4o5pMqNrOsPtQuRv6w7x8ySzTUVWXYZ9".toCharArray();
        StringBuilder buffer = new StringBuilder();
        // A new Random is made on each call, and each of the 25 loop steps appends one character
        // from the pool.
        Random rand = new Random();
        for (int i = 0; i < 25; i++) {
            int position = rand.nextInt(alphabet.length);
            buffer.append(alphabet[position]);
        }
        // Dividing milliseconds by 1000 gives whole seconds, so a 10-digit seconds value makes the
        // result 35 characters long. Two calls in the same second share the suffix and differ only
        // in the random prefix.
        long stamp = System.currentTimeMillis() / 1000;
        return buffer.toString() + stamp;
    }
    /**
     * Passes the selection trn_cus_id <= ? with "0" to the provider, so rows with a zero or
     * negative customer id get the passed id and rows with a positive id are untouched. Any
     * exception is dropped, so the caller gets no sign of a failed update.
     */
    public void updateCustomerId(int customerId){
        try{
            ContentValues values = new ContentValues();
            values.put("trn_cus_id", customerId);
            context.getContentResolver().update(
                    STContentProvider.updateTransactionTempUri, values, "trn_cus_id <= ?", new String[]{"0"});
        }catch (Exception ex){

        }

    }
    /**
     * No selection or arguments are passed, so the provider behind this URI alone decides which
     * rows go.
     */
    public void deleteAll(){
        context.getContentResolver().delete(STContentProvider.deleteStampTransactionUri, null, null);
    }
    /**
     * Only negative customer ids are removed; rows with trn_cus_id 0 stay, whereas
     * updateCustomerId also rewrites those.
     */
    public void deleteInvalid(){
        context.getContentResolver().delete(STContentProvider.deleteStampTransactionMistakeUri, "trn_cus_id < ?", new String[]{"0"});
    }
    /**
     * Get transaction
     */
    public List<app.model.Transaction> getAllTransactions() {
        // The list is never null: no rows, a null cursor or an error leave it empty or holding the
        // rows read so far.
        List<app.model.Transaction> transactions = new ArrayList<app.model.Transaction>();
        try{
            // No projection, selection or sort order is given, so rows come back in whatever order
            // the provider returns for this URI.
            Cursor cursor = context.getContentResolver().query(STContentProvider.selectTransactionUri, null, null, null, null);
            // moveToFirst returns false on an empty cursor, which skips the do/while loop
            // entirely.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    app.model.Transaction transaction = new app.model.Transaction();
                    // getColumnIndexOrThrow throws when a column is absent; the catch below then
                    // logs it, and the method returns the rows already added.
                    transaction.id = cursor.getInt(cursor.getColumnIndexOrThrow("trn_id"));
                    transaction.customerId = cursor.getInt(cursor.getColumnIndexOrThrow("trn_cus_id"));
                    transaction.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("trn_crd_id"));
                    transaction.businessId = cursor.getInt(cursor.getColumnIndexOrThrow("trn_bus_id"));
                    transaction.campaignId = cursor.getInt(cursor.getColumnIndexOrThrow("trn_cmp_id"));
                    transaction.stampSerial = cursor.getString(cursor.getColumnIndexOrThrow("trn_stp_serial"));
                    transaction.point = cursor.getInt(cursor.getColumnIndexOrThrow("trn_point"));
                    transaction.money = cursor.getDouble(cursor.getColumnIndexOrThrow("trn_money"));
                    transaction.data = cursor.getString(cursor.getColumnIndexOrThrow("trn_data"));
                    transaction.createdDate = cursor.getLong(cursor.getColumnIndexOrThrow("trn_created_date"));
                    // The hardware key is read as a long and is what the JSON builders later use
                    // to find the stamper.
                    transaction.hardwareKey = cursor.getLong(cursor.getColumnIndexOrThrow("trn_hwe_key"));
                    transaction.seqNo = cursor.getString(cursor.getColumnIndexOrThrow("trn_seq_no"));
                    transaction.paymentId = cursor.getInt(cursor.getColumnIndexOrThrow("trn_pym_id"));
                    transaction.method = cursor.getString(cursor.getColumnIndexOrThrow("trn_method"));
                    transaction.moreData = cursor.getString(cursor.getColumnIndexOrThrow("trn_more_data"));

                    transactions.add(transaction);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            // Runs only on the success path; the catch block does not call it.
            schemaHelper.closeDb();
        }catch (Exception ex){
            Log.e(logTag, "getAllTransaction error", ex);
        }

        return transactions;
    }

    /**
     * Count points by customer, business, campaign
     */
    public int getTotalPoints(int campaignId, int businessId, int customerId){
        // Sum of trn_point over the matching rows; for example, points 3, 5 and -2 give 6. No rows
        // and any exception both give 0, so a 0 result alone cannot tell the two apart.
        int result = 0;
        try{
            Uri.Builder builder = new Uri.Builder();
            // The three ids travel as query parameters on the content URI rather than as selection
            // arguments. For example, campaign 4, business 7 and customer 9 append
            // campaign_id=4&business_id=7&customer_id=9.
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_transaction_by_business_and_campaign_and_customer_id")
                    .appendQueryParameter("campaign_id", String.valueOf(campaignId))
                    .appendQueryParameter("business_id", String.valueOf(businessId))
                    .appendQueryParameter("customer_id" ,String.valueOf(customerId));
            Uri uri = builder.build();
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // The total is kept in an int, so a sum beyond Integer.MAX_VALUE wraps to a
                    // negative value.
                    result = result + cursor.getInt(cursor.getColumnIndexOrThrow("trn_point"));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            // As in getAllTransactions, the helper is closed only when no exception occurred.
            schemaHelper.closeDb();
        }catch (Exception ex){}

        return result;
    }

    /**
     * insert transaction
     *
     */
    public Uri insertTransaction(app.model.Transaction transaction){
        // trn_id is not set, so the row id comes from the provider.
        ContentValues values = new ContentValues();
        values.put("trn_cus_id", transaction.customerId);
        values.put("trn_crd_id", transaction.cardId);
        values.put("trn_bus_id", transaction.businessId);
        values.put("trn_cmp_id", transaction.campaignId);
        values.put("trn_stp_serial", transaction.stampSerial);
        // Money and points are stored in separate columns; the JSON builders send trn_money as
        // trn_value only for rows with a serial other than "0".
        values.put("trn_money", transaction.money);
        values.put("trn_point", transaction.point);
        values.put("trn_data", transaction.data);
        values.put("trn_created_date", transaction.createdDate);
        values.put("trn_hwe_key", transaction.hardwareKey);
        values.put("trn_seq_no", transaction.seqNo);
        values.put("trn_pym_id", transaction.paymentId);
        values.put("trn_method", transaction.method);
        values.put("trn_more_data", transaction.moreData);
        // Returns the provider's insert result directly; exceptions from the resolver are not
        // caught here.
        return context.getContentResolver().insert(STContentProvider.insertTransactionUri, values);
    }

    /**
     * Trunsaction to json
     */
    public String toJson(app.model.Transaction transaction){
        // The result is a JSON array with at most one object; if anything throws before array.put,
        // the string "[]" is returned.
        JSONArray array = new JSONArray();
        JSONObject transactionObject;
        try{

            // Both branches write the same eight keys in the same way, so the payment setting does
            // not change this method's output.
            if(settingsStore.isPaymentEnabled()){
                String serial;
                int trnCmpId;
                double trnMoney;

                // A serial of "0" swaps in campaign data. For example, a row whose campaign has
                // point 10 sends trn_value 10.0 whatever trn_money holds, with the campaign's own
                // id and the serial of the stamper found by hardwareKey.
                if(transaction.stampSerial.equals("0")){
                    app.model.Campaign campaign = campaignRepository.getCampaign(transaction.campaignId);
                    app.model.Stamper stamper = stamperStore.getStamperByHardwareId(transaction.hardwareKey);
                    trnCmpId = campaign.id;
                    trnMoney = campaign.point;
                    serial = stamper.serial;
                }else{
                    trnCmpId = transaction.campaignId;
                    trnMoney = transaction.money;
                    serial = transaction.stampSerial;
                }
                transactionObject = new JSONObject();
                transactionObject.put("trn_cus_id" , transaction.customerId);
                transactionObject.put("trn_cmp_id" , trnCmpId);
                transactionObject.put("trn_value", trnMoney);
                transactionObject.put("trn_created_date" , transaction.createdDate);
                transactionObject.put("trn_serial" , serial);

                // A null or empty seqNo gets a fresh randomSerial on every call, so serializing
                // the same row twice yields two different trn_seq_no values.
                if(transaction.seqNo != null && !transaction.seqNo.equals("")){
                    transactionObject.put("trn_seq_no" , transaction.seqNo);
                }else{
                    transactionObject.put("trn_seq_no" , randomSerial());
                }
                transactionObject.put("trn_pym_id", transaction.paymentId);
                transactionObject.put("trn_method", transaction.method);
                transactionObject.put("trn_more_data", transaction.moreData);

                array.put(transactionObject);

            }else{
                String serial;
                int trnCmpId;
                double trnMoney;

                if(transaction.stampSerial.equals("0")){
                    app.model.Campaign campaign = campaignRepository.getCampaign(transaction.campaignId);
                    app.model.Stamper stamper = stamperStore.getStamperByHardwareId(transaction.hardwareKey);
                    trnCmpId = campaign.id;
                    trnMoney = campaign.point;
                    serial = stamper.serial;
                }else{
                    trnCmpId = transaction.campaignId;
                    trnMoney = transaction.money;
                    serial = transaction.stampSerial;
                }
                transactionObject = new JSONObject();
                transactionObject.put("trn_cus_id" , transaction.customerId);
                transactionObject.put("trn_cmp_id" , trnCmpId);
                transactionObject.put("trn_value", trnMoney);
                transactionObject.put("trn_created_date" , transaction.createdDate);
                transactionObject.put("trn_serial" , serial);

                if(transaction.seqNo != null && !transaction.seqNo.equals("")){
                    transactionObject.put("trn_seq_no" , transaction.seqNo);
                }else{
                    transactionObject.put("trn_seq_no" , randomSerial());
                }
                transactionObject.put("trn_pym_id", transaction.paymentId);
                transactionObject.put("trn_method", transaction.method);
                transactionObject.put("trn_more_data", transaction.moreData);

                array.put(transactionObject);
            }

        }catch (Exception ex){
            // The stack trace goes to standard error rather than to the tagged log used elsewhere
            // in this class.
            ex.printStackTrace();
        }

        return array.toString();
    }

    /**
     * One object per row, in list order. A row with serial "0" whose campaign or stamper is no
     * longer stored is left out; any other exception on a row stops the loop and returns only the
     * objects added before it.
     */
    public String  listToJson(List<app.model.Transaction> transactions){
        JSONArray array = new JSONArray();
        JSONObject transactionObject;
        try{

            // With payments enabled, each object also carries trn_pym_id, trn_method and
            // trn_more_data; the other branch leaves those three keys out.
            if(settingsStore.isPaymentEnabled()){
                for (app.model.Transaction transaction : transactions) {
                    String serial;
                    int trnCmpId;
                    double trnMoney;

                    // Lookups run once per row whose serial is "0", so a long list means one
                    // campaign and one stamper lookup per such row. A row whose campaign or stamper
                    // is no longer stored is left out, and the rows after it still go.
                    if("0".equals(transaction.stampSerial)){
                        app.model.Campaign campaign = campaignRepository.getCampaign(transaction.campaignId);
                        app.model.Stamper stamper = stamperStore.getStamperByHardwareId(transaction.hardwareKey);
                        if (campaign == null || stamper == null) continue;
                        trnCmpId = campaign.id;
                        trnMoney = campaign.point;
                        serial = stamper.serial;
                    }else{
                        trnCmpId = transaction.campaignId;
                        trnMoney = transaction.money;
                        serial = transaction.stampSerial;
                    }
                    // A fresh object is made per row, so keys from one row never carry into the
                    // next.
                    transactionObject = new JSONObject();
                    transactionObject.put("trn_cus_id", transaction.customerId);
                    transactionObject.put("trn_cmp_id", trnCmpId);
                    transactionObject.put("trn_value", trnMoney);
                    transactionObject.put("trn_created_date", transaction.createdDate);
                    transactionObject.put("trn_serial", serial);
                    // Same seqNo rule as toJson: a missing sequence number is replaced with a new
                    // random serial each time.
                    if(transaction.seqNo != null && !transaction.seqNo.equals("")){
                        transactionObject.put("trn_seq_no", transaction.seqNo);
                    }else{
                        transactionObject.put("trn_seq_no" , randomSerial());
                    }
                    transactionObject.put("trn_pym_id", transaction.paymentId);
                    transactionObject.put("trn_method", transaction.method);
                    transactionObject.put("trn_more_data", transaction.moreData);

                    array.put(transactionObject);
                }
            }else{
                for (app.model.Transaction transaction : transactions) {
                    int trnCmpId;
                    double trnMoney;
                    String serial;

                    // Same serial "0" substitution and skip rule as the payment branch.
                    if ("0".equals(transaction.stampSerial)) {
                        app.model.Campaign campaign = campaignRepository.getCampaign(transaction.campaignId);
                        app.model.Stamper stamper = stamperStore.getStamperByHardwareId(transaction.hardwareKey);
                        if (campaign == null || stamper == null) continue;
                        trnCmpId = campaign.id;
                        trnMoney = campaign.point;
                        serial = stamper.serial;
                    } else {
                        trnCmpId = transaction.campaignId;
                        trnMoney = transaction.money;
                        serial = transaction.stampSerial;
                    }

                    transactionObject = new JSONObject();
                    transactionObject.put("trn_cus_id", transaction.customerId);
                    transactionObject.put("trn_cmp_id", trnCmpId);
                    transactionObject.put("trn_value", trnMoney);
                    transactionObject.put("trn_created_date", transaction.createdDate);
                    transactionObject.put("trn_serial", serial);
                    if (transaction.seqNo != null && !transaction.seqNo.equals("")) {
                        transactionObject.put("trn_seq_no", transaction.seqNo);
                    } else {
                        transactionObject.put("trn_seq_no", randomSerial());
                    }
                    // Only the six core keys are written on this path.
                    array.put(transactionObject);
                }
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }

        // An empty list gives "[]".
        return array.toString();
    }
    /**
     * Moves every row with trn_cus_id equal to oldId over to newId. If no row matches, nothing
     * changes, and any exception is silently dropped.
     */
    public void reassignCustomerId(int newId, int oldId){
        try{
            ContentValues values = new ContentValues();
            values.put("trn_cus_id", newId);
            context.getContentResolver().update(
                    STContentProvider.updateTransactionMergeUri, values, "trn_cus_id = ?", new String[]{String.valueOf(oldId)});
        }catch (Exception ex){}

    }
}
