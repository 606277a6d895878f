/*
 * Command-line harness that launches one screen of the app under Robolectric next to a local
 * server and replays a scripted list of user actions on it. Screen and steps come from the system
 * properties "screen" and "steps". Each step goes through perform to a ScreenDriver, and the
 * screen's description is printed before the first step and after every step. Activities the app
 * starts along the way are printed too. The server is started before the screen and stopped last,
 * so the screen can reach it for the whole session.
 */
package com.solmetix.laguminang.terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInServer;

/**
 * Starts the app under Robolectric, with the stand-in server beside it, and works its screen as a
 * user would, printing what the screen shows after each step. Not one of the tests: run it with
 *
 * <pre>mvn -q test -Dtest=AppRunner [-Dscreen=Audio596549] [-Dsteps="tap 0; wait 5000; pause"]</pre>
 *
 * The screen is the launcher's unless named. Steps, separated by ";": tap N (a row), play, pause,
 * prev, next, shuffle, repeat (the controls), seek MS, menu NAME (an options item by its id name,
 * such as shuffle_mode_on), context N (lists row N's menu), pick N GROUP (chooses the entry of
 * row N's menu with that group), answer ok|cancel (the dialog on top), grant (the settings and
 * storage permissions, then back to the screen), wait MS, restart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    /**
     * The server runs inside try/finally, so it is stopped even when a step throws.
     */
    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            ScreenDriver screen = new ScreenDriver().launch(screenClass());
            System.out.println(screen.describe());
            // An unset "steps" property gives one empty string, which the isEmpty check skips, so
            // only the starting screen is printed.
            for (String step : System.getProperty("steps", "").split(";")) {
                step = step.trim();
                if (!step.isEmpty()) {
                    System.out.println("> " + step);
                    // Words are split on any run of whitespace, so "wait   5000" gives the two
                    // words "wait" and "5000".
                    perform(screen, step.split("\\s+"));
                    System.out.println(screen.describe());
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Returns the screen named by "screen", or the app's first launcher activity when that
     * property is empty or missing.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass() throws ClassNotFoundException {
        String name = System.getProperty("screen");
        if (name == null || name.isEmpty()) {
            // The first launcher screen in the manifest's order.
            name = null;
            android.content.pm.PackageManager packages = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage("com.solmetix.laguminang.terbaru");
            // queryIntentActivities is not trusted for order; it only supplies the set of launcher
            // names, and the loop below walks the declared activities in order.
            List<String> launchers = new java.util.ArrayList<>();
            for (ResolveInfo screen : packages.queryIntentActivities(launcher, 0)) {
                launchers.add(screen.activityInfo.name);
            }
            try {
                for (android.content.pm.ActivityInfo screen : packages.getPackageInfo("com.solmetix.laguminang.terbaru",
                        android.content.pm.PackageManager.GET_ACTIVITIES).activities) {
                    // The name == null check keeps the first match, so later launcher activities
                    // never replace it.
                    if (name == null && launchers.contains(screen.name)) {
                        name = screen.name;
                    }
                }
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // A bare simple name such as "Audio596549" gets the ScreenDriver.P prefix; a name that
        // contains a dot is used as it is.
        return (Class<? extends Activity>) Class.forName(name.contains(".") ? name : ScreenDriver.P + name);
    }

    /**
     * Dispatches one step on its first word, with its arguments in the words after it, then
     * reports any activities the step started.
     */
    private static void perform(ScreenDriver screen, String[] step) {
        switch (step[0]) {
            case "tap":
                screen.tap(Integer.parseInt(step[1]));
                break;
            case "play":
            case "pause":
            case "prev":
            case "next":
                // These four step words are also the id names of the matching controls.
                screen.press(id(step[0]));
                break;
            case "shuffle":
            case "repeat":
                // The shuffle and repeat controls have ids with an "indicator_" prefix, for
                // example indicator_shuffle.
                screen.press(id("indicator_" + step[0]));
                break;
            case "seek":
                screen.seek(Integer.parseInt(step[1]));
                break;
            case "menu":
                screen.menu(id(step[1]));
                break;
            case "context":
                // Lists each entry of row N's context menu with its group id, which is the number
                // a later "pick N GROUP" step uses.
                for (MenuItem item : screen.contextMenu(Integer.parseInt(step[1]))) {
                    System.out.println("  group " + item.getGroupId() + ": " + item.getTitle());
                }
                break;
            case "pick":
                if (!screen.pick(Integer.parseInt(step[1]), Integer.parseInt(step[2]))) {
                    System.out.println("  (no such entry)");
                }
                break;
            case "answer":
                // "ok" maps to -1 and anything else to -2, the values DialogInterface uses for its
                // positive and negative buttons.
                screen.answer("ok".equals(step[1]) ? -1 : -2);
                break;
            case "grant":
                screen.grant();
                break;
            case "wait":
                screen.pass(Integer.parseInt(step[1]));
                break;
            case "restart":
                screen.restart();
                break;
            default:
                // An unknown word is reported and skipped, and the started-activity check below
                // still runs.
                System.out.println("  (unknown step)");
        }
        Intent started;
        // getNextStartedActivity removes each intent as it returns it, so every started activity
        // is printed once, under the step that caused it.
        while ((started = shadowOf(screen.host.app).getNextStartedActivity()) != null) {
            System.out.println("  started: " + started.getAction()
                    + (started.hasExtra(Intent.EXTRA_TEXT) ? " \"" + started.getStringExtra(Intent.EXTRA_TEXT) + "\"" : ""));
        }
    }

    /**
     * Looks an id up by name in the app's package; Resources.getIdentifier returns 0 when no such
     * id exists.
     */
    private static int id(String name) {
        return screenResources().getIdentifier(name, "id", "com.solmetix.laguminang.terbaru");
    }

    private static android.content.res.Resources screenResources() {
        return org.robolectric.RuntimeEnvironment.getApplication().getResources();
    }
}
