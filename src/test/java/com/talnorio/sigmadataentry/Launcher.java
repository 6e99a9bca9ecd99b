/*
 * Starts whichever activity the manifest declares for MAIN/LAUNCHER, resolved through the package
 * manager instead of being named in the code. It then prints the title and a view tree of what the
 * screen shows. That makes the printout follow the manifest, and print gives a quick text view of
 * the first screen.
 */
package com.talnorio.sigmadataentry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: opens the app as Android's launcher would (the manifest's MAIN/LAUNCHER activity)
 * under Robolectric, and prints what the screen shows. Not part of the default test run:
 * mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // setPackage limits the lookup to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> start = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, main).setup().get();
        // Running the main looper lets work posted during setup finish before the screen is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getTitle() + " (" + start.getSimpleName() + ")");
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * Walks the tree depth first, skipping invisible views and everything under them. A TextView
     * prints its text, or its hint in brackets when it has no text; checkboxes and other compound
     * buttons get "[x] " or "[ ] " in front. Each level indents by two more spaces, and TextViews
     * with nothing to show are left out.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (view instanceof CompoundButton) {
                shown = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + shown;
            }
            // Empty text with no hint gives an empty string, so nothing is printed for that view.
            if (shown.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
