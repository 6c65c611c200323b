/*
 * Holds the database file name, the schema version and the table name constants that
 * StampSchemaHelper reads when it opens the database and when it empties tables. It is also a
 * lazily created SQLiteOpenHelper, cached in a static field, whose onCreate and onUpgrade run no
 * statements.
 */
package app.stamp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StampDatabase extends SQLiteOpenHelper {

    public final static String NAME_STAMP_DATABASE = "stamp";
    /**
     * StampSchemaHelper passes this number to SQLiteOpenHelper, and raising it makes onUpgrade run
     * on existing files. Each bump therefore needs a matching oldVersion block there.
     */
    public final static int VERSION_STAMP_DATABASE = 23;

    public final static String TABLE_BUSINESS = "business";

    public final static String TABLE_BRANCH = "branch";

    public final static String TABLE_REWARD_BRANCH = "reward_branch";

    public final static String TABLE_AREA = "area";

    public final static String TABLE_AREA_BRANCH = "area_branch";

    public final static String TABLE_BEACON = "beacon";

    public final static String TABLE_CARD = "card";

    public final static String TABLE_CAMPAIGN = "campaign";

    public final static String TABLE_CAMPAIGN_REWARD = "campaign_reward";

    public final static String TABLE_NOTIFICATION = "notification";

    public final static String TABLE_STAMPER = "stamper";

    public final static String TABLE_CUSTOMER_CAMPAIGN = "customer_campaign";

    public final static String TABLE_STAMP_TRANSACTION = "stamp_transaction";

    public final static String TABLE_CUSTOMER = "customer";

    public final static String TABLE_CUSTOMER_CAMPAIGN_REWARD = "customer_campaign_reward";

    public final static String TABLE_REWARD = "reward";

    public final static String TABLE_FAVORITE = "favorite";

    public final static String TABLE_TAB = "tab";

    public final static String TABLE_PAYMENT = "payment";

    public static final String TABLE_FIRST_VISIT_USED = "first_visit_used";

    public static final String TABLE_BEACON_NOTIFICATION = "beacon_notification";

    private static StampDatabase instance;

    private Context context;


    private StampDatabase(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, so it keeps
     * the Context given first. It opens under the literal name and version written here, not under
     * the constants above.
     */
    public static StampDatabase getInstance(final Context context) {

        if (instance == null) {
            instance = new StampDatabase(context, "stamp_database", null, 9);
        }

        return instance;
    }


    @Override
    public void onCreate(final SQLiteDatabase db) {


    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {

    }


}
