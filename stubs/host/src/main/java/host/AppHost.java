/*
 * Stand-in for the Android device's launcher: Robolectric is the host. Starts the activity that
 * the first argument names, after an optional setup (a Runnable named by the second argument,
 * run inside the host: attaching devices, starting a server), and prints what its first screen
 * shows.
 */
package host;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        String setup = System.getProperty("host.setup", "");
        if (!setup.isEmpty()) {
            Constructor<?> c = Class.forName(setup).getDeclaredConstructor();
            c.setAccessible(true);
            ((Runnable) c.newInstance()).run();
        }
        Class<? extends Activity> activity = Class.forName(System.getProperty("host.activity")).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(activity).setup().get();
        // lets the start's background work (a server round trip) report back for two seconds
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
        StringBuilder out = new StringBuilder("Screen of " + activity.getName() + ", title \"" + a.getTitle() + "\":\n");
        print(a.findViewById(android.R.id.content), "  ", out);
        System.out.print(out);
    }

    /** One line a shown view: its type, id and text; groups indent their children. */
    private static void print(View v, String indent, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                out.append(" #").append(v.getId());
            }
        }
        if (v instanceof TextView) {
            out.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof CompoundButton && ((CompoundButton) v).isChecked()) {
            out.append(" [checked]");
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ", out);
            }
        }
    }

    public static void main(String[] args) {
        System.setProperty("host.activity", args[0]);
        System.setProperty("host.setup", args.length > 1 ? args[1] : "");
        Result r = new JUnitCore().run(AppHost.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
