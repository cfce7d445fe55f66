package com.peldelin.u153950p285484.ErrorLogger;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

/**
 * Records errors: each one is written to the log and appended, one line each, to errors.log in the
 * app's private files folder.
 */
public class ErrorLogger {

    public static void newError(Context context, Error error) {
        Log.e("ERROR LOGGER", error.toString());
        try {
            // Opened with append set to true, so earlier errors stay and the file is created on
            // first use.
            FileWriter writer = new FileWriter(new File(context.getFilesDir(), "errors.log"), true);
            writer.write(error + "\n");
            writer.close();
        } catch (Exception e) {
            Log.w("ERROR LOGGER", e);
        }
    }
}
