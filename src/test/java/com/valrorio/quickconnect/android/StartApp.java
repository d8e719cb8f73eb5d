/*
 * Prints what the started activity shows, for a manual run: its title, the organization title, the
 * index of the flipper's current panel and that panel's texts. print walks the view tree depth
 * first, so the output follows layout order.
 */
package com.valrorio.quickconnect.android;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The README's start command (not part of the test run): launches Quick1XDroid from the launcher,
 * or from the configuration link given as -Duri=..., with the permissions granted, and prints the
 * panel that it reaches with its texts.
 */
@RunWith(AppTestRunner.class)
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        // With no -Duri, or an empty one, the activity starts with a null link, as from the
        // launcher.
        String link = System.getProperty("uri", "");
        Quick1XDroid activity = launch(link.isEmpty() ? null : Uri.parse(link));
        StringBuilder out = new StringBuilder("\n== " + activity.getTitle() + " ==\n");
        print(activity.findViewById(R.id.customer_title_text), out);
        ViewFlipper panels = activity.findViewById(R.id.configview_flip);
        out.append("-- panel ").append(panels.getDisplayedChild()).append(" --\n");
        print(panels.getCurrentView(), out);
        System.out.println(out);
    }

    private static void print(View view, StringBuilder out) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // ListView is tested before ViewGroup because a ListView is also a ViewGroup, but its rows
        // come from the adapter. Each row is built by getView with nothing to reuse, and a list
        // without an adapter prints nothing.
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                print(adapter.getView(i, null, (ListView) view), out);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Clickable texts are tagged as buttons and hinted ones with their hint, so a field
            // hinted Username prints "[Username] " before its text.
            String kind = text.isClickable() ? "[button] " : text.getHint() != null ? "[" + text.getHint() + "] " : "";
            out.append(kind).append(text.getText()).append('\n');
        }
    }
}
