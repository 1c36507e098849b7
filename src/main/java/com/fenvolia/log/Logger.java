/*
 * Appends lines to log.txt in the app's files folder, reads them all back, or deletes the file.
 * Each get() makes a new instance on the same file, and each call opens the file anew.
 */
package com.fenvolia.log;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's log: a text file in the app's files folder, an entry a line.
 */
public class Logger {
    private final File file;

    private Logger(File file) {
        this.file = file;
    }

    public static Logger get(Context context) {
        return new Logger(new File(context.getFilesDir(), "log.txt"));
    }

    public void log(String line) {
        // Opening with append set to true keeps the earlier entries.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public List<String> getLines() {
        ArrayList<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null; ) lines.add(line);
        } catch (IOException e) {
            // no log yet
        }
        // A missing or unreadable file yields an empty list.
        return lines;
    }

    public void clear() {
        file.delete();
    }
}
