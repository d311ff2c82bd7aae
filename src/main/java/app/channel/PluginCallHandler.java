/*
 * Dispatches Flutter method-channel calls to native Android work, with mode choosing between two
 * handlers. Mode 0 answers only downloadAndInstallApk and starts a DownloadTask on a new thread,
 * passing it the Result. Any other mode switches on the method name to pin home-screen widgets,
 * sync reminders, open links and files, prepare audio for speech recognition, launch pickers, and
 * hand over data queued on the MainActivity (shared media, widget recordings, quick notes, widget
 * actions). Some cases park the Result in the activity's pending fields instead of replying, and
 * those cases refuse a second call while one is parked. Every other branch replies before it
 * returns.
 */
package app.channel;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.dalvinor.flutter.MainActivity;
import com.dalvinor.flutter.ReminderWidgetProvider1x1;
import com.dalvinor.flutter.ReminderWidgetProvider1x2;
import com.dalvinor.flutter.ReminderWidgetProvider1x3;
import com.dalvinor.flutter.ReminderWidgetProvider1x4;
import com.dalvinor.flutter.ReminderWidgetProvider2x1;
import com.dalvinor.flutter.ReminderWidgetProvider2x2;
import com.dalvinor.flutter.ReminderWidgetProvider2x3;
import com.dalvinor.flutter.ReminderWidgetProvider2x4;
import com.dalvinor.flutter.ReminderWidgetProvider3x1;
import com.dalvinor.flutter.ReminderWidgetProvider3x2;
import com.dalvinor.flutter.ReminderWidgetProvider3x3;
import com.dalvinor.flutter.ReminderWidgetProvider3x4;

import app.recorder.RecorderHelper;
import app.tasks.DownloadTask;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import reminder.support.ReminderHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PluginCallHandler implements MethodChannel.MethodCallHandler {
    /**
     * 0 serves only the APK download call; any other value serves the general method set.
     */
    public final int mode;
    /**
     * Every call works through this activity, whose pending fields carry queued data and parked
     * Results between calls.
     */
    public final MainActivity activity;

    public PluginCallHandler(MainActivity mainActivity, int mode){
        this.mode = mode;

        activity = mainActivity;
    }


    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (mode){
            case 0:
                if ("downloadAndInstallApk".equals(methodCall.method)) {
                    final String fileUrl = (String) methodCall.argument("url");
                    final String attachmentToken = (String) methodCall.argument("token");
                    // A missing or blank url replies false at once; token may be null and is
                    // passed on as is.
                    if (fileUrl != null && !StringsKt.isBlank(fileUrl)) {
                        // The download runs off the calling thread, and this branch sends no reply
                        // itself because the Result goes with the task.
                        new Thread(new DownloadTask(fileUrl, activity, attachmentToken, result)).start();
                    } else {
                        result.success(false);
                    }
                } else {
                    // 忽略未知的调用
                    result.notImplemented();
                }
                break;
            default:
                String method = methodCall.method;
                // Switching on a null String throws NullPointerException, so a null method name is
                // answered as not implemented first.
                if (method == null) {
                    result.notImplemented();
                    break;
                }
                switch (method){
                    case "requestPinReminderWidget":
                        String widgetSize = (String) methodCall.argument("size");
                        // Pinning widgets from inside an app needs API 26 (O); older systems get a
                        // message asking the user to add the widget by hand.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            final AppWidgetManager widgetManager = activity.getSystemService(AppWidgetManager.class);
                            // When the launcher can't take pin requests, the reply is still
                            // success with an explanatory message, not an error.
                            if (widgetManager != null && widgetManager.isRequestPinAppWidgetSupported()) {
                                ComponentName provider;
                                // Each size name maps to one provider class, so "twoByThree" picks
                                // ReminderWidgetProvider2x3. A null or unknown size falls back to
                                // the 1x1 provider.
                                if (widgetSize != null) {
                                    switch (widgetSize){
                                        case "oneByOne":
                                            provider =  new ComponentName(activity, ReminderWidgetProvider1x1.class);
                                            break;
                                        case "oneByTwo":
                                            provider =  new ComponentName(activity, ReminderWidgetProvider1x2.class);
                                            break;
                                        case "oneByThree":
                                            provider =  new ComponentName(activity, ReminderWidgetProvider1x3.class);
                                            break;
                                        case "oneByFour":
                                            provider =  new ComponentName(activity, ReminderWidgetProvider1x4.class);
                                            break;
                                        case "twoByOne":
                                            provider =  new ComponentName(activity, ReminderWidgetProvider2x1.class);
                                            break;
                                        case "twoByTwo":
                                            provider =  new ComponentName(activity, ReminderWidgetProvider2x2.class);
                                            break;
                                        case "twoByThree":
                                            provider =  new ComponentName(activity, ReminderWidgetProvider2x3.class);
                                            break;
                                        case "twoByFour":
                                            provider =  new ComponentName(activity, ReminderWidgetProvider2x4.class);
                                            break;
                                        case "threeByOne":
                                            provider =  new ComponentName(activity, ReminderWidgetProvider3x1.class);
                                            break;
                                        case "threeByTwo":
                                            provider =  new ComponentName(activity, ReminderWidgetProvider3x2.class);
                                            break;
                                        case "threeByThree":
                                            provider =  new ComponentName(activity, ReminderWidgetProvider3x3.class);
                                            break;
                                        case "threeByFour":
                                            provider =  new ComponentName(activity, ReminderWidgetProvider3x4.class);
                                            break;
                                        default:
                                            provider =  new ComponentName(activity, ReminderWidgetProvider1x1.class);
                                    }
                                } else {
                                    provider =  new ComponentName(activity, ReminderWidgetProvider1x1.class);
                                }
                                boolean requested = RecorderHelper.requestPinAppWidget(widgetManager, provider);
                                // Every outcome of this case replies success with a message
                                // string, so a caller can tell acceptance from refusal only by the
                                // text.
                                result.success(requested ? "已向桌面发送小组件添加请求" : "小组件添加请求未被桌面接受");
                            } else {
                                result.success("当前桌面不支持应用内添加，请长按桌面添加记了么提醒小组件");
                            }
                        } else {
                            result.success("当前系统需要长按桌面手动添加记了么提醒小组件");
                        }
                        break;
                    case "syncReminders":
                        List<Map<String, Object>> reminders = (List<Map<String, Object>>) methodCall.argument("reminders");
                        try {
                            // On API 33 (TIRAMISU) and above, missing notification permission
                            // triggers a request. The sync doesn't wait for the answer and saves
                            // anyway.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission( Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, activity.PERMISSION_OTHER);
                            }
                            final JSONArray payload = new JSONArray();
                            // A missing reminders argument is treated as an empty list, so an
                            // empty array is still saved.
                            Iterable reminderList = reminders != null ? reminders : CollectionsKt.emptyList();
                            for (Object item : reminderList) {
                                // Each item is cast to Map and converted by JSONObject. A non-map
                                // item throws ClassCastException, which the catch below turns into
                                // an error reply.
                                payload.put(new JSONObject((Map) item));
                            }
                            ReminderHelper.saveReminders(activity, payload);
                            result.success("提醒已同步，桌面小组件已刷新");
                        } catch (Exception error) {
                            final String message = error.getMessage();
                            // Failures reply with code reminder_sync_failed and the exception
                            // message, or a default message when the exception has none.
                            result.error("reminder_sync_failed", message != null ? message : "提醒同步失败", null);
                        }
                        break;
                    case "consumePendingWidgetRecordings":
                        // Replies with the recordings exactly as ReminderHelper loads them;
                        // getInitialSharedMedia uses the same loader.
                        final ArrayList<Map<String, Object>> recordings = ReminderHelper.loadWidgetRecordings(activity);
                        result.success(recordings);
                        break;
                    case "consumePendingWidgetQuickNotes": {
                        // Quick notes are kept as a JSON string array in a private preferences
                        // file; unreadable JSON counts as an empty array.
                        SharedPreferences prefs = activity.getSharedPreferences("dalvinor_reminders", Context.MODE_PRIVATE);
                        String raw = prefs.getString("widget_quick_notes_json", "[]");
                        JSONArray source;
                        try {
                            source = new JSONArray(raw);
                        } catch (Exception ex) {
                            source = new JSONArray();
                        }
                        // The stored array is reset before the reply is built, so each note is
                        // handed out once; apply() writes in the background.
                        prefs.edit().putString("widget_quick_notes_json", "[]").apply();
                        IntRange indices = RangesKt.until(0, source.length());
                        ArrayList<String> notes = new ArrayList<>();
                        IntIterator it = indices.iterator();
                        while (it.hasNext()) {
                            // optString gives an empty string for missing entries and turns
                            // non-string values into text. Blank notes are then dropped, so ["buy
                            // milk", " ", 3] yields ["buy milk", "3"].
                            String note = source.optString(it.nextInt());
                            if (StringsKt.isBlank(note)) {
                                note = null;
                            }
                            if (note != null) {
                                notes.add(note);
                            }
                        }
                        result.success(notes);
                        break;
                    }
                    case "getInitialSharedMedia":
                        ArrayList<Map<String, ?>> items;
                        {
                            // Each queued path becomes a map with a single "path" key, and widget
                            // recordings are appended after them, so shared media come first in
                            // the reply.
                            final Collection<String> sharedPaths = activity.pendingSharedMedia;
                            // The collection size serves only as the list's initial capacity.
                            final List<Map<String, String>> mediaItems = new ArrayList<Map<String, String>>(CollectionsKt.collectionSizeOrDefault(sharedPaths, 10));
                            for (final String path : sharedPaths) {
                                mediaItems.add(MapsKt.mapOf(new Pair<>("path", path)));
                            }
                            final ArrayList<Map<String, Object>> widgetItems = ReminderHelper.loadWidgetRecordings(activity);
                            items = new ArrayList<Map<String, ?>>(mediaItems.size() + widgetItems.size());
                            items.addAll(mediaItems);
                            items.addAll(widgetItems);
                            // The queue is cleared only after its paths are copied, so each shared
                            // path is delivered once.
                            activity.pendingSharedMedia.clear();
                        }
                        result.success(items);
                        break;
                    case "resolveCurrentCity":
                        // Permission is requested only when neither coarse nor fine location is
                        // held; holding either goes straight to requestLocationAddress.
                        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // Only one Result can wait for the permission answer. A second call
                            // while one waits gets location_active instead of overwriting it.
                            if (activity.pendingPermissionResult != null) {
                                result.error("location_active", "A location request is already active", null);
                            } else {
                                // The Result is parked on the activity before the request, so the
                                // permission callback can find it; this branch sends no reply
                                // itself.
                                activity.pendingPermissionResult = result;
                                activity.requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, activity.PERMISSION_LOCATION);
                            }
                        } else {
                            activity.requestLocationAddress(result);
                        }
                        break;
                    case "getInitialWidgetActions":
                        // The actions are copied before the queue is cleared, so clearing can't
                        // empty the reply, and each action is delivered once.
                        final List<String> actions = CollectionsKt.toList(activity.pendingWidgetActions);
                        activity.pendingWidgetActions.clear();
                        result.success(actions);
                        break;
                    case "openExternalUrl":
                        final String webUrl = (String) methodCall.argument("url");
                        final String deepLinkUrl = (String) methodCall.argument("appUrl");
                        final List<String> androidPackages = (List<String>) methodCall.argument("androidPackages");
                        if (webUrl != null && !StringsKt.isBlank(webUrl)) {
                            // The app link is placed before the web link; a null or blank entry
                            // becomes null and is skipped below.
                            final String[] candidates = new String[]{ deepLinkUrl == null || StringsKt.isBlank(deepLinkUrl) ? null : deepLinkUrl, StringsKt.isBlank(webUrl) ? null : webUrl };
                            final ArrayList<String> candidateLinks = new ArrayList<>();
                            for (final String candidate : candidates) {
                                if (candidate != null) {
                                    candidateLinks.add(candidate);
                                }
                            }
                            // LinkedHashSet drops a duplicate but keeps first-seen order, so an
                            // appUrl equal to url leaves a single link.
                            final List<String> links = CollectionsKt.toList(new LinkedHashSet<>(candidateLinks));
                            boolean opened = false;
                            Iterable packageSource = androidPackages != null ? androidPackages : CollectionsKt.emptyList();
                            final ArrayList<String> packages = new ArrayList<>();
                            // Blank package names are dropped before any launch is tried.
                            for (Object element : packageSource) {
                                if (!StringsKt.isBlank((String) element)) {
                                    packages.add((String) element);
                                }
                            }
                            // 先用指定的应用包打开，都失败时再用默认方式打开
                            for (final String pkg : packages) {
                                // For each package in turn, every link is tried, app link first,
                                // and the first success stops both loops. With packages [a, b] and
                                // links [appUrl, url], the tries are a+appUrl, a+url, b+appUrl,
                                // b+url.
                                for (final String link : links) {
                                    if (activity.launchUrl(link, pkg)) {
                                        opened = true;
                                        break;
                                    }
                                }
                                if (opened) {
                                    break;
                                }
                            }
                            // Links are tried without a package only when no package worked or
                            // none was given.
                            if (!opened) {
                                for (final String link : links) {
                                    if (activity.launchUrl(link, null)) {
                                        opened = true;
                                        break;
                                    }
                                }
                            }
                            result.success(opened);
                        } else {
                            result.success(false);
                        }
                        break;
                    case "openLocalFile":
                        final String absFilePath = (String) methodCall.argument("path");
                        if (absFilePath != null && !StringsKt.isBlank(absFilePath)) {
                            try {
                                final File targetFile = new File(absFilePath);
                                // Only an existing regular file is opened; a directory or a
                                // missing path replies false.
                                if (targetFile.exists() && targetFile.isFile()) {
                                    // The authority is the package name plus ".fileprovider", as
                                    // for APK installs. getUriForFile throws for files outside its
                                    // configured paths, and the generic catch turns that into
                                    // false.
                                    final Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", targetFile);
                                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // The MIME type from getMimeType decides which viewer apps can
                                    // take the intent.
                                    intent.setDataAndType(contentUri, MainActivity.getMimeType(targetFile));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    activity.startActivity(intent);
                                    result.success(true);
                                } else {
                                    result.success(false);
                                }
                            } catch (ActivityNotFoundException error) {
                                result.success(false);
                            } catch (Exception exception) {
                                result.success(false);
                            }
                            break;
                        } else {
                            result.success(false);
                            break;
                        }

                    case "prepareAudioForAsr":
                        String srcPath = (String) methodCall.argument("path");
                        if (srcPath == null || StringsKt.isBlank(srcPath)) {
                            result.error("missing_path", "源文件路径为空", null);
                        } else {
                            final File source = new File(srcPath);
                            // A missing path, a directory or a zero-length file is reported as
                            // unreadable_source.
                            if (!source.exists() || !source.isFile() || source.length() <= 0L) {
                                result.error("unreadable_source", "源文件不存在或无法读取", null);
                            } else {
                                final String sourceName = source.getName();
                                // The extension is the text after the last dot, lowercased with
                                // Locale.ROOT so locale rules can't change it. A name with no dot
                                // gives an empty extension.
                                final String extension = StringsKt
                                        .substringAfterLast(sourceName, '.', "")
                                        .toLowerCase(Locale.ROOT);
                                // wav, mp3 and flac files are used in place with converted false;
                                // every other extension goes through transcoding.
                                if (SetsKt.setOf(new String[]{"wav", "mp3", "flac"}).contains(extension)) {
                                    result.success(
                                            MapsKt.mapOf(new Pair[]{
                                                    new Pair<>(
                                                            "path",
                                                            source.getAbsolutePath()
                                                    ),
                                                    new Pair<>("converted", false),
                                                    new Pair<>(
                                                            "message",
                                                            "原格式可识别"
                                                    )
                                            })
                                    );
                                    break;
                                }
                                final File cacheDir = new File(
                                        activity.getCacheDir(),
                                        "asr_media"
                                );
                                // mkdirs does nothing when the folder already exists.
                                cacheDir.mkdirs();
                                final long createdAt = System.currentTimeMillis();
                                String baseName = source.getName();
                                // Searching back from the last index finds the final dot, so only
                                // the last extension is stripped: "a.b.ogg" becomes "a.b". A name
                                // without a dot is kept whole.
                                final int dotIndex = baseName.lastIndexOf(
                                        ".",
                                        StringsKt.getLastIndex(baseName)
                                );
                                if (dotIndex != -1) {
                                    baseName = baseName.substring(0, dotIndex);
                                }
                                // The name is the current millisecond time, a dash, the sanitized
                                // base name and ".wav". For example, "voice.m4a" at time 1234
                                // gives "1234-voice.wav" if sanitizeFileName leaves "voice"
                                // unchanged. The timestamp keeps repeated conversions of one
                                // source from sharing a file.
                                final File outputFile = new File(
                                        cacheDir,
                                        createdAt + "-" + MainActivity.sanitizeFileName(baseName) + ".wav"
                                );
                                try {
                                    MainActivity.transcodeToWav(source, outputFile);
                                    result.success(
                                            MapsKt.mapOf(new Pair[]{
                                                    new Pair<>(
                                                            "path",
                                                            outputFile.getAbsolutePath()
                                                    ),
                                                    new Pair<>("converted", true),
                                                    new Pair<>(
                                                            "message",
                                                            "已转换为 WAV 兼容格式"
                                                    )
                                            })
                                    );
                                } catch (Exception error) {
                                    // Any partial output is deleted before convert_failed is sent,
                                    // so the cache doesn't keep broken WAV files.
                                    outputFile.delete();
                                    final String message = error.getMessage();
                                    result.error(
                                            "convert_failed",
                                            message != null ? message : "音频转换失败",
                                            null
                                    );
                                }
                            }
                        }
                        break;
                    case "pickAudioLibrary":
                        // The activity holds a single pendingPickerResult, so a second picker call
                        // is refused and returns without touching the stored Result.
                        if (activity.pendingPickerResult != null) {
                            result.error("picker_active", "A media picker is already open", null);
                            return;
                        } else {
                            final Intent libraryIntent = new Intent(
                                    Intent.ACTION_PICK,
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            );
                            libraryIntent.setType("audio/*");
                            libraryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            final Intent fileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            fileIntent.setType("audio/*");
                            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // The chooser leads with the audio library pick and adds the document
                            // picker as an extra choice through EXTRA_INITIAL_INTENTS.
                            final Intent chooser = Intent.createChooser(libraryIntent, "选择音频文件");
                            chooser.putExtra(
                                    Intent.EXTRA_INITIAL_INTENTS,
                                    (Parcelable[]) new Intent[]{fileIntent}
                            );
                            // The Result is stored before starting, so the activity result for
                            // REQUEST_FILE can reply to it. If starting fails, the field is
                            // cleared again so later picks aren't blocked.
                            activity.pendingPickerResult = result;
                            try {
                                activity.startActivityForResult(
                                        chooser,
                                        activity.REQUEST_FILE
                                );
                            } catch (ActivityNotFoundException error) {
                                activity.pendingPickerResult = null;
                                // A missing handler is reported as notImplemented; any other
                                // failure is reported as picker_failed.
                                result.notImplemented();
                            } catch (Exception error) {
                                activity.pendingPickerResult = null;
                                result.error(
                                        "picker_failed",
                                        "Unable to open audio library",
                                        null
                                );
                            }
                            break;
                        }
                    case "pickAudioVideoLibrary":
                        if (activity.pendingPickerResult != null) {
                            result.error("picker_active", "A media picker is already open", null);
                            return;
                        } else {
                            final Intent audioIntent = new Intent(
                                    Intent.ACTION_PICK,
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            );
                            audioIntent.setType("audio/*");
                            audioIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            final Intent videoIntent = new Intent(
                                    Intent.ACTION_PICK,
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            );
                            videoIntent.setType("video/*");
                            videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            final Intent fileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            fileIntent.setType("*/*");
                            fileIntent.putExtra(
                                    Intent.EXTRA_MIME_TYPES,
                                    new String[]{"audio/*", "video/*"}
                            );
                            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // The audio library comes first, with the video library and the
                            // document picker as extra choices; the reply is tied to
                            // REQUEST_AUDIO.
                            final Intent chooser = Intent.createChooser(audioIntent, "选择音频或视频");
                            chooser.putExtra(
                                    Intent.EXTRA_INITIAL_INTENTS,
                                    (Parcelable[]) new Intent[]{videoIntent, fileIntent}
                            );
                            // Same parking rule as the audio picker: store the Result first, and
                            // clear it again if the start fails.
                            activity.pendingPickerResult = result;

                            try {
                                activity.startActivityForResult(
                                        chooser,
                                        activity.REQUEST_AUDIO
                                );
                            } catch (ActivityNotFoundException error) {
                                activity.pendingPickerResult = null;
                                result.notImplemented();
                            } catch (Exception error) {
                                activity.pendingPickerResult = null;
                                result.error(
                                        "picker_failed",
                                        "Unable to open audio/video library",
                                        null
                                );
                            }
                        }
                        break;
                    case "pickImageGallery":
                        // Image and video picks go through openMediaPicker, which receives the
                        // Result together with the MIME type, library URI and request code.
                        activity.openMediaPicker(
                                result,
                                "image/*",
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                activity.REQUEST_IMAGE
                        );
                        break;
                    case "pickVideoGallery":
                        activity.openMediaPicker(
                                result,
                                "video/*",
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                activity.REQUEST_VIDEO
                        );
                        break;

                    default:
                        // Any method name not listed above is answered as not implemented.
                        result.notImplemented();
                }
                break;
        }
    }
}
