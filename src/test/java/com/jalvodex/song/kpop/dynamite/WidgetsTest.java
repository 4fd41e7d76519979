/*
 * Robolectric tests for two widgets: ColumnGridLayoutManager, whose span count is checked against
 * a stored preference switch and the grid's width, and CustomCheckboxPreference, whose bound title
 * must wrap while clicks still toggle its checked state. The grid helper puts a 20-item
 * RecyclerView in a fixed-size frame and makes it the activity's content. Each grid test writes
 * the preference first, then sets a layout manager and calls idle() so layout can run before the
 * span count is read.
 */
package com.jalvodex.song.kpop.dynamite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends HostTest {

    /**
     * The width is in pixels and the height is fixed at 400. The adapter gives 20 TextViews
     * labelled by position, so the first layout has items to place as children.
     */
    static RecyclerView grid(Activity activity, int width) {
        RecyclerView view = new RecyclerView(activity);
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("item " + position);
            }

            @Override
            public int getItemCount() {
                return 20;
            }
        });
        FrameLayout screen = new FrameLayout(activity);
        screen.addView(view, new FrameLayout.LayoutParams(width, 400));
        activity.setContentView(screen);
        return view;
    }

    /**
     * commit() writes synchronously, so the value is stored before the test goes on to build the
     * activity.
     */
    static void setAdaptiveColumns(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(DisplayUtils.KEY_ADAPTIVE_COLUMNS, enabled).commit();
    }

    @Test
    public void adaptiveColumnsFollowTheWidthAfterTheFirstLayout() {
        setAdaptiveColumns(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The grid is three display widths wide, and the test expects the 2 requested columns to
        // become 6 once layout runs.
        RecyclerView view = grid(activity, 3 * DisplayUtils.getDisplayWidth(activity));
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);

        view.setLayoutManager(manager);
        // Before any layout pass the count is still the constructor's 2.
        assertEquals(2, manager.getSpanCount());
        idle();

        assertEquals(6, manager.getSpanCount());
        assertTrue(view.getChildCount() > 0);

        // Detached and attached again, as on going back to the screen, it keeps its count.
        ViewGroup screen = (ViewGroup) view.getParent();
        // Removing the view and adding it back with its own params re-attaches it. The count must
        // then stay at 6, neither falling back to 2 nor growing again.
        screen.removeView(view);
        screen.addView(view, view.getLayoutParams());
        idle();
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    public void withoutAdaptiveColumnsTheSpanCountStays() {
        setAdaptiveColumns(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = grid(activity, 3 * DisplayUtils.getDisplayWidth(activity));
        // Here idle() runs both before and after the manager is set, so every layout pass has run.
        // With the switch off, the count must still be the requested 2.
        idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);

        view.setLayoutManager(manager);
        idle();

        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void checkboxPreferenceWrapsItsTitleAndStillChecks() {
        android.view.ContextThemeWrapper context = new android.view.ContextThemeWrapper(app(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        // This preference is built from an attribute set that carries a title, so the loop covers
        // this constructor as well as the context-only one.
        CustomCheckboxPreference inflated = new CustomCheckboxPreference(context,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.title, "A title long enough to wrap").build());
        for (CustomCheckboxPreference preference : new CustomCheckboxPreference[] {new CustomCheckboxPreference(context), inflated}) {
            // This inflates the stock preference row and puts the preference's own widget layout
            // into widget_frame, so the holder has both a title and a checkbox.
            View view = LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference, null);
            LayoutInflater.from(context).inflate(preference.getWidgetLayoutResource(),
                    (ViewGroup) view.findViewById(android.R.id.widget_frame));
            PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(view);
            TextView title = (TextView) view.findViewById(android.R.id.title);
            // The stock title starts out single-line, and binding must switch that off.
            assertTrue(title.isSingleLine());

            preference.onBindViewHolder(holder);
            assertFalse(title.isSingleLine());

            // The first click checks the preference, and binding again pushes that state to the
            // CheckBox view. The second click must uncheck the preference itself.
            preference.performClick();
            preference.onBindViewHolder(holder);
            assertTrue(((CheckBox) view.findViewById(android.R.id.checkbox)).isChecked());
            preference.performClick();
            assertFalse(preference.isChecked());
        }
        // This confirms the title given in the attribute set was kept by the constructor.
        assertEquals("A title long enough to wrap", inflated.getTitle());
    }
}
