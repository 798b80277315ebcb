/*
 * Filters error and warning messages by tag, then writes each one that passes to both logcat and a
 * text file on external storage. A tag mapped to false in the tag table is suppressed, and any tag
 * missing from the table is logged. Warnings are also gated by the warning flag, which starts
 * false, so w returns 0 at once. The file stream is opened lazily on the first write and then
 * shared by all later writes, and each write is flushed straight away.
 */
package com.midevan.community.os;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class Log {

    /**
     * While false, w returns 0 before it checks tags or touches the file.
     */
    private static boolean warning = false;

    /**
     * Gates only the file copy in LogFile.write; logcat output does not depend on it.
     */
    private static boolean writeToFile = true;

    /**
     * Tag switches: false silences a tag, and a tag that is absent counts as enabled.
     */
    private static Map<String, Boolean> tags = new HashMap<String, Boolean>();

    static {
        // Every listed tag starts disabled, so the pool reports logged under the "ExecutorManager"
        // tag in ApiAsyncTask do not appear until this entry is set to true.
        tags.put("ExecutorManager", false);
        tags.put("Http", false);
        tags.put("Analytics", false);
        tags.put("FacebookUtils", false);
        tags.put("KidfolioEventManager", false);
        tags.put("PhotoUtils", false);
        tags.put("CommunitySharedPreferences", false);
        tags.put("BackgroundUploadUtils", false);
        tags.put("Queue", false);
        tags.put("Utils", false);
        tags.put("CommunityHttpUtils", false);
        tags.put("SliderRelativeLayout", false);
        tags.put("ImageViewRecycler", false);
        tags.put("ImageViewUtils", false);
    }

    /**
     * Returns logcat's result, or 0 when the tag is silenced; the file line is written before the
     * logcat call.
     */
    public static int e(String tag, String msg) {
        int val = 0;
        boolean proceed = true;
        if (tags.containsKey(tag)) {
            // this is a tag we expect, so use its value to determine whether to log or not
            if (!tags.get(tag)) {
                // no need to log
                proceed = false;
            }
        }

        if (proceed) {
            Log.LogFile.e(tag, msg);
            val = android.util.Log.e(tag, msg);
        }

        return val;
    }

    /**
     * Unlike the two-argument form, this overload skips the tag table and always logs.
     */
    public static int e(String tag, String msg, Throwable tr) {
        int val = 0;

        Log.LogFile.e(tag, msg, tr);
        val = android.util.Log.e(tag, msg, tr);

        return val;
    }

    public static int w(String tag, String msg) {
        int val = 0;
        boolean proceed = true;

        if (!warning) {
            // forgoing any warnings, return immediately
            return val;
        }

        if (tags.containsKey(tag)) {
            // this is a tag we expect, so use its value to determine whether to log or not
            if (!tags.get(tag)) {
                // no need to log
                proceed = false;
            }
        }

        if (proceed) {
            Log.LogFile.w(tag, msg);
            val = android.util.Log.w(tag, msg);
        }

        return val;
    }

    public static class LogFile {
        /**
         * One stream shared by every call for the life of the class; it is created on first use by
         * getOut.
         */
        private static FileOutputStream fos = null;

        public static void e(String tag, String msg) {
            Log.LogFile.write("ERROR:" + tag + " : " + msg + "\n");
        }

        public static void e(String tag, String msg, Throwable tr) {
            // If the throwable has no message, the line ends with "null".
            Log.LogFile.write("ERROR:" + tag + " : " + msg + " : " + tr.getMessage() + "\n");
        }

        public static void w(String tag, String msg) {
            Log.LogFile.write("WARN:" + tag + " : " + msg + "\n");
        }

        /**
         * Any failure to open or write is printed and swallowed, so logging never throws to the
         * caller; if the open failed, fos stays null and the next write tries again.
         */
        private static void write(String aString) {
            if (writeToFile) {
                try {
                    Log.LogFile.getOut().write(aString.getBytes());
                    Log.LogFile.getOut().flush();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        private static FileOutputStream getOut() throws FileNotFoundException {
            if (Log.LogFile.fos == null) {
                String path = Environment.getExternalStorageDirectory() + File.separator + "pinkpad";
                File pathFile = new File(path);
                if (!pathFile.exists()) {
                    // The result of mkdirs is ignored; if the directory still does not exist, the
                    // FileOutputStream constructor throws and write catches it.
                    pathFile.mkdirs();
                }
                // The millisecond stamp gives each class load its own file, for example
                // log_12345.txt.
                String filename = path + File.separator + "log_" + System.currentTimeMillis() + ".txt";
                Log.LogFile.fos = new FileOutputStream(filename);
            }
            return Log.LogFile.fos;
        }
    }
}
