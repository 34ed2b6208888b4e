package cz.seldavik.teslahlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 17: the home-screen widget's snapshot and its OPEN and PREP taps. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    ShadowAppWidgetManager widgets;
    int widget;

    @Before public void placed() throws Exception {
        Stub.start();
        widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        widget = widgets.createWidget(DriveWidgetProvider.class, R.layout.drive_widget);
    }

    String shown(int id) {
        View view = widgets.getViewFor(widget);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The intent that a tap on the widget's button starts. */
    Intent tap(int button) {
        widgets.getViewFor(widget).findViewById(button).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test public void theSnapshotFollowsTheLoadedCarAndSigningOut() throws Exception {
        assertEquals("Přihlaste se", shown(R.id.widget_name));
        ActivityController<Activity> owner = App.jana();
        assertEquals("Modrá trojka", shown(R.id.widget_name));
        assertEquals("76 % · 352 km", shown(R.id.widget_metrics));
        assertTrue(shown(R.id.widget_sample), shown(R.id.widget_sample).startsWith("Poslední vzorek: "));
        App.logOut(owner.get());
        assertEquals("Přihlaste se", shown(R.id.widget_name));
    }

    @Test public void openShowsTheOverviewAndPrepAsksBeforeSending() throws Exception {
        ActivityController<Activity> owner = App.controls();
        owner.newIntent(tap(R.id.widget_open));
        App.settled(owner.get());
        assertNull(App.dialog());
        App.shows(owner.get(), "76 %");

        owner.newIntent(tap(R.id.widget_prep));
        App.shows(owner.get(), "Maximální příprava auta\nModrá trojka");
        App.tap(owner.get(), "Potvrdit");
        App.shows(owner.get(), "Tesla potvrdila zapnutí maximální přípravy auta");
    }

    @Test public void aTapForAnotherWidgetOrVehicleIsRefused() throws Exception {
        ActivityController<Activity> owner = App.controls();
        Intent prep = tap(R.id.widget_prep);
        owner.newIntent(new Intent(prep).putExtra("widget_id", widget + 100));
        App.shows(owner.get(), "Widget nelze použít");
        assertTrue(App.text(owner.get()).contains("Neplatný odkaz widgetu nebo neznámé vozidlo."));
        App.tap(owner.get(), "Zavřít upozornění");

        owner.newIntent(new Intent(prep).putExtra("widget_vehicle", "1002"));
        App.shows(owner.get(), "Widget nelze použít");
        App.settled(owner.get());
        assertNull(App.dialog());
    }
}
