/*
 * Keeps the app's local stores in step with the server through HTTP callbacks. checkAppVersion and
 * checkStaticData post to download_static, save the returned content paths and report forced or
 * recommended updates. When the server's data_time is newer they store master and detail download
 * paths and call fetchSyncData, which downloads the gzipped master JSON and then hands each detail
 * path to fetchData. downloadDynamicData pulls per-customer data, and refreshToken renews the
 * stored tokens. Each downloaded section goes through a parse helper that writes one JSON array
 * into one store, and the settings timestamp gates static downloads: it is set when a sync starts
 * and reset to zero on most failures, so the next check downloads again.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import app.model.Customer;
import app.model.NotificationItem;
import app.settings.ApiClient;
import app.settings.AppGlobals;
import app.settings.JsonUtils;
import app.settings.SettingsStore;
import app.sync2.AreaBranchSync;
import app.sync2.AreaSync;
import app.sync2.BeaconSync;
import app.sync2.BranchDistanceUpdater;
import app.sync2.BusinessRepository;
import app.sync2.CampaignRepository;
import app.sync2.CampaignRewardCache;
import app.sync2.CampaignRewardSync;
import app.sync2.CardRepository;
import app.sync2.CustomerCampaignSync;
import app.sync2.CustomerCardCache;
import app.sync2.NotificationStore;
import app.sync2.NotificationSync;
import app.sync2.PaymentStore;
import app.sync2.RewardRepository;
import app.sync2.StamperStore;
import app.sync2.UserNotificationStore;
import app.ui.NotificationFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns one of each store below, all built on the same Context; the listeners are
 * optional and are set through the setters after construction.
 */
public class DataSyncManager {
  private static final String logTag = DataSyncManager.class.getSimpleName();
  private CampaignRepository campaignParser;
  private CampaignRewardSync campaignRewardParser;
  private CampaignRewardCache customerCampaignRewardParser;
  private CustomerCampaignSync customerCampaignParser;
  private CardRepository cardParser;
  private RewardRepository rewardParser;
  /**
   * Last customer read by downloadDynamicData; only its id is used, as the request parameter.
   */
  private Customer customer;
  private CustomerCardCache customerParser;
  private BranchDistanceUpdater branchParser;
  private AreaSync areaParser;
  private AreaBranchSync areaBranchParser;
  private BeaconSync beaconParser;
  private NotificationSync beaconNotificationParser;
  private UserNotificationStore stampNotificationParser;
  private NotificationStore notificationParser;
  private StamperStore stamperParser;
  private BusinessRepository businessParser;
  private PaymentStore paymentParser;
  /**
   * Shared settings instance holding the sync timestamp that decides whether static data is
   * downloaded, plus content paths, tokens and the server time difference; some steps open a fresh
   * SettingsStore on the same context instead of using this one.
   */
  private SettingsStore settings;
  private ApiClient apiClient;
  /**
   * Told about update requirements and about completion of static checks and detail downloads;
   * completion is only reported when the caller passed isToShowLoadingDialog as true.
   */
  private SyncListener staticListener;
  private SyncListener dynamicListener;
  /**
   * Receives the true or false outcome of refreshToken.
   */
  private TokenListener tokenListener;
  private Context context;

  /**
   * Used by parseNotifications to schedule each publish time that lies in the future.
   */
  private NotificationFactory notificationScheduler;

  /**
   * Only builds the client and the stores; no request is sent until one of the public methods is
   * called.
   */
  public DataSyncManager(Context context) {
    this.context = context;
    settings = new SettingsStore(this.context);
    apiClient = new ApiClient(this.context);
    businessParser = new BusinessRepository(this.context);
    campaignParser = new CampaignRepository(this.context);
    rewardParser = new RewardRepository(this.context);
    cardParser = new CardRepository(this.context);
    branchParser = new BranchDistanceUpdater(this.context);
    areaParser = new AreaSync(this.context);
    beaconParser = new BeaconSync(this.context);
    stamperParser = new StamperStore(this.context);
    areaBranchParser = new AreaBranchSync(this.context);
    campaignRewardParser = new CampaignRewardSync(this.context);
    customerParser = new CustomerCardCache(this.context);
    customerCampaignParser = new CustomerCampaignSync(this.context);
    customerCampaignRewardParser = new CampaignRewardCache(this.context);
    notificationParser = new NotificationStore(this.context);
    notificationScheduler = new NotificationFactory(this.context);
    paymentParser = new PaymentStore(this.context);
    beaconNotificationParser = new NotificationSync(this.context);
    stampNotificationParser = new UserNotificationStore(this.context);
  }

  /**
   * Downloads one plain JSON document from a server-given path and writes the sections it knows
   * into the stores: business, campaign, campaign_reward, card, branch and tabs, ignoring other
   * keys. fetchSyncData passes true for every detail path, so each finished detail download
   * reports onComplete once, and several detail paths mean several onComplete calls.
   */
  private void fetchData(String staticDownloadPath, final boolean isToShowLoadingDialog) {
    Callback staticDataDownloadCallback = new Callback() {
      @Override
      public void onFailure(Request request, IOException e) {
        // Resetting the timestamp to zero makes the next version check treat any positive
        // data_time as newer and download again.
        settings.setTimestamp(0);
        if (isToShowLoadingDialog && staticListener != null) {
          staticListener.onComplete();
        }
      }

      @Override
      public void onResponse(Response response) {
        if (response.isSuccessful()) {
          String body = null;
          try {
            body = response.body().string();
            JSONObject jsonObject = new JSONObject(body);
            // isNull is true for a missing key as well as for a JSON null, so absent sections are
            // skipped instead of throwing.
            if (!jsonObject.isNull("business")) {
              // The server may send business as a single object; it is wrapped so the store always
              // gets an array, for example business {...} becomes [{...}].
              if (jsonObject.get("business") instanceof JSONArray) {
                parseBusinesses(jsonObject.getJSONArray("business"));
              } else if (jsonObject.get("business") instanceof JSONObject) {
                JSONArray array = new JSONArray();
                array.put(jsonObject.getJSONObject("business"));
                parseBusinesses(array);
              }
            }
            // Unlike business, these sections must be arrays; any other type makes getJSONArray
            // throw and jumps to the catch, skipping every section after it.
            if (!jsonObject.isNull("campaign")) {
              parseCampaigns(jsonObject.getJSONArray("campaign"));
            }
            if (!jsonObject.isNull("campaign_reward")) {
              parseCampaignRewards(jsonObject.getJSONArray("campaign_reward"));
            }
            if (!jsonObject.isNull("card")) {
              parseCards(jsonObject.getJSONArray("card"));
            }
            if (!jsonObject.isNull("branch")) {
              parseBranches(jsonObject.getJSONArray("branch"));
            }
            if (!jsonObject.isNull("tabs")) {
              parseTabs(jsonObject.getJSONArray("tabs"));
            }
            if (isToShowLoadingDialog && staticListener != null) {
              staticListener.onComplete();
            }

          } catch (Exception e) {
            // A body that is not JSON, or a section of the wrong type, ends here; the timestamp
            // reset forces a full retry on the next check.
            settings.setTimestamp(0);
            if (isToShowLoadingDialog && staticListener != null) {
              staticListener.onComplete();
            }
          }
        } else {
          // A non-success HTTP status ends the wait but leaves the timestamp unchanged, unlike the
          // failure paths above.
          if (isToShowLoadingDialog && staticListener != null) {
            staticListener.onComplete();
          }
        }
      }
    };

    // Results arrive through the callback above; nothing is written to a store by this call
    // itself.
    apiClient.sendGet(false, staticDownloadPath, staticDataDownloadCallback);
  }

  /**
   * Each parse helper hands one array to one store and catches everything, so a failing section
   * never stops the sections that follow; some helpers log the failure, others drop it silently.
   */
  private void parseAreas(JSONArray jsonArray) {
    try {
      areaParser.insertAreas(jsonArray);
    } catch (Exception e) {
    }
  }

  private void parseAreaBranches(JSONArray jsonArray) {
    try {
      areaBranchParser.insertAreaBranches(jsonArray);
    } catch (Exception e) {
    }
  }

  private void parseBeacons(JSONArray jsonArray) {
    try {
      beaconParser.insertBeacons(jsonArray);
    } catch (Exception e) {
      Log.e(logTag, "parseAndUpdateBeacon error", e);
    }
  }

  private void parseBeaconNotifications(JSONArray jsonArray) {
    try {
      beaconNotificationParser.insertNotifications(jsonArray);
    } catch (Exception e) {
      Log.e(logTag, "parseAndUpdate BeaconNotification error", e);
    }
  }

  /**
   * The raw branch array is kept in settings as text before the rows are inserted; if saving the
   * text throws, the insert is skipped too.
   */
  private void parseBranches(JSONArray jsonArray) {
    try {
      settings.setJsonBranch(jsonArray.toString());
      branchParser.insertBranches(jsonArray);
    } catch (Exception e) {
    }
  }

  private void parseBusinesses(JSONArray jsonArray) {
    try {
      businessParser.insertBusinesses(jsonArray);
    } catch (Exception e) {
    }
  }

  private void parseCampaigns(JSONArray jsonArray) {
    try {
      campaignParser.insertCampaigns(jsonArray);
    } catch (Exception e) {
    }
  }

  private void parseCampaignRewards(JSONArray jsonArray) {
    try {
      campaignRewardParser.insertCampaignRewards(jsonArray);
    } catch (Exception e) {
    }
  }

  private void parseCards(JSONArray jsonArray) {
    try {
      cardParser.insertCards(jsonArray);
    } catch (Exception e) {
    }
  }

  private void parseCustomers(JSONArray jsonArray) {
    try {
      customerParser.insertCustomers(jsonArray);
    } catch (Exception e) {
    }
  }

  private void parseCustomerCampaigns(JSONArray jsonArray) {
    try {
      customerCampaignParser.insertCustomerCampaigns(jsonArray);
    } catch (Exception e) {
      Log.e(logTag, "parseAndUpdateCustomerCampaign error", e);
    }
  }

  /**
   * Stores the per-customer campaign rewards from the dynamic download through saveCampaignRewards
   * rather than an insert method.
   */
  private void parseCustomerCampaignRewards(JSONArray jsonArray) {
    try {
      customerCampaignRewardParser.saveCampaignRewards(jsonArray);
    } catch (Exception e) {
    }
  }

  /**
   * Scheduling runs over everything the store returns after the insert, not just the new array, so
   * stored notifications with future times are scheduled again on each dynamic download.
   */
  private void parseNotifications(JSONArray jsonArray) {
    try {
      notificationParser.insertNotifications(jsonArray);
      // schedule every notification time (in seconds) that is still in the future
      for (NotificationItem notification: notificationParser.getAllNotifications()) {
        // publishDate holds JSON array text of epoch times in seconds; one entry that is not a
        // number throws, and because the catch sits outside both loops, scheduling stops for all
        // remaining notifications.
        JSONArray publishTimes = new JSONArray(notification.publishDate);
        for (int i = 0; i < publishTimes.length(); i++) {
          String publishTime = publishTimes.get(i).toString();
          long notificationTimeInUTC = Long.parseLong(publishTime);
          // Example: an entry of 90 becomes 90000 milliseconds, far earlier than the current
          // clock, so it is skipped; only times later than now are scheduled.
          long timeInMilliseconds = TimeUnit.SECONDS.toMillis(notificationTimeInUTC);
          if (timeInMilliseconds > System.currentTimeMillis()) {
            notificationScheduler.scheduleNotification(notification, notification.id, timeInMilliseconds);
          }
        }
      }
    } catch (Exception e) {
    }
  }

  private void parsePayments(JSONArray jsonArray) {
    try {
      paymentParser.insertPayments(jsonArray);
    } catch (Exception e) {
      Log.e(logTag, "parseAndUpdatePayment error", e);
    }
  }

  /**
   * The same array feeds both the reward rows and their branch links, and insertRewardBranches
   * runs only if insertRewards did not throw.
   */
  private void parseRewards(JSONArray jsonArray) {
    try {
      rewardParser.insertRewards(jsonArray);
      rewardParser.insertRewardBranches(jsonArray);
    } catch (Exception e) {
    }
  }

  private void parseStampers(JSONArray jsonArray) {
    try {
      stamperParser.insertStampers(jsonArray);
    } catch (Exception e) {
    }
  }

  private void parseTabs(JSONArray jsonArray) {
    try {
      businessParser.insertTabs(jsonArray);
    } catch (Exception e) {
    }
  }

  private void parseStampNotifications(JSONArray jsonArray) {
    try {
      stampNotificationParser.insertUserNotifications(jsonArray);
    } catch (Exception e) {
      Log.e(logTag, "parseAndUpdate UserNotification error", e);
    }
  }

  /**
   * Same request and handling as checkStaticData, except that when newer data exists and both
   * master paths are present it also starts a fetchData of master_lite_path right away, alongside
   * the full master download started by fetchSyncData.
   */
  public void checkAppVersion(final boolean isToShowLoadingDialog) {
    Callback appVersionCallback = new Callback() {
      @Override
      public void onFailure(Request request, IOException e) {
        settings.setTimestamp(0);
        if (isToShowLoadingDialog && staticListener != null) {
          staticListener.onComplete();
        }
      }

      @Override
      public void onResponse(Response response) {
        if (response.isSuccessful()) {
          String body = null;
          try {
            body = response.body().string();
            JSONObject jsonObject = new JSONObject(body);
            // getString followed by a reparse accepts app_version and version whether they arrive
            // as nested objects or as strings holding JSON text.
            JSONObject jsonObjectAppVersion = new JSONObject(jsonObject.getString("app_version"));
            JSONObject jsonObjectVersion = new JSONObject(
                jsonObjectAppVersion.getString("version"));
            // Any response_code other than zero skips every settings and store update and only
            // ends the wait.
            if (jsonObject.getInt("response_code") == 0) {
              JSONObject dataObject = jsonObject.getJSONObject("data");
              JSONObject dataPathObject = dataObject.getJSONObject("data_paths");
              JSONObject dbDataPathObject = dataObject.getJSONObject("db_data_paths");
              settings.setCampaignPath(dataPathObject.getString("campaign_path"));
              settings.setCardPath(dataPathObject.getString("card_path"));
              settings.setRewardPath(dataPathObject.getString("reward_path"));
              settings.setBusinessPath(dataPathObject.getString("business_path"));
              settings.setFeedPath(dataPathObject.getString("feed_path"));
              settings.setCategoryPath(dataPathObject.getString("category_path"));
              settings.setHtmlPath(dataPathObject.getString("html_path"));
              // payment_path is optional; when it is absent the previously saved payment path is
              // kept.
              if (dataPathObject.has("payment_path")) {
                settings.setPaymentPath(dataPathObject.getString("payment_path"));
              }
              // avs_status is compared case-insensitively: FORCE_UPDATE reports type 2 and
              // RECOMMENDED_UPDATE reports type 1, and either one skips the data_time check, so no
              // data download starts while an update is pending.
              if (JsonUtils.optString(jsonObjectVersion, "avs_status")
                  .equalsIgnoreCase("FORCE_UPDATE")) {
                // When no dialog is wanted or no listener is set, an update status does nothing at
                // all: no timestamp reset, no flag and no data download.
                if (isToShowLoadingDialog && staticListener != null) {
                  settings.setTimestamp(0);
                  AppGlobals.isUpdateRequired = true;
                  staticListener.onUpdateRequired(2);
                  staticListener.onComplete();
                }
              } else if (JsonUtils.optString(jsonObjectVersion, "avs_status")
                  .equalsIgnoreCase("RECOMMENDED_UPDATE")) {
                if (isToShowLoadingDialog && staticListener != null) {
                  settings.setTimestamp(0);
                  staticListener.onUpdateRequired(1);
                  staticListener.onComplete();
                }
              } else {
                // data_time is compared with the stored timestamp; for example, a stored 0 and a
                // data_time of 5 start a sync, while equal values only end the wait.
                long dataTime = dbDataPathObject.getLong("data_time");
                if (dataTime > settings.getTimestamp()) {
                  // The lite and full master paths are used only when both are present; otherwise
                  // fetchSyncData falls back to whatever master path is still stored.
                  if (dbDataPathObject.has("master_new_path") && dbDataPathObject.has("master_lite_path")) {
                    String masterLiteJSONPath = dbDataPathObject.getString("master_lite_path");
                    fetchData(masterLiteJSONPath, isToShowLoadingDialog);
                    // The master path has to be saved before fetchSyncData runs, because
                    // fetchSyncData reads it once, at the moment it is called.
                    new SettingsStore(context).setMasterDownloadPath(dbDataPathObject.getString("master_new_path"));
                  }
                  if (dbDataPathObject.has("detail_paths_v2")) {
                    JSONObject detailPathObj = dbDataPathObject.getJSONObject("detail_paths_v2");
                    // Detail paths are saved as JSON text and consumed by fetchSyncData after the
                    // master file, or straight away when no master path is stored.
                    new SettingsStore(context).setDetailDownloadPath(detailPathObj.toString());
                  }
                  fetchSyncData();
                  // The timestamp is stored right after the download is started, not after it
                  // finishes; the download callbacks set it back to zero when they fail.
                  settings.setTimestamp(dataTime);
                } else {
                  if (isToShowLoadingDialog && staticListener != null) {
                    staticListener.onComplete();
                  }
                }
              }
            } else if (isToShowLoadingDialog && staticListener != null) {
              staticListener.onComplete();
            }
          } catch (Exception e) {
            // Missing keys such as data_paths or data_time, or a malformed body, end here with a
            // reset timestamp.
            settings.setTimestamp(0);
            if (isToShowLoadingDialog && staticListener != null) {
              staticListener.onComplete();
            }
          }
        } else {
          settings.setTimestamp(0);
          if (isToShowLoadingDialog && staticListener != null) {
            staticListener.onComplete();
          }
        }
      }
    };
    apiClient.postWithTimestamp("download_static", appVersionCallback);
  }

  /**
   * Checks version status and data freshness at download_static, saves the content paths and, when
   * data_time is newer, stores the master and detail paths and starts fetchSyncData without the
   * lite download used by checkAppVersion.
   */
  public void checkStaticData(final boolean isToShowLoadingDialog) {
    Callback staticCheckCallback = new Callback() {
      @Override
      public void onFailure(Request request, IOException e) {
        settings.setTimestamp(0);
        if (isToShowLoadingDialog && staticListener != null) {
          staticListener.onComplete();
        }
      }

      @Override
      public void onResponse(Response response) {
        if (response.isSuccessful()) {
          String body = null;
          try {
            body = response.body().string();
            JSONObject jsonObject = new JSONObject(body);
            JSONObject jsonObjectAppVersion = new JSONObject(jsonObject.getString("app_version"));
            JSONObject jsonObjectVersion = new JSONObject(
                jsonObjectAppVersion.getString("version"));
            if (jsonObject.getInt("response_code") == 0) {
              JSONObject dataObject = jsonObject.getJSONObject("data");
              JSONObject dataPathObject = dataObject.getJSONObject("data_paths");
              JSONObject dbDataPathObject = dataObject.getJSONObject("db_data_paths");
              settings.setCampaignPath(dataPathObject.getString("campaign_path"));
              settings.setCardPath(dataPathObject.getString("card_path"));
              settings.setRewardPath(dataPathObject.getString("reward_path"));
              settings.setBusinessPath(dataPathObject.getString("business_path"));
              settings.setFeedPath(dataPathObject.getString("feed_path"));
              settings.setCategoryPath(dataPathObject.getString("category_path"));
              settings.setHtmlPath(dataPathObject.getString("html_path"));
              if (dataPathObject.has("payment_path")) {
                settings.setPaymentPath(dataPathObject.getString("payment_path"));
              }
              if (JsonUtils.optString(jsonObjectVersion, "avs_status")
                  .equalsIgnoreCase("FORCE_UPDATE")) {
                if (isToShowLoadingDialog && staticListener != null) {
                  settings.setTimestamp(0);
                  AppGlobals.isUpdateRequired = true;
                  staticListener.onUpdateRequired(2);
                  staticListener.onComplete();
                }
              } else if (JsonUtils.optString(jsonObjectVersion, "avs_status")
                  .equalsIgnoreCase("RECOMMENDED_UPDATE")) {
                if (isToShowLoadingDialog && staticListener != null) {
                  settings.setTimestamp(0);
                  staticListener.onUpdateRequired(1);
                  staticListener.onComplete();
                }
              } else {
                long dataTime = dbDataPathObject.getLong("data_time");
                if (dataTime > settings.getTimestamp()) {
                  if (dbDataPathObject.has("detail_paths_v2")) {
                    JSONObject detailObjPaths = dbDataPathObject.getJSONObject("detail_paths_v2");
                    new SettingsStore(context).setDetailDownloadPath(detailObjPaths.toString());
                  }
                  // master_new_path is read without a has check, so a missing key throws into the
                  // catch below, after any detail paths above have already been saved.
                  new SettingsStore(context).setMasterDownloadPath(dbDataPathObject.getString("master_new_path"));
                  fetchSyncData();
                  settings.setTimestamp(dataTime);
                  Log.i(logTag, "***start fetching static data");
                } else {
                  if (isToShowLoadingDialog && staticListener != null) {
                    staticListener.onComplete();
                  }
                }
              }
            } else if (isToShowLoadingDialog && staticListener != null) {
              staticListener.onComplete();
            }
          } catch (Exception e) {
            settings.setTimestamp(0);
            if (isToShowLoadingDialog && staticListener != null) {
              staticListener.onComplete();
            }
          }
        } else {
          settings.setTimestamp(0);
          if (isToShowLoadingDialog && staticListener != null) {
            staticListener.onComplete();
          }
        }
      }
    };
    apiClient.postWithTimestamp("download_static", staticCheckCallback);
  }

  /**
   * An empty stored master path means no master file is pending, and the method goes straight to
   * the detail paths. This callback never calls staticListener, so completion is reported only by
   * the fetchData calls made for detail paths.
   */
  public void fetchSyncData() {
    // downloads the gzipped master data first, then every stored detail path
    final String masterJSONPath = new SettingsStore(context).getMasterDownloadPath();
    Callback staticCallback = new Callback() {
      @Override
      public void onFailure(Request request, IOException e) {
        // Only the timestamp is reset; the saved master and detail paths stay, so a later call can
        // retry them.
        settings.setTimestamp(0);
      }

      @Override
      public void onResponse(Response response) {
        if (response.isSuccessful()) {
          try {
            // The master file is gzip-compressed, so the body is inflated here and decoded as
            // UTF-8 before JSON parsing; the loop stops when read returns -1 at end of stream, and
            // closing the reader closes the gzip stream and the response body.
            InputStream is = new GZIPInputStream(response.body().byteStream());
            Reader reader = new InputStreamReader(is, "UTF-8");
            Writer writer = new StringWriter();
            char[] cbuf = new char[1024 * 10];
            int n = 0;
            while ((n = reader.read(cbuf)) > 0) {
              writer.write(cbuf, 0, n);
            }
            reader.close();
            String body = writer.toString();
            JSONObject jsonObject = new JSONObject(body);
            // The master file carries more sections than fetchData handles, such as reward, area,
            // beacon, stamper, area_branch, payment and beacon_notification; the order of these
            // checks sets the order of the inserts.
            if (!jsonObject.isNull("business")) {
              if (jsonObject.get("business") instanceof JSONArray) {
                parseBusinesses(jsonObject.getJSONArray("business"));
              } else if (jsonObject.get("business") instanceof JSONObject) {
                JSONArray array = new JSONArray();
                array.put(jsonObject.getJSONObject("business"));
                parseBusinesses(array);
              }
            }
            if (!jsonObject.isNull("campaign")) {
              parseCampaigns(jsonObject.getJSONArray("campaign"));
            }
            if (!jsonObject.isNull("reward")) {
              parseRewards(jsonObject.getJSONArray("reward"));
            }
            if (!jsonObject.isNull("card")) {
              parseCards(jsonObject.getJSONArray("card"));
            }
            if (!jsonObject.isNull("branch")) {
              parseBranches(jsonObject.getJSONArray("branch"));
            }
            if (!jsonObject.isNull("area")) {
              parseAreas(jsonObject.getJSONArray("area"));
            }
            if (!jsonObject.isNull("beacon")) {
              parseBeacons(jsonObject.getJSONArray("beacon"));
            }
            if (!jsonObject.isNull("stamper")) {
              parseStampers(jsonObject.getJSONArray("stamper"));
            }
            if (!jsonObject.isNull("area_branch")) {
              parseAreaBranches(jsonObject.getJSONArray("area_branch"));
            }
            if (!jsonObject.isNull("campaign_reward")) {
              parseCampaignRewards(jsonObject.getJSONArray("campaign_reward"));
            }
            if (!jsonObject.isNull("tabs")) {
              parseTabs(jsonObject.getJSONArray("tabs"));
            }
            if (!jsonObject.isNull("payment")) {
              parsePayments(jsonObject.getJSONArray("payment"));
            }
            if (!jsonObject.isNull("beacon_notification")) {
              parseBeaconNotifications(jsonObject.getJSONArray("beacon_notification"));
            }
            // The master path is cleared only after every section was tried, so a failure while
            // reading or parsing the body leaves it in place for a retry.
            new SettingsStore(context).setMasterDownloadPath("");

            // Detail downloads start only after the master file has been applied; each key's value
            // is one path handed to fetchData.
            String detailPath = new SettingsStore(context).getDetailDownloadPath();
            if (!"".equals(detailPath)) {
              try {
                JSONObject jsonObj = new JSONObject(detailPath);
                Iterator<String> keys = jsonObj.keys();
                while (keys.hasNext()) {
                  String key = keys.next();
                  String value = jsonObj.getString(key);
                  fetchData(value, true);
                }
                // Cleared only when every value was read as a string; a JSONException leaves the
                // detail paths stored.
                new SettingsStore(context).setDetailDownloadPath("");
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }

          } catch (Exception e) {
            settings.setTimestamp(0);
            Log.i(logTag, "fetchSyncData error : ");
            e.printStackTrace();
          }
        } else {
          settings.setTimestamp(0);
          Log.i(logTag, "fetchSyncData not successful - url : " + masterJSONPath);
        }
      }
    };

    // Without a master path the stored detail paths are processed directly, with the same steps
    // that follow a master download.
    if (!"".equals(masterJSONPath)) {
      apiClient.sendGet(false, masterJSONPath, staticCallback);
    } else {
      String detailPath = new SettingsStore(context).getDetailDownloadPath();
      if (!"".equals(detailPath)) {
        try {
          JSONObject jsonObj = new JSONObject(detailPath);
          Iterator<String> keys = jsonObj.keys();
          while (keys.hasNext()) {
            String key = keys.next();
            String value = jsonObj.getString(key);
            fetchData(value, true);
          }
          new SettingsStore(context).setDetailDownloadPath("");
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Posts to the token endpoint for customerId and, on success, replaces both stored tokens; the
   * outcome goes to tokenListener when one is set.
   */
  public void refreshToken(final int customerId) {
    Callback refreshTokenCallback = new Callback() {
      @Override
      public void onFailure(Request request, IOException e) {
        if (tokenListener != null) {
          tokenListener.onTokenResult(false);
        }
      }

      @Override
      public void onResponse(Response response) throws IOException {
        // The body is read before the status check, so it is consumed on error responses as well.
        String body = response.body().string();

        if (response.isSuccessful()) {
          try {
            JSONObject jsonObject = new JSONObject(body);

            // The server timestamp is saved as the time difference before response_code is
            // checked, so a rejected request still updates it, and a missing timestamp throws and
            // reports false.
            settings.setTimeDiff(jsonObject.getLong("timestamp"));

            if (jsonObject.getInt("response_code") == 0) {
              JSONObject dataObject = jsonObject.getJSONObject("data");
              JSONObject tokenObject = dataObject.getJSONObject("token");
              JSONObject refreshTokenObject = dataObject.getJSONObject("refresh_token");
              // The access token, the refresh token and their expiry values are replaced together;
              // a missing field throws before tokenListener hears true, though fields set before
              // it stay written.
              settings.setToken(tokenObject.getString("tok_id"));
              settings.setTokenExpireDate(tokenObject.getLong("tok_expired_date"));
              settings.setRefreshToken(refreshTokenObject.getString("tokr_id"));
              settings.setRefreshTokenExpireDate(refreshTokenObject.getLong("tokr_expired_date"));
              if (tokenListener != null) {
                tokenListener.onTokenResult(true);
              }
            } else if (tokenListener != null) {
              tokenListener.onTokenResult(false);
            }
          } catch (Exception e) {
            if (tokenListener != null) {
              tokenListener.onTokenResult(false);
            }
          }
        } else {
          if (tokenListener != null) {
            tokenListener.onTokenResult(false);
          }
        }
      }
    };
    apiClient.postWithIdAndTokenHeaders("token", customerId, refreshTokenCallback);
  }

  public void setDynamicListener(SyncListener dynamicListener) {
    this.dynamicListener = dynamicListener;
  }

  public void setStaticListener(SyncListener staticListener) {
    this.staticListener = staticListener;
  }

  public void setTokenListener(TokenListener tokenListener) {
    this.tokenListener = tokenListener;
  }

  /**
   * Downloads per-customer data and writes customers, customer campaigns, customer campaign
   * rewards, notifications and stamp notifications in that order. Without a stored customer no
   * request is sent and no listener is called.
   */
  public void downloadDynamicData(final boolean isToShowLoadingDialog) {
    Callback dynamicCallback = new Callback() {
      @Override
      public void onFailure(Request request, IOException e) {
        if (isToShowLoadingDialog && dynamicListener != null) {
          dynamicListener.onComplete();
        }
      }

      @Override
      public void onResponse(Response response) throws IOException {
        String body = null;
        if (response.isSuccessful()) {
          try {
            body = response.body().string();
            JSONObject jsonObject = new JSONObject(body);
            settings.setTimeDiff(jsonObject.getLong("timestamp"));
            if (jsonObject.getInt("response_code") == 0) {
              JSONObject dataObject = jsonObject.getJSONObject("data");
              JSONArray customerArray = dataObject.getJSONArray("customer");
              // Only the first customer entry of type STAMP is checked; a TERMINATED status
              // reports onInvalidCustomer, yet the customer data is still parsed and saved below.
              for (int i = 0; i < customerArray.length(); i++) {
                JSONObject customerObject = customerArray.getJSONObject(i);
                if ("STAMP".equals(customerObject.getString("cus_type"))) {
                  if ("TERMINATED".equals(customerObject.getString("cus_status"))) {
                    dynamicListener.onInvalidCustomer();
                  }
                  break;
                }
              }

              parseCustomers(customerArray);
              // getJSONArray throws if a section is missing, so sections after a missing one are
              // not saved while those before it are; the catch still ends the wait.
              parseCustomerCampaigns(dataObject.getJSONArray("customer_campaign"));
              parseCustomerCampaignRewards(dataObject.getJSONArray("customer_campaign_reward"));
              parseNotifications(dataObject.getJSONArray("notification"));
              parseStampNotifications(dataObject.getJSONArray("stamp_notification"));
              if (isToShowLoadingDialog && dynamicListener != null) {
                dynamicListener.onComplete();
              }
            } else if (isToShowLoadingDialog && dynamicListener != null) {
              dynamicListener.onComplete();
            }
            Log.i(logTag, "dynamic finished");
          } catch (Exception ex) {
            if (isToShowLoadingDialog && dynamicListener != null) {
              dynamicListener.onComplete();
            }
          }
        } else {
          // On an error status the wait ends first, then the body is read to detect the exact
          // message "Invalid customer.", which reports onInvalidCustomer even when
          // isToShowLoadingDialog is false.
          try {
            if (isToShowLoadingDialog && dynamicListener != null) {
              dynamicListener.onComplete();
            }
            body = response.body().string();
            JSONObject jsonObject = new JSONObject(body);
            if ("Invalid customer.".equals(jsonObject.getString("response_message"))) {
              if (dynamicListener != null) {
                Log.i(logTag, "download dynamic get Invalid customer.");
                dynamicListener.onInvalidCustomer();
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    };

    // The customer is read here, before the request is sent, and its id is the only customer field
    // used.
    customer = customerParser.getCustomer();
    if (customer != null) {
      apiClient.postWithIntId("download_dynamic", dynamicCallback, customer.id);
    }
  }

  /**
   * onUpdateRequired receives 2 for a forced and 1 for a recommended update; onComplete ends a
   * loading wait and may arrive several times for one check; onInvalidCustomer comes only from
   * downloadDynamicData.
   */
  public interface SyncListener {
    void onUpdateRequired(int updateType);

    void onComplete();

    void onInvalidCustomer();
  }

  /**
   * Called with true only after the new tokens and their expiry values have been stored, and with
   * false on failure, a non-zero response_code or a malformed body.
   */
  public interface TokenListener {
    void onTokenResult(boolean tokenSuccessfullyRefreshed);
  }
}
