/*
 * Collects helpers for a media app, almost all static. They cover formatting of durations, sizes,
 * dates and path pieces; preference access; view fades and keyboard control; and routing of files
 * to built-in viewers or external apps. The move, copy, zip and unzip operations each run on a new
 * worker thread and post their toasts back through a Handler made on the calling thread. On
 * success they pass the target folder to scanFolder or scanFolderAfterMovedFiles, which rescan it,
 * broadcast the folder-update action and may start SetupService; moves also rewrite favorite
 * records through MySql. Static flags on BaseActivity decide which built-in viewer, if any, opens
 * a file.
 */
package com.telrilio.mymediapro.util;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdflib.MuPDFActivity;
import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.db.MySql;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.reader.ViewerTextActivity;
import com.telrilio.mymediapro.reader.WebViewDocActivity;
import com.telrilio.mymediapro.reader.WebViewLocalActivity;
import com.telrilio.mymediapro.service.SetupService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Holds no fields. Every member except hideSoftKeyboard is static, so that one method needs an
 * instance to be called.
 */
public class MyUtils {

    /**
     * Wraps the text in bold tags with a trailing space and no colon, e.g. "Artist" gives
     * "<b>Artist </b>".
     */
    public static String getBoldStringNoSmicolumn(String string) {
        StringBuilder sb = new StringBuilder();
        sb.append("<b>").append(string).append(" ").append("</b>");
        return sb.toString();
    }

    /**
     * Like the method above but adds a colon before the space, e.g. "Artist" gives "<b>Artist:
     * </b>".
     */
    public static String getBoldString(String string) {
        StringBuilder sb = new StringBuilder();
        sb.append("<b>").append(string).append(":").append(" ").append("</b>");
        return sb.toString();
    }

    /**
     * The dialog_info layout is attached after create(). The close button needs no code, since an
     * AlertDialog button dismisses its dialog on its own.
     */
    public static void showInfoDialog(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_info, null);

        builder.setTitle(R.string.info);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        AlertDialog ad = builder.create();
        ad.setView(view);
        ad.show();
    }

    /**
     * Tries the given path first, then the text path MySql stores under the title. A candidate
     * must pass checkPath (non-empty, exists, readable), and the first one that does is opened
     * with the search arguments.
     */
    public static void openTxtSearch(Context ctx, String title, String path, String page, String query, String content) {
        if (checkPath(path)) {
            openSearchTxt(ctx, path, page, query, content, title);
        } else {
            String txtPath = MySql.getTxtPath(ctx, title);
            if (checkPath(txtPath)) {
                openSearchTxt(ctx, txtPath, page, query, content, title);
            } else {
                // Reached only when neither the given path nor the stored one can be read.
                Toast.makeText(ctx, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Does nothing when no view has focus, since the window token is taken from the focused view.
     */
    public void hideSoftKeyboard(Activity ctx) {
        if (ctx.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Silently does nothing for an empty package name or for a package that has no launcher entry.
     */
    public static void startApp(Context ctx, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) ctx.startActivity(launchIntent);
        }
    }

    /**
     * Relaunches this app's own launcher activity. CLEAR_TOP finishes the activities above it when
     * it is already in the task, and the fade pair replaces the default transition.
     */
    public static void restartApplication(Activity ctx) {
        Intent intent = ctx.getBaseContext().getPackageManager().getLaunchIntentForPackage(ctx.getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
        ctx.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Minutes are neither padded nor split into hours: 125 gives "2:05" and 3725 gives "62:05".
     */
    public static String secondsToString(int sec) { //displays the duration in format: 0:00
        String s = sec / 60 + ":";
        int t = sec % 60;
        return s + (t < 10 ? "0" + t : t);
    }

    /**
     * Reads minutes before the colon and seconds after it, e.g. "3:07" gives 187; an empty or null
     * string gives 0. Only the first two colon-separated parts are used, so "1:02:03" gives 62.
     */
    public static int stringToSeconds(String duration) {
        int i = 0;
        if (!TextUtils.isEmpty(duration)) {
            String[] split = duration.split(":");
            int one = Integer.valueOf(split[0]);
            int two = Integer.valueOf(split[1]);
            i = one * 60 + two;
        }
        return i;
    }

    /**
     * These helpers use Activity.getPreferences, a file tied to that activity's class, so a value
     * stored from one activity is not seen by the same calls from another. The writes use
     * commit(), which blocks until the value is stored.
     */
    public static void putPrefString(Activity ctx, String name, String value) {
        ctx.getPreferences(Context.MODE_PRIVATE).edit().putString(name, value).commit();
    }

    public static void putPrefInt(Activity ctx, String name, int value) {
        ctx.getPreferences(Context.MODE_PRIVATE).edit().putInt(name, value).commit();
    }

    public static void putPrefBoolean(Activity ctx, String name, boolean value) {
        ctx.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(name, value).commit();
    }

    public static String getPrefString(Activity ctx, String name, String defaultValue) {
        return ctx.getPreferences(Context.MODE_PRIVATE).getString(name, defaultValue);
    }

    public static int getPrefInt(Activity ctx, String name, int defaultValue) {
        return ctx.getPreferences(Context.MODE_PRIVATE).getInt(name, defaultValue);
    }

    public static boolean getPrefBoolean(Activity ctx, String name, boolean defaultValue) {
        return ctx.getPreferences(Context.MODE_PRIVATE).getBoolean(name, defaultValue);
    }

    /**
     * Draws a shadow of radius 1, offset one pixel right and down, in the given color. The view is
     * switched to a software layer before the shadow is set.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setShadows(int color, TextView txt) {
        txt.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        txt.setShadowLayer(1f, 1f, 1f, color);
    }

    /**
     * Animates alpha to 0 over 300 ms. Before Honeycomb it uses a view animation held at its end
     * state; otherwise it uses a property animator. GONE is set in the same call that starts the
     * animation, and a null view is ignored.
     */
    public static void setFadeOut(View view) {
        if (view != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(300);
                animation.setFillAfter(true);
                view.startAnimation(animation);
            } else {
                ObjectAnimator.ofFloat(view, "alpha", 0f).setDuration(300).start();
            }
            view.setVisibility(View.GONE);
        }
    }

    public static void setGone(View view) {
        view.setVisibility(View.GONE);
    }

    public static void setVisible(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of setFadeOut: the property animator runs from the view's current alpha up to 1, and
     * VISIBLE is set in the same call.
     */
    public static void setFadeIn(View view) {
        if (view != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(300);
                animation.setFillAfter(true);
                view.startAnimation(animation);
            } else {
                ObjectAnimator.ofFloat(view, "alpha", 1f).setDuration(300).start();
            }
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Accepts either a ready "m:ss" string, returned as is, or a plain count of seconds. "75"
     * gives "1:15" and an empty or null value gives "00:00". A value that is not an integer, such
     * as "abc", comes back unchanged because the parse exception is swallowed.
     */
    public static String secondsToString(String seconds) {
        if (TextUtils.isEmpty(seconds)) {
            seconds = "00:00";
        } else {
            if (!seconds.contains(":")) {
                try {
                    int sec = Integer.valueOf(seconds);
                    String s = sec / 60 + ":";
                    int t = sec % 60;
                    seconds = s + (t < 10 ? "0" + t : t);
                } catch (Exception e) {
                }
            }
        }
        return seconds;
    }

    /**
     * Splits the value into hours, minutes and seconds, padding minutes and seconds to two digits
     * and showing hours only when non-zero. 3725 gives "1:02:05" and 65 gives "01:05". The long is
     * cast to int before dividing.
     */
    public static String secondsToStringVideo(long _seconds) {
        StringBuilder sb = new StringBuilder();
        int hours = (int)_seconds / 3600;
        int remainder = (int)_seconds - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;

        if (hours > 0) {
            sb.append(String.valueOf(hours)).append(":");
        }
        sb.append(mins < 10 ? "0" + mins : "" + mins).append(":");
        sb.append(secs < 10 ? "0" + secs : "" + secs);

        return sb.toString();
    }

    /**
     * Returns the text between the last slash and the last dot: "/music/a/song.mp3" gives "song".
     * With no dot, or with a dot only before the last slash, substring throws and the empty string
     * is returned.
     */
    public static String getFilename(String data) {
        String result = "";
        if (!TextUtils.isEmpty(data)) {
            try {
                result = data.substring(data.lastIndexOf("/") + 1, data.lastIndexOf("."));
            } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Returns everything before the last slash: "/music/a/song.mp3" gives "/music/a". A path with
     * no slash gives "" through the caught exception.
     */
    public static String getFileDir(String data) {
        String result = "";
        if (!TextUtils.isEmpty(data)) {
            try {
                result = data.substring(0, data.lastIndexOf("/"));
            } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Returns everything after the last dot: "song.mp3" gives "mp3". With no dot, lastIndexOf
     * gives -1, so the whole string comes back, e.g. "README" gives "README".
     */
    public static String getFileFormat(String data) {
        String result = "";
        if (!TextUtils.isEmpty(data)) {
            try {
                result = data.substring(data.lastIndexOf(".") + 1, data.length());
            } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Drops every slash so the result is a single path segment, e.g. "AC/DC" gives "ACDC".
     */
    public static String cleanFilename(String fileName) {
        return fileName.replaceAll("/", "");
    }

    /**
     * Formats the current time in the device's default locale; a null format selects "yyyy-MM-dd
     * HH:mm:ss".
     */
    public static String getDateNowString(String format) {
        String s = format == null ? "yyyy-MM-dd HH:mm:ss" : format;
        SimpleDateFormat dateFormat = new SimpleDateFormat(s, Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }


    /**
     * Takes the time in seconds, not milliseconds, and multiplies it by 1000 before building the
     * Date.
     */
    public static String getDateString(long time, String format) {
        // A null format falls back to "d MMM yyyy".
        SimpleDateFormat dateFormat = new SimpleDateFormat(format == null ? "d MMM yyyy" : format, Locale.getDefault());
        Date date = new Date(time * 1000L);
        return dateFormat.format(date);
    }

    /**
     * Picks the largest power of 1024 that is not above the value and prints one decimal. For
     * 1536, exp is 1 and the prefix is 'K', giving "1.5 KB". Values under 1024 print as whole
     * bytes, e.g. "512 B". The decimal separator follows the default locale.
     */
    public static String getFileSizeString(long bytes) {
        int unit = 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = "" + ("KMGTPE").charAt(exp-1);
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static void hideQwuerty(Context ctx, EditText autocomplete) {
        InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(autocomplete.getWindowToken(), 0);
    }

    /**
     * SHOW_IMPLICIT marks the request as not made by the user, so the system may decline to show
     * the keyboard.
     */
    public static void showQwuerty(Context ctx, EditText autocomplete) {
        InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(autocomplete, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * True when at least one activity resolves the intent. Callers check this before startActivity
     * so an unhandled intent ends in a toast instead of an ActivityNotFoundException.
     */
    public static boolean isCanLaunchIntent(Context ctx, Intent intent) {
        PackageManager manager = ctx.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        return infos.size() > 0;
    }

    /**
     * Checks the path in order (empty, missing, unreadable), each with its own toast. It then
     * opens the file in whatever app handles its guessed MIME type; no built-in viewer is tried
     * here.
     */
    public static void opeVideo(final Context ctx, String path) {
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(ctx, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();
        } else {
            final File videoFile = new File(path);
            if (!videoFile.exists()) {
                Toast.makeText(ctx, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();
            } else {
                if (!videoFile.canRead()) {
                    Toast.makeText(ctx, R.string.msg_cannot_open_file, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = getDocIntent(ctx, videoFile);
                    if (isCanLaunchIntent(ctx, intent)) {
                        ctx.startActivity(intent);
                    } else {
                        Toast.makeText(ctx, R.string.msg_no_app_to_launch_file, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * After the same three checks as opeVideo, text files go to ViewerTextActivity when
     * isOpenBookBuildInReaderSection is set. This check runs first, so it wins over every MIME
     * branch. Otherwise msword, html and pdf types, compared ignoring case, each reach their
     * built-in viewer only when the matching BaseActivity flag is set. Anything else falls through
     * to launchFile.
     */
    public static void opeDocument(final Context ctx, String path, String title, String mime) {
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(ctx, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();
        } else {
            final File docFile = new File(path);
            if (!docFile.exists()) {
                Toast.makeText(ctx, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();
            } else {
                if (!docFile.canRead()) {
                    Toast.makeText(ctx, R.string.msg_cannot_open_file, Toast.LENGTH_SHORT).show();
                } else {
                    if (BaseActivity.isOpenBookBuildInReaderSection && MyApp.getInstance().isTextTypes(path)) {
                        Intent i = new Intent(ctx, ViewerTextActivity.class);
                        i.putExtra("fileName", path);
                        i.putExtra("title", title);
                        ctx.startActivity(i);
                    } else {
                        if ("application/msword".equalsIgnoreCase(mime) && BaseActivity.isOpenDocBuildInReaderSection) {
                            Intent i = new Intent(ctx, WebViewDocActivity.class);
                            i.putExtra("path", path);
                            i.putExtra("title", title);
                            ctx.startActivity(i);
                        } else if ("text/html".equalsIgnoreCase(mime) && BaseActivity.isOpenHtmlBuildInReaderSection) {
                            Intent i = new Intent(ctx, WebViewLocalActivity.class);
                            i.putExtra("path", path);
                            i.putExtra("title", title);
                            ctx.startActivity(i);
                        } else if ("application/pdf".equalsIgnoreCase(mime) && BaseActivity.isOpenPdfBuildInReaderSection) {
                            final Uri uri = Uri.parse(path);

                            // The PDF viewer gets the raw path parsed as a Uri, the title, link
                            // highlighting, horizontal scrolling and idle mode turned off.
                            Intent intent = new Intent(ctx, MuPDFActivity.class);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            intent.putExtra("linkhighlight", true);
                            intent.putExtra("idleenabled", false);
                            intent.putExtra("horizontalscrolling", true);
                            intent.putExtra("docname", title);
                            ctx.startActivity(intent);
                        } else {
                            // The fallback goes through launchFile, so a zip archive reaching this
                            // branch is offered for extraction.
                            Intent intent = getDocIntent(ctx, docFile);
                            launchFile(ctx, path, intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the same checks as opeVideo but routes the file through launchFile, so zip archives are
     * extracted instead of opened.
     */
    public static void opeFile(final Context ctx, String path) {
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(ctx, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();
        } else {
            final File docFile = new File(path);
            if (!docFile.exists()) {
                Toast.makeText(ctx, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();
            } else {
                if (!docFile.canRead()) {
                    Toast.makeText(ctx, R.string.msg_cannot_open_file, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = getDocIntent(ctx, docFile);
                    launchFile(ctx, path, intent);
                }
            }
        }
    }

    /**
     * Archives are matched only by a ".zip" or ".ZIP" ending, so ".Zip" takes the intent path. For
     * an archive the given intent is ignored: the user picks a folder and unZip extracts into it.
     * Any other file starts only if some app resolves the intent.
     */
    private static void launchFile(final Context ctx, final String path, Intent intent) {
        if (path.endsWith(".zip") || path.endsWith(".ZIP")) {
            Toast.makeText(ctx, R.string.unzip_archive, Toast.LENGTH_SHORT).show();
            final DirectoryChooserDialog directoryChooserDialog =
                    new DirectoryChooserDialog(ctx, new DirectoryChooserDialog.ChosenDirectoryListener() {
                        @Override
                        public void onChosenDir(String chosenDir) {
                            Log.i("onChosenDir()", "" + chosenDir);
                            unZip(ctx, chosenDir, path);
                        }
                    });
            // The dialog reports the folder through the listener; extraction starts only after a
            // choice is made.
            directoryChooserDialog.chooseDirectory();
        } else {
            if (isCanLaunchIntent(ctx, intent)) {
                ctx.startActivity(intent);
            } else {
                Toast.makeText(ctx, R.string.msg_no_app_to_launch_file, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a VIEW intent on the file Uri with a MIME type guessed from the name. For an
     * extension the guess does not know, the type is null.
     */
    private static Intent getDocIntent(Context ctx, File file) {
        Uri fileUri = Uri.fromFile(file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, URLConnection.guessContentTypeFromName(fileUri.toString()));
        return intent;
    }

    /**
     * The duration is in milliseconds.
     */
    public static void vibrate(Context ctx, int duration) {
        Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(duration);
    }

    /**
     * Each pair holds a track id first and a file path second. An empty folder, a null list or an
     * empty list only shows the failure toast. The Handler belongs to the calling thread, which
     * must have a Looper, and carries every toast back from the worker.
     */
    public static void moveToFoler(final Activity ctx, final String chosenDir,
                                   final ArrayList<Pair<String, String>> paths) {
        if (!TextUtils.isEmpty(chosenDir) && paths != null && !paths.isEmpty()) {
            final Handler handler = new Handler();
            final File dir = new File(chosenDir);
            new Thread(new Runnable() {
                // Counts successful moves. The summary reads it after the loop has finished
                // changing it.
                int count = 0;
                @Override
                public void run() {
                    HashMap<Track, File> favoriteMap = new HashMap<>();
                    for (Pair<String, String> e : paths) {
                        // String concatenation turns a null id or path into the text "null" rather
                        // than failing here.
                        String id = "" + e.first;
                        String path = "" + e.second;
                        try {
                            File file = new File(path);
                            // The favorite lookup uses only the id. A non-null track marks a file
                            // whose new location must be written back after the scan.
                            Track track = MySql.isFavorite(ctx, id);
                            // createDestDir is false, so the folder must already exist. A failure
                            // throws and skips both the favorite step and the count.
                            FileUtils.moveFileToDirectory(file, dir, false);
                            if (track != null) {
                                // Rebuilds the moved file's location from its name and extension:
                                // "/a/song.mp3" moved to "/b" gives "/b/song.mp3". It is recorded
                                // only if that file really exists.
                                File newPath = new File(dir, getFilename(path) + "." + getFileFormat(path));
                                if (newPath.exists()) {
                                    favoriteMap.put(track, newPath);
                                }
                            }
                            count++;
                        } catch (final Exception exc) {
                            exc.printStackTrace();
                            if (!TextUtils.isEmpty(exc.getLocalizedMessage())) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ctx, exc.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    // The summary is posted after any per-file error toasts; a count of 0 gives
                    // the cannot-move message.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Resources r = ctx.getResources();
                            if (count > 0) {
                                String msg = count + " " + r.getString(R.string.items) + " " +
                                        r.getString(R.string.transferred_to_folder) + ":" + "\n" +
                                        chosenDir + "\n" + ctx.getString(R.string.msg_start_scanning_folder) + chosenDir;
                                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(ctx, R.string.cannot_move_files, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // The rescan runs on this worker thread, so its ten-second pre-KitKat sleep
                    // never blocks the caller. The favorites map is passed on to be written after
                    // the scan.
                    if (count > 0) {
                        scanFolderAfterMovedFiles(ctx, chosenDir, favoriteMap);
                    }
                }
            }).start();
        }  else {
            Toast.makeText(ctx, R.string.cannot_move_files, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the same thread, Handler and counting scheme as moveToFoler but copies the files. File
     * dates are not kept, and the folder must already exist.
     */
    public static void copyToFoler(final Activity ctx, final String chosenDir, final ArrayList<String> paths) {
        if (!TextUtils.isEmpty(chosenDir) && paths != null && !paths.isEmpty()) {
            final Handler handler = new Handler();
            final File dir = new File(chosenDir);
            new Thread(new Runnable() {
                int count = 0;
                @Override
                public void run() {
                    for (String path : paths) {
                        try {
                            FileUtils.copyFileToDirectory(new File(path), dir, false);
                            count++;
                        } catch (final Exception exc) {
                            exc.printStackTrace();
                            if (!TextUtils.isEmpty(exc.getLocalizedMessage())) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ctx, exc.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Resources r = ctx.getResources();
                            if (count > 0) {
                                String msg = count + " " + r.getString(R.string.items) + " " +
                                        r.getString(R.string.copied_to_folder) + ":" + "\n" +
                                        chosenDir + "\n" + ctx.getString(R.string.msg_start_scanning_folder) + chosenDir;
                               Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(ctx, R.string.cannot_copy_files, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    if (count > 0) {
                        // isRestartApp is true, so SetupService is started once the scan
                        // completes.
                        scanFolder(ctx, chosenDir, true);
                    }
                }
            }).start();
        }  else {
            Toast.makeText(ctx, R.string.cannot_copy_files, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Zips the files into a fixed "Share Zip" folder at the root of external storage, created if
     * missing, then offers the archive through ACTION_SEND. An existing archive with the same
     * title is replaced, since zip opens its target with a plain FileOutputStream.
     */
    public static void createZipAndShare(final Activity ctx, final ArrayList<String> paths, final String title) {
        if (paths != null && !paths.isEmpty()) {
            final String chosenDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Share Zip";
            final Handler handler = new Handler();
            final File dir = new File(chosenDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            new Thread(new Runnable() {
                int count = paths.size();
                boolean result = false;
                @Override
                public void run() {
                    // The title becomes the archive's file name, e.g. "Album" gives ".../Share
                    // Zip/Album.zip".
                    final String dest = chosenDir + File.separator + title + ".zip";
                    Log.i("|||", "" + dest);
                    try {
                        // zip either returns true or throws, so result stays false only when an
                        // exception was caught.
                        result = MyUtils.zip(title, paths, dest);
                    } catch (final Exception exc) {
                        exc.printStackTrace();
                        if (!TextUtils.isEmpty(exc.getLocalizedMessage())) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ctx, exc.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Resources r = ctx.getResources();
                            if (result) {
                                // The archive is checked again before sharing; a missing file or
                                // no app for ACTION_SEND gives the cannot-share toast.
                                File file = new File(dest);
                                if (file.exists()) {
                                    String data = file.getAbsolutePath();
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.putExtra(Intent.EXTRA_SUBJECT, "Share zip file.");
                                    // The MIME type is guessed from the ".zip" name, and the
                                    // stream is passed as a file Uri built from the absolute path.
                                    String typeFile = URLConnection.guessContentTypeFromName(data);
                                    intent.setType(typeFile);
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + data));
                                    if (MyUtils.isCanLaunchIntent(ctx, intent)) {
                                        ctx.startActivity(intent);
                                    } else {
                                        Toast.makeText(ctx, R.string.cannot_share, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(ctx, R.string.cannot_share, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(ctx, R.string.cannot_zip_files, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    if (result) {
                        // Rescans the share folder without starting SetupService.
                        scanFolder(ctx, chosenDir, false);
                    }
                }
            }).start();
        }  else {
            Toast.makeText(ctx, R.string.cannot_zip_files, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works like createZipAndShare but writes to a user-chosen folder and only reports and
     * rescans. The toast counts the requested files: zip throws on the first file it cannot read,
     * so a true result means every one was written.
     */
    public static void createZip(final Activity ctx, final String chosenDir, final ArrayList<String> paths, final String title) {
        if (!TextUtils.isEmpty(chosenDir) && paths != null && !paths.isEmpty()) {
            final Handler handler = new Handler();
            final File dir = new File(chosenDir);
            new Thread(new Runnable() {
                int count = paths.size();
                boolean result = false;
                @Override
                public void run() {
                    // The archive goes directly into chosenDir under the title, e.g. "Album.zip".
                    final String dest = chosenDir + File.separator + title + ".zip";
                    try {
                        result = MyUtils.zip(title, paths, dest);
                    } catch (final Exception exc) {
                        exc.printStackTrace();
                        if (!TextUtils.isEmpty(exc.getLocalizedMessage())) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ctx, exc.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Resources r = ctx.getResources();
                            if (result) {
                                String msg = "" + count + " " + r.getString(R.string.items) + " " +
                                        r.getString(R.string.added_to_the_archive) + ":" + "\n" +
                                        title + "\n" + ctx.getString(R.string.msg_start_scanning_folder) + chosenDir;
                                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(ctx, R.string.cannot_zip_files, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    if (result) {
                        scanFolder(ctx, chosenDir, false);
                    }
                }
            }).start();
        }  else {
            Toast.makeText(ctx, R.string.cannot_zip_files, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty folder or path gets the failure toast at once; otherwise extraction runs on a
     * worker thread with the same Handler scheme as the other file operations.
     */
    public static void unZip(final Context ctx, final String chosenDir, final String path) {
        if (!TextUtils.isEmpty(chosenDir) && !TextUtils.isEmpty(path)) {

            File zipPath = new File(path);
            if (!zipPath.exists() && !zipPath.canRead()) {
                Toast.makeText(ctx, R.string.cannot_unzip_files, Toast.LENGTH_SHORT).show();
            } else {
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    private boolean result = false;
                    @Override
                    public void run() {
                        try {
                            // Only a failure to open the archive reaches this catch; unpackZip
                            // handles later errors itself and returns false.
                            result = unpackZip(path, chosenDir);
                        } catch (final Exception exc) {
                            exc.printStackTrace();
                            if (!TextUtils.isEmpty(exc.getLocalizedMessage())) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ctx, exc.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Resources r = ctx.getResources();
                                if (result) {
                                    String msg = r.getString(R.string.unzip_completed) + ":" + "\n" +
                                            chosenDir + "\n" + ctx.getString(R.string.msg_start_scanning_folder) + chosenDir;
                                    Toast.makeText(ctx, msg , Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(ctx, R.string.cannot_unzip_files, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        // scanFolder needs an Activity, so a plain context gets the toast but
                        // neither the rescan nor the service start.
                        if (result && ctx instanceof Activity) {
                            scanFolder((Activity) ctx, chosenDir, true);
                        }
                    }
                }).start();
            }
        }  else {
            Toast.makeText(ctx, R.string.cannot_unzip_files, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Streams every entry of the archive into the output folder, creating it and any parent
     * folders as needed. Only a failure to open the archive propagates. Any later exception is
     * printed and yields false, and the stream is closed in every case.
     */
    private static boolean unpackZip(String input, String output) throws Exception {
        final int BUFFER_SIZE = 8192;
        boolean result = false;
        File outputDir = new File(output);
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(new File(input))));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            // The trailing separator keeps a sibling such as "/sdcard/outside" from matching
            // "/sdcard/out" as a prefix. With output "/sdcard/out", entry "../x" resolves to
            // "/sdcard/x" and is skipped.
            String outputRoot = outputDir.getCanonicalPath() + File.separator;
            for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
                File file = new File(outputDir, ze.getName());
                // skip entries that would land outside the output directory
                if (!file.getCanonicalPath().startsWith(outputRoot)) continue;
                // For a file entry the parent folder is created, because an archive may list files
                // without separate directory entries.
                File dir = ze.isDirectory() ? file : file.getParentFile();
                // A folder that can be neither found nor made ends the extraction with false
                // through the catch below.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                }
                if (ze.isDirectory()) continue;
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so each loop copies exactly one file.
                    for (int count = zis.read(buffer); count != -1; count = zis.read(buffer)) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    if(fout != null) {
                        fout.close();
                    }
                }
            }
            // Reached only after every entry is handled. A thrown exception leaves result false
            // even if some files were already written.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            zis.close();
        }
        return result;
    }

    /**
     * Writes each listed file as one flat entry named after its last path segment and replaces any
     * existing destZip. Two inputs with the same file name collide, because ZipOutputStream throws
     * on a duplicate entry name. The method returns true on success and otherwise throws.
     */
    public static boolean zip(String title, ArrayList<String> files, String destZip) throws Exception {
        int BUFFER = 8192;
        BufferedInputStream origin = null;
        FileOutputStream dest = new FileOutputStream(destZip);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
        byte data[] = new byte[BUFFER];
        try {
            for (int i = 0; i < files.size(); i++) {
                String file = files.get(i);
                // A missing input file throws here and aborts the whole archive.
                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                // Copies in 8 KB chunks until the input file ends.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
        } finally {
            // A failed file still closes its input and the archive.
            if (origin != null) origin.close();
            out.close();
        }
        return true;
    }

    /**
     * On KitKat and later the rescan is asynchronous: the broadcast and the optional SetupService
     * start happen in the completion callback. Older devices get an ACTION_MEDIA_MOUNTED broadcast
     * for the folder and a fixed ten-second sleep that blocks the calling thread. Every caller
     * here runs it on a worker thread. In that branch the service starts before the folder
     * broadcast.
     */
    private static void scanFolder(final Activity ctx, String dir, final boolean isRestartApp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(ctx, new String[]{dir}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // The action given to the constructor is replaced by setAction, so receivers
                    // see only the com.telrilio.mymediapro.ACTION_UPDATE_FOLDERS action.
                    ctx.sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FOLDERS").
                        setAction("com.telrilio.mymediapro.ACTION_UPDATE_FOLDERS"));
                    if (isRestartApp) {
                        ctx.startService(new Intent(ctx, SetupService.class));
                    }
                }
            });
        } else {
            ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + dir) ));
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isRestartApp) {
                ctx.startService(new Intent(ctx, SetupService.class));
            }
            ctx.sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FOLDERS").
                    setAction("com.telrilio.mymediapro.ACTION_UPDATE_FOLDERS"));
        }
    }

    /**
     * Uses the same two branches as scanFolder, but SetupService always starts. When favorites
     * moved, their records are updated after the folder broadcast and before the service start.
     */
    private static void scanFolderAfterMovedFiles(final Activity ctx, String dir, final HashMap<Track, File> map) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(ctx, new String[]{dir}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    ctx.sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FOLDERS").
                            setAction("com.telrilio.mymediapro.ACTION_UPDATE_FOLDERS"));
                    if (map != null && !map.isEmpty()) {
                        updateFavorite(ctx, map);
                    }
                    ctx.startService(new Intent(ctx, SetupService.class));
                }
            });
        } else {
            ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + dir) ));
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ctx.sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FOLDERS").
                    setAction("com.telrilio.mymediapro.ACTION_UPDATE_FOLDERS"));
            if (map != null && !map.isEmpty()) {
                updateFavorite(ctx, map);
            }
            ctx.startService(new Intent(ctx, SetupService.class));
        }
    }

    /**
     * Writes each favorite's new absolute path through MySql; a failing record is logged and
     * skipped. A single favorite-update broadcast follows even if some updates failed, and this
     * intent keeps its constructor action.
     */
    private static void updateFavorite(final Activity ctx, final HashMap<Track, File> map) {
        for (Map.Entry<Track, File> e : map.entrySet()) {
            try {
                MySql.updateFavoriteAfterMovedToFolder(ctx, e.getKey(), "" + e.getValue().getAbsolutePath());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        ctx.sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FAVORITE"));
    }

    public static void showShortMsg(final Context ctx, final int stringId) {
        Toast.makeText(ctx, stringId, Toast.LENGTH_SHORT).show();
    }

    public static void showLongMsg(final Context ctx, final int stringId) {
        Toast.makeText(ctx, stringId, Toast.LENGTH_LONG).show();
    }

    public static void showShortMsg(final Context ctx, final String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongMsg(final Context ctx, final String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Posts the toast to the handler's thread so worker threads can show messages; the other
     * overload below does the same for text.
     */
    public static void showShortMsg(final Context ctx, final int stringId, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, stringId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showShortMsg(final Context ctx, final String message, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * True only for a non-empty path naming a file that exists and can be read.
     */
    private static boolean checkPath(String path) {
        boolean result = false;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists() && file.canRead()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * With isOpenSearchText set, the built-in viewer receives page, query and content along with
     * the file. Otherwise those are dropped and the file opens as plain text.
     */
    private static void openSearchTxt(Context ctx, String path, String page, String query, String content, String title) {
        if (BaseActivity.isOpenSearchText) {
            Intent i = new Intent(ctx, ViewerTextActivity.class);
            i.putExtra("fileName", path);
            i.putExtra("page", page);
            i.putExtra("query", query);
            i.putExtra("content", content);
            i.putExtra("title", title);
            ctx.startActivity(i);
        } else {
            openTextFile(ctx, title, path);
        }
    }

    /**
     * Prefers any external app that handles text/plain; NO_HISTORY keeps that app out of the back
     * stack once the user leaves it. With no such app, the built-in viewer opens without search
     * extras.
     */
    private static void openTextFile(final Context ctx, String title, String path) {
        File file = new File(path);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "text/plain");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        if (isCanLaunchIntent(ctx, intent)) {
            ctx.startActivity(intent);
        } else {
            Intent i = new Intent(ctx, ViewerTextActivity.class);
            i.putExtra("fileName", path);
            i.putExtra("title", title);
            ctx.startActivity(i);
        }

    }

    /**
     * Truncates toward zero: 1 of 3 gives 33. With a total of 0 the float division yields infinity
     * or NaN, so a positive n gives Integer.MAX_VALUE and n = 0 gives 0.
     */
    public static int getPercentage(int n, int total) {
        float proportion = ((float)n) / ((float)total);
        return (int) (proportion * 100);
    }

    /**
     * These use the app-wide default preferences, shared by all activities, unlike the
     * getPreferences helpers above. The last argument of each getter is the default value.
     */
    public static void putGlobalPrefString(Context ctx, String name, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(name, value).commit();
    }

    public static String getGlobalPrefString(Context ctx, String name, String value) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(name, value);
    }

    public static void putGlobalPrefInt(Context ctx, String name, int value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(name, value).commit();
    }

    public static int getGlobalPrefInt(Context ctx, String name, int value) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(name, value);
    }

    public static void putGlobalPrefBoolean(Context ctx, String name, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(name, value).commit();
    }

    public static boolean getGlobalPrefBoolean(Context ctx, String name, boolean value) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(name, value);
    }

    /**
     * Feeds the file in 4 KB chunks to the charset detector until the file ends or the detector
     * reports it is done, then reads its result. Returns null when no charset is recognised or
     * reading fails; the stream is closed either way.
     */
    public static String getEncodeing(File file) {
        String encoding = null;
        FileInputStream input = null;
        try {
            byte[] buf = new byte[4096];
            input = new FileInputStream(file);
            UniversalDetector detector = new UniversalDetector(null);
                int nread;
                while ((nread = input.read(buf)) > 0 && !detector.isDone()) {
                    detector.handleData(buf, 0, nread);
                }
                // dataEnd lets the detector settle on a result even when it stopped before being
                // sure.
                detector.dataEnd();
                encoding = detector.getDetectedCharset();
            detector.reset();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return encoding;
    }

}
