/*
 * Drives one Robolectric activity at a time through an ActivityController and turns typed commands
 * into user actions on it. act splits a line into a verb and argument, runs the matching UI step,
 * calls host.settle(), then reports only what changed since the previous call: a new dialog, a new
 * toast, started activities, a screen awaiting a result, an unanswered permission request. The
 * fields carry state between calls, so "menu" acts on the last "longpress" and "allow"/"deny"
 * answer the last result or permission request. open must run before verbs that touch the screen,
 * since activity stays null until then; such errors come back as "error:" lines.
 */
package com.garmevan.cakmade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The user and the phone around one app screen under Robolectric (used by Start and the job
 * tests): opens a launcher screen, does one typed user action at a time, and describes what
 * the screen shows.
 */
public final class Phone {
    /**
     * Action of permission-request intents; act leaves these out of the started-activity report,
     * because permission requests are reported from getLastRequestedPermission instead.
     */
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    /**
     * One host for the phone's lifetime, shared by every screen opened on it and by screen(),
     * which asks it which services run.
     */
    public final DeviceHost host = new DeviceHost();
    public Activity activity;
    /**
     * Null when no screen is open; close clears it but leaves activity pointing at the destroyed
     * activity, which is why screen() checks isDestroyed.
     */
    private ActivityController<? extends Activity> controller;
    private ContextMenu contextMenu;
    private Menu optionsMenu;
    /**
     * Dialog and toast seen at the end of the previous act, so the same ones are not reported
     * again.
     */
    private Dialog lastDialog;
    private CharSequence lastToast;
    /**
     * Set by act when an activity was started for a result with a requestCode of 0 or more; the
     * next allow or deny consumes it.
     */
    private ShadowActivity.IntentForResult awaitingResult;
    /**
     * Permission request already answered, compared by identity, so the same request object is
     * neither answered nor announced twice.
     */
    private ShadowActivity.PermissionsRequest answered;

    /** A phone with storage mounted on which the app has not been allowed to change the system settings yet. */
    public Phone() {
        // Mounted storage and a refused write-settings mode are the starting state every test
        // sees.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        writeSettings(false);
    }

    /**
     * Sets the write-settings app-op for this process's uid and the app's package: MODE_ALLOWED
     * when allowed, otherwise MODE_ERRORED. The constructor starts it refused, and answer changes
     * it when the user answers the manage-write-settings screen.
     */
    private static void writeSettings(boolean allowed) {
        final Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Opens the named launcher screen (simple or full class name; null = the first launcher). */
    @SuppressWarnings("unchecked")
    public Phone open(String name) {
        // Tears down the previous screen first, so it goes through pause, stop and destroy before
        // the next is created.
        close();
        String className = name;
        if (name == null) {
            // Asks the package manager for MAIN/LAUNCHER activities of this app only; with several
            // results the first in query order is opened.
            final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            final List<ResolveInfo> launchers =
                    RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            // Fallback class name used only when no launcher activity resolves.
            className = launchers.isEmpty() ? "Audio598321" : launchers.get(0).activityInfo.name;
        }
        // A name without a dot is taken as simple and gets the app's package prefix, so "Main"
        // becomes the prefix plus ".Main"; a name with any dot is used unchanged.
        if (!className.contains(".")) {
            className = "com.garmevan.cakmade." + className;
        }
        try {
            final Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
            // setup drives the new activity through create, start, resume and makes it visible, so
            // views can be found and laid out right away.
            controller = Robolectric.buildActivity(cls, new Intent(Intent.ACTION_MAIN)).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no screen " + name);
        }
        activity = controller.get();
        // Menus built for the previous activity are dropped, so "menu" cannot pick an item of a
        // screen that is gone.
        contextMenu = null;
        optionsMenu = null;
        host.settle();
        return this;
    }

    /** Leaves the current screen as the phone does after back (pause, stop, destroy). */
    public void close() {
        // Skips teardown when no screen is open or the activity is already destroyed, so destroy
        // is not driven twice.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
            host.settle();
        }
        controller = null;
    }

    /** Does one typed action and says what came of it. */
    public String act(String line) {
        // Splits into at most two parts, so the argument keeps its inner spaces: "menu Add to
        // queue" gives verb "menu" and argument "Add to queue".
        final String[] words = line.trim().split("\\s+", 2);
        final String verb = words[0];
        final String arg = words.length > 1 ? words[1].trim() : "";
        final StringBuilder out = new StringBuilder();
        try {
            switch (verb) {
                case "open":
                    // "open" with no argument passes null, which opens the first launcher screen.
                    open(arg.isEmpty() ? null : arg);
                    out.append("opened ").append(activity.getClass().getSimpleName());
                    break;
                case "tap": {
                    final View view = find(arg);
                    // A view counts only if it and every ancestor is VISIBLE; a hidden view is
                    // reported, not clicked.
                    if (view == null || !shown(view)) {
                        out.append("no visible view ").append(arg);
                    } else {
                        view.performClick();
                        out.append("tapped ").append(arg);
                    }
                    break;
                }
                case "click":
                    // The argument is an adapter position; a non-number throws
                    // NumberFormatException and a missing row throws from row, both reported as
                    // "error:".
                    row(Integer.parseInt(arg)).performClick();
                    out.append("clicked row ").append(arg);
                    break;
                case "longpress":
                    // A fresh context menu is filled by the row itself and kept so a later "menu"
                    // can pick from it.
                    contextMenu = new ContextMenuBuilder(activity);
                    row(Integer.parseInt(arg)).createContextMenu(contextMenu);
                    out.append("context menu: ").append(titles(contextMenu));
                    break;
                case "menu": {
                    // Without a prior longpress there is no menu to search; titles then prints an
                    // empty list.
                    final MenuItem item = contextMenu == null ? null : item(contextMenu, arg);
                    if (item == null) {
                        out.append("no context item '").append(arg).append("' in: ").append(titles(contextMenu));
                    } else {
                        // Cleared before the app handles the pick, so one long press allows one
                        // pick only.
                        contextMenu = null;
                        activity.onContextItemSelected(item);
                        out.append("picked ").append(item.getTitle());
                    }
                    break;
                }
                case "option": {
                    // Rebuilt through create and prepare on every "option", so items show the
                    // app's current state; with no argument only the titles are listed.
                    optionsMenu = new MenuBuilder(activity);
                    activity.onCreateOptionsMenu(optionsMenu);
                    activity.onPrepareOptionsMenu(optionsMenu);
                    final MenuItem item = arg.isEmpty() ? null : item(optionsMenu, arg);
                    if (item == null) {
                        out.append("options menu: ").append(titles(optionsMenu));
                    } else {
                        activity.onOptionsItemSelected(item);
                        out.append("picked ").append(item.getTitle());
                    }
                    break;
                }
                case "button": {
                    final Dialog dialog = dialog();
                    // "negative" and "neutral" pick those buttons; any other argument, empty
                    // included, picks the positive button.
                    final int which = "negative".equals(arg) ? DialogInterface.BUTTON_NEGATIVE
                            : "neutral".equals(arg) ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE;
                    View button = null;
                    // Support and platform AlertDialog are separate types and both are checked;
                    // any other dialog yields no button and the "no ... button" reply.
                    if (dialog instanceof android.support.v7.app.AlertDialog) {
                        button = ((android.support.v7.app.AlertDialog) dialog).getButton(which);
                    } else if (dialog instanceof android.app.AlertDialog) {
                        button = ((android.app.AlertDialog) dialog).getButton(which);
                    }
                    if (button == null || !shown(button)) {
                        out.append("no ").append(arg).append(" button");
                    } else {
                        button.performClick();
                        out.append("pressed ").append(((TextView) button).getText());
                    }
                    break;
                }
                case "back": {
                    // Back goes to an open dialog first and reaches the activity only when none
                    // shows.
                    final Dialog dialog = dialog();
                    if (dialog != null) {
                        dialog.onBackPressed();
                        out.append("back: dialog closed");
                    } else {
                        activity.onBackPressed();
                        out.append("back");
                        // A finishing activity is torn down at once, as the phone would after
                        // back; later verbs that need a screen then fail until the next open.
                        if (activity.isFinishing()) {
                            close();
                            out.append(": screen closed");
                        }
                    }
                    break;
                }
                case "seek": {
                    // Only a seek bar whose id name is "seekbar" is dragged, and only when it is
                    // shown and enabled.
                    final SeekBar bar = (SeekBar) find("seekbar");
                    if (bar == null || !shown(bar) || !bar.isEnabled()) {
                        out.append("no seek bar to drag");
                    } else {
                        // As a drag does: tracking starts, the progress changes from the user, tracking stops.
                        ReflectionHelpers.callInstanceMethod(SeekBar.class, bar, "onStartTrackingTouch");
                        // The argument is in seconds and the bar in thousandths: "12.5" sets
                        // 12500. The true flag marks the change as from the user, so the app's
                        // listener sees a drag; the reply reports what the bar holds afterwards.
                        ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, bar, "setProgressInternal",
                                ClassParameter.from(int.class, (int) (Double.parseDouble(arg) * 1000)),
                                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
                        ReflectionHelpers.callInstanceMethod(SeekBar.class, bar, "onStopTrackingTouch");
                        out.append("dragged the seek bar to ").append(bar.getProgress());
                    }
                    break;
                }
                case "allow":
                case "deny":
                    out.append(answer("allow".equals(verb)));
                    break;
                case "wait":
                    // Seconds to milliseconds with the fraction cut: "2.5" waits 2500 ms, "0.0004"
                    // waits 0.
                    host.waitDevice((long) (Double.parseDouble(arg) * 1000));
                    out.append("waited ").append(arg).append(" s");
                    break;
                case "print":
                    out.append(screen());
                    break;
                case "screenshot":
                    screenshot(new File(arg));
                    out.append("saved ").append(arg);
                    break;
                default:
                    out.append("unknown action: ").append(verb)
                            .append(" (open, tap, click, longpress, menu, option, button, seek, allow, deny, back, wait, print, screenshot)");
                    // Returns early, so an unknown verb neither settles the host nor reports
                    // dialogs, toasts or started activities.
                    return out.toString();
            }
            // Runs only when the action did not throw; an action that failed leaves the host
            // unsettled.
            host.settle();
        } catch (RuntimeException e) {
            out.append("error: ").append(e);
        }
        final Dialog dialog = dialog();
        // Compared by identity: a dialog is reported once when it first appears, not while it
        // stays open.
        if (dialog != null && dialog != lastDialog) {
            out.append("\n  dialog: ").append(texts(dialog.getWindow().getDecorView()));
        }
        lastDialog = dialog;
        final CharSequence toast = ShadowToast.getTextOfLatestToast();
        // Compared by text with the latest toast of the previous act, so a new toast with the same
        // text is not reported again.
        if (toast != null && !toast.equals(lastToast)) {
            out.append("\n  toast: ").append(toast);
        }
        lastToast = toast;
        Intent started;
        // Drains the queue of started activities, so each is reported once; permission-request
        // intents are skipped.
        while (activity != null && (started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (!PERMISSIONS.equals(started.getAction())) out.append("\n  started activity: ").append(describe(started));
        }
        ShadowActivity.IntentForResult forResult;
        while (activity != null && (forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            // Negative request codes and permission requests are skipped; when several are queued,
            // the last one becomes the screen awaiting the answer.
            if (forResult.requestCode >= 0 && !PERMISSIONS.equals(forResult.intent.getAction())) {
                awaitingResult = forResult;
                out.append(" (its answer: allow or deny)");
            }
        }
        final ShadowActivity.PermissionsRequest request =
                activity == null ? null : shadowOf(activity).getLastRequestedPermission();
        // Repeated on every act until allow or deny marks this request as answered.
        if (request != null && request != answered) {
            out.append("\n  asks for ").append(String.join(", ", request.requestedPermissions)).append(" (allow or deny)");
        }
        return out.toString();
    }

    /** The user's answer on the screen the app opened for a result, else to its permission request. */
    private String answer(boolean allow) {
        // A screen awaiting a result takes precedence over a pending permission request.
        if (awaitingResult != null) {
            final Intent intent = awaitingResult.intent;
            awaitingResult = null;
            if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(intent.getAction())) {
                writeSettings(allow);
            }
            // The activity receives RESULT_CANCELED with no data for both answers; only the
            // write-settings mode above changes with the answer.
            shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
            return (allow ? "allowed on " : "denied on ") + intent.getAction() + ", back to the screen";
        }
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Reports "nothing asks" when no request was made or the last one was already answered.
        if (request == null || request == answered) {
            return "nothing asks";
        }
        answered = request;
        final int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            // Granted before the callback, so the app's permission checks inside
            // onRequestPermissionsResult already see the grant.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Every requested permission gets the same result: all granted or all denied.
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return (allow ? "allowed " : "denied ") + String.join(", ", request.requestedPermissions);
    }

    /** What the screen shows: title, rows, player bar, open dialog, last toast, notifications. */
    public String screen() {
        final StringBuilder out = new StringBuilder();
        if (activity == null || activity.isDestroyed()) {
            return "no screen open";
        }
        CharSequence title = activity.getTitle();
        // The support action bar's title, when there is one, replaces the window title.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        out.append("screen ").append(activity.getClass().getSimpleName()).append(": ").append(title);
        final RecyclerView list = recycler();
        final RecyclerView.Adapter adapter = list == null ? null : list.getAdapter();
        final int count = adapter == null ? 0 : adapter.getItemCount();
        out.append("\nrows: ").append(count);
        // Each row gets a freshly created and bound holder, so every adapter row is printed,
        // including those scrolled off screen or never laid out.
        for (int i = 0; i < count; i++) {
            final RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.append("\n  ").append(i).append(": ").append(texts(holder.itemView));
        }
        final SeekBar seek = (SeekBar) find("seekbar");
        // Missing or hidden text views print as "-".
        out.append("\nbar: ").append(text("track_title")).append(" | ").append(text("time_current"))
                .append(" / ").append(text("time_total"));
        if (seek != null) {
            out.append(" | seek ").append(seek.getProgress()).append("/").append(seek.getMax())
                    .append(seek.isEnabled() ? "" : " (off)");
        }
        out.append(" | buttons:");
        // Player buttons are listed only when shown, each with its drawable name and tint from
        // image.
        for (String id : new String[]{"prev", "play", "pause", "next", "indicator_shuffle", "indicator_repeat"}) {
            final View view = find(id);
            if (view != null && shown(view)) {
                out.append(' ').append(id).append(image(view));
            }
        }
        // Only set after an "option" action since the last open; action views are listed by item
        // title.
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                if (optionsMenu.getItem(i).getActionView() != null) {
                    out.append("\naction view on: ").append(optionsMenu.getItem(i).getTitle());
                }
            }
        }
        final Dialog dialog = dialog();
        if (dialog != null) {
            out.append("\ndialog: ").append(texts(dialog.getWindow().getDecorView()));
        }
        out.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast());
        final List<Notification> notifications = shadowOf((NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the most recently posted notification is described.
        out.append("\nnotification: ").append(notifications.isEmpty() ? "none"
                : describe(notifications.get(notifications.size() - 1)));
        final android.net.Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        final android.net.Uri notificationSound = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
        final android.net.Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
        out.append("\nsounds: ringtone ").append(ringtone).append(", notification ").append(notificationSound)
                .append(", alarm ").append(alarm);
        // Service classes are looked up by name; one absent from the build is skipped.
        for (String name : new String[]{"AudioService", "AudioCacheService"}) {
            try {
                @SuppressWarnings("unchecked")
                final Class<? extends Service> cls = (Class<? extends Service>) Class.forName("com.garmevan.cakmade." + name);
                if (host.isRunning(cls)) {
                    // Foreground means a foreground notification was set and foreground was not
                    // stopped afterwards.
                    final boolean foreground = shadowOf(host.service(cls)).getLastForegroundNotification() != null
                            && !shadowOf(host.service(cls)).isForegroundStopped();
                    out.append("\n").append(name).append(foreground ? ": in the foreground" : ": running");
                }
            } catch (ClassNotFoundException e) {
                // not part of this build
            }
        }
        return out.toString();
    }

    /** Saves the screen, with an open dialog drawn over it, as a PNG (needs NATIVE graphics). */
    public void screenshot(File file) {
        // Laid out to the display size first, so the bitmap has the screen's dimensions.
        final View root = layout();
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        final Dialog dialog = dialog();
        if (dialog != null) {
            final View decor = dialog.getWindow().getDecorView();
            // The dialog takes 90% of the width exactly and up to 90% of the height: on 1080x1920
            // it is 972 wide and at most 1728 high, drawn at x = 1080/20 = 54, which centres it,
            // and y = (1920 - height) / 2.
            decor.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight() * 9 / 10, View.MeasureSpec.AT_MOST));
            decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
            // Half-alpha black dims the screen behind the dialog.
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.translate(root.getWidth() / 20f, (root.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
        }
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            // Wrapped as a runtime exception, so act reports a failed save as an "error:" line.
            throw new IllegalStateException(e);
        }
    }

    /** The open dialog, if one shows. */
    public Dialog dialog() {
        // Only the most recent dialog counts; once it is dismissed this returns null even if an
        // older dialog still shows.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A view of the open dialog or the screen by its id name. */
    public View find(String idName) {
        // Looks in the app's ids first, then in the platform's, so ids of platform layouts resolve
        // too; 0 means neither has the name.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) {
            id = activity.getResources().getIdentifier(idName, "id", "android");
        }
        if (id == 0) {
            return null;
        }
        final Dialog dialog = dialog();
        final View inDialog = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(id);
        // The open dialog is searched before the screen, so an id found in both resolves to the
        // dialog's view.
        return inDialog != null ? inDialog : activity.getWindow().getDecorView().findViewById(id);
    }

    /** The laid-out row view of the list at this position, scrolled into view. */
    public View row(int position) {
        final RecyclerView list = recycler();
        // Scrolls and lays out first, so the holder for that position exists; without this an
        // off-screen row has no holder and the call throws.
        list.scrollToPosition(position);
        layout();
        final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new IllegalArgumentException("no row " + position);
        }
        return holder.itemView;
    }

    private RecyclerView recycler() {
        return (RecyclerView) find("recycler");
    }

    /**
     * Measures and lays out the whole window exactly to the display size, so views have real sizes
     * for row lookup and drawing.
     */
    private View layout() {
        final View root = activity.getWindow().getDecorView();
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        return root;
    }

    private String text(String idName) {
        final View view = find(idName);
        return view instanceof TextView && shown(view) ? "\"" + ((TextView) view).getText() + "\"" : "-";
    }

    private static boolean shown(View view) {
        // Walks up the parents while they are Views, stopping at the first non-View parent or
        // null; any non-VISIBLE ancestor hides the view.
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (((View) v).getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** The visible texts under a view, and its visible images by id name, in order. */
    private String texts(View root) {
        final List<String> parts = new ArrayList<>();
        collect(root, parts);
        return String.join(" | ", parts);
    }

    /**
     * Depth-first, skipping hidden subtrees; text views with empty text and image views without an
     * id add nothing.
     */
    private void collect(View view, List<String> parts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            parts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && view.getId() != View.NO_ID) {
            parts.add("[" + activity.getResources().getResourceEntryName(view.getId()) + image(view) + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), parts);
            }
        }
    }

    /** An image view's drawable resource name and tint, when known. */
    private String image(View view) {
        if (!(view instanceof ImageView)) {
            return "";
        }
        String out = "";
        final Drawable drawable = ((ImageView) view).getDrawable();
        try {
            // Resource id 0 or below means the drawable has no known resource, so no name is
            // added.
            final int res = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
            if (res > 0) {
                out = ":" + activity.getResources().getResourceEntryName(res);
            }
        } catch (RuntimeException e) {
            // drawable not from a resource
        }
        if (((ImageView) view).getColorFilter() instanceof PorterDuffColorFilter) {
            // The tint is shown as eight hex digits, alpha first: a colour of 0xff000000 prints
            // "(#ff000000)".
            out += String.format("(#%08x)", ((PorterDuffColorFilter) ((ImageView) view).getColorFilter()).getColor());
        }
        return out;
    }

    /**
     * Gives "title - text", followed by the action titles in brackets when the notification has
     * actions.
     */
    private static String describe(Notification notification) {
        final StringBuilder out = new StringBuilder()
                .append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" - ")
                .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (notification.actions != null) {
            out.append(" [");
            for (Notification.Action action : notification.actions) {
                out.append(' ').append(action.title);
            }
            out.append(" ]");
        }
        return out.toString();
    }

    private static String describe(Intent intent) {
        // A wrapper such as a chooser is described by its action and then, recursively, the intent
        // it carries.
        final Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null) {
            return intent.getAction() + " of " + describe(inner);
        }
        final StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getComponent() != null) {
            out.append(' ').append(intent.getComponent().getShortClassName());
        }
        if (intent.getData() != null) {
            out.append(' ').append(intent.getData());
        }
        if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            out.append(" \"").append(intent.getStringExtra(Intent.EXTRA_TEXT)).append('"');
        }
        return out.toString();
    }

    /**
     * Searches depth-first: an item is matched case-insensitively before its submenu is searched,
     * and the first visible match wins; submenus of hidden items are still searched.
     */
    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                return item;
            }
            final MenuItem sub = item.hasSubMenu() ? item(item.getSubMenu(), title) : null;
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }

    /**
     * Lists visible items: submenus in parentheses, checked items marked with " *"; a null menu
     * gives an empty string.
     */
    private static String titles(Menu menu) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                titles.add(item.getTitle() + (item.hasSubMenu() ? " (" + titles(item.getSubMenu()) + ")"
                        : item.isChecked() ? " *" : ""));
            }
        }
        return String.join(", ", titles);
    }
}
