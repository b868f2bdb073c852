/*
 * Records one downloaded file by its filename and type, together with the ids that refer to it.
 * The ids keep insertion order and each is held only once, because addId skips an id already
 * present; the constructor adds the first id the same way. Callers drop ids with removeId and use
 * hasIds to learn when none remain.
 */
package com.beldedex.flip.utils.downloads;

import java.util.ArrayList;

public class DownloadedActivity {

    private final DownloadsManager.DownloadType type;
    private final String filename;
    private final ArrayList<String> ids = new ArrayList<String>();

    public DownloadedActivity(final DownloadsManager.DownloadType type, final String first_id, final String filename) {
        this.addId(first_id);
        this.type = type;
        this.filename = filename;
    }

    /**
     * Getters
     */
    public DownloadsManager.DownloadType getType() {
        return this.type;
    }

    public String getFilename() {
        return this.filename;
    }

    /**
     * Setters
     */
    public void addId(final String id) {
        if (!this.ids.contains(id))
            this.ids.add(id);
    }

    public void removeId(final String id) {
        this.ids.remove(id);
    }

    /**
     * Validators
     */
    public boolean contains(final String id) {
        return this.ids.contains(id);
    }

    public boolean hasIds() {
        return this.ids.size() > 0;
    }

    /**
     * Extractors
     */
    public String[] getIds() {
        // The result is a new array, so changing it does not change the list held here.
        String[] idsArray = new String[this.ids.size()];

        for (int i = 0; i < this.ids.size(); i++)
            idsArray[i] = this.ids.get(i);

        return idsArray;
    }

}
