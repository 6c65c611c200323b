/*
 * Keeps the app's session tokens, server endpoint paths, download paths, tutorial flags, locale
 * and clock offset in one private SharedPreferences file, each value under a "group::name" key.
 * Every getter reads straight from the file and every setter writes one key with apply, so nothing
 * is cached here beyond the Context and a GMT TimeZone. Login state combines the stored token with
 * the customer held by CustomerCardCache. Server time combines device time with the offset saved
 * by setTimeDiff. Locale handling depends on the Android version: from API 33 the default Locale
 * is used, and below it AppCompat's per-app locales.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.pelderio.stamp.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.ui.MerchantListFragment;
import app.ui.MainRewardFragment;

import app.sync2.CustomerCardCache;

public class SettingsStore
{
    /**
     * Used for preferences and string resources, while getCountryName and getLanguageName read
     * resources from the Context passed to them instead.
     */
    Context context;
    private TimeZone timeZone;

    public SettingsStore(Context context)
    {
        this.context = context;
        // Calendar.getTimeInMillis returns epoch time whatever the zone, so this zone does not
        // change getServerTime's result.
        timeZone = TimeZone.getTimeZone("GMT");
    }

    public boolean isLoggedIn()
    {
        // Requires both a cached customer and a non-empty access token. The customer check runs
        // first, so with no customer the token is never read.
        CustomerCardCache customerCardCache = new CustomerCardCache(context);

        if (customerCardCache.getCustomer() == null) return false;

        String token = getToken();

        return Validators.isNotEmpty(token);
    }

    public boolean isAuthenticated()
    {
        // Independent of isLoggedIn: this flag is set only through setAuthenticated and is removed
        // by clearLoginData.
        return getPrefs().getBoolean("login::authentication", false);
    }

    public boolean isCardTutorialDone()
    {
        return getPrefs().getBoolean("tutorial::card", false);
    }

    public boolean isMerchantTutorialDone()
    {
        return getPrefs().getBoolean("tutorial::merchant", false);
    }

    public boolean isRewardTutorialDone()
    {
        return getPrefs().getBoolean("tutorial::reward", false);
    }

    public boolean isMigratedV2()
    {
        return getPrefs().getBoolean("migration::v2", false);
    }

    /**
     * Payments are on once download_static has sent a payment_path.
     */
    public boolean isPaymentEnabled()
    {
        return Validators.isNotEmpty(getPaymentPath());
    }

    public void clearLoginData()
    {
        // Each key is removed through its own editor and apply call. apply writes to disk in the
        // background, but later reads in this process see the removals at once.
        SharedPreferences pref = getPrefs();

        pref.edit().remove("login::token").apply();
        pref.edit().remove("login::token_expire_date").apply();

        pref.edit().remove("login::token_refresh").apply();
        pref.edit().remove("login::token_refresh_expire_date").apply();

        pref.edit().remove("login::authentication").apply();
    }

    public void clearEndpoints()
    {
        // Removes six endpoint keys and the static timestamp, so getTimestamp returns 0
        // afterwards. html_path and payment_path stay in place, so isPaymentEnabled keeps its
        // value.
        SharedPreferences pref = getPrefs();

        pref.edit().remove("endpoint::campaign_path").apply();
        pref.edit().remove("endpoint::card_path").apply();
        pref.edit().remove("endpoint::reward_path").apply();
        pref.edit().remove("endpoint::business_path").apply();
        pref.edit().remove("endpoint::feed_path").apply();
        pref.edit().remove("endpoint::category_path").apply();

        pref.edit().remove("static::timestamp").apply();
        pref.edit().remove("static::timed-iff").apply();
    }

    public void removeKey(String key)
    {
        getPrefs().edit().remove(key).apply();
    }

    public String getRefreshToken()
    {
        // Token strings default to "" when absent, while the endpoint paths below default to null.
        // Validators.isNotEmpty treats both as empty.
        return getPrefs().getString("login::token_refresh", "");
    }

    public long getRefreshTokenExpireDate()
    {
        // Expire dates read as 0 when never stored.
        return getPrefs().getLong("login::token_refresh_expire_date", 0);
    }

    public String getToken()
    {
        return getPrefs().getString("login::token", "");
    }

    public long getTokenExpireDate()
    {
        return getPrefs().getLong("login::token_expire_date", 0);
    }

    public String getJsonBranch()
    {
        return getPrefs().getString("json::branch", "");
    }

    public String getBusinessPath()
    {
        return getPrefs().getString("endpoint::business_path", null);
    }

    public String getCampaignPath()
    {
        return getPrefs().getString("endpoint::campaign_path", null);
    }

    public String getCardPath()
    {
        return getPrefs().getString("endpoint::card_path", null);
    }

    public String getCategoryPath()
    {
        return getPrefs().getString("endpoint::category_path", null);
    }

    public String getCountryName(Context context)
    {
        String[] countries = context.getResources().getStringArray(R.array.country_list_entries);
        String[] countryValue = context.getResources().getStringArray(R.array.country_list_entries_value);
        // The names and values arrays are matched by index, so entry i of one must correspond to
        // entry i of the other. Returns "" when nothing matches, including when no country is
        // stored, since equals(null) is false.
        for (int i = 0; i < countryValue.length; i++)
        {
            // getCountry reads the preference again on every pass of the loop.
            if (countryValue[i].equals(getCountry()))
            {
                return countries[i];
            }
        }

        return "";
    }

    /**
     * Server time in epoch seconds: device seconds minus the stored offset. With no offset stored
     * the offset is 0, so it returns device time.
     */
    public long getServerTime()
    {
        Calendar calendar = Calendar.getInstance(timeZone);

        return (calendar.getTimeInMillis() / 1000) - getTimeDiff();
    }

    public String getHtmlPath()
    {
        return getPrefs().getString("endpoint::html_path", null);
    }

    public String getLanguageName(Context context)
    {
        String[] languages = context.getResources().getStringArray(R.array.language_list_entries);
        String[] languageValue = context.getResources().getStringArray(R.array.language_list_entries_value);
        for (int i = 0; i < languageValue.length; i++)
        {
            // getLanguage comes from the system or AppCompat locale, not from the stored
            // setting::language value, so this lookup follows whatever locale is currently active.
            if (languageValue[i].equals(getLanguage()))
            {
                return languages[i];
            }
        }

        return "";
    }

    public long getNotificationReadyDate()
    {
        // Epoch seconds, like the value setNotificationReadyNow stores; this constant is returned
        // until that method has run.
        return getPrefs().getLong("notification::ready_date", 1504051200);
    }

    public String getPaymentPath()
    {
        return getPrefs().getString("endpoint::payment_path", null);
    }

    public String getRewardPath()
    {
        return getPrefs().getString("endpoint::reward_path", null);
    }

    public String getCountry()
    {
        return getPrefs().getString("setting::country", null);
    }

    public String getLanguage()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the result is Locale.toString(), so it can be any language_COUNTRY form
            // the device uses, not only the two values mapped below.
            return Locale.getDefault().toString();   // e.g. "en_US" / "th_TH"
        }

        // andoid 32 ลงไป ใช้ AppCompat
        String tag = AppCompatDelegate.getApplicationLocales().toLanguageTags();
        // Only these two exact AppCompat tags are mapped; an empty locale list or any other tag
        // gives "".
        if (tag.equals("th")) return "th_TH";
        if (tag.equals("en-US")) return "en_US";
        return "";

    }

    public String getDetailDownloadPath()
    {
        return getPrefs().getString("static::detail_download_path", "");
    }

    public String getMasterDownloadPath()
    {
        return getPrefs().getString("static::master_download_path", "");
    }

    public long getTimestamp()
    {
        return getPrefs().getLong("static::timestamp", 0);
    }

    public long getTimeDiff()
    {
        return getPrefs().getLong("static::timediff", 0);
    }

    public void setCountry(String country)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("setting::country", country);
        editor.apply();
    }

    public void setLanguage(String language)
    {
        String locale;
        // Any value other than th_TH (case ignored) is replaced by the default language string
        // from resources and mapped to en-US. The stored value is therefore either the caller's
        // spelling of th_TH or that default. language must not be null.
        if (language.equalsIgnoreCase("th_TH"))
        {
            locale = "th";
        }
        else
        {
            language = context.getString(R.string.setting_language_default);
            locale = "en-US";
        }

        // The preference is saved before the version check, so on API 33 and above it is stored
        // without touching AppCompat locales.
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("setting::language", language);
        editor.apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return;

        LocaleListCompat list = LocaleListCompat.forLanguageTags(locale);
        // AppCompat keeps this locale list, and getLanguage reads it back below API 33.
        AppCompatDelegate.setApplicationLocales(list);
    }

    public void applyLocale(Context context, final String language)
    {
        // A 5-character value such as "en_US" splits into language "en" and the country from index
        // 3, "US".
        if (language.length() == 5)
        {
            Locale locale = new Locale(language.substring(0, 2), language.substring(3));
            // Also sets the JVM default Locale, which getLanguage returns on API 33 and above.
            Locale.setDefault(locale);

            Configuration config = new Configuration();
            config.locale = locale;
            // Updates the resources of the Context passed in, not those of the stored context.
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
        else
        {
            // Any other length takes the country from index 4, skipping one extra character.
            // Values shorter than 4 characters make substring throw, and length 4 gives an empty
            // country.
            Locale locale = new Locale(language.substring(0, 2), language.substring(4));
            Locale.setDefault(locale);

            Configuration config = new Configuration();
            config.locale = locale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
    }

    public void setAuthenticated(boolean isAuthenticated)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("login::authentication", isAuthenticated);
        editor.apply();
    }

    public void setBusinessPath(String path)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("endpoint::business_path", path);
        editor.apply();
    }

    public void setCampaignPath(String path)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("endpoint::campaign_path", path);
        editor.apply();
    }

    public void setCardPath(String path)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("endpoint::card_path", path);
        editor.apply();
    }

    public void setCategoryPath(String path)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("endpoint::category_path", path);
        editor.apply();
    }

    public void setDetailDownloadPath(String path)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("static::detail_download_path", path);
        editor.apply();
    }

    public void setFeedPath(String path)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("endpoint::feed_path", path);
        editor.apply();
    }

    public void setHtmlPath(String path)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("endpoint::html_path", path);
        editor.apply();
    }

    public void setMigratedV2(boolean done)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("migration::v2", done);
        editor.apply();
    }

    public void setNotificationReadyNow()
    {
        long currentDate = new Date().getTime();
        // Date.getTime is epoch milliseconds; dividing by 1000 truncates to whole seconds,
        // matching getNotificationReadyDate.
        currentDate /= 1000;

        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("notification::ready_date", currentDate);
        editor.apply();
    }

    public void setPaymentPath(String path)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("endpoint::payment_path", path);
        editor.apply();
    }

    public void setRewardPath(String path)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("endpoint::reward_path", path);
        editor.apply();
    }

    public void setRefreshToken(String refreshToken)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("login::token_refresh", refreshToken);
        editor.apply();
    }

    public void setRefreshTokenExpireDate(long date)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("login::token_refresh_expire_date", date);
        editor.apply();
    }

    public void setToken(String token)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("login::token", token);
        editor.apply();
    }

    public void setTokenExpireDate(long date)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("login::token_expire_date", date);
        editor.apply();
    }

    public void setJsonBranch(String branch)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("json::branch", branch);
        editor.apply();
    }

    public void setMasterDownloadPath(String path)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("static::master_download_path", path);
        editor.apply();
    }

    public void setCardTutorialDone(boolean done)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("tutorial::card", done);
        editor.apply();
    }

    public void setMerchantTutorialDone(boolean done)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("tutorial::merchant", done);
        editor.apply();
    }

    public void setRewardTutorialDone(boolean done)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("tutorial::reward", done);
        editor.apply();
    }

    public void resetState()
    {
        // Clears static UI state held in the fragments and in AppGlobals, then zeroes the static
        // timestamp and removes login data. Endpoint paths, tutorial flags and the time offset are
        // kept.
        MerchantListFragment.filterType = 0;
        MerchantListFragment.lastFilter = "";

        MainRewardFragment.cardPosition = 0;
        MainRewardFragment.cardId = 0;

        AppGlobals.isUpdateRequired = false;

        // 0 is also the value getTimestamp returns when no timestamp is stored.
        setTimestamp(0);
        clearLoginData();
    }

    /**
     * Stores the device-minus-server offset in seconds. For example, device 1000 and server 990
     * stores 10. getServerTime subtracts this offset from device time.
     */
    public void setTimeDiff(long serverTime)
    {
        // Both this and the Calendar call in getServerTime yield epoch milliseconds, so the offset
        // stays consistent; integer division truncates to whole seconds.
        long diff = (System.currentTimeMillis() / 1000) - serverTime;

        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("static::timediff", diff);
        editor.apply();
    }

    public void setTimestamp(long timestamp)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("static::timestamp", timestamp);
        editor.apply();
    }

    private SharedPreferences getPrefs()
    {
        // The file is looked up by name on each call rather than held in a field; MODE_PRIVATE
        // limits it to this app.
        return context.getSharedPreferences("Stamp-Preference", Context.MODE_PRIVATE);
    }

    public String toGender(int gender)
    {
        String genderCode;
        // Only 1 maps to "M"; every other value, including 0 and negatives, maps to "F".
        switch (gender)
        {
            case 1:
                genderCode = "M";
                break;

            default:
                genderCode = "F";
                break;
        }

        return genderCode;
    }
}
