package com.fenvolia.common;

import android.content.Context;

import java.io.File;

/**
 * Moves the files of the legacy folder into the current folder (see StorageFolders).
 */
public class LegacyFileMigrator {
    private static boolean filesMoved;

    public static void migrate(Context context) {
        filesMoved = false;
        File[] files = StorageFolders.getLegacyFolder(context).listFiles();
        if (files == null) return;
        File target = StorageFolders.getCurrentFolder(context);
        target.mkdirs();
        for (File file : files) filesMoved |= file.renameTo(new File(target, file.getName()));
    }

    // Whether the last migrate moved any file.
    public static boolean wereFilesMoved(Context context) {
        return filesMoved;
    }
}
