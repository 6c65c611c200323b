package app.settings;

/**
 * Process-wide flags that are not kept in AppGlobals. The update flag lives in
 * AppGlobals.isUpdateRequired.
 */
public class AppFlags {

    /**
     * True while the main screen is in the foreground; ScheduleReceiver then shows a due
     * notification as an in-app popup instead of posting it.
     */
    public static boolean isAppActive = false;
}
