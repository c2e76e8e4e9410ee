/*
 * Acts as the system around a Robolectric run. Activities are kept as a stack of controllers with
 * a parallel list of request codes, and services as controllers keyed by class name. Each step
 * advances the main looper by the real time since the last step, then serves whatever the app
 * queued. Serving repeats until a pass finds nothing to do: it starts and stops services, launches
 * the app's own activities on the stack, prints other apps' intents, and pops finished activities,
 * handing their result to the caller below. Commands look for views in showing dialogs first and
 * then in the top activity, and each command ends with a step so posted work runs before the next
 * one.
 */
package com.valrevia.ntv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrevia.ntv.utility.DataManager;
import com.valrevia.ntv.web.ImageRequestManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import radiostub.RadioServer;

/**
 * Plays Android's part for the app under Robolectric: runs the main looper in step with real time,
 * starts and stops the app's services and activities when the app asks, prints other intents, and
 * carries out the start command's user commands (see README). Tests drive the app through it too.
 */
public class AppHost {
    /**
     * An intent whose component class starts with this prefix is the app's own and is launched
     * here; any other is recorded as another app's.
     */
    static final String PACKAGE = "com.valrevia.ntv";

    final PrintStream out;
    final Application app;
    final RadioServer server;
    /**
     * A stack whose last entry is the top activity; requestCodes is pushed and popped with it, so
     * both lists always have the same length.
     */
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** For each activity above, the request code its caller gave, or -1 when it wants no result. */
    final List<Integer> requestCodes = new ArrayList<>();
    /**
     * Keyed by component class name, with at most one controller per service, in the order they
     * were started.
     */
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Intents of other apps' screens (share, browser, mail, store), as the app started them. */
    final List<Intent> otherIntents = new ArrayList<>();
    /** Every command delivered to the app's services, in order. */
    final List<Intent> serviceIntents = new ArrayList<>();
    /**
     * Time of the last step, in System.nanoTime units.
     */
    long lastStep = System.nanoTime();
    /**
     * Raised for every start command, so each command gets a new start id.
     */
    int startId = 0;
    /**
     * Numbers the saved screenshots from 1.
     */
    int screens = 0;

    AppHost(PrintStream out) throws IOException {
        this.out = out;
        this.server = RadioServer.start();
        this.app = RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server and the app as the launcher does, and lets the first screen load. */
    public static AppHost launch(PrintStream out) throws IOException {
        // A new process: the app's shared state starts empty.
        DataManager.destroySharedInstance();
        // ImageRequestManager keeps its loader in a static field; clearing it makes the next
        // getInstance build a loader on this run's context and queue.
        ReflectionHelpers.setStaticField(ImageRequestManager.class, "mInstance", null);
        HostShadows.sessions.clear();
        AppHost host = new AppHost(out);
        // Cleared so a test sees only the requests made after this launch.
        host.server.requests.clear();
        // The phone's music volume, which Robolectric starts at 0.
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // Sets music volume index 8 with no UI flags.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        // -1 because the launcher wants no result.
        host.launchActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(host.app, MainActivity.class)), -1);
        host.step();
        return host;
    }

    // region Time and the app's requests

    /** Moves the main looper's clock on by the real time since the last step, then serves the app. */
    public void step() {
        long now = System.nanoTime();
        // Milliseconds since the last step, at least 1 so the clock always moves; e.g. 25.7 ms of
        // real time gives 25, and 0.4 ms gives 1.
        long elapsed = Math.max(1, (now - lastStep) / 1_000_000);
        lastStep = now;
        // idleFor advances the looper clock and runs every message due within that span, so the
        // app's timers fire at real-time pace.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        // Serving after the clock moves picks up the starts and finishes that the due messages
        // asked for.
        serve();
    }

    public void waitSeconds(double seconds) {
        // Steps about every 10 ms until the time is up, then once more, so even 0 seconds runs one
        // step.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            step();
            sleep(10);
        }
        step();
    }

    /** Steps until the condition holds; false after the time runs out. */
    public boolean waitUntil(double seconds, BooleanSupplier condition) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            step();
            // Checked after each step, and once more at the end, so a change made by the last step
            // still counts.
            if (condition.getAsBoolean()) return true;
            sleep(10);
        }
        return condition.getAsBoolean();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    void serve() {
        ShadowApplication shadowApp = shadowOf(app);
        // Repeats until a whole pass changes nothing, since each start, stop or launch may queue
        // more work, e.g. an activity that starts a service in onCreate.
        for (boolean busy = true; busy; ) {
            busy = false;
            // Copied and cleared first, so services started while these are handled show up on the
            // next pass instead of being lost or handled twice.
            List<Intent> started = new ArrayList<>(shadowApp.getAllStartedServices());
            shadowApp.clearStartedServices();
            for (Intent intent : started) {
                startService(intent);
                busy = true;
            }
            // Services the app stopped with stopService are destroyed; getComponent is read, so
            // these intents are expected to be explicit.
            for (Intent stopped; (stopped = shadowApp.getNextStoppedService()) != null; busy = true) {
                stopService(stopped.getComponent().getClassName());
            }
            // Iterates a copy because stopService removes entries from the map.
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    stopService(name);
                    busy = true;
                }
            }
            List<Intent> launched = new ArrayList<>();
            // Each intent is put at the front, which reverses the order in which the shadow hands
            // them out.
            for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) launched.add(0, intent);
            List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
            // Read only to look up request codes; the launches themselves come from the queue
            // above.
            for (ShadowActivity.IntentForResult r; (r = shadowApp.getNextStartedActivityForResult()) != null; ) forResult.add(r);
            for (Intent intent : launched) {
                if (isOwn(intent)) {
                    int requestCode = -1;
                    for (ShadowActivity.IntentForResult r : forResult) {
                        // filterEquals ignores extras, and when several match, the last one's
                        // request code wins.
                        if (r.intent.filterEquals(intent)) requestCode = r.requestCode;
                    }
                    launchActivity(intent, requestCode);
                } else {
                    otherIntents.add(intent);
                    print(describe(intent));
                }
                busy = true;
            }
            // At most one finishing activity is popped per pass; the loop then runs again for the
            // next one down.
            if (!activities.isEmpty() && top().isFinishing()) {
                finishTop();
                busy = true;
            }
            // idle runs the work these changes posted, without moving the clock, before the next
            // pass looks again.
            if (busy) shadowOf(Looper.getMainLooper()).idle();
        }
    }

    boolean isOwn(Intent intent) {
        // An intent with no component, such as an implicit view or share intent, counts as another
        // app's.
        return intent.getComponent() != null && intent.getComponent().getClassName().startsWith(PACKAGE);
    }

    void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // A service is created only on its first start; later starts reuse it and only get
        // onStartCommand.
        if (controller == null) {
            controller = Robolectric.buildService(AppHost.<Service>appClass(name), intent).create();
            services.put(name, controller);
        }
        serviceIntents.add(intent);
        // Flags are 0, and the start id counts up across all services.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** The app's component class of that name. */
    @SuppressWarnings("unchecked")
    static <T> Class<? extends T> appClass(String name) {
        try {
            return (Class<? extends T>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // An unknown class name becomes an IllegalArgumentException that carries the cause.
            throw new IllegalArgumentException(e);
        }
    }

    void stopService(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        // Stopping a service that is not running does nothing.
        if (controller != null) controller.destroy();
    }

    void launchActivity(Intent intent, int requestCode) {
        Class<? extends Activity> cls = appClass(intent.getComponent().getClassName());
        ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        // The one below is paused, the new one is set up, then the one below is stopped, in that
        // order.
        if (below != null) below.pause();
        // setup takes the new activity through create, start and resume and makes it visible.
        activities.add(Robolectric.buildActivity(cls, intent).setup());
        requestCodes.add(requestCode);
        if (below != null) below.stop();
    }

    void finishTop() {
        ActivityController<? extends Activity> finished = activities.remove(activities.size() - 1);
        // Popped together with the activity so the two lists stay aligned.
        int requestCode = requestCodes.remove(requestCodes.size() - 1);
        // The result is the one set when the activity finished, as Android delivers it.
        int resultCode = shadowOf(finished.get()).getResultCode();
        Intent resultIntent = shadowOf(finished.get()).getResultIntent();
        finished.pause().stop().destroy();
        if (activities.isEmpty()) {
            // With no activity left, no caller receives a result.
            print("(the app has no window left)");
            return;
        }
        ActivityController<? extends Activity> caller = activities.get(activities.size() - 1);
        // A request code of -1 marks a plain start, so no result is delivered.
        if (requestCode >= 0) {
            // onActivityResult is protected, so it is called by reflection, before the caller
            // restarts and resumes.
            ReflectionHelpers.callInstanceMethod(Activity.class, caller.get(), "onActivityResult",
                    ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
                    ClassParameter.from(Intent.class, resultIntent));
        }
        caller.restart().resume();
    }

    /** Steps until the screen shows the text; false after the time runs out. */
    public boolean waitFor(String text, double seconds) {
        return waitUntil(seconds, () -> screen().contains(text));
    }

    /** Every visible view with this id name on the top window, in screen order. */
    public List<View> all(String idName) {
        List<View> found = new ArrayList<>();
        // With no activity, the list stays empty.
        if (top() != null) collect(top().getWindow().getDecorView(), idName, found);
        return found;
    }

    void collect(View view, String idName, List<View> found) {
        // A hidden view is skipped with its whole subtree, so children of a gone view never match.
        if (!visible(view)) return;
        if (idName.equals(idName(view))) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), idName, found);
        }
    }

    public Activity top() {
        // Null when no activity is open; callers check for that.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Ends the run: activities and services are destroyed, so players and timers stop. */
    public void close() {
        // Unwound from the top down without delivering any results.
        while (!activities.isEmpty()) {
            ActivityController<? extends Activity> controller = activities.remove(activities.size() - 1);
            requestCodes.remove(requestCodes.size() - 1);
            controller.pause().stop().destroy();
        }
        for (String name : new ArrayList<>(services.keySet())) stopService(name);
        // Runs the work that the teardown posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String describe(Intent intent) {
        StringBuilder line = new StringBuilder("intent ").append(intent.getAction());
        // A chooser prints its title and then its inner intent's line without the leading word
        // "intent".
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            line.append(" \"").append(intent.getCharSequenceExtra(Intent.EXTRA_TITLE)).append("\": ");
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            return line + (inner == null ? "" : describe(inner).substring("intent ".length()));
        }
        // Data, subject and text are each appended only when set.
        if (intent.getData() != null) line.append(" ").append(intent.getData());
        if (intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT) != null)
            line.append(" subject \"").append(intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT)).append('"');
        if (intent.getCharSequenceExtra(Intent.EXTRA_TEXT) != null)
            line.append(" text \"").append(intent.getCharSequenceExtra(Intent.EXTRA_TEXT)).append('"');
        return line.toString();
    }

    void print(String line) {
        // Without an output stream, nothing is printed.
        if (out != null) out.println(line);
    }

    // endregion

    // region Commands

    /** Carries out one command line; false for quit. */
    public boolean command(String line) {
        // Splits once on the first run of spaces: the first word is the command, matched without
        // case, and the rest, spaces kept, is its argument; e.g. "tap Çarşı Pazar" gives tap and
        // "Çarşı Pazar".
        String[] words = line.trim().split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0].toLowerCase(Locale.ROOT)) {
            // A blank line does nothing but still steps.
            case "":
                break;
            case "quit":
                return false;
            case "tap":
                tap(arg);
                break;
            case "type":
                // The first word names the text box and the rest is the text, which may be empty.
                String[] parts = arg.split("\\s+", 2);
                type(parts[0], parts.length > 1 ? parts[1] : "");
                break;
            case "back":
                back();
                break;
            case "wait":
                // An argument that is not a number throws NumberFormatException out of command.
                waitSeconds(Double.parseDouble(arg));
                break;
            case "screen":
                print(screen());
                save();
                break;
            case "notification":
                notification(arg);
                break;
            case "key":
                key(arg);
                break;
            case "net":
                // Any argument other than on turns data off.
                net(arg.equals("on"));
                break;
            case "focus":
                focus(arg);
                break;
            case "recents":
                recents();
                break;
            default:
                print("unknown command: " + line);
        }
        // Every command except quit ends with a step, so the app reacts before the next command.
        step();
        return true;
    }

    public void tap(String what) {
        View view = find(what);
        if (view == null) {
            print("nothing to tap: " + what);
            return;
        }
        tap(view);
    }

    public void tap(View view) {
        // An item of a list view goes through performItemClick, because the list, not the row,
        // handles item clicks.
        if (view.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else if (!touch(view)) {
            while (view != null && !view.isClickable()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
            if (view != null) view.performClick();
        }
        step();
    }

    /** A finger down and up at the view's centre, delivered to its window as the screen would. */
    boolean touch(View view) {
        // A view that was never laid out has no size and no centre to touch, so the caller falls
        // back to performClick.
        if (view.getWidth() == 0 || view.getHeight() == 0) return false;
        int[] at = new int[2];
        // Coordinates are relative to the window, as the root view expects.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        View root = view.getRootView();
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        // handled reports whether some view took the down event; the result of the up event is not
        // used.
        boolean handled = root.dispatchTouchEvent(down);
        // The up event comes 50 ms later in event time, well short of a long press.
        MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        return handled;
    }

    public void type(String idName, String text) {
        View view = find(idName);
        // Only an EditText takes text; setText fires its TextWatchers.
        if (view instanceof EditText) {
            ((EditText) view).setText(text);
        } else {
            print("no text box: " + idName);
        }
    }

    public void back() {
        // A showing dialog takes the back press before the activity does.
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
    }

    public void notification(String what) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] posted = manager.getActiveNotifications();
        if (posted.length == 0) {
            print("no notification");
            return;
        }
        // Acts only on the last of the active notifications.
        Notification notification = posted[posted.length - 1].getNotification();
        PendingIntent intent = null;
        // tap sends the content intent; swipe removes the notification and sends its delete
        // intent; any other word sends the action whose title matches it, ignoring case, and with
        // duplicate titles the last one wins.
        if (what.equals("tap")) {
            intent = notification.contentIntent;
        } else if (what.equals("swipe")) {
            intent = notification.deleteIntent;
            manager.cancel(posted[posted.length - 1].getId());
        } else if (notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                if (action.title.toString().equalsIgnoreCase(what)) intent = action.actionIntent;
            }
        }
        if (intent == null) {
            print("no such notification action: " + what);
            return;
        }
        try {
            // A cancelled PendingIntent is reported as a line instead of being thrown.
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            print("notification action cancelled: " + what);
        }
    }

    public void key(String which) {
        int code;
        // play, pause and stop map to their own keys; any other word, even an empty one, sends
        // play/pause.
        switch (which) {
            case "play":
                code = KeyEvent.KEYCODE_MEDIA_PLAY;
                break;
            case "pause":
                code = KeyEvent.KEYCODE_MEDIA_PAUSE;
                break;
            case "stop":
                code = KeyEvent.KEYCODE_MEDIA_STOP;
                break;
            default:
                code = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
        }
        // One press is a down broadcast followed by an up broadcast, each a media button intent
        // carrying the key event.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        }
    }

    /** The phone's mobile data goes off or on (Wi-Fi stays off), and the app hears of the change. */
    @SuppressWarnings("deprecation")
    public void net(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both network entries are replaced, with Wi-Fi always disconnected, so the active network
        // is mobile or none.
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", on);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", false));
        shadowOf(manager).setActiveNetworkInfo(on ? mobile : null);
        // The connectivity broadcast tells the app's registered receivers about the change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @SuppressWarnings("deprecation")
    static NetworkInfo network(int type, String typeName, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // newInstance takes no type name, so it is set by reflection.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    public void focus(String change) {
        int code;
        // loss, transient and duck are the three kinds of loss; any other word gives focus back.
        switch (change) {
            case "loss":
                code = AudioManager.AUDIOFOCUS_LOSS;
                break;
            case "transient":
                code = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                break;
            case "duck":
                code = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                break;
            default:
                code = AudioManager.AUDIOFOCUS_GAIN;
        }
        AudioManager manager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Only the listener of the last focus request is told, and nothing happens if the app
        // never asked for focus.
        if (shadowOf(manager).getLastAudioFocusRequest() == null) {
            print("nobody asked for audio focus");
            return;
        }
        shadowOf(manager).getLastAudioFocusRequest().listener.onAudioFocusChange(code);
    }

    /** The app's task is removed from recents: every running service hears of it. */
    public void recents() {
        Intent task = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app, MainActivity.class));
        // Each running service gets onTaskRemoved with a main intent for MainActivity; a service
        // that stops itself is cleaned up by the next serve.
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            controller.get().onTaskRemoved(task);
        }
    }

    // endregion

    // region Reading the screen

    /** The dialogs on the screen, the top one first. */
    static List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Each showing dialog is added at the front, which reverses the shadow's list;
            // dismissed dialogs are dropped.
            if (dialog.isShowing()) showing.add(0, dialog);
        }
        return showing;
    }

    Dialog topDialog() {
        List<Dialog> showing = showingDialogs();
        return showing.isEmpty() ? null : showing.get(0);
    }

    List<View> roots() {
        List<View> roots = new ArrayList<>();
        // Dialog windows come before the activity's, so find prefers a view in a dialog over one
        // underneath it.
        for (Dialog dialog : showingDialogs()) roots.add(dialog.getWindow().getDecorView());
        if (top() != null) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** The first visible view, dialogs first, whose text or id name is the given one. */
    public View find(String what) {
        for (View root : roots()) {
            View found = find(root, what);
            if (found != null) return found;
        }
        return null;
    }

    View find(View view, String what) {
        if (!visible(view)) return null;
        // Depth-first: each view is checked by id name and then by trimmed text before its
        // children, so the first match in layout order wins.
        if (what.equals(idName(view))) return view;
        if (view instanceof TextView && what.equals(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean visible(View view) {
        // A view with no size yet counts as visible if shown; a sized view must also have some
        // part on screen, so rows scrolled out of sight are left out.
        return view.isShown() && (view.getWidth() == 0 || view.getHeight() == 0 || view.getGlobalVisibleRect(new Rect()));
    }

    static String idName(View view) {
        // A view with no id, or with an id not found in the resources, has no name.
        if (view.getId() == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The top window's visible texts and controls in order, the dialogs on it, and the notifications. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        Activity top = top();
        // The header names the top activity's class, e.g. == MainActivity ==.
        text.append("== ").append(top == null ? "no window" : top.getClass().getSimpleName()).append(" ==\n");
        if (top != null) {
            View decor = top.getWindow().getDecorView();
            describe(decor, text);
        }
        Dialog dialog = topDialog();
        // Only the top dialog is described.
        if (dialog != null) {
            text.append("-- dialog --\n");
            describe(dialog.getWindow().getDecorView(), text);
        }
        text.append("-- notifications --\n");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            // One line per notification: title | text, then "image" if it has a large icon, then
            // its action titles in brackets.
            text.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.getLargeIcon() != null) text.append(" | image");
            if (n.actions != null) {
                text.append(" | actions:");
                for (Notification.Action action : n.actions) text.append(" [").append(action.title).append(']');
            }
            text.append('\n');
        }
        return text.toString();
    }

    void describe(View view, StringBuilder text) {
        if (!visible(view)) return;
        String line = null;
        String id = idName(view);
        // EditText is tested before TextView because it is a TextView; it shows as [text] (hint).
        if (view instanceof EditText) {
            line = "[" + ((EditText) view).getText() + "] (" + ((EditText) view).getHint() + ")";
        } else if (view instanceof TextView) {
            String s = ((TextView) view).getText().toString().trim();
            // Blank texts are left out and newlines become spaces, so each view takes one line.
            if (!s.isEmpty()) line = s.replace('\n', ' ');
        } else if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            // HTML loaded from a string is shown as text: the head is removed, each tag becomes a
            // space, and runs of whitespace collapse, so <p>Hi <b>there</b></p> gives Hi there; a
            // page loaded by URL shows the URL instead.
            line = page != null ? "page: " + page.data.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim()
                    : "page: " + url;
        } else if (view instanceof ProgressBar && id != null) {
            // Progress bars and images appear only when they have an id, so unnamed decorations
            // stay out of the text.
            line = ((ProgressBar) view).isIndeterminate() ? "(loading)" : "progress " + ((ProgressBar) view).getProgress() + "%";
        } else if (view instanceof ImageView && id != null) {
            // A clickable image shows as (button); an unclickable one appears only if it has a
            // drawable.
            line = view.isClickable() ? "(button)" : ((ImageView) view).getDrawable() != null ? "(image)" : null;
        }
        if (line != null) {
            if (id != null) line += " #" + id;
            if (view.isSelected()) line += " [selected]";
            if (view instanceof Checkable && ((Checkable) view).isChecked()) line += " [checked]";
            text.append(line).append('\n');
        }
        // A WebView's children are not walked; its page line above stands for it.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), text);
        }
    }

    /** Saves the top window as target/screen-N.png when Robolectric draws real pixels here. */
    void save() {
        // Pixels exist only in native graphics mode; in any other mode nothing is saved.
        if (top() == null || ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) return;
        View decor = top().getWindow().getDecorView();
        // A window that was never laid out has no size to draw.
        if (decor.getWidth() == 0) return;
        try {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The file goes under target relative to the working directory, and the numbering
            // restarts with each host.
            File file = new File("target", "screen-" + (++screens) + ".png");
            try (FileOutputStream png = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            print("(saved " + file + ")");
        } catch (Throwable e) {
            // No drawing on this machine: the text above is the screen.
        }
    }

    // endregion
}
