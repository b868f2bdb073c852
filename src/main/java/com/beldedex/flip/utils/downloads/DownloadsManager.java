/*
 * Keeps a static registry of DownloadedActivity records, one per filename, so a file shared by
 * several ids is stored once. AddActivity creates a record for the first id of a filename and adds
 * later ids to that record. RemoveActivity with an id drops that id and deletes the record once
 * its last id is gone, while RemoveActivity with only a filename deletes the record outright.
 * Every lookup scans the list from the start, comparing filenames.
 */
package com.beldedex.flip.utils.downloads;

import java.util.ArrayList;

public class DownloadsManager {

    public enum DownloadType {
        Video, Podcast, Questionnaire, File, Action
    }

    public static ArrayList<DownloadedActivity> files = new ArrayList<DownloadedActivity>();

    /**
     * Getters
     */
    public static DownloadedActivity Get(final String filename) {
        for (DownloadedActivity activity : files) {
            if (activity.getFilename().equals(filename))
                return activity;
        }
        return null;
    }

    public static String[] GetIds(final String filename) {
        DownloadedActivity activity = Get(filename);

        // An unknown filename gives an empty array, never null.
        if (activity == null)
            return new String[0];

        return activity.getIds();
    }

    public static boolean Contains(final String filename) {
        return Get(filename) != null;
    }

    public static void AddActivity(final String filename, final DownloadType type, final String id) {
        DownloadedActivity activity = Get(filename);

        // The type is only used when the record is created; a later call with another type keeps
        // the first type.
        if (activity == null)
            files.add(new DownloadedActivity(type, id, filename));
        else
            activity.addId(id);
    }

    public static void RemoveActivity(final String filename, final String id) {
        DownloadedActivity activity = Get(filename);

        // An id the record does not hold leaves the record in place, even though that id is not
        // counted.
        if (activity != null && activity.contains(id)) {
            activity.removeId(id);

            if (!activity.hasIds()) {
                files.remove(activity);
            }
        }
    }

    public static void RemoveActivity(final String filename) {
        DownloadedActivity activity = Get(filename);

        if (activity != null)
            files.remove(activity);
    }

}
