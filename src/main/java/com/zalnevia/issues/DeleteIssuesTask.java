/*
 * Background task that removes the issues the database marks as deleted. For each issue it removes
 * the content directory on storage first, then the database row, and afterwards it deletes
 * publications left with no issues. The work runs in doInBackground, off the UI thread, while
 * onPostExecute only logs completion.
 */
package com.zalnevia.issues;

import android.os.AsyncTask;
import android.util.Log;

import com.zalnevia.ZalneviaApplication;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPublication;
import com.zalnevia.helpers.Misc;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class DeleteIssuesTask extends AsyncTask<Void, Void, Void> {
    private static String TAG = DeleteIssuesTask.class.getName();

    private ZalneviaApplication mApp = null;
    private DatabaseHelper mDbHelper = null;

    public DeleteIssuesTask(ZalneviaApplication app, DatabaseHelper dbHelper) {
        mApp = app;
        mDbHelper = dbHelper;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            List<DIssue> issues = mDbHelper.getDeletedIssues();

            for (DIssue i : issues) {
                // The directory path depends on both the external id and whether the issue is
                // HTML, so each format is removed from its own location.
                File contentDir = new File(mApp.getContentDirectory(i.getExternalId(), i.isHtml()));
                if (contentDir.exists()) {
                    Misc.rmrf(contentDir);
                }
                // Remove issue from database
                mDbHelper.deleteIssue(i);
            }

            // Publications are pruned only after the issue loop ends, so a publication whose last
            // issue was just deleted is caught too.
            List<DPublication> publications = mDbHelper.getPublicationsWithoutIssues();
            mDbHelper.deletePublications(publications);
        }
        catch (SQLException e) {
            // A SQLException stops the loop at that issue, and issues handled before it stay
            // deleted. The completion log in onPostExecute still runs.
            Log.e(TAG, "Error while deleting issues: " + e.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        Log.d(TAG, "Issues deleted. ");
    }
}
