/*
 * Drives one activity at a time under Robolectric. A ServiceHost holds the real service instances,
 * and settle runs their started work in turns with idling the main looper, so results from other
 * threads reach the screen. The constructor installs the media shadows and a provider under the
 * "media" authority, marks storage mounted, denies write-settings and routes binds to the host's
 * services, so launch comes after it. Each action ends in settle; text, row, trackInfo, sound and
 * describe read back what is shown.
 */
package com.solmetix.laguminang.terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.MediaStoreStandIn;

/**
 * Runs a screen of the app under Robolectric as a user would use it: taps, buttons, menus, a row's
 * context menu, dialogs and the passing of time; the services it starts or binds run for real
 * through a ServiceHost. It also tells what the screen shows.
 */
class ScreenDriver {
    static final String P = "com.solmetix.laguminang.terbaru.";
    /**
     * Kept across restart and rotate, so the services keep their state while screens are rebuilt.
     */
    final ServiceHost host = new ServiceHost();
    ActivityController<? extends Activity> controller;
    Activity activity;
    /**
     * The permission request grant last answered, so the same request is not answered twice.
     */
    private Object answered;
    /**
     * Indexed by dialog id, and only 2 and 3 are used; each slot holds the dialog last seen for
     * that id, so a replaced one can still be closed.
     */
    private final Dialog[] managed = new Dialog[4];

    ScreenDriver() {
        // Every media source reports 180000 ms, three minutes.
        HostMedia.install(180000);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Write-settings starts out denied, so a screen that needs it has to ask; grant allows it.
        shadowOf((android.app.AppOpsManager) host.app.getSystemService(android.content.Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
                        android.app.AppOpsManager.MODE_ERRORED);
        // Each action the screens bind with is routed to the host's instance, so a bind reaches
        // the same service that runs their started commands.
        bindable(new Intent(P + "audio.action.START", null, host.app, AudioService.class), AudioService.class);
        bindable(new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class), AudioService.class);
        bindable(new Intent(P + "AudioCache.action.START", null, host.app, AudioCacheService.class), AudioCacheService.class);
    }

    /** A bindService with this intent reaches the host's instance of the service. */
    private void bindable(Intent intent, Class<? extends android.app.Service> service) {
        // onBind is called once, here, and its binder is handed to every later bind with this
        // intent.
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(host.app, service), host.get(service).onBind(intent));
    }

    ScreenDriver launch(Class<? extends Activity> screen) {
        // setup runs the screen through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        settle();
        return this;
    }

    /** Leaves the screen and comes back to a new one, as after the app was closed. */
    ScreenDriver restart() {
        Class<? extends Activity> screen = activity.getClass();
        // The old screen is taken fully down and its work settled before the new one is built, as
        // in a fresh launch.
        controller.pause().stop().destroy();
        settle();
        return launch(screen);
    }

    /**
     * Turns the device: the screen is made anew from what it saved. Robolectric leaves the managed
     * dialogs (the screens' 2 and 3) out of that; they are made and prepared anew here, as a
     * device restores them, before the screen's playlist is back.
     */
    void rotate() {
        List<Integer> shown = new ArrayList<>();
        for (int id = 2; id <= 3; id++) {
            Dialog dialog = shadowOf(activity).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                // Shown managed dialogs are closed before recreate, and their ids are kept so the
                // new screen can show them again.
                dialog.dismiss();
                shown.add(id);
            }
        }
        controller.recreate();
        activity = controller.get();
        for (int id : shown) {
            // showDialog on the new screen creates and prepares each dialog again.
            activity.showDialog(id);
        }
        settle();
    }

    /** Lets the services, their workers and the main thread run until all is quiet. */
    void settle() {
        try {
            // 25 rounds, each running started services, idling the main looper and sleeping 20 ms
            // (about half a second in all), give worker threads time to post results that a later
            // round delivers.
            for (int i = 0; i < 25; i++) {
                host.runStarted();
                shadowOf(Looper.getMainLooper()).idle();
                dismissRemovedDialogs();
                // A real sleep, so threads outside the looper, such as service workers and the
                // loopback server, make progress.
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Robolectric's removeDialog forgets a managed dialog (the screens' 2 and 3) without closing
     * it, as a device would: close it here.
     */
    private void dismissRemovedDialogs() {
        for (int id = 2; id <= 3; id++) {
            Dialog current = activity == null ? null : shadowOf(activity).getDialogById(id);
            // A dialog that is still showing but is no longer the screen's dialog for its id was
            // removed, so it is dismissed.
            if (managed[id] != null && managed[id] != current && managed[id].isShowing()) {
                managed[id].dismiss();
            }
            managed[id] = current;
        }
    }

    /** Lets time pass, as the player and the screen see it. */
    void pass(int millis) {
        // Steps of 100 ms with a shorter last one, e.g. 250 gives 100, 100, 50, running started
        // services after each, so the player sees time pass in steps and not in one jump.
        for (int done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            host.runStarted();
        }
        settle();
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    PlaylistAdapter adapter() {
        return (PlaylistAdapter) list().getAdapter();
    }

    /** Taps a row, laid out as the user would see it. */
    void tap(int row) {
        // Scrolls first so the row has a bound view holder; otherwise
        // findViewHolderForAdapterPosition would give null.
        list().scrollToPosition(row);
        settle();
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        settle();
    }

    void press(int viewId) {
        activity.findViewById(viewId).performClick();
        settle();
    }

    /** Drags the seek bar to a position, as a user would. */
    void seek(int millis) {
        SeekBar bar = activity.findViewById(R.id.seekbar);
        bar.setProgress(millis);
        // setProgress reports the change with fromUser false; calling the listener again with true
        // gives the screen the callback a drag gives.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
        settle();
    }

    void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        settle();
    }

    /** The entries of a row's context menu, as a long press opens it. */
    List<MenuItem> contextMenu(int row) {
        list().scrollToPosition(row);
        settle();
        // Builds the menu without a long press: createContextMenu asks the row's view and its
        // listeners to fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    /** Picks the entry of a row's context menu that has the given group; false if none has. */
    boolean pick(int row, int group) {
        for (MenuItem item : contextMenu(row)) {
            if (item.getGroupId() == group) {
                // The first item with that group is delivered as selected; any others are ignored.
                activity.onContextItemSelected(item);
                settle();
                return true;
            }
        }
        return false;
    }

    /** Answers the dialog on top with its positive (-1) or negative (-2) button. */
    void answer(int button) {
        Dialog dialog = shownDialog();
        if (dialog == null) {
            return;
        }
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        if (dialog == shadowOf(activity).getDialogById(2)) {
            // Robolectric prepares a managed dialog only when it creates it; a device prepares it
            // each time it is shown again. A new one is made next time, as prepared.
            activity.removeDialog(2);
        }
        settle();
    }

    /**
     * The user allows the app to write settings, and to write storage when it asks; then comes
     * back to the screen from the settings screen the app opened.
     */
    void grant() {
        shadowOf((android.app.AppOpsManager) host.app.getSystemService(android.content.Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
                        android.app.AppOpsManager.MODE_ALLOWED);
        // If the app opened a screen for a result, such as the settings screen, that screen
        // returns RESULT_OK with no data.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked != null) {
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
            settle();
        }
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // getLastRequestedPermission keeps returning the last request, so only a request not
        // answered before is granted.
        if (request != null && request != answered) {
            answered = request;
            shadowOf(host.app).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
            settle();
        }
    }

    String text(int viewId) {
        TextView view = activity.findViewById(viewId);
        // A missing view reads as empty, so describe works on screens without it.
        return view == null ? "" : view.getText().toString();
    }

    boolean shown(int viewId) {
        View view = activity.findViewById(viewId);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** What a row shows: its title, description and state. */
    String row(int position) {
        // Binds a new view holder rather than the one on screen, so rows that are scrolled off can
        // be read too.
        RecyclerView.ViewHolder holder = adapter().createViewHolder(list(), 0);
        adapter().bindViewHolder((PlaylistAdapter.RowHolder) holder, position);
        View view = holder.itemView;
        String state = ((TextView) view.findViewById(R.id.row_state)).getText().toString();
        // e.g. "Title | Desc [state] <": the state part only when its text is set, and "<" when
        // the row is activated.
        return ((TextView) view.findViewById(R.id.row_title)).getText() + " | "
                + ((TextView) view.findViewById(R.id.row_description)).getText()
                + (state.isEmpty() ? "" : " [" + state + "]") + (view.isActivated() ? " <" : "");
    }

    /** The dialog on top, or null. */
    static Dialog shownDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the newest, skipping dialogs Robolectric still lists after they were
        // dismissed.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The track info dialog's fields, when it is shown. */
    String trackInfo() {
        Dialog dialog = shownDialog();
        // Only the track info dialog has title_text; any other dialog on top gives "".
        if (dialog == null || dialog.findViewById(R.id.title_text) == null) {
            return "";
        }
        StringBuilder text = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        int[] fields = {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        for (int field : fields) {
            TextView view = dialog.findViewById(field);
            // Hidden fields are left out, so the result lists only what the user sees.
            if (view.getVisibility() == View.VISIBLE) {
                text.append(" | ").append(view.getText());
            }
        }
        // Newlines become spaces, so the track info stays on one line of describe.
        return text.toString().replace('\n', ' ');
    }

    /** The track set as the default sound of a type, by its title in the media store. */
    String sound(int type, String name) {
        android.net.Uri uri = android.media.RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        if (uri == null) {
            return "";
        }
        try (android.database.Cursor row = host.app.getContentResolver().query(uri, new String[]{"title"}, null, null, null)) {
            // Falls back to the URI itself when the media store has no row for it.
            return " " + name + "=" + (row != null && row.moveToFirst() ? row.getString(0) : uri);
        }
    }

    /** What the screen shows now. */
    String describe() {
        StringBuilder out = new StringBuilder("== ").append(activity.getTitle()).append('\n');
        // A screen without an adapter lists no rows.
        int count = adapter() == null ? 0 : adapter().getItemCount();
        for (int i = 0; i < count; i++) {
            out.append(String.format("%2d. ", i)).append(row(i)).append('\n');
        }
        SeekBar bar = activity.findViewById(R.id.seekbar);
        out.append("Player: ").append(text(R.id.track_title)).append(" | ").append(text(R.id.time_current)).append(" / ")
                .append(text(R.id.time_total)).append(" | seek ").append(bar.getProgress()).append('/').append(bar.getMax())
                .append(shown(R.id.pause) ? " | pause shown" : "").append(shown(R.id.play) ? " | play shown" : "").append('\n');
        String info = trackInfo();
        if (!info.isEmpty()) {
            out.append("Track info: ").append(info).append('\n');
        }
        // Types 1, 2 and 4 are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM;
        // a type with no default adds nothing.
        String sounds = sound(1, "ringtone") + sound(2, "notification") + sound(4, "alarm");
        if (!sounds.isEmpty()) {
            out.append("Sounds:").append(sounds).append('\n');
        }
        // This is the latest toast even if an earlier action showed it, since the shadow keeps it.
        if (ShadowToast.getLatestToast() != null) {
            out.append("Last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }
}
