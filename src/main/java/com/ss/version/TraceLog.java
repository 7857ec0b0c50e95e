/*
 * Writes the current call stack to ss_log.txt at the external storage root, replacing any earlier
 * file, by throwing a Throwable and printing its trace there.
 */
package com.ss.version;

import android.os.Environment;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class TraceLog {
    public static void makeTraceLog() {
        PrintWriter writer = null;
        FileWriter fw = null;
        try {
            fw = new FileWriter(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ss_log.txt");
            writer = new PrintWriter(fw);
            // Thrown only to capture the stack at this point.
            throw new Throwable();
        } catch (Throwable t) {
            // If the file can't be opened, writer stays null and nothing is written.
            if (writer != null) {
                t.printStackTrace(writer);
                try {
                    fw.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
