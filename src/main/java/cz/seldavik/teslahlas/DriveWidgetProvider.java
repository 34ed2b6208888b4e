/*
 * Draws each home-screen widget from a stored snapshot of battery level, range and sample time,
 * and attaches two tap actions that open OwnerActivity. onUpdate, option changes and repaint() all
 * lead into render(). render() shows the snapshot only when its stored owner and vehicle match the
 * current ones; otherwise it prompts the user to sign in or load a car. instance() lets callers
 * check whether a widget id still belongs to this provider.
 */
package cz.seldavik.teslahlas;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Date;

/** Renders the owner-scoped snapshot and routes taps to OwnerActivity. */
public final class DriveWidgetProvider extends AppWidgetProvider {
    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) render(context, manager, id);
    }
    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
            int id, Bundle options) { render(context, manager, id); }
    static void repaint(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : manager.getAppWidgetIds(new ComponentName(context, DriveWidgetProvider.class)))
            render(context, manager, id);
    }
    static boolean instance(Context context, int id) {
        for (int current : AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, DriveWidgetProvider.class))) if (current == id) return true;
        return false;
    }
    /**
     * The data URI differs per widget and per action, and the request code is the widget id, so
     * each widget's two buttons get distinct PendingIntents. FLAG_UPDATE_CURRENT refreshes the
     * owner and vehicle extras on intents that already exist.
     */
    private static PendingIntent click(Context context, int widget, String action, String owner, String vehicle) {
        Intent intent = new Intent(context, OwnerActivity.class).setAction(action)
                .setData(Uri.parse("seldavik-widget://" + widget + "/"
                        + (WidgetSnapshotPolicy.PREP.equals(action) ? "prep" : "open")))
                .putExtra("widget_owner", owner).putExtra("widget_vehicle", vehicle)
                .putExtra("widget_id", widget)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, widget, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    private static void render(Context context, AppWidgetManager manager, int widget) {
        // All snapshot fields are read while holding the Store.class monitor, so a writer that
        // takes the same lock cannot change them partway through a render.
        synchronized (Store.class) {
            SharedPreferences prefs = WidgetSnapshotStore.prefs(context);
            String owner = WidgetSnapshotStore.owner(context), vehicle = WidgetSnapshotStore.vehicle(context);
            // When the snapshot belongs to a different owner or vehicle, none of its fields are
            // shown.
            boolean matching = WidgetSnapshotStore.matches(context, prefs.getString("owner", ""),
                    prefs.getString("vehicle", ""));
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.drive_widget);
            String name = matching ? prefs.getString("name", "") : "";
            views.setTextViewText(R.id.widget_name, matching
                    ? (name.isEmpty() ? "Načtené auto" : name)
                    : owner.isEmpty() ? "Přihlaste se" : "Načtěte auto");
            int soc = matching ? WidgetSnapshotPolicy.soc(prefs.getInt("soc", -1)) : -1;
            double range;
            // A missing range reads as the empty default string, whose parse throws and falls back
            // to NaN, which is shown as a dash.
            try {
                range = matching
                        ? WidgetSnapshotPolicy.range(Double.valueOf(prefs.getString("range", ""))) : Double.NaN;
            } catch (Exception ignored) { range = Double.NaN; }
            views.setTextViewText(R.id.widget_metrics, (soc < 0 ? "—" : soc + " %") + " · "
                    + (Double.isFinite(range) ? Math.round(range) + " km" : "—"));
            // A result of zero means there is no usable time, so the unknown-sample text is shown.
            long sample = matching ? WidgetSnapshotPolicy.timestamp(prefs.getLong("sample", 0),
                    System.currentTimeMillis()) : 0;
            // Either label marks the data as not current: stale samples show "older" and fresher
            // ones "not live", because the widget only ever shows a stored sample.
            views.setTextViewText(R.id.widget_sample, sample > 0
                    ? "Poslední vzorek: " + DateFormat.getDateTimeInstance(DateFormat.SHORT,
                            DateFormat.SHORT).format(new Date(sample))
                            + (WidgetSnapshotPolicy.stale(sample, System.currentTimeMillis()) ? " · starší" : " · není živý")
                    : "Čas vzorku neznámý · není živý");
            views.setOnClickPendingIntent(R.id.widget_prep,
                    click(context, widget, WidgetSnapshotPolicy.PREP, owner, vehicle));
            views.setOnClickPendingIntent(R.id.widget_open,
                    click(context, widget, WidgetSnapshotPolicy.OPEN, owner, vehicle));
            manager.updateAppWidget(widget, views);
        }
    }
}
