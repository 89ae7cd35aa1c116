/*
 * Base for end-to-end tests that drive the real app under Robolectric against a PBX server run as
 * a separate Java process. startPbx launches that process once per JVM, copies its output into
 * pbxLog for waitForPbx to poll, and writes commands to its stdin through pbx(). Each test
 * launches activities through Robolectric controllers, which are kept in activities, and holds the
 * PwService in service once the app asks for it. waitFor and idle pump the main looper and start a
 * requested service on every round, so app work, background threads and the PBX all make progress.
 * Before each test the app's singletons and FileProvider's cache are reset; after it the service,
 * the activities and the EventBus default instance are torn down in that order.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.sip.events.StopAllServicesEvent;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Runs the app as a user does: started from its launcher under Robolectric, signed in through its
 * own login screen to the PBX stand-in (stubs/pbx), which serves the JSON link, SIP, DNS and HTTPS
 * on this machine. Robolectric plays the host's part: it starts what the app asks it to start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The account and server address that signIn types into the login screen; SERVER goes into the
     * server address field.
     */
    public static final String DOMAIN = "nordhaven.example";
    public static final String SERVER = "pbx." + DOMAIN;
    public static final String EMAIL = "mira.holt@" + DOMAIN;
    public static final String PASSWORD = "Harbor-2024";

    /** Lines the PBX stand-in printed: its own log, the SIP requests it saw and console answers. */
    protected static final List<String> pbxLog = Collections.synchronizedList(new ArrayList<>());
    private static Writer console;
    /**
     * Every controller created by launch, in launch order; stopApp and closeFinished walk it, and
     * controller() searches it.
     */
    protected final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Null until startRequestedService builds the PwService; it must be null again before a new
     * start request is honoured.
     */
    protected ServiceController<PwService> service;

    @BeforeClass
    public static void startPbx() throws Exception {
        // A second test class in the same JVM reuses the running process and its log.
        if (console != null) {
            return;
        }
        Process process = new ProcessBuilder("java", "-Dpbx.address=" + System.getProperty("pbx.address", "127.0.0.1"),
                "-cp", System.getProperty("pbx.classpath"),
                "pbx.PbxServer", "stubs/pbx/pbx.json").redirectErrorStream(true).start();
        // No test stops the process, so the hook kills it when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        console = new OutputStreamWriter(process.getOutputStream());
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Copies each output line into pbxLog and stdout until the stream closes.
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = out.readLine()) != null) {
                    pbxLog.add(line);
                    System.out.println(line);
                }
            } catch (IOException ignored) {
                // the stand-in stopped
            }
        });
        // A daemon thread, so a readLine that is still blocked never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Waits for a line containing "listening" for at most 200 × 50 ms = 10 s; on timeout it
        // goes on without failing, and the first waitForPbx reports it instead.
        for (int i = 0; i < 200 && pbxLog.stream().noneMatch(line -> line.contains("listening")); i++) {
            Thread.sleep(50);
        }
    }

    /** Types a command on the PBX stand-in's console. */
    protected static void pbx(String command) throws IOException {
        // The newline ends the command, and the flush is needed because the writer buffers.
        console.write(command + "\n");
        console.flush();
    }

    /**
     * AppTest never clears pbxLog, so lines printed during earlier tests in the same JVM also
     * match.
     */
    protected void waitForPbx(String text) {
        waitFor("the PBX to print " + text, () -> {
            // Iterating a synchronized list needs the list's own lock held by hand, because the
            // reader thread keeps adding to it.
            synchronized (pbxLog) {
                return pbxLog.stream().anyMatch(line -> line.contains(text));
            }
        });
    }

    @org.junit.Before
    public void showLog() throws Exception {
        // Each test is a fresh process: the app's singletons must not keep the last test's context.
        for (Class<?> type : new Class<?>[]{MediaManager.class, CommonNotificationsManager.class}) {
            // getDeclaredField throws if either class has no field named instance, which would
            // fail every test.
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // FileProvider keeps the folders it read once, the last test's data folder among them.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so clearing it makes FileProvider read its roots again
        // from this test's context.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Setting -Dapp.log sends the app's Log output to stdout.
        if (System.getProperty("app.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
    }

    @After
    public void stopApp() throws Exception {
        // As Android does once the app is done with it, the service is destroyed, and its SIP stack with it: a
        // stack left running would keep registering the extension and take the next test's calls.
        if (service != null) {
            try {
                service.destroy();
            } catch (RuntimeException ignored) {
                // the app had stopped it already
            }
        }
        // Posted only while the app still holds a PwService, and before the bus is dropped;
        // idle(500) lets main-looper subscribers handle it.
        if (App.app != null && App.app.pwService != null) {
            EventBus.getDefault().post(new StopAllServicesEvent());
            idle(500);
        }
        // Also covers finished activities; any that are already destroyed throw, and the exception
        // is swallowed.
        for (ActivityController<?> c : activities) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app itself
            }
        }
        // The bus is static: a fresh one keeps this test's subscribers from hearing the next one's events.
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        // With defaultInstance set to null, the next EventBus.getDefault() builds a new bus.
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The phone loses its network, Android ends the service, and the app is opened again from its launcher. */
    protected MainActivity reopenWithoutNetwork() {
        // With no active network info the app sees itself offline; service is then set to null so
        // that the start request made by the new launch is taken.
        shadowOf((android.net.ConnectivityManager) App.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        service.destroy();
        service = null;
        return launch(MainActivity.class, new Intent());
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // Each round takes about 20 ms of idle plus a start check for the PwService. fail throws,
        // so the loop ends on timeout with a message naming what.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle(20);
            startRequestedService();
        }
    }

    /**
     * Drains the main looper, then sleeps 10 ms so background threads can post work, until millis
     * have passed. It always runs at least once, even for 0.
     */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Wrapped so that callers need no throws clause.
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Starts what the activity asked the host to start (activities and the PwService). */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next;
        // Takes intents in start order and discards those before the match, along with implicit
        // ones that have no component; it fails if none names expected.
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(expected.getName())) {
                return launch(expected, next);
            }
        }
        fail(expected.getSimpleName() + " was not started by " + from.getClass().getSimpleName());
        // Not reached, because fail throws; the return only satisfies the compiler.
        return null;
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // As Android does, an activity that finishes in onCreate goes no further.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // create() has already run onCreate, and the later lifecycle steps run only if the
        // activity did not finish there. The controller is kept either way so that teardown sees
        // it.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        activities.add(controller);
        // Checked after launch, because onCreate may ask for the PwService.
        startRequestedService();
        return controller.get();
    }

    /** The controller that launched this activity. */
    protected ActivityController<?> controller(Activity activity) {
        // Throws NoSuchElementException for an activity that was not launched through launch or
        // follow.
        return activities.stream().filter(c -> c.get() == activity).findFirst().get();
    }

    /** As Android does on a rotation, the activity is recreated from its saved state; returns the new one. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T activity) {
        ActivityController<?> controller = controller(activity);
        // recreate swaps the instance the controller holds, so get() afterwards returns the new
        // activity and controller() still finds it.
        controller.recreate();
        idle(50);
        return (T) controller.get();
    }

    /** Creates and starts the PwService once the app has asked for it. */
    protected void startRequestedService() {
        // getNextStartedService removes the intent it returns, so a request that arrives while a
        // service already exists, or for another service, is dropped.
        Intent intent = shadowOf(App.app).getNextStartedService();
        if (intent != null && service == null && PwService.class.getName().equals(intent.getComponent().getClassName())) {
            service = Robolectric.buildService(PwService.class, intent).create().startCommand(0, 1);
            // Activities that bind to the service get its real binder, as Android gives them.
            shadowOf(App.app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
        }
    }

    /**
     * Sets the text directly, with no key events.
     */
    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        // The idle lets work posted by the click run before the next step.
        idle(50);
    }

    /** Signs in through the login screen, from the launcher, and returns the main screen. */
    protected MainActivity signIn(String email, String password) {
        // On a fresh app, MainActivity starts the login screen; follow fails if it does not.
        MainActivity first = launch(MainActivity.class, new Intent());
        LoginActivity login = follow(first, LoginActivity.class);
        type(login, R.id.fragment_login_email, email);
        type(login, R.id.fragment_login_password, password);
        type(login, R.id.fragment_login_serverAddress, SERVER);
        click(login, R.id.fragment_login_done);
        // Peeks rather than takes, so that follow can still pick up the intent.
        waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = follow(login, MainActivity.class);
        // Signed in only once the PwService exists and reports its connection as established;
        // waitFor's rounds are what start the service.
        waitFor("init", () -> App.app.pwService != null && App.app.pwService.isPwConnectionEstablished());
        return main;
    }

    protected static String texts(View view) {
        // Produces the visible non-empty texts depth first, one per line, so tests match runs such
        // as "name\nnumber · kind".
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view hides its whole subtree. Only each view's own visibility flag is read.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are included; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The first view of the type in the tree. */
    static <T extends View> T find(View view, Class<T> type) {
        // Yields null when nothing matches, since cast passes null through.
        return type.cast(find(view, type::isInstance));
    }

    /** The first view in the tree, depth first, that matches. */
    static View find(View view, Predicate<View> match) {
        // The root is tested before its children, so a matching group wins over anything inside
        // it.
        if (match.test(view)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the bottom tab with the given item id. */
    protected static void tab(Activity activity, int itemId) {
        android.view.ViewGroup bar = activity.findViewById(R.id.bottom_nav_wrapper);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) bar.getChildAt(0)).setSelectedItemId(itemId);
        idle(50);
    }

    /** Moves the main looper's clock on, so the app's own delayed tasks (timers, reconnects) run. */
    protected static void later(long millis) {
        // Advances the looper's virtual clock and runs the tasks that come due, whereas idle waits
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The texts of the dialog shown last ("" when none is showing). */
    protected static String dialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A latest dialog that has been dismissed counts as none.
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** Taps a button (DialogInterface.BUTTON_*) of the alert dialog shown last. */
    protected static void dialogButton(int which) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The latest dialog must be an AlertDialog, either the AndroidX or the platform kind.
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle(50);
    }

    /** Opens the side drawer, taps the item with the given id and lets the drawer close. */
    protected static void drawer(Activity activity, int itemId) {
        androidx.drawerlayout.widget.DrawerLayout layout = activity.findViewById(R.id.activity_modules_drawer_layout);
        // With animation off, the drawer is open at once.
        layout.openDrawer(androidx.core.view.GravityCompat.START, false);
        android.widget.ListView list = activity.findViewById(R.id.activity_modules_drawer_menu);
        // Clicks every SimpleDrawerItem with that id, not only the first; items of other types are
        // skipped.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof com.zenvavan.glocomgo.ui.drawer.SimpleDrawerItem
                    && ((com.zenvavan.glocomgo.ui.drawer.SimpleDrawerItem) item).getId() == itemId) {
                list.performItemClick(null, i, i);
            }
        }
        // the closing slide the tap started ends at once
        layout.closeDrawer(androidx.core.view.GravityCompat.START, false);
        idle(50);
    }

    /** As Android does, activities that finished (e.g. the login screen after sign-in) are stopped and destroyed. */
    protected void closeFinished() {
        // Only activities that are finishing and not yet destroyed, so the method can be called
        // repeatedly.
        for (ActivityController<?> c : activities) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        idle(50);
    }

    /** As Android does, the result a finished activity set goes back, through a Parcel, to the activity that started it for one. */
    protected static void result(Activity to, Activity finished) {
        // Null when the activity set a result without data; that null is passed on as it is.
        Intent data = shadowOf(finished).getResultIntent();
        if (data != null) {
            // The Parcel round trip yields a new Intent, as another process would receive it, so
            // its extras must be parcelable and unmarshal with the receiver's class loader.
            android.os.Parcel parcel = android.os.Parcel.obtain();
            data.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            data = Intent.CREATOR.createFromParcel(parcel);
            data.setExtrasClassLoader(to.getClassLoader());
            parcel.recycle();
        }
        // The request is identified by the intent that started the finished activity.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), data);
        idle(50);
    }
}
