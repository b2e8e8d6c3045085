/*
 * Covers two views. ColumnGridLayoutManager's column count is checked before layout, after layout,
 * and after the RecyclerView is detached and attached again. CustomCheckboxPreference's title is
 * checked to wrap. Both tests build activities with Robolectric and idle the main looper so layout
 * and fragment work run before the checks.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * A preferences screen with one CustomCheckboxPreference and a long title, so that title's
     * TextView can be read after the list is laid out.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getPreferenceManager().getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getPreferenceManager().getContext());
            preference.setTitle("Keep playing the crickets when the screen turns off");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void columnCountFollowsTheWidthAgainstTheReferenceWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        // The width is 5/3 of the reference width, so the asked 3 columns scaled by width over
        // reference give 5; with a reference of 600 px, say, the width is 1000 px and 3 * 1000 /
        // 600 = 5.
        int width = ScreenUtils.getReferenceWidth(activity) * 5 / 3;
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        ColumnGridLayoutManager layoutManager = (ColumnGridLayoutManager) recyclerView.getLayoutManager();

        // Not laid out yet: the asked count stays
        assertEquals(3, layoutManager.getSpanCount());
        // Idling runs the layout pass, after which the width is known and the count follows it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, recyclerView.getWidth());
        assertEquals(5, layoutManager.getSpanCount());

        // Attached again, it starts over from the asked count
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        // Attached again at the same width, so after the next layout the count is again 5.
        parent.addView(recyclerView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, layoutManager.getSpanCount());
    }

    @Test
    public void checkboxTitleWrapsOverSeveralLines() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() creates the activity, as AppCompat and the preference
        // fragment read it when their views are made.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        SettingsFragment fragment = new SettingsFragment();
        // commitNow adds the fragment at once; idling then lets the preference list lay out its
        // row.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // The list's first child is the only preference row.
        TextView title = (TextView) fragment.getListView().getChildAt(0).findViewById(android.R.id.title);
        assertEquals("Keep playing the crickets when the screen turns off", title.getText().toString());
        assertFalse(title.isSingleLine());
    }
}
