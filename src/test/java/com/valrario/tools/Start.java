/*
 * Robolectric test that launches the app the way the launcher does. It gets the launch intent from
 * the package manager and builds that activity through setup. It then prints the app name, the
 * activity class and the text of each visible button under the content view. It asserts nothing,
 * so it fails only if the launch throws.
 */
package com.valrario.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: what Android does when the launcher icon is tapped. The application is created, the
 * launcher intent's activity starts, and the home screen's actions are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Loads the class named by the launch intent's component; asSubclass fails if that class
        // is not an Activity.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(main, launcher).setup().get();
        System.out.println(app.getString(R.string.app_name) + " (" + main.getSimpleName() + ")");
        print(home.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // isShown needs the button and all its ancestors to be visible, so hidden buttons are not
        // printed.
        if (view instanceof Button && view.isShown()) {
            System.out.println("  [" + ((Button) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
