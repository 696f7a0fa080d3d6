// Stand-in for the Android system's part that Robolectric does not play for this app: USB attach and
// detach, starting, binding, listing and stopping DriverService, activity start and result, the storage
// the app's paths expect, the media store and an installed gallery app.
package com.belnonex.pfu.ScanSnapManager.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belnonex.pfu.ScanSnapManager.DriverService;
import com.belnonex.pfu.ScanSnapManager.MainActivity;
import com.belnonex.pfu.ScanSnapManager.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

public class AndroidHost {
    public static final String PACKAGE = "com.belnonex.pfu.ScanSnapManager";
    public static final String EXTERNAL_STORAGE = "/mnt/sdcard";
    public static final String GALLERY = "com.android.gallery3d";

    private static final int[] STATUS_LAYOUTS = {R.id.noConnectLayout, R.id.InitialzingLayout,
            R.id.ScanWaitLayout, R.id.ScanningLayout, R.id.ScanContinuingLayout, R.id.ImageProcessLayout,
            R.id.ErrorLayout};
    private static final String[] STATUS_NAMES = {"not connected", "initialising", "waiting", "scanning",
            "continuing", "processing", "error"};

    public final Application app = RuntimeEnvironment.getApplication();
    public StandInScanner scanner;
    public ActivityController<MainActivity> main;
    /** An activity of the app shown over MainActivity (the first-run guide, settings, info). */
    public ActivityController<? extends Activity> top;
    private Intent topIntent;
    public ServiceController<DriverService> service;
    private int startId = 0;
    public int galleryOpened = 0;
    /** Each screen MainActivity showed, in order. */
    public final List<String> screens = Collections.synchronizedList(new ArrayList<>());
    /** Takes the screen a status broadcast led to: it runs right after MainActivity's own receiver. */
    private final BroadcastReceiver watcher = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            record();
        }
    };
    private boolean watching = false;
    private int binds = 0;
    public final MediaStoreStandIn media;

    public AndroidHost() {
        // The app's given paths are Android's: external storage and the app's data folder.
        new File(EXTERNAL_STORAGE).mkdirs();
        new File("/data/data/" + PACKAGE).mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(EXTERNAL_STORAGE));
        File disk = new File(EXTERNAL_STORAGE);
        int blocks = (int) Math.min(Integer.MAX_VALUE, disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
        int free = (int) Math.min(Integer.MAX_VALUE, disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats("/", blocks, free, free);

        PackageInfo gallery = new PackageInfo();
        gallery.packageName = GALLERY;
        gallery.applicationInfo = new android.content.pm.ApplicationInfo();
        gallery.applicationInfo.packageName = GALLERY;
        shadowOf(app.getPackageManager()).installPackage(gallery);
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** The device's media store as an app on legacy storage sees it: an image is registered by its path (_data). */
    public static class MediaStoreStandIn extends ContentProvider {
        public final List<String> images = Collections.synchronizedList(new ArrayList<>());

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            images.add(values.getAsString(MediaStore.Images.Media.DATA));
            // The row id is the list's size, so the first image gets id 1 and the second id 2; the
            // device's store assigns its own row ids.
            return ContentUris.withAppendedId(uri, images.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gives null here, where the device's media store returns a cursor over
            // its rows.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // No URI has a MIME type here; the real store reports one for its image URIs.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is deleted and 0 is returned, where the real store removes the matching rows
            // and returns how many it removed.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Nothing is updated and 0 is returned, unlike the real store, which changes the
            // matching rows and counts them.
            return 0;
        }
    }

    /** Starts the app as the launcher does. */
    public MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        newMain(intent);
        return main.get();
    }

    /** Plugs the scanner in; the system grants the app its use and sends USB_DEVICE_ATTACHED to MainActivity. */
    public StandInScanner attach() {
        scanner = StandInScanner.attach(app);
        showMain(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClass(app, MainActivity.class));
        return scanner;
    }

    public void detach() {
        scanner.detach();
    }

    /** Unplugs the scanner and ends the service as the system does when it stops the app. */
    public void shutdown() {
        if (scanner != null) {
            scanner.detach();
        }
        if (service != null) {
            stopService();
        }
    }

    /** One round of the system: a task of the main looper, then what the app asked the system for. */
    public void step() {
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        } else {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Robolectric lists a bound service among the started ones: binds are not starts.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        int newBinds = Math.max(0, bound - binds);
        binds = bound;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (newBinds > 0) {
                newBinds--;
            } else {
                startService(intent);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopService();
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(intent);
        }
        if (top != null && top.get().isFinishing()) {
            closeTop(true);
        }
        if (main != null && main.get().isFinishing() && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        record();
    }

    /** A finger's tap on the middle of view, given to its window as the touch screen does. */
    public void tap(View view) {
        // The finger lands on what the screen shows: its next frame is laid out first.
        runUntil(() -> !view.getRootView().isLayoutRequested(), 5000);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Runs the system until cond holds; false when timeoutMs passed first. */
    public boolean runUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    /** The status layout MainActivity shows, with the error texts on the error screen; "closed" once it is gone. */
    public String screen() {
        if (main == null || main.get().isFinishing() || main.get().isDestroyed()) {
            return "closed";
        }
        Activity a = main.get();
        for (int i = 0; i < STATUS_LAYOUTS.length; i++) {
            if (a.findViewById(STATUS_LAYOUTS[i]).getVisibility() == View.VISIBLE) {
                if (STATUS_LAYOUTS[i] == R.id.ErrorLayout) {
                    return STATUS_NAMES[i] + ": " + ((TextView) a.findViewById(R.id.ErrorMessage1)).getText()
                            + " / " + ((TextView) a.findViewById(R.id.ErrorMessage2)).getText();
                }
                return STATUS_NAMES[i];
            }
        }
        return "none";
    }

    public boolean serviceRunning() {
        return service != null;
    }

    private void startService(Intent intent) {
        // Only DriverService is started; Android starts any service an explicit intent names.
        if (!DriverService.class.getName().equals(intent.getComponent().getClassName())) {
            return;
        }
        if (service == null) {
            service = Robolectric.buildService(DriverService.class, intent).create();
            ComponentName name = new ComponentName(app, DriverService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(intent));
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = name;
            ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            shadowOf(am).setServices(new ArrayList<>(Collections.singletonList(info)));
        }
        service.startCommand(0, ++startId);
    }

    private void stopService() {
        if (service == null) {
            return;
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(new ArrayList<>());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DriverService.class), null);
        service.destroy();
        service = null;
    }

    private void startActivity(Intent intent) {
        ComponentName c = intent.getComponent();
        // An intent with no component is dropped, where Android would resolve it against installed
        // apps.
        if (c == null) {
            return;
        }
        if (GALLERY.equals(c.getPackageName())) {
            // The gallery is only counted here, not launched as it would be on a device.
            galleryOpened++;
        } else if (MainActivity.class.getName().equals(c.getClassName())) {
            showMain(intent);
        } else if (PACKAGE.equals(c.getPackageName())) {
            try {
                Class<? extends Activity> cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
                main.pause().stop();
                topIntent = intent;
                top = Robolectric.buildActivity(cls, intent).setup();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void newMain(Intent intent) {
        if (watching) {
            app.unregisterReceiver(watcher);
        }
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        app.registerReceiver(watcher, new IntentFilter("MY_ACTION1"));
        watching = true;
        record();
    }

    private void record() {
        String s = screen();
        synchronized (screens) {
            if (screens.isEmpty() || !screens.get(screens.size() - 1).equals(s)) {
                screens.add(s);
            }
        }
    }

    /** MainActivity is singleTask: a running one comes to the front (closing what is over it), else a new one starts. */
    private void showMain(Intent intent) {
        if (main == null || main.get().isFinishing() || main.get().isDestroyed()) {
            newMain(intent);
            return;
        }
        if (top != null) {
            top.get().finish();
            closeTop(false);
        } else {
            main.pause();
        }
        main.newIntent(intent).resume();
    }

    /** The activity over MainActivity finished: its result goes back and MainActivity comes back. */
    private void closeTop(boolean resume) {
        ShadowActivity shadow = shadowOf(top.get());
        top.pause().stop().destroy();
        top = null;
        shadowOf(main.get()).receiveResult(topIntent, shadow.getResultCode(), shadow.getResultIntent());
        main.restart().start();
        if (resume) {
            main.resume();
        }
    }
}
