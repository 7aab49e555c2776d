/*
 * Manages installed packs on local storage, one directory per pack under
 * FileManager.soundPackPath. downloadPack fetches a zip with OkHttp, extracts it into the pack
 * directory and then writes an empty "ready" marker file. Listing and status checks treat only
 * directories holding that marker as installed. getPackStatus compares the marker's modification
 * time with the pack's date to detect updates.
 */
package app.auth;

import app.errors.DownloadException;

import app.files.FileManager;

import logging.Log;

import crash.CrashReporter;

import android.content.Context;

import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.ui.account.ProductState;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import lombok.SneakyThrows;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SoundPackFiles {
    /**
     * Errors are logged and swallowed, so callers get no signal that deletion failed.
     */
    public static void deletePack(Context context, String packName) {
        try {
            String dirPath = FileManager.soundPackPath(context, packName);
            File packDir = new File(dirPath);
            FileManager.deleteRecursively(packDir);
        } catch (Exception e) {
            if (Log.isLoggable("", android.util.Log.ERROR))
                Log.error("", "Error deleting the sound pack " + packName, e);
        }
    }

    /**
     * SneakyThrows lets checked exceptions escape without a throws clause; inside the try, the
     * catch blocks turn failures into DownloadException.
     */
    @SneakyThrows
    public static void downloadPack(Context context, String url, String packName) {
        String dirPath = FileManager.soundPackPath(context, packName);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Call call = client.newCall(request);

        try (Response response = call.execute()) {
            if (response.code() != HttpURLConnection.HTTP_OK) {
                DownloadException e = new DownloadException("Downloading from a pre-signed url failed with err: " + response.code());
                CrashReporter.report(e);
                // Already reported, so the DownloadException catch below rethrows it as is instead
                // of wrapping and logging it again.
                throw e;
            }

            ResponseBody res = response.body();
            // With no body, nothing is extracted, no marker is written and the current pack
            // setting stays unchanged, and no error is raised.
            if (res != null) {
                try (InputStream inputStream = res.byteStream()) {
                    // Clearing and extraction both run before the marker and preference steps, so
                    // an exception here leaves the pack unmarked and unpublished.
                    FileManager.clearFolder(dirPath);
                    FileManager.extractZip(inputStream, dirPath);
                }

                // Write a file to complete the installation.
                File ready = new File(dirPath, "ready");
                // When the marker already exists, its timestamp is refreshed instead, which lets
                // getPackStatus report a re-downloaded pack as READY rather than UPDATABLE.
                if (!ready.createNewFile()) { // if exists, createNewFile returns false
                    ready.setLastModified(System.currentTimeMillis());
                }

                // Publish the new current pack.
                AppPrefs.setSfxPack(packName);
            }
        } catch (DownloadException e) {
            throw e;
        } catch (Exception e) {
            if (Log.isLoggable("", android.util.Log.ERROR))
                Log.error("", "Error downloading a sound pack. " + url, e);
            throw new DownloadException(e);
        }
    }

    public static List<String> listInstalledPacks(Context context) {
        String sfxDir = FileManager.soundPackPath(context, "");
        File soundLib = new File(sfxDir);
        // listFiles returns null when the directory is missing or unreadable, which yields an
        // empty list.
        File[] packDirs = soundLib.listFiles();

        if (packDirs == null)
            return Collections.emptyList();

        List<String> installed = new ArrayList<>(packDirs.length);
        for (File d : packDirs) {
            // Only directories holding a "ready" marker count, so a pack whose download never
            // reached the marker step is excluded.
            if (d.isDirectory()) {
                File ready = new File(d, "ready");
                if (ready.exists())
                    installed.add(d.getName());
            }
        }

        return installed;
    }

    public static Properties loadPackInfo(Context context, String packName) {
        Properties info = new Properties();
        String dirPath = FileManager.soundPackPath(context, packName);
        File f = new File(dirPath, "meta.info");
        // Returns an empty Properties, never null, when meta.info is absent or fails to load.
        if (f.exists()) {
            try (InputStream is = new FileInputStream(f)) {
                info.load(is);
            } catch (Exception e) {
                if (Log.isLoggable("", android.util.Log.ERROR))
                    Log.error("", "Error loading sfx pack info.", e);
            }
        }
        return info;
    }

    public static String getPackPath(Context context, String packName, String fileName) {
        String dirPath = FileManager.soundPackPath(context, packName);
        return dirPath + "/" + fileName;
    }

    public static ProductState getPackStatus(Context context, SoundPack pack) {
        String dirPath = FileManager.soundPackPath(context, pack.getId());
        File readyFile = new File(dirPath, "ready");
        if (readyFile.exists()) {
            // e.g. a marker modified at 1,000 ms with a pack date of 2,000 ms gives UPDATABLE. A
            // null date throws NullPointerException. Installation is checked before ownership.
            if (readyFile.lastModified() < pack.getDate().getTime())
                return ProductState.UPDATABLE;
            else
                return ProductState.READY;
        }

        if (pack.isOwned())
            return ProductState.DOWNLOADABLE;
        else
            return ProductState.NOT_OWNED;
    }
}
