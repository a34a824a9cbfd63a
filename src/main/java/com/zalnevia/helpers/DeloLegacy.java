/*
 * Removes the .delo directory that older installs left at the root of external storage, if it
 * exists. It deletes the whole tree on an AsyncTask background thread, so the caller does not
 * block on disk work.
 */
package com.zalnevia.helpers;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

public class DeloLegacy {

    public static File getOldAppDataDirectory() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.delo");
    }

    public static void deleteOldAppContent() {
        if (checkIfOldDataExists()) {
            new DeleteOldAppContent().execute();
        }
    }

    public static boolean checkIfOldDataExists() {
        return getOldAppDataDirectory().exists();
    }

    /**
     * Deletes children depth-first so each directory is already empty when its own delete runs,
     * because File.delete fails on a non-empty directory; the result of each delete is ignored.
     */
    public static void deleteDirectory(File dir) {
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            // listFiles() returns null when the directory cannot be read
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        if (files[i].exists()) {
                            deleteDirectory(files[i]);
                        }
                    } else {
                        if (files[i].exists()) {
                            files[i].delete();
                        }
                    }
                }
            }
        }

        // This also runs for a plain file, which it deletes, and does nothing for a missing path.
        dir.delete();
    }

    private static class DeleteOldAppContent extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            deleteDirectory(getOldAppDataDirectory());
            return null;
        }

    }

}
