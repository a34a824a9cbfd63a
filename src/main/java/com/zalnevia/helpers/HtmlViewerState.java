/*
 * Stores a reading position for each issue, for the HTML viewer. The whole list of states is
 * written to a file as one serialized object and read back whole. Callers load the list, use
 * getState to find or create the entry for an issue, change its fields, then pass the same list to
 * save. Nothing is written until save runs.
 */
package com.zalnevia.helpers;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HtmlViewerState implements Serializable {
    /**
     * Changing this value makes earlier files fail to deserialize, and loadStates then returns an
     * empty list.
     */
    private static final long serialVersionUID = 500001L;
    private static final String TAG = HtmlViewerState.class.getName();

    public int issueId;
    public int contentIdx;
    public int contentLevel;
    public int backSectionId;
    public int backArticleId;
    public long lastAccessedTimestamp;

    public HtmlViewerState(int issueId, int contentIdx, int contentLevel, int backSectionId, int backArticleId) {
        this.issueId = issueId;
        this.contentIdx = contentIdx;
        this.contentLevel = contentLevel;
        this.backSectionId = backSectionId;
        this.backArticleId = backArticleId;
        // Milliseconds since the epoch at creation; getState does not refresh it on lookup.
        this.lastAccessedTimestamp = new Date().getTime();
    }

    /**
     * Overwrites outFile with the whole list. Returns true only if both the write and the close
     * succeed, and false if either throws.
     */
    public static boolean save(List<HtmlViewerState> states, File outFile) {
        boolean ok = false;
        ObjectOutputStream oos = null;

        try {
            if (!outFile.exists()) {
                outFile.createNewFile();
            }
            oos = new ObjectOutputStream(new FileOutputStream(outFile));
            oos.writeObject(states);
            ok = true;
        } catch (IOException e) {
            Log.e(TAG, "save exception: " + outFile.getAbsolutePath(), e);
        } finally {
            if (oos != null) try {
                oos.close();
            } catch (IOException e) {
                // the last buffered bytes were not written
                ok = false;
            }
        }

        return ok;
    }

    @SuppressWarnings("unchecked")
    public static List<HtmlViewerState> loadStates(File inFile) {
        List<HtmlViewerState> resp = null;

        if (inFile.exists() && inFile.isFile()) {
            ObjectInputStream ois = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(inFile);
                ois = new ObjectInputStream(fis);
                resp = (List<HtmlViewerState>) ois.readObject();
            } catch (IOException e) {
                Log.e(TAG, "Load exception: " + inFile.getAbsolutePath(), e);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Load exception: " + inFile.getAbsolutePath(), e);
            } finally {
                // Closing the ObjectInputStream also closes fis, so fis is closed on its own only
                // when the ObjectInputStream constructor threw, for example on a bad stream
                // header.
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                    }
                } else if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // A missing file, unreadable data or a stored null all end here, so callers always get a
        // list, never null.
        if (resp == null) resp = new ArrayList<>();

        return resp;
    }

    /**
     * Returns the first state with a matching issueId. If there is none, it appends a new state
     * with zeroed position fields to the given list, so that list must be modifiable.
     */
    public static HtmlViewerState getState(List<HtmlViewerState> states, int issueId) {
        for (HtmlViewerState state : states) {
            if (state.issueId == issueId) {
                return state;
            }
        }

        HtmlViewerState state = new HtmlViewerState(issueId, 0, 0, 0, 0);
        states.add(state);

        return state;
    }
}
