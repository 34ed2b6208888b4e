/*
 * Builds the app's dark look in code from a fixed ARGB palette and static helpers that either
 * style existing widgets or create new ones. Sizes go through dp() so they scale with screen
 * density. Panels, buttons and inputs share the rounded backgrounds that shape() produces.
 * Buttons, tabs, the microphone icon and switches use state-based color lists, so disabled or
 * checked widgets change color without extra code.
 */
package cz.seldavik.teslahlas;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

/** Shared palette and native widget treatments. */
final class DriveTheme {
    static final int BG = 0xFF101917, PANEL = 0xFF172221, LINE = 0xFF293835;
    static final int SECONDARY = 0xFF20322D, MINT = 0xFF9AF4D3, TEXT = 0xFFEDF5F2;
    static final int MUTED = 0xFF96A7A5;
    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel: at density
     * 2.75, 14 dp gives 38.5, which rounds to 39 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
    static GradientDrawable shape(Context context, int fill, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        // A fill of 0 is fully transparent, so such shapes get no outline; tab() relies on this
        // for inactive tabs.
        if (fill != 0) drawable.setStroke(dp(context, 1), LINE);
        return drawable;
    }
    static void font(TextView view, boolean bold) {
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    }
    static TextView brand(Context context) {
        TextView view = new TextView(context);
        view.setText("SELDAVIK DRIVE");
        view.setTextSize(12);
        view.setTextColor(TEXT);
        font(view, true);
        view.setLetterSpacing(0.10f);
        return view;
    }
    static void button(Button view, boolean primary) {
        Context context = view.getContext();
        font(view, false);
        view.setAllCaps(false);
        view.setTextSize(14);
        // The disabled state is listed first because a ColorStateList takes the first matching
        // entry, and the empty set matches every state.
        view.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{MUTED, primary ? BG : TEXT}));
        // TextView's min height and View's minimum height are separate limits, so both are set to
        // keep a 48 dp touch target.
        view.setMinHeight(dp(context, 48));
        view.setMinimumHeight(dp(context, 48));
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        view.setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8));
        StateListDrawable states = new StateListDrawable();
        // Uses the same first-match order as the text colors: disabled buttons get the panel fill,
        // and all others get the mint or secondary fill.
        states.addState(new int[]{-android.R.attr.state_enabled}, shape(context, PANEL, 14));
        states.addState(new int[0], shape(context, primary ? MINT : SECONDARY, 14));
        // Clearing the tint stops a theme background tint from recoloring the state drawable.
        view.setBackgroundTintList(null);
        view.setBackground(states);
    }
    static LinearLayout plain(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    static void panel(LinearLayout layout) {
        Context context = layout.getContext();
        layout.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
        layout.setBackground(shape(context, PANEL, 14));
    }
    static LinearLayout metric(Context context, String label, String value) {
        LinearLayout panel = plain(context);
        panel(panel);
        TextView name = new TextView(context);
        name.setText(label);
        name.setTextSize(11);
        name.setTextColor(MUTED);
        font(name, false);
        panel.addView(name);
        TextView amount = new TextView(context);
        amount.setText(value);
        amount.setTextSize(24);
        amount.setTextColor(TEXT);
        font(amount, true);
        // Text after the first space is shrunk as a unit. For "82 km" the span covers " km" at 58%
        // size. A value with no space, or one starting with a space, stays full size.
        int unit = value.indexOf(' ');
        if (unit > 0) {
            SpannableString styled = new SpannableString(value);
            styled.setSpan(new RelativeSizeSpan(0.58f), unit, value.length(), 0);
            amount.setText(styled);
        }
        panel.addView(amount);
        return panel;
    }
    static void photo(ImageView view) {
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackground(shape(view.getContext(), PANEL, 16));
        view.setClipToOutline(true);
    }
    static void microphone(Button view) {
        Context context = view.getContext();
        view.setMinHeight(dp(context, 60));
        view.setMinimumHeight(dp(context, 60));
        // mutate() gives this icon its own state, so tinting it does not change the shared system
        // drawable.
        Drawable icon = context.getDrawable(android.R.drawable.ic_btn_speak_now).mutate();
        icon.setTintList(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{MUTED, BG}));
        // Bounds must be set because setCompoundDrawables draws the icon at exactly the bounds it
        // is given.
        icon.setBounds(0, 0, dp(context, 24), dp(context, 28));
        view.setCompoundDrawables(icon, null, null, null);
        view.setCompoundDrawablePadding(dp(context, 10));
    }
    static Button tab(Context context, String label, int icon, boolean active, Runnable action) {
        Button button = new Button(context);
        button(button, false);
        button.setText(label);
        button.setTextSize(11);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(active ? MINT : MUTED);
        // Replaces the state background from button(), so tabs use a single shape for every state.
        button.setBackground(shape(context, active ? SECONDARY : 0, 14));
        int[] icons = {android.R.drawable.ic_menu_view, android.R.drawable.ic_menu_sort_by_size,
                android.R.drawable.ic_menu_recent_history, android.R.drawable.ic_menu_compass,
                android.R.drawable.ic_menu_share, android.R.drawable.ic_menu_preferences};
        // The index is clamped to 0–5, so -1 shows the first icon and 9 shows the last.
        Drawable drawable = context.getDrawable(icons[Math.max(0, Math.min(5, icon))]).mutate();
        drawable.setTint(active ? MINT : MUTED);
        drawable.setBounds(0, 0, dp(context, 20), dp(context, 20));
        button.setCompoundDrawables(null, drawable, null, null);
        button.setCompoundDrawablePadding(dp(context, 3));
        button.setSelected(active);
        // Ignores the clicked view and just runs the given action.
        button.setOnClickListener(view -> action.run());
        return button;
    }
    static void input(TextView view) {
        Context context = view.getContext();
        font(view, false);
        view.setTextSize(14);
        view.setTextColor(TEXT);
        view.setHintTextColor(MUTED);
        view.setMinHeight(dp(context, 48));
        view.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        view.setBackgroundTintList(null);
        view.setBackground(shape(context, BG, 14));
    }
    static void picker(Spinner view) {
        // Only the tint and minimum height change; the Spinner keeps its own background drawable.
        view.setBackgroundTintList(ColorStateList.valueOf(MUTED));
        view.setMinimumHeight(dp(view.getContext(), 48));
    }
    static void switchTint(Switch view) {
        // The checked state comes first so it wins; unchecked switches fall through to the empty
        // set.
        int[][] states = {new int[]{android.R.attr.state_checked}, new int[0]};
        view.setThumbTintList(new ColorStateList(states, new int[]{MINT, MUTED}));
        view.setTrackTintList(new ColorStateList(states, new int[]{SECONDARY, LINE}));
        font(view, false);
    }
    private DriveTheme() { /* utility */ }
}
