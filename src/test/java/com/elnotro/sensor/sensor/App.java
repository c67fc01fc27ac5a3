/*
 * Drives the app's activities and dialogs from test code. Screens form a stack: open pauses the
 * screen on top and pushes the new one. settle runs after every action; it waits for background
 * work, then either opens the activity the top screen started or pops the top screen if it
 * finished. The constructor routes every AsyncTask onto a one-thread executor, so an App must
 * exist before the app starts any task that settle is to wait for.
 */
package com.elnotro.sensor.sensor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import devices.DeviceStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as a user does: it starts MainActivity, opens the screens that the
 * app starts and closes those that it finishes, lets the app's background tasks run to their end,
 * and taps, types and chooses menu items by what the screen shows. Used by AppStart, and by the
 * tests as their rule.
 */
class App extends ExternalResource {
    /**
     * Null until devices() is called; after() closes it only in that case.
     */
    DeviceStandIn devices;
    /**
     * One thread and an unbounded queue, so the app's tasks run one at a time in the order they
     * were started.
     */
    private final ThreadPoolExecutor background = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * The head is the screen the user sees; settle never pops the bottom one.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * How many toasts had been shown when screen() last looked, so each toast is reported once.
     */
    private int toasts;

    App() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** As a test's rule: each test starts on empty tables, and the device stand-in stops after it. */
    @Override
    protected void before() throws Exception {
        sql("delete from input_data");
        sql("delete from sensor");
    }

    @Override
    protected void after() {
        if (devices != null) devices.close();
    }

    /** Starts the device stand-in playing the devices given as MAC:TYPE:PASSWORD[:NETWORK:NETWORK_PASSWORD]. */
    void devices(String... specs) throws Exception {
        devices = new DeviceStandIn(specs);
        devices.start();
    }

    /** Runs SQL on the local database that the app reads, with the values as parameters. */
    static void sql(String sql, Object... values) throws Exception {
        // The URL is read from sensor.db.url on every call, so statements run inside
        // withoutDatabase also go to the unreachable address.
        try (Connection c = DriverManager.getConnection(System.getProperty("sensor.db.url"), "postgres", "<DB_PASSWORD>");
             PreparedStatement stmt = c.prepareStatement(sql)) {
            // JDBC parameters count from 1, hence i + 1; setObject lets String, Integer, Double
            // and Timestamp values pass alike.
            for (int i = 0; i < values.length; i++) stmt.setObject(i + 1, values[i]);
            stmt.execute();
        }
    }

    /** Stores a reading of the type for the MAC (without colons), taken the minutes ago. */
    static void reading(String mac, int typ, double value, int minutesAgo) throws Exception {
        // 60000L makes the product a long before the subtraction; 11 minutes gives a time 660000
        // ms before now.
        sql("insert into input_data (mac, typ, wartosc_d, data_czas) values (?, ?, ?, ?)",
                mac, typ, value, new Timestamp(System.currentTimeMillis() - minutesAgo * 60000L));
    }

    void start() {
        open(Robolectric.buildActivity(MainActivity.class));
    }

    private void open(ActivityController<? extends Activity> screen) {
        // The covered screen is paused and stopped, as a screen that another one covers would be.
        if (!screens.isEmpty()) screens.peek().pause().stop();
        // setup takes the new screen through create, start and resume, so it is live before settle
        // looks at what it started.
        screens.push(screen.setup());
        settle();
    }

    Activity top() {
        return screens.peek().get();
    }

    /** Lets the background tasks and the main thread run until both are idle, then follows the screens. */
    void settle() {
        try {
            do {
                // An empty task and a wait on its Future: with one thread, the wait only returns
                // after every task queued before it has finished.
                background.submit(() -> { }).get();
                // Running the main looper delivers results such as onPostExecute, which can start
                // further tasks, so the loop repeats until the executor is neither running nor
                // holding anything.
                shadowOf(Looper.getMainLooper()).idle();
            } while (background.getActiveCount() > 0 || !background.getQueue().isEmpty());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        // Started intents are taken from the top screen one at a time; the next line skips those
        // with no component.
        Intent next = shadowOf(top()).getNextStartedActivity();
        while (next != null && next.getComponent() == null) next = shadowOf(top()).getNextStartedActivity(); // the system's, as a permission request
        if (next != null) {
            try {
                // The activity class is loaded by the intent's class name and built with the
                // intent itself, so its extras reach getIntent(); open then settles the new screen
                // in turn.
                open(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next));
            } catch (ClassNotFoundException ex) {
                throw new RuntimeException(ex);
            }
        } else if (top().isFinishing() && screens.size() > 1) {
            // A finished screen is popped only when one lies below it; the one below is restarted
            // and resumed, and settle runs again in case it also finishes or starts something.
            screens.pop().pause().stop().destroy();
            screens.peek().restart().start().resume();
            settle();
        }
    }

    /** The dialog that shows over the screen on top, if any. */
    Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest dialog first, so a dialog opened over another one wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            // A dialog's context may wrap its activity, so wrappers are peeled off until an
            // Activity or an unwrapped context is left; dialogs of covered screens then fail the
            // owner test.
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && owner == top()) return shown.get(i);
        }
        return null;
    }

    /** The back key: it closes the dialog on top, else the screen. */
    void back() {
        // The settle after the key lets the follow-up work finish and pops a screen that finished.
        if (dialog() != null) dialog().onBackPressed();
        else top().onBackPressed();
        settle();
    }

    /** The window on top: the dialog that shows, else the screen. */
    View window() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /**
     * The menu is built afresh on each call from the top screen's onCreateOptionsMenu and matched
     * on the exact title; settle follows whatever the item starts.
     */
    void menu(String title) {
        RoboMenu menu = new RoboMenu(top());
        top().onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                top().onOptionsItemSelected(item);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("No menu item " + title);
    }

    /** Taps the view, list row or spinner item on top that shows the text. */
    void tap(String text) {
        if (!tap(window(), text)) throw new IllegalArgumentException("Nothing shows " + text);
        settle();
    }

    /**
     * Depth first, in child order, and the first match ends the search. A hidden view is skipped
     * along with everything inside it. A list row matches when its joined texts contain the text,
     * while a plain TextView must equal it.
     */
    private boolean tap(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) v;
            for (int i = 0; i < av.getCount(); i++) {
                View row = av.getAdapter().getView(i, null, av);
                if (!String.join(" | ", texts(row)).contains(text)) continue;
                // A spinner row is selected rather than clicked; other lists get an item click
                // with the position as id.
                if (av instanceof Spinner) av.setSelection(i);
                else av.performItemClick(row, i, i);
                return true;
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
        } else if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            v.performClick();
            return true;
        }
        return false;
    }

    /** Puts the text in the n-th text field (from 1) of the window on top. */
    void type(int n, String text) {
        List<View> fields = new ArrayList<>();
        // Fields are counted depth first over the dialog if one shows, else over the screen; an n
        // outside 1 to the count throws. Typing does not settle.
        collect(window(), EditText.class, fields);
        ((EditText) fields.get(n - 1)).setText(text);
    }

    /** Drags the n-th slider (from 1) of the screen to the percent of its length, as a finger does. */
    void slide(int n, int percent) {
        List<View> bars = new ArrayList<>();
        collect(top().getWindow().getDecorView(), SeekBar.class, bars);
        View bar = bars.get(n - 1);
        // The position is a percent of the width inside the padding: with width 200, padding 10 on
        // each side and 80 percent, x = 10 + 180 * 0.8 = 154.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up come at one point and one time, halfway down the bar.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
        settle();
    }

    /** Pulls the screen down, as a swipe does: the spinner shows and the screen is told to refresh. */
    void swipe() throws Exception {
        // The top screen must hold a SwipeRefreshLayout, because refreshLayout returns null
        // otherwise.
        SwipeRefreshLayout layout = refreshLayout();
        layout.setRefreshing(true);
        // The listener set on the layout is read from its private field mListener and called
        // directly, in place of the gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        settle();
    }

    /** Whether the screen's refresh spinner shows. */
    boolean refreshing() {
        SwipeRefreshLayout layout = refreshLayout();
        // Also false for a screen with no refresh layout.
        return layout != null && layout.isRefreshing();
    }

    /** The screen's pull-to-refresh layout, if it has one. */
    private SwipeRefreshLayout refreshLayout() {
        List<View> found = new ArrayList<>();
        collect(top().getWindow().getDecorView(), SwipeRefreshLayout.class, found);
        return found.isEmpty() ? null : (SwipeRefreshLayout) found.get(0);
    }

    interface Steps {
        void run() throws Exception;
    }

    /** Takes the steps with the database server out of reach, as when it is down. */
    void withoutDatabase(Steps steps) throws Exception {
        String url = System.getProperty("sensor.db.url");
        // The old URL is restored in finally, even when a step throws.
        System.setProperty("sensor.db.url", "jdbc:postgresql://127.0.0.1:1/sensors");
        try {
            // SqlManager.init() is called once under the new URL before the steps, and any
            // connection it returns is closed.
            Connection c = SqlManager.init();
            if (c != null) c.close();
            steps.run();
        } finally {
            System.setProperty("sensor.db.url", url);
        }
    }

    private static void collect(View v, Class<?> type, List<View> found) {
        // Pre-order: a match is listed before the matches inside it.
        if (type.isInstance(v)) found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
    }

    /** The texts that a view and those in it show, a list's rows each as one text. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Hidden views add nothing, and neither do empty TextViews.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) v;
            // The adapter builds each row, which is flattened into one bracketed text; a row
            // showing Salon and Czujnik temperatury becomes [Salon | Czujnik temperatury].
            for (int i = 0; i < av.getCount(); i++)
                out.add("[" + String.join(" | ", texts(av.getAdapter().getView(i, null, av))) + "]");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /** What the window on top shows, with a toast shown since the last look. */
    String screen() {
        // Names the dialog, else the screen's class, then lists its texts one per indented line.
        String s = (dialog() != null ? "Dialog" : top().getClass().getSimpleName()) + ":\n  " + String.join("\n  ", texts(window()));
        if (refreshing()) s += "\nRefreshing";
        // A toast is reported only if the total grew since the previous call.
        if (ShadowToast.shownToastCount() > toasts) s += "\nToast: " + ShadowToast.getTextOfLatestToast();
        toasts = ShadowToast.shownToastCount();
        return s;
    }

    /** Saves the screen, with the dialog that shows over it, as a PNG. */
    void screenshot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        // The bitmap takes the screen's laid-out size, so the screen must have been laid out
        // first.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        if (dialog() != null) {
            View d = dialog().getWindow().getDecorView();
            c.drawColor(0x99000000);
            // Once the whole screen is covered with that fill, the dialog is drawn centred over
            // it.
            c.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(c);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
