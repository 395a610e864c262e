/*
 * Sets up process-wide state when the app starts. The constructor installs a default
 * uncaught-exception handler that logs the crash, schedules MainActivity to relaunch with a
 * "crash" extra and then exits the process. onCreate keeps a weak reference to the latest
 * MainActivity in the static Controller field and builds the Dagger NetComponent that activities
 * such as RegisterActivity use to inject themselves. getAppContext and getNetComponent return
 * values assigned in onCreate, so they are null if called before it runs.
 */
package com.soldavan.player;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import com.soldavan.player.api.Controller;
import com.soldavan.player.dagger.AppModule;
import com.soldavan.player.dagger.DaggerNetComponent;
import com.soldavan.player.dagger.NetComponent;
import com.soldavan.player.dagger.NetModule;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerApplication extends Application {
    private static Context context;
    private final static Logger logger = LoggerFactory.getLogger(PlayerApplication.class);
    /**
     * Weak, so holding it does not keep a MainActivity alive; get() returns null until a
     * MainActivity is created or after that one is collected, so callers must check it.
     */
    public static WeakReference<Controller> Controller = new WeakReference<com.soldavan.player.api.Controller>(null);

    private NetComponent mNetComponent;
    private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            logger.error("Uncaught exception", ex);
            System.runFinalization();
            System.gc();

            Intent intent = new Intent(PlayerApplication.this.getBaseContext(), MainActivity.class);
            intent.putExtra("crash", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent;
            // FLAG_MUTABLE exists only from API 31 (S), where a PendingIntent must declare its
            // mutability; older versions get FLAG_ONE_SHOT alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(PlayerApplication.this.getBaseContext(), 192837, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(PlayerApplication.this.getBaseContext(), 192837, intent, PendingIntent.FLAG_ONE_SHOT);
            }
            AlarmManager mgr = (AlarmManager) PlayerApplication.this.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP fires even while the device sleeps. With +10000 ms the relaunch comes
            // about ten seconds after the crash, and the System.exit(2) that follows ends this
            // process so the alarm starts a new one.
            mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, pendingIntent);
            System.exit(2);

            defaultUEH.uncaughtException(thread, ex);
        }
    };
    protected Thread.UncaughtExceptionHandler defaultUEH;

    /**
     * Runs before attachBaseContext and onCreate, so the restart handler is the default from the
     * very start; the previous default is kept in defaultUEH.
     */
    public PlayerApplication() {
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Has to run here, before onCreate, so that classes in secondary dex files can be loaded
        // by the rest of startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored statically so getAppContext can hand out the application context without a
        // Context argument.
        context = getApplicationContext();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Only MainActivity is recorded, and it must implement Controller or this cast
                // throws; each new MainActivity replaces the previous reference.
                if (activity instanceof MainActivity) {
                    Controller = new WeakReference<Controller>((Controller) activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        // Built once per process, and getNetComponent always returns this instance; the network
        // module takes MainActivity.RevelServiceUrl as its base URL.
        mNetComponent = DaggerNetComponent.builder()
                // list of modules that are part of this component need to be created here too
                .appModule(new AppModule(this))
                .netModule(new NetModule(MainActivity.RevelServiceUrl))
                .build();

    }

    public static Context getAppContext() {
        return PlayerApplication.context;
    }

    public NetComponent getNetComponent() {
        return mNetComponent;
    }
}
