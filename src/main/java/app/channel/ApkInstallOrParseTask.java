/*
 * Runs one of two jobs chosen by mode, casting the untyped fields to whatever that job needs. Mode
 * 0 takes target as the MainActivity, file as an APK File and result as a MethodChannel.Result. It
 * asks the system installer to open the APK through a FileProvider content URI, replying true when
 * some screen was launched and false otherwise. Any other mode takes target as a Tika
 * ExternalParser, file as an InputStream of tool output and result as a Metadata, then fills the
 * metadata line by line from the parser's extraction patterns. Callers must pass objects that
 * match the mode, or the casts throw ClassCastException.
 */
package app.channel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.dalvinor.flutter.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.external.ExternalParser;

public final class ApkInstallOrParseTask implements Runnable {
    /**
     * The meaning of target, file and result depends on mode; run casts each one to the type its
     * branch needs.
     */
    public final Object target;
    public final Object file;
    public final Object result;
    public final int mode;

    public ApkInstallOrParseTask(Object target, Object file, Object result, int mode){
        this.mode = mode;
        this.target = target;
        this.file = file;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (mode){
            case 0:
                MainActivity activity = (MainActivity) target;
                File apkFile = (File) file;
                MethodChannel.Result installResult = (MethodChannel.Result) result;

                // A missing file replies false at once, before FileProvider is asked for a URI.
                if (!apkFile.exists()) {
                    installResult.success(false);
                    return;
                }
                // 使用 FileProvider 生成安全的 URI
                Uri apkUri = FileProvider.getUriForFile(
                        activity,
                        activity.getPackageName() + ".fileprovider",
                        apkFile
                );

                // The content URI with FLAG_GRANT_READ_URI_PERMISSION lets the installer read a
                // file private to this app, and FLAG_ACTIVITY_NEW_TASK lets it start as a separate
                // task.
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    activity.startActivity(installIntent);
                    // True means only that the installer screen opened, not that the install
                    // finished.
                    installResult.success(true);
                } catch (SecurityException e) {
                    // 捕获权限异常。在 Android 8.0+ 中，尝试引导用户到未知来源安装设置页。
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            // The settings fallback also replies true, so true can mean the user
                            // was sent to the unknown-sources page instead.
                            Intent settingsIntent = new Intent(
                                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())
                            );
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(settingsIntent);
                            installResult.success(true);
                        } catch (Exception ex) {
                            installResult.success(false);
                        }
                    } else {
                        installResult.success(false);
                    }
                } catch (ActivityNotFoundException e) {
                    // 没有找到处理安装 Intent 的应用
                    installResult.success(false);
                } catch (Exception e) {
                    // 其他异常
                    installResult.success(false);
                }
                break;
            default:
                // Each line of the tool's output adds the first group of each matching pattern under its name
                Map<Pattern, String> patterns = ((ExternalParser) target).getMetadataExtractionPatterns();
                // Try-with-resources closes the reader and with it the stream. A read error ends
                // parsing silently and keeps the values already added.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader((InputStream) file, StandardCharsets.UTF_8))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        for (Map.Entry<Pattern, String> entry : patterns.entrySet()) {
                            Matcher matcher = entry.getKey().matcher(line);
                            // find() matches anywhere in the line, and every pattern is tried, so
                            // one line can add values under several names. For example, a pattern
                            // "Duration: (\S+)" on the line "Duration: 00:01" adds "00:01" under
                            // its name. A pattern without groups adds the whole matched text.
                            if (matcher.find()) {
                                ((Metadata) result).add(entry.getValue(), matcher.groupCount() > 0 ? matcher.group(1) : matcher.group());
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
                break;
        }
    }
}
