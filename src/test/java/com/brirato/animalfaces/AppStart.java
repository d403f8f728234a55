/*
 * Starts the app under Robolectric and prints its first screen as an indented tree, one line per
 * visible view. start runs ActivityHome through its full setup and prints the application and
 * activity class names. It then hands the window's decor view to print, which recurses into each
 * child two spaces deeper.
 */
package com.brirato.animalfaces;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (README: "Start the app"): AnimalFacesApp from the manifest,
 * then the launcher activity, and a print of each visible view on its screen. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("screen: " + home.getClass().getName());
        print(home.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped with its whole subtree, since children are reached
        // only through the recursion below.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // NO_ID is checked first because getResourceEntryName needs a real resource id; views
        // without one get no suffix.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        // A TextView's text wins over a content description, and a view with neither prints only
        // its class and id.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view.getContentDescription() != null ? " [" + view.getContentDescription() + "]" : "";
        System.out.println(indent + view.getClass().getName() + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
