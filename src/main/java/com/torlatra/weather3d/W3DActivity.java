/*
 * Hosts the Unity player. It applies the fullscreen setting, and starts WeatherService as soon as
 * it is created. A static flag is set in onResume and cleared in onPause, and notifyUnity sends
 * messages only while it is set. While resumed, a dock handler keeps the screen on when the device
 * is desk-docked. Requests that may arrive from other threads (PluginFacade calls, dock callbacks)
 * are posted to a Handler built with the activity, so window changes and activity starts run on
 * that handler's thread. Activity results go to the OpenIAB helper first.
 */
package com.torlatra.weather3d;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.torlatra.weather3d.data.ConfigParams;
import com.torlatra.weather3d.dbic.ApsalarStat;
import com.torlatra.weather3d.dbic.LogCollectorUtils;
import com.torlatra.weather3d.service.WeatherService;
import com.torlatra.weather3d.utils.DockUtils;
import com.openiab.OpenIAB;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.eclipse.jdt.annotation.Nullable;

public class W3DActivity extends UnityPlayerActivity {

    /**
     * Message codes sent as the argument of UnitySendMessage in notifyUnity.
     */
    public static final String MESSAGE_TO_UNITY_LOCATION_WAS_CHANGED = "1";
    public static final String MESSAGE_TO_UNITY_PRO_STATUS_CHANGED = "2";
    public static final String MESSAGE_TO_UNITY_LANGUAGE_WERE_CHANGED = "3";

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; every
     * deferred UI change in this class goes through it.
     */
    private Handler _Handler = new Handler();
    /**
     * Static, so it is shared by every instance; true only between onResume and onPause.
     */
    private static boolean _IsActivityActive = false;

    /**
     * A one-method callback that CallerThroughHandler wraps into a Runnable for posting.
     */
    private interface ICallerThroughHandler {
        void update();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Applies the stored fullscreen choice at creation. Later changes arrive through
        // updateStatusBarVisibilityThroughHandler.
        updateStatusBarVisibility(this);

        Kernel.logInfo("W3DActivity.onCreate");

        // Start Apsalar statistics session
        ApsalarStat.initSession(this);

        // Force service to be started as soon as possible (this activity is began to be started)
        startService(new Intent(getApplicationContext(), WeatherService.class));
    }

    public static void updateStatusBarVisibility(W3DActivity activity) {
        Kernel kernel = Kernel.app(activity);
        // Defaults to false, so the status bar is shown when the setting was never stored.
        if (kernel.getSettingsManager().getValueAsBoolean(ConfigParams.HIDE_STATUS_BAR, false)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private static class CallerThroughHandler implements Runnable {
        private final ICallerThroughHandler _Handler;

        public CallerThroughHandler(ICallerThroughHandler updater) {
            this._Handler = updater;
        }

        @Override
        public void run() {
            this._Handler.update();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        _IsActivityActive = true;
        Kernel.logInfo("W3DActivity.onResume");
        // The dock handler is registered on every resume and cleared in onPause, so dock changes
        // affect the screen only while this activity is in the foreground. The callback posts the
        // change to the handler instead of touching the window directly.
        Kernel.app(this).setDockStatusHandler(new DockUtils.IOnDockStatusUpdate() {
            @Override
            public void onChangeDock(@Nullable final Context context, final boolean isDeskDocked) {
                Kernel.logInfo("W3DActivity.onChangeDock");
                _Handler.post(new CallerThroughHandler(new ICallerThroughHandler() {
                    public void update() {
                        DockUtils.setKeepScreenOn(W3DActivity.this, isDeskDocked);
                    }
                }));
            }
        });
        // Sets the keep-screen-on state for the current dock status right away, without waiting
        // for a callback.
        DockUtils.setKeepScreenOn(this, DockUtils.isDocked(this));
        // These checks come after _IsActivityActive is set to true; otherwise notifyUnity would
        // drop both messages.
        if (Kernel.app(this).isProStatusWasChanged()) {
            notifyUnity(MESSAGE_TO_UNITY_PRO_STATUS_CHANGED);
        }
        if (Kernel.app(this).getLanguageChangeStatus()) {
            notifyUnity(MESSAGE_TO_UNITY_LANGUAGE_WERE_CHANGED);
        }
    }

    @TargetApi(11)
    private static void update_dim(W3DActivity activity) {
        // Switches the system bars to low profile mode
        View v = activity.getWindow().getDecorView();
        if (v != null) {
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Kernel.logInfo("W3DActivity.onStop");
    }

    @Override
    protected void onDestroy() {
        Kernel.logInfo("W3DActivity.onDestroy1");
        super.onDestroy();
        Kernel.logInfo("W3DActivity.onDestroy2");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on, notifyUnity drops messages until the next onResume.
        _IsActivityActive = false;
        Kernel.logInfo("W3DActivity.onPause");
        Kernel.app(this).setDockStatusHandler(null);
    }

    public void showLogCollectorDialog(W3DActivity activity) {
        _Handler.post(new CallerThroughHandler(new ICallerThroughHandler() {
            @Override
            public void update() {
                // Posted through the handler, so the collection starts on the handler's thread.
                LogCollectorUtils.collectAndSendLog(W3DActivity.this, true);
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Kernel.logInfo("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Only results the OpenIAB helper does not handle reach the Unity activity's own handling.
        if (!(OpenIAB.instance().getHelper().handleActivityResult(requestCode, resultCode, data))) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Kernel.logInfo("onActivityResult handled by IABUtil.");
        }
    }

    public static void notifyUnity(String message) {
        try {
            Kernel.logInfo("W3DActivity.notifyUnity");
            // Messages sent while the activity is not active are dropped, not queued. They go to
            // the Unity object "WeatherData", method "handleNotificationFromAndroid".
            if (_IsActivityActive) {
                UnityPlayer.UnitySendMessage("WeatherData", "handleNotificationFromAndroid", message);
            }
        } catch (Exception ex) {
            Kernel.logError(ex);
        }
    }

    /**
     * Posts the status bar visibility update through the handler.
     */
    public void updateStatusBarVisibilityThroughHandler() {
        try {
            Kernel.logInfo("W3DActivity.updateStatusBarVisibilityThroughHandler");
            // The window flag change is posted because this may be called from the Unity side
            // through PluginFacade. Errors while posting are logged.
            this._Handler.post(new CallerThroughHandler(new ICallerThroughHandler() {
                @Override
                public void update() {
                    updateStatusBarVisibility(W3DActivity.this);
                }
            }));
        } catch (Exception ex) {
            Kernel.logError(ex);
        }
    }

    public void editSettings() {
        try {
            Kernel.logInfo("W3DActivity.editSettings");
            this._Handler.post(new CallerThroughHandler(new ICallerThroughHandler() {
                @Override
                public void update() {
                    Intent intent = new Intent(W3DActivity.this, W3DActivitySettings.class);
                    // Starts the settings screen with FLAG_ACTIVITY_NEW_TASK, from inside the
                    // posted callback.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    W3DActivity.this.startActivity(intent);
                }
            }));
        } catch (Exception ex) {
            Kernel.logError(ex);
        }
    }

}
