package app.channel;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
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

import app.tasks.DownloadTask;

import reminder.support.ReminderHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PluginCallHandler implements i0.o_2 {
    public final int mode;
    public final MainActivity activity;

    public PluginCallHandler(MainActivity mainActivity, int type){
        this.mode = type;

        activity = mainActivity;
    }


    @Override
    public final void k(i0.n_2 methodCall, h0.l_2 result) {
        switch (mode){
            case 0:
                if (A0.i_2.a(methodCall.a,  "downloadAndInstallApk")) {
                    final String fileUrl = (String) methodCall.a("url");
                    final String attachmentToken = (String) methodCall.a("token");
                    if (fileUrl != null && !F0.d_2.l0(fileUrl)) {
                        new Thread(new DownloadTask(fileUrl, activity, attachmentToken, result)).start();
                    } else {
                        result.c(false);
                    }
                } else {
                    // 忽略未知的调用
                    result.a();
                }
                break;
            default:
                String method = methodCall.a;
                if (method == null) {
                    result.a();
                    break;
                }
                switch (method){
                    case "requestPinReminderWidget":
                        String widgetSize = (String) methodCall.a("size");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            final AppWidgetManager widgetManager = activity.getSystemService(AppWidgetManager.class);
                            if (widgetManager != null && widgetManager.isRequestPinAppWidgetSupported()) {
                                ComponentName provider;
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
                                result.c(requested ? "已向桌面发送小组件添加请求" : "小组件添加请求未被桌面接受");
                            } else {
                                result.c("当前桌面不支持应用内添加，请长按桌面添加记了么提醒小组件");
                            }
                        } else {
                            result.c("当前系统需要长按桌面手动添加记了么提醒小组件");
                        }
                        break;
                    case "syncReminders":
                        List<Map<String, Object>> reminders = (List<Map<String, Object>>) methodCall.a("reminders");
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission( Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, activity.PERMISSION_OTHER);
                            }
                            final JSONArray payload = new JSONArray();
                            Iterable extraCapacity = reminders != null ? reminders : r0.l_2.b;
                            for (Object item : (Iterable) extraCapacity) {
                                payload.put(new JSONObject((Map) item));
                            }
                            ReminderHelper.saveReminders(activity, payload);
                            result.c("提醒已同步，桌面小组件已刷新");
                        } catch (Exception error) {
                            final String message = error.getMessage();
                            result.b("reminder_sync_failed", message != null ? message : "提醒同步失败", null);
                        }
                        break;
                    case "consumePendingWidgetRecordings":
                        final ArrayList<Map<String, String>> items_3 = ReminderHelper.loadWidgetRecordings(activity);
                        result.c(items_3);
                        break;
                    case "consumePendingWidgetQuickNotes": {
                        SharedPreferences prefs_3 = activity.getSharedPreferences("dalvinor_reminders", 0);
                        String raw = prefs_3.getString("widget_quick_notes_json", "[]");
                        JSONArray source;
                        try {
                            source = new JSONArray(raw);
                        } catch (Exception ex) {
                            source = new JSONArray();
                        }
                        prefs_3.edit().putString("widget_quick_notes_json", "[]").apply();
                        C0.a_2 filtered = a.a_2.X(0, source.length());
                        ArrayList list = new ArrayList();
                        Iterator it = filtered.iterator();
                        while (it.hasNext()) {
                            String item = source.optString(((C0.b_2) it).nextInt());
                            String obj = item;
                            if (F0.d_2.l0(obj)) {
                                obj = null;
                            }
                            if (obj != null) {
                                list.add(obj);
                            }
                        }
                        result.c((List) list);
                        break;
                    }
                    case "getInitialSharedMedia":
                        ArrayList<Map<String, String>> items_2;
                        {
                            final Collection<String> sharedPaths = ((MainActivity)activity).pendingSharedMedia;
                            final List<Map<String, String>> mediaItems = new ArrayList<Map<String, String>>(r0.f_2.b0(sharedPaths));
                            for (final String path : sharedPaths) {
                                mediaItems.add(r0.o_2.M(new q0.b_2("path", path)));
                            }
                            final ArrayList<Map<String, String>> widgetItems = ReminderHelper.loadWidgetRecordings(activity);
                            items_2 = new ArrayList<Map<String, String>>(mediaItems.size() + widgetItems.size());
                            items_2.addAll(mediaItems);
                            items_2.addAll(widgetItems);
                            ((MainActivity)activity).pendingSharedMedia.clear();
                        }
                        result.c(items_2);
                        break;
                    case "resolveCurrentCity":
                        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ((MainActivity)activity).checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            if (activity.pendingPermissionResult != null) {
                                result.b("location_active", "A location request is already active", null);
                            } else {
                                ((MainActivity)activity).pendingPermissionResult = result;
                                activity.requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, activity.PERMISSION_LOCATION);
                            }
                        } else {
                            activity.requestLocationAddress(result);
                        }
                        break;
                    case "getInitialWidgetActions":
                        final List<String> items1 = r0.d_2.i0(activity.pendingWidgetActions);
                        activity.pendingWidgetActions.clear();
                        result.c(items1);
                        break;
                    case "openExternalUrl":
                        final String webUrl = (String) methodCall.a("url");
                        final String deepLinkUrl = (String) methodCall.a("appUrl");
                        final List<String> androidPackages = (List<String>) methodCall.a("androidPackages");
                        if (webUrl != null && !F0.d_2.l0(webUrl)) {
                            final String[] candidates = new String[]{ deepLinkUrl == null || F0.d_2.l0(deepLinkUrl) ? null : deepLinkUrl, F0.d_2.l0(webUrl) ? null : webUrl };
                            final ArrayList<String> candidateLinks = new ArrayList<>();
                            for (final String candidate : candidates) {
                                if (candidate != null) {
                                    candidateLinks.add(candidate);
                                }
                            }
                            final List<String> links = r0.d_2.i0(new LinkedHashSet<>(candidateLinks));
                            boolean opened = false;
                            Iterable packageSource = androidPackages != null ? androidPackages : r0.l_2.b;
                            final ArrayList<String> packages = new ArrayList<>();
                            for (Object element : packageSource) {
                                if (!F0.d_2.l0((String) element)) {
                                    packages.add((String) element);
                                }
                            }
                            // 先用指定的应用包打开，都失败时再用默认方式打开
                            for (final String pkg : packages) {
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
                            if (!opened) {
                                for (final String link : links) {
                                    if (activity.launchUrl(link, null)) {
                                        opened = true;
                                        break;
                                    }
                                }
                            }
                            result.c(opened);
                        } else {
                            result.c(false);
                        }
                        break;
                    case "openLocalFile":
                        final String absFilePath = (String) methodCall.a("path");
                        if (absFilePath != null && !F0.d_2.l0(absFilePath)) {
                            try {
                                final File targetFile = new File(absFilePath);
                                if (targetFile.exists() && targetFile.isFile()) {
                                    final Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", targetFile);
                                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(contentUri, MainActivity.getMimeType(targetFile));
                                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    activity.startActivity(intent);
                                    result.c(true);
                                } else {
                                    result.c(false);
                                }
                            } catch (ActivityNotFoundException error) {
                                result.c(false);
                            } catch (Exception exception) {
                                result.c(false);
                            }
                            break;
                        } else {
                            result.c(false);
                            break;
                        }

                    case "prepareAudioForAsr":
                        String srcPath = (String) methodCall.a("path");
                        if (srcPath == null || F0.d_2.l0(srcPath)) {
                            result.b("missing_path", "源文件路径为空", null);
                        } else {
                            final java.io.File source = new File(srcPath);
                            if (!source.exists() || !source.isFile() || source.length() <= 0L) {
                                result.b("unreadable_source", "源文件不存在或无法读取", null);
                            } else {
                                final String sourceName = source.getName();
                                final String extension = F0.d_2
                                        .r0(sourceName, '.', "")
                                        .toLowerCase(Locale.ROOT);
                                if (a.a_2.T(new String[]{"wav", "mp3", "flac"}).contains(extension)) {
                                    result.c(
                                            r0.o_2.N(new q0.b_2[]{
                                                    new q0.b_2(
                                                            "path",
                                                            source.getAbsolutePath()
                                                    ),
                                                    new q0.b_2("converted", false),
                                                    new q0.b_2(
                                                            "message",
                                                            "原格式可识别"
                                                    )
                                            })
                                    );
                                    break;
                                }
                                final java.io.File cacheDir = new File(
                                        activity.getCacheDir(),
                                        "asr_media"
                                );
                                cacheDir.mkdirs();
                                final long createdAt = System.currentTimeMillis();
                                String baseName = source.getName();
                                final int dotIndex = baseName.lastIndexOf(
                                        ".",
                                        F0.d_2.i0(baseName)
                                );
                                if (dotIndex != -1) {
                                    baseName = baseName.substring(0, dotIndex);
                                }
                                final java.io.File outputFile = new File(
                                        cacheDir,
                                        createdAt + "-" + MainActivity.sanitizeFileName(baseName) + ".wav"
                                );
                                try {
                                    MainActivity.transcodeToWav(source, outputFile);
                                    result.c(
                                            r0.o_2.N(new q0.b_2[]{
                                                    new q0.b_2(
                                                            "path",
                                                            outputFile.getAbsolutePath()
                                                    ),
                                                    new q0.b_2("converted", true),
                                                    new q0.b_2(
                                                            "message",
                                                            "已转换为 WAV 兼容格式"
                                                    )
                                            })
                                    );
                                } catch (Exception error) {
                                    outputFile.delete();
                                    final String message = error.getMessage();
                                    result.b(
                                            "convert_failed",
                                            message != null ? message : "音频转换失败",
                                            null
                                    );
                                }
                            }
                        }
                        break;
                    case "pickAudioLibrary":
                        if (activity.pendingPickerResult != null) {
                            result.b("picker_active", "A media picker is already open", null);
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

                            final Intent chooser = Intent.createChooser(libraryIntent, "选择音频文件");
                            chooser.putExtra(
                                    Intent.EXTRA_INITIAL_INTENTS,
                                    (Parcelable[]) new Intent[]{fileIntent}
                            );
                            ((MainActivity)activity).pendingPickerResult = result;
                            try {
                                activity.startActivityForResult(
                                        chooser,
                                        activity.REQUEST_FILE
                                );
                            } catch (ActivityNotFoundException error) {
                                activity.pendingPickerResult = null;
                                result.a();
                            } catch (Exception error) {
                                activity.pendingPickerResult = null;
                                result.b(
                                        "picker_failed",
                                        "Unable to open audio library",
                                        null
                                );
                            }
                            break;
                        }
                    case "pickAudioVideoLibrary":
                        if (activity.pendingPickerResult != null) {
                            result.b("picker_active", "A media picker is already open", null);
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

                            final Intent chooser = Intent.createChooser(audioIntent, "选择音频或视频");
                            chooser.putExtra(
                                    Intent.EXTRA_INITIAL_INTENTS,
                                    (Parcelable[]) new Intent[]{videoIntent, fileIntent}
                            );
                            activity.pendingPickerResult = result;

                            try {
                                activity.startActivityForResult(
                                        chooser,
                                        activity.REQUEST_AUDIO
                                );
                            } catch (ActivityNotFoundException error) {
                                activity.pendingPickerResult = null;
                                result.a();
                            } catch (Exception error) {
                                activity.pendingPickerResult = null;
                                result.b(
                                        "picker_failed",
                                        "Unable to open audio/video library",
                                        null
                                );
                            }
                        }
                        break;
                    case "pickImageGallery":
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
                        result.a();
                }
                break;
        }
    }
}
