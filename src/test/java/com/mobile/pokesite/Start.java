package com.mobile.pokesite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.mobile.pokesite.backend.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start here: its host, Robolectric, launches the launcher activity MainActivity against
 * the backend stand-in on 127.0.0.1 and prints what the screen shows. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        BackendStub backend = new BackendStub();
        backend.pointGlobalApiHere();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This runs the work posted to the main looper, so the tabs and any dialog exist before
        // printing.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabMap);
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println((tabs.getTabAt(i).isSelected() ? "[tab] " : " tab  ") + tabs.getTabAt(i).getText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is null when no alert dialog has been shown, and one already dismissed
        // is skipped.
        if (dialog != null && dialog.isShowing())
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage());
        backend.stop();
    }
}
