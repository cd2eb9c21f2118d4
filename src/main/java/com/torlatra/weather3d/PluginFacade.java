/*
 * Exposes Android functionality to Unity: settings, statistics events, email, sharing, intents and
 * process control. Each method delegates to the Kernel obtained in the constructor or to static
 * helpers, and most intent launches are followed by an ApsalarStat.logAction call naming the
 * action. Methods taking an Object activity cast it to W3DActivity (or to Context), so callers
 * must pass that activity. UI changes are handed to the activity's handler-posting methods rather
 * than made directly here.
 */
package com.torlatra.weather3d;

import android.content.Context;
import android.text.format.DateFormat;

import com.torlatra.weather3d.data.ConfigParams;
import com.torlatra.weather3d.dbic.ApsalarStat;
import com.torlatra.weather3d.dbic.LogCollectorUtils;
import com.torlatra.weather3d.utils.FacebookUtils;
import com.torlatra.weather3d.utils.IntentUtils;
import com.torlatra.weather3d.utils.Utils;
import com.torlatra.weather3d.wp.DataExchange;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class contains methods that is exposed by Weather3D plugin to native Android implementation.
 */
public class PluginFacade {

    //----
    // Internal stuff
    //----

    private final Kernel _Kernel;

    /**
     * The Kernel is obtained from the given context and used by every later call.
     */
    public PluginFacade(Context context) {
        Kernel.logInfo("PluginFacade is created");
        this._Kernel = Kernel.app(context);
    }

    //----
    // Methods to be called from Unity
    //----

    public void setConfigurationParam(Object activityW3D, int paramId, String value) {
        Kernel.logInfo("setConfiguration: paramId=" + paramId + " value=" + value);
        // The value is always stored first. Only HIDE_STATUS_BAR and METRIC_UNITS have side
        // effects after that: a status bar refresh posted through the activity, or a widget data
        // refresh.
        this._Kernel.getSettingsManager().setValue(paramId, value);
        if (paramId == ConfigParams.HIDE_STATUS_BAR) {
            ((W3DActivity) activityW3D).updateStatusBarVisibilityThroughHandler();
        }
        if (paramId == ConfigParams.METRIC_UNITS) {
            // Update widget
            DataExchange.updateWeatherData(this._Kernel);
        }
    }

    public String getConfigurationParam(int paramId) {
        Kernel.logInfo("getConfiguration: paramId=" + paramId);
        // GLOBAL_LANGUAGE is answered from the Kernel's current language with region, not from the
        // stored settings.
        if (paramId == ConfigParams.GLOBAL_LANGUAGE) {
            return this._Kernel.getCurrentLanguageWithRegion();
        } else {
            return this._Kernel.getSettingsManager().getValue(paramId);
        }
    }

    public void updateConfiguration() {
        Kernel.logInfo("updateConfiguration: ");
        this._Kernel.getSettingsManager().updateConfiguration();
    }

    //---

    public void openUrl(String url) {
        IntentUtils.openUrl(this._Kernel, url, true);
        // The full URL is recorded as the action name after the intent is launched.
        ApsalarStat.logAction(url);
    }

    public void openFacebookPage(long pageId, String applicationPageUrl) {
        FacebookUtils.openFacebook(this._Kernel, pageId, applicationPageUrl, true);
    }

    //---

    public void reportEvent0(int eventCode) {
        // A failure while reporting is logged and swallowed, so statistics problems never reach
        // the caller. The other two variants differ only in the number of name/value pairs passed
        // along.
        try {
            ApsalarStat.registerUnityEvent(eventCode);
        } catch (Exception ex) {
            Kernel.logError(ex);
        }
    }

    public void reportEvent1(int eventCode, String param0, String arg0) {
        try {
            ApsalarStat.registerUnityEvent(eventCode, param0, arg0);
        } catch (Exception ex) {
            Kernel.logError(ex);
        }
    }

    public void reportEvent2(int eventCode, String param0, String arg0, String param1, String arg1) {
        try {
            ApsalarStat.registerUnityEvent(eventCode, param0, arg0, param1, arg1);
        } catch (Exception ex) {
            Kernel.logError(ex);
        }
    }

    //---

    public void collectAndSendLogFile(Object activityW3D) {
        String receiverAddressArray[] = new String[]{"support@weather-dev.example"};
        // The log email uses a fixed recipient and subject with a null body.
        IntentUtils.sendEmail((W3DActivity) activityW3D, receiverAddressArray, "W3D Development Log", null, true, true);
    }

    public void sendFeedbackByEmail(Object activityW3D) {
        String receiverAddressArray[] = new String[]{"support@weather-dev.example"};
        // The body is the hardware info from LogCollectorUtils, preceded by the separator string
        // passed in. The subject comes from get_feedback_subject.
        IntentUtils.sendEmail((W3DActivity) activityW3D, receiverAddressArray, get_feedback_subject(), LogCollectorUtils.getHardwareInfo((W3DActivity) activityW3D, "\n\n\n---\n"), true, true);
        ApsalarStat.logAction("feedback");
    }

    //---

    private String get_feedback_subject() {
        // With PRO installed this gives "3D Weather PRO Feedback " followed by the app version;
        // without it, "3D Weather Feedback " followed by the version.
        return "3D Weather " + (this._Kernel.isProInstalled() ? "PRO " : "") + "Feedback " + Utils.getAppVersion(this._Kernel);
    }

    public void shareImage(String imageFullFileName, String subjectLabel, String text) {
        IntentUtils.shareImage(this._Kernel, imageFullFileName, subjectLabel, text, true);
        ApsalarStat.logAction("share_image");
    }

    public boolean isDefaultUnitsIsMetric() {
        // Decided by the default locale's country, not by the device position. Every country other
        // than these three counts as metric.
        String countryCode = Locale.getDefault().getCountry();
        // Countries that have not adopted the metric system
        return !"US".equals(countryCode) && !"LR".equals(countryCode) && !"MM".equals(countryCode);
    }

    //---

    public void moveTaskToBack(Object activityW3D) {
        Kernel.logInfo("moveTaskToBack1");
        W3DActivity w3dactivity = (W3DActivity) activityW3D;
        // With a null activity nothing moves, but the surrounding log lines are still written.
        if (w3dactivity != null) {
            Kernel.logInfo("moveTaskToBack2");
            w3dactivity.moveTaskToBack(true);
        }
        Kernel.logInfo("moveTaskToBack3");
    }

    public String getPluginPackageName() {
        return this._Kernel.getPackageName();
    }

    public void quitApplication() {
        // Kills the app's own process at once, so nothing after this line runs.
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    //---

    public boolean is24HourFormat() {
        // Follows the device's system 12/24-hour setting for the Kernel's context.
        return DateFormat.is24HourFormat(this._Kernel);
    }

    //---

    public boolean isPro() {
        return this._Kernel.isProInstalled();
    }

    //---

    public void openCalendar(String dateInFormatYYYY_MM_dd) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Input that does not match the pattern throws ParseException to the caller before any
        // intent is launched or action is logged.
        Date d = sdf.parse(dateInFormatYYYY_MM_dd);
        IntentUtils.openCalendar(this._Kernel, d);
        ApsalarStat.logAction("calendar");
    }

    public void openAlarmClock() {
        IntentUtils.openAlarmClock(this._Kernel);
        ApsalarStat.logAction("alarm");
    }

    public double getLocatlUtcOffset() {
        // This is the offset in force now, daylight saving included, converted from ms to hours.
        // For example, 5400000 ms gives 1.5.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000. / 60. / 60.;
    }

    public void openLocationSystemSettings(Object activity) {
        // The argument is cast to Context, so any Context works here, not only W3DActivity.
        IntentUtils.openLocationSystemSettings((Context) activity);
        ApsalarStat.logAction("gps_settings");
    }

    public boolean isWallpaperInstalled() {
        return DataExchange.checkIfWallpaperInstalled(this._Kernel);
    }

    public void openWallpaper() {
        // If the wallpaper is installed, the chooser opens and "wp_open" is logged. Otherwise a
        // store page opens through openUrl and "wp_market" is logged.
        if (isWallpaperInstalled()) {
            IntentUtils.openLiveWallPaperChooser(this._Kernel);
            ApsalarStat.logAction("wp_open");
        } else {
            IntentUtils.openUrl(this._Kernel, "market://details?id=com.torlatra.lwp", true);
            ApsalarStat.logAction("wp_market");
        }
    }

    public void editSettings(Object activityW3D) {
        Kernel.logInfo("editSettings");
        W3DActivity w3dactivity = (W3DActivity) activityW3D;
        // The action is logged even when the activity is null and no settings screen opens.
        if (w3dactivity != null) {
            w3dactivity.editSettings();
        }
        ApsalarStat.logAction("editSettings");
    }

    //---

    public void sendMessageToLog(String message) {
        // Any exception from the log call is itself logged rather than thrown back to the caller.
        try {
            Kernel.logInfo(message);
        } catch (Exception ex) {
            Kernel.logError(ex);
        }

    }

}
