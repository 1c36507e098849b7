package com.fenvolia.common;

import android.content.Context;
import android.os.Environment;

import callback.Callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Where the app keeps its files: its own external files folder, and before API 30 a folder named after the app
 * at the root of shared storage.
 */
public class StorageFolders {
    public static File getLegacyFolder(Context context) {
        return new File(Environment.getExternalStorageDirectory(), CommonHelpers.getAppName(context));
    }

    public static File getCurrentFolder(Context context) {
        return context.getExternalFilesDir(null);
    }

    // Gives the downloaded file's path, or null after handing the failure to callback.
    public static String downloadFile(Context context, String url, String folder, String fileName, Callback<Exception> callback) {
        try {
            File file = new File(getCurrentFolder(context), folder + "/" + fileName);
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) > 0; ) output.write(buffer, 0, count);
            } finally {
                connection.disconnect();
            }
            return file.getPath();
        } catch (Exception e) {
            callback.run(e);
            return null;
        }
    }
}
