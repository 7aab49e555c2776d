package app.auth;

import app.errors.DownloadException;

import H4.FileManager;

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

import x6.A_2;
import x6.B_2;
import x6.e_2;
import x6.w_2;
import x6.y_2;

public class SoundPackFiles {
    public static void deletePack(Context context, String packName) {
        try {
            String dirPath = FileManager.soundPackPath(context, packName);
            File packDir = new File(dirPath);
            FileManager.deleteRecursively(packDir);
        } catch (Exception e) {
            if (Log.isLoggable("", 6))
                Log.error("", "Error deleting the sound pack " + packName, e);
        }
    }

    @SneakyThrows
    public static void downloadPack(Context context, String url, String packName) {
        String dirPath = FileManager.soundPackPath(context, packName);
        w_2 client = new w_2();
        y_2 request = new y_2.a_2().g(url).b().a();
        e_2 call = client.y(request);

        try (A_2 response = call.p()) {
            if (response.f() != HttpURLConnection.HTTP_OK) {
                DownloadException e = new DownloadException("Downloading from a pre-signed url failed with err: " + response.f());
                CrashReporter.report(e);
                throw e;
            }

            B_2 res = response.a();
            if (res != null) {
                try (InputStream inputStream = res.a()) {
                    FileManager.clearFolder(dirPath);
                    FileManager.extractZip(inputStream, dirPath);
                }

                // Write a file to complete the installation.
                File ready = new File(dirPath, "ready");
                if (!ready.createNewFile()) { // if exists, createNewFile returns false
                    ready.setLastModified(System.currentTimeMillis());
                }

                // Publish the new current pack.
                AppPrefs.setSfxPack(packName);
            }
        } catch (DownloadException e) {
            throw e;
        } catch (Exception e) {
            if (Log.isLoggable("", 6))
                Log.error("", "Error downloading a sound pack. " + url, e);
            throw new DownloadException(e);
        }
    }

    public static List<String> listInstalledPacks(Context context) {
        String sfxDir = FileManager.soundPackPath(context, "");
        File soundLib = new File(sfxDir);
        File[] packDirs = soundLib.listFiles();

        if (packDirs == null)
            return Collections.emptyList();

        List<String> installed = new ArrayList<>(packDirs.length);
        for (File d : packDirs) {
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
        if (f.exists()) {
            try (InputStream is = new FileInputStream(f)) {
                info.load(is);
            } catch (Exception e) {
                if (Log.isLoggable("", 6))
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
