/*
 * Runs the app as a device would and records what it shows, playing the system's part of starting,
 * finishing and restarting activities. start sets up Device, launches MainActivity and then, for
 * each tap, calls tap, settle and shoot in that order. Device.sActivities serves as the back
 * stack: launch pushes onto it, settle pops the activities that finish, and top reads its head.
 * windows reads the window manager's list of root views, so a popup or dialog opened last counts
 * as the topmost window for find, tap and shoot.
 */
package ru.dalterel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.dalterel.activity.MainActivity;

/**
 * Starts the app as a device would, under Robolectric: launches MainActivity, performs the taps
 * given in -Dtaps= (comma-separated: an id name clicks that view in the topmost window, name:N
 * clicks row N of that list or grid, long:name long-presses, swipe:left or swipe:right flings
 * across the topmost window, push:TYPE:ID[:MESSAGE] delivers a GCM push, back presses back), and
 * writes a PNG of the topmost window after each to target/screens/. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h720dp")
public class Launcher {

    @After
    public void close() {
        // Destroys whatever is still open and waits for the app's threads, so nothing runs on
        // after the launcher ends.
        Device.close();
    }

    @Test
    public void start() throws Exception {
        Device.setUp();
        File screens = new File("target/screens");
        screens.mkdirs();
        // An explicit intent, because launch loads the activity class from the intent's component.
        launch(new Intent(Intent.ACTION_MAIN).setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class));
        // Lets the first screen load before it is shot.
        settle();
        shoot(new File(screens, "00-start.png"));
        String taps = System.getProperty("taps", "");
        int step = 1;
        // Blank entries are skipped, so "a,,b" performs two taps.
        for (String tap : taps.split(",")) {
            if (tap.trim().isEmpty()) continue;
            tap(tap.trim());
            settle();
            // The step gets two digits and each run of other characters becomes "_": step 3 with
            // "lvNews:2" writes 03-lvNews_2.png.
            String name = String.format("%02d-%s.png", step++, tap.trim().replaceAll("[^A-Za-z0-9_]+", "_"));
            shoot(new File(screens, name));
            System.out.println("screen " + name);
        }
    }

    private Activity top() {
        // Expects at least one activity on the stack.
        return Device.sActivities.peek().get();
    }

    private void launch(Intent intent) {
        if (!Device.sActivities.isEmpty()) {
            // The activity being covered is paused and stopped first, as on a device.
            Device.sActivities.peek().pause().stop();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) loadClass(intent.getComponent().getClassName());
        Device.launch(cls, intent);
    }

    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app work, then plays the system's part: activities started or finished. */
    private void settle() {
        // At most five rounds of 1.5 s each, so up to five activities started or finished one
        // after another are followed per tap.
        for (int round = 0; round < 5; round++) {
            Device.pump(1500);
            Activity top = top();
            // Read before the finish is handled, because a finishing activity may have started the
            // next one.
            Intent next = shadowOf(top).getNextStartedActivity();
            if (top.isFinishing()) {
                Device.sActivities.pop().pause().stop().destroy();
                // When the top finished without starting another, the one below comes back by
                // restart and resume, as after a back press.
                if (next == null && !Device.sActivities.isEmpty()) {
                    Device.sActivities.peek().restart().resume();
                }
            }
            // An empty stack with nothing started means the app has closed; returning here keeps
            // top from running on an empty stack.
            if (Device.sActivities.isEmpty() && next == null) {
                System.out.println("the app has closed");
                return;
            }
            if (next == null) return;
            // Only activities of the app's own package are launched; a chooser or another app's
            // intent is just printed with its extras.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(top.getPackageName())) {
                launch(next);
            } else {
                System.out.println("started outside the app: " + next + " " + next.getExtras());
            }
        }
    }

    private void tap(String tap) {
        View root = topWindow();
        if (tap.equals("back")) {
            // On the activity's own window, back goes to onBackPressed; a popup or dialog on top
            // gets the key down and up instead, so it closes itself.
            if (root == top().getWindow().getDecorView()) {
                top().onBackPressed();
            } else {
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            return;
        }
        if (tap.startsWith("swipe:")) {
            // Any swipe other than swipe:left goes right.
            swipe(root, tap.equals("swipe:left") ? -1 : 1);
            return;
        }
        if (tap.startsWith("push:")) {
            // Split into at most four parts, so the message may hold colons: push[1] is the type
            // and push[2] the id, with a fixed message when none is given.
            String[] push = tap.split(":", 4);
            Device.push(push[2], push[1], push.length > 3 ? push[3] : "Срочно");
            return;
        }
        boolean longPress = tap.startsWith("long:");
        String[] parts = (longPress ? tap.substring(5) : tap).split(":");
        View view = find(parts[0]);
        if (parts.length > 1) {
            // setSelection brings the row into view and the 200 ms pump lays it out; the child
            // index is the position less the first visible one, e.g. position 12 with first
            // visible 10 is child 2.
            int position = Integer.parseInt(parts[1]);
            if (view instanceof ListView) {
                ListView list = (ListView) view;
                list.setSelection(position);
                Device.pump(200);
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            } else {
                ((android.view.ViewGroup) view).getChildAt(position).performClick();
            }
        } else if (longPress) {
            view.performLongClick();
        } else {
            view.performClick();
        }
    }

    /** A quick horizontal fling across the middle of the window, to the left (-1) or right (1). */
    private static void swipe(View root, int direction) {
        // All events share one down time, and each comes 10 ms after the one before.
        long start = SystemClock.uptimeMillis();
        // Five points a step apart span half the width: with a width of 720, step is 90 and a left
        // swipe moves x through 540, 450, 360, 270 and 180.
        float step = root.getWidth() / 8f;
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(start, start + i * 10, action,
                    root.getWidth() / 2f + (i - 2) * direction * step, root.getHeight() / 2f, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The view with that id name, looked for from the topmost window down, shown ones first. */
    private View find(String name) {
        // Ids are looked up by name in the app's package first; 0 means no such name there.
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        if (id == 0) {
            // A dialog's own buttons: button1 is OK.
            id = top().getResources().getIdentifier(name, "id", "android");
        }
        List<View> windows = windows();
        View hidden = null;
        // Windows are searched from the last added, the topmost, down; with id 0 the loop does not
        // run and the exception below is thrown.
        for (int i = windows.size() - 1; i >= 0 && id != 0; i--) {
            List<View> found = new ArrayList<>();
            collect(windows.get(i), id, found);
            for (View view : found) {
                // The first shown match wins; otherwise the first hidden one found is kept as a
                // fallback.
                if (view.isShown()) return view;
                if (hidden == null) hidden = view;
            }
        }
        // A closed drawer's items, say.
        if (hidden != null) return hidden;
        throw new IllegalArgumentException("no view " + name + " on the screen");
    }

    private static void collect(View view, int id, List<View> found) {
        // Depth first, a parent before its children, so matches come in layout order.
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private View topWindow() {
        List<View> windows = windows();
        // The last view in the list is the window added most recently.
        return windows.get(windows.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            // The window manager's mViews field is not public, so it is read by reflection.
            Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
            views.setAccessible(true);
            return (List<View>) views.get(WindowManagerGlobal.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric ends a view animation without the parent dropping the view it removed during it
     * (a replaced fragment's, say); the next frame on a device would no longer draw it.
     */
    private static void dropEndedViews(View view) {
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dropEndedViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void shoot(File file) throws IOException {
        // Once the app has closed there is nothing left to draw.
        if (Device.sActivities.isEmpty()) return;
        View root = topWindow();
        dropEndedViews(root);
        // A checkbox's state change animates its box; the screen shows where it ends.
        root.jumpDrawablesToCurrentState();
        // At least 1 by 1, because a bitmap can't be made with a zero size, e.g. before a window
        // is laid out.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Parts that the views leave transparent show as white.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
