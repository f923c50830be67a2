package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.eltatia.common.MINMainActivity;
import com.model.MINAppConfiguration;
import com.model.MINMarket;
import com.model.MINRegion;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user would: launches the launcher activity, waits while its downloads run,
 * taps rows and dialog buttons, and draws the screen to a PNG.
 */
public class AppDriver {

    /**
     * A new launch of the app in the same process: the app's singletons start again and the app's
     * start (push take-off) runs again. AsyncTasks run side by side, as on a device with a parallel
     * executor.
     */
    private static final java.util.List<Runnable> startedTasks = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static ActivityController<MINMainActivity> launch() {
        return launch(null);
    }

    /** The same, started by this intent (null: the launcher's). */
    public static ActivityController<MINMainActivity> launch(Intent intent) {
        newProcess();
        // Tasks still running from an earlier launch (or test) are cancelled, so their results don't
        // reach this one.
        for (Runnable task : startedTasks) {
            ((android.os.AsyncTask<?, ?, ?>) ReflectionHelpers.getField(task, "this$0")).cancel(true);
        }
        startedTasks.clear();
        java.util.concurrent.ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            startedTasks.add(task);
            pool.execute(task);
        });
        return lastLaunch = Robolectric.buildActivity(MINMainActivity.class, intent).setup();
    }

    private static ActivityController<MINMainActivity> lastLaunch;

    /**
     * As in a new process of the app: nothing loaded and no activity yet, the application created.
     * The earlier launch's activity (of this test or an earlier one) leaves the front, so the timers
     * its pages run stop as they do when the page is left, and the app's local broadcasts go through
     * a new LocalBroadcastManager, so no earlier launch's page hears them.
     */
    public static void newProcess() {
        if (lastLaunch != null && lastLaunch.get().getLifecycle().getCurrentState().isAtLeast(android.arch.lifecycle.Lifecycle.State.RESUMED)) {
            lastLaunch.pause();
        }
        lastLaunch = null;
        for (String name : new String[]{"com.model.MINAppConfiguration", "com.eltatia.common.MINPreferences",
                "com.eltatia.common.Utils", "com.FenreLix.UrbanAirship", "com.BrinoRa.Dropbox",
                "com.welroVo.MINInAppPurchaseManager", "com.eltatia.common.MINMainActivity",
                "com.eltatia.common.MINGridViewDownloadJobQueue", "com.eltatia.common.MINGridViewUpdateJobQueue",
                "com.SyneVia.MINCalendarManager"}) {
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppDriver.class.getClassLoader(), name), "sharedInstance", null);
        }
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        RuntimeEnvironment.getApplication().onCreate();
    }

    /**
     * Launches the app by this intent (null: the launcher's), picks United States and this market as
     * a user would, and waits for the drawer.
     */
    public static ActivityController<MINMainActivity> launchMarket(Intent intent, String market) {
        ActivityController<MINMainActivity> controller = launch(intent);
        pick(waitForDialog(controller.get(), "RegionSelection"), "United States");
        pick(waitForDialog(controller.get(), "MarketSelection"), market);
        waitForDrawer(controller.get());
        return controller;
    }

    /** The same for the Retail market, launched from the launcher. */
    public static MINMainActivity launchRetail() {
        return launchMarket(null, "Retail").get();
    }

    /** Lets the main looper and the clock run until the condition holds (at most two minutes). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static DialogFragment waitForDialog(MINMainActivity activity, String tag) {
        waitUntil(() -> {
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return dialog != null && dialog.getView() != null && ((ExpandableListView) listOf(dialog)).getExpandableListAdapter() != null
                    && ((ExpandableListView) listOf(dialog)).getExpandableListAdapter().getGroupCount() > 0;
        });
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static View listOf(Fragment dialog) {
        View view = dialog.getView();
        View list = view.findViewById(view.getResources().getIdentifier("region_list_listView", "id", view.getContext().getPackageName()));
        return list != null ? list : view.findViewById(view.getResources().getIdentifier("market_list_listView", "id", view.getContext().getPackageName()));
    }

    /** Taps the row showing this name in a region or market dialog, then Load. */
    public static void pick(DialogFragment dialog, String name) {
        ExpandableListView list = (ExpandableListView) listOf(dialog);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                Object item = adapter.getChild(group, child);
                String itemName = item instanceof MINRegion ? ((MINRegion) item).regionName : ((MINMarket) item).marketName;
                if (name.equals(itemName)) {
                    list.expandGroup(group);
                    int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
                    list.performItemClick(null, position, 0);
                    shadowOf(Looper.getMainLooper()).idle();
                    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Waits until the drawer lists the current market's pages. */
    public static void waitForDrawer(MINMainActivity activity) {
        waitUntil(() -> activity.recyclerView.getAdapter() != null);
    }

    /** Draws the activity and, on top, the dialogs it shows. */
    public static void screenshot(MINMainActivity activity, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(activity.getWindow().getDecorView(), canvas, 1080, View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                canvas.drawARGB(120, 0, 0, 0);
                draw(dialog.getWindow().getDecorView(), canvas, 960, View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
            }
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void draw(View view, Canvas canvas, int width, int heightSpec) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        canvas.save();
        canvas.translate((1080 - view.getMeasuredWidth()) / 2f, (1920 - view.getMeasuredHeight()) / 2f);
        view.draw(canvas);
        canvas.restore();
    }

    public static MINAppConfiguration appConfig() {
        return MINAppConfiguration.getSharedInstance();
    }
}
