/*
 * Drives the app by hand under Robolectric. It writes the settings given in one system property,
 * opens the launch activity, then runs each step of another property against the screen on top.
 * After every step it prints that screen's buttons, texts, progress bars and any dialog. A stack
 * of activity controllers stands in for Android's back stack: open pauses the screen below and
 * pushes the new one, and follow drops finished screens and resumes the new top. Each step ends by
 * idling the main looper, following started and finished screens, and idling again, so the step's
 * effects show before the print.
 */
package au.net.i4m.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The app's start: opens the launcher activity under Robolectric, with the real layouts and
 * resources, and does what a user does, step by step, printing each screen after each step.
 * Not a test; README tells how to run it:
 * mvn test -Dtest=StartApp -Dsteps="tap:maHelpBtn tap:haAboutBtn tap:aaHomeBtn"
 * -Dsettings="key=value ..." first puts the app's settings (README lists them).
 * Steps, space-separated: tap:&lt;view id&gt;, row:&lt;n&gt; (tap a list row), line2:&lt;n&gt; (tap a row's second
 * line), dialog:&lt;button text&gt;, back, wait:&lt;ms&gt;, wifi (the tablet joins the Wi-Fi the app asked
 * for), shot:&lt;file.png&gt;.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
public class StartApp {

    /**
     * The app under Robolectric; settings are written to its preferences and the screens it starts
     * are read from its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The head of the deque is the visible screen: push and peek both work at the head, so peek
     * gives the latest opened screen that is still alive.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        // Each token must be key=value, and a token with no '=' or with '=' first is skipped, so
        // an empty property writes nothing. The value runs to the end, so a=b=c stores key a with
        // value b=c.
        for (String setting : System.getProperty("settings", "").trim().split("\\s+")) {
            int is = setting.indexOf('=');
            if (is > 0) {
                app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                        .putString(setting.substring(0, is), setting.substring(is + 1)).commit();
            }
        }
        // Settings are committed before the first screen opens, so its onCreate already reads
        // them.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show("start");
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            // An empty token comes from an empty steps property; once every screen has closed, the
            // remaining steps are skipped without printing.
            if (step.isEmpty() || screens.isEmpty()) continue;
            // For a step with no colon, indexOf gives -1, so arg is the whole step, as with back
            // or wifi.
            String arg = step.substring(step.indexOf(':') + 1);
            Activity top = screens.peek().get();
            if (step.startsWith("tap:")) {
                // The id is looked up by name at run time, and getIdentifier returns 0 for an
                // unknown name; tap then reports that there was nothing to tap.
                tap(top.findViewById(top.getResources().getIdentifier(arg, "id", app.getPackageName())));
            } else if (step.startsWith("row:")) {
                int n = Integer.parseInt(arg);
                // performItemClick takes the row's view, its position and its id, and the position
                // serves as the id too; row scrolls the row into view first.
                list(top).performItemClick(row(top, n), n, n);
            } else if (step.startsWith("line2:")) {
                // Taps the second-line container inside the row; tap refuses it while it is
                // hidden.
                tap(row(top, Integer.parseInt(arg)).findViewById(R.id.listView1Line2Container));
            } else if (step.startsWith("dialog:")) {
                AlertDialog dialog = dialogOf(top);
                // Both the positive and the negative button are compared with the text after
                // trimming, so dialog:OK presses whichever reads OK; with no dialog over this
                // screen, nothing is pressed.
                for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                    Button button = dialog == null ? null : dialog.getButton(which);
                    if (button != null && button.getText().toString().trim().equals(arg)) button.performClick();
                }
            } else if (step.equals("back")) {
                // If the screen finishes, the follow call after the step removes it from the
                // stack.
                top.onBackPressed();
            } else if (step.startsWith("wait:")) {
                // Advances in 50 ms slices. wait:120 runs for t = 0, 50 and 100, so it waits three
                // slices, 150 ms.
                for (long t = 0; t < Long.parseLong(arg); t += 50) {
                    Thread.sleep(50); // in step with real time: the app's network threads and retries use it
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    // Following inside each slice opens the screens started during the wait as
                    // soon as they are asked for.
                    follow();
                }
            } else if (step.equals("wifi")) {
                ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
                // The loop iterates over a copy, so a callback that registers or unregisters
                // callbacks during onAvailable can't disturb it.
                for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
                    // Every registered callback gets the same fake network, whatever request it
                    // was registered for.
                    callback.onAvailable(ShadowNetwork.newInstance(1));
                }
            } else if (step.startsWith("shot:")) {
                View root = top.getWindow().getDecorView();
                // The bitmap is the full size of the decor view, at 4 bytes per pixel.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                root.draw(canvas);
                AlertDialog dialog = dialogOf(top);
                if (dialog != null) {
                    View window = dialog.getWindow().getDecorView();
                    // The dialog is drawn centred across the top of the shot: with a 1280 px
                    // screen and a 400 px dialog, it is shifted 440 px.
                    canvas.translate((root.getWidth() - window.getWidth()) / 2f, 0);
                    window.draw(canvas);
                }
                // The file name is taken as given, so a relative path lands in the working
                // directory.
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            // The first idle runs what the step posted, follow opens or closes the screens that
            // the step asked for, and the second idle runs the new top screen's posted work before
            // the print.
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            shadowOf(Looper.getMainLooper()).idle();
            show(step);
        }
    }

    /** A user can tap only what shows. */
    private static void tap(View view) {
        // isShown also needs every ancestor to be visible, so a button inside a hidden container
        // can't be tapped.
        if (view != null && view.isShown()) {
            view.performClick();
        } else {
            System.out.println("  nothing to tap there");
        }
    }

    /** Starts the screens the app asked for and closes the ones it finished, as Android does. */
    private void follow() {
        Intent next;
        // Drains every start that the app requested since the last call, in order. An intent with
        // no component names no screen of this app, so it is only printed.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("  the app sends an intent to another app: " + next + " " + next.getData());
            } else {
                open(next);
            }
        }
        boolean closed = false;
        // Finished screens are removed from anywhere in the stack, and the loop iterates over a
        // copy so the removal is allowed.
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                // Only the top screen is still resumed, so only it needs pausing; the screens
                // below were paused and stopped when they were covered.
                if (screen == screens.peek()) screen.pause();
                screen.stop().destroy();
                screens.remove(screen);
                closed = true;
            }
        }
        // The new top was stopped when it was covered, so it is restarted and resumed; with no
        // screens left, show reports that the app is closed.
        if (closed && !screens.isEmpty()) screens.peek().restart().resume();
    }

    private void open(Intent intent) {
        try {
            // The covered screen is paused and stopped before the new one is created, in the order
            // Android uses.
            if (!screens.isEmpty()) screens.peek().pause().stop();
            // Only explicit intents reach here, because follow filters out those with no
            // component.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the screen through create, start and resume and makes it visible.
            screens.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show(String step) {
        System.out.println("after " + step + ":");
        if (screens.isEmpty()) {
            System.out.println("  the app is closed");
            return;
        }
        Activity top = screens.peek().get();
        System.out.println("  screen " + top.getClass().getSimpleName());
        List<String> lines = new ArrayList<>();
        describe(top.getWindow().getDecorView(), lines);
        for (String line : lines) System.out.println("    " + line);
        AlertDialog dialog = dialogOf(top);
        if (dialog != null) {
            // Newlines become " / " so the message stays on one line; the negative button is
            // printed before the positive one.
            System.out.println("  dialog: " + String.valueOf(shadowOf(dialog).getMessage()).replace("\n", " / ")
                    + "  [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "] ["
                    + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
        }
    }

    private void describe(View view, List<String> lines) {
        // A hidden or gone view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only ids whose top byte is 0x7f, the app package's resource ids, are named; every other
        // view gets an empty name.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof Button) {
            lines.add("[" + ((Button) view).getText() + "] " + id);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString().replace("\n", " / ") + (id.isEmpty() ? "" : "  (" + id + ")"));
        } else if (view instanceof ProgressBar) {
            lines.add("progress " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax() + " " + id);
        }
        // The list header comes before its children, which are only the rows that the list has
        // laid out.
        if (view instanceof ListView) lines.add("list " + id + ":");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }

    /** The dialog that shows over this screen, if any. */
    private static AlertDialog dialogOf(Activity activity) {
        // Only Robolectric's latest alert dialog is seen, so an earlier dialog still showing
        // beneath it is missed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        Context context = dialog.getContext();
        // Dialog contexts are often wrappers around the activity, so the chain is unwrapped until
        // it reaches an activity or a context that wraps nothing.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Compared by reference, so a dialog that another screen shows doesn't count for this one.
        return context == activity ? dialog : null;
    }

    /** Row n of the screen's list, scrolled into view. */
    private static View row(Activity activity, int n) {
        ListView list = list(activity);
        list.setSelection(n);
        // The looper is idled so the list lays out its rows at the new scroll position.
        shadowOf(Looper.getMainLooper()).idle();
        // Child indexes count from the first visible row: row 12 with row 10 first visible is
        // child 2.
        return list.getChildAt(n - list.getFirstVisiblePosition());
    }

    private static ListView list(Activity activity) {
        ListView list = activity.findViewById(R.id.sufPackagesListView);
        // A screen has either the updates list or the download files list, and the updates list is
        // tried first.
        return list != null ? list : activity.findViewById(R.id.daFilesListView);
    }
}
