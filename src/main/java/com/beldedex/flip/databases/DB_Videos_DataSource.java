/*
 * Configures the shared player-activity data source for videos by passing fixed table and column
 * names upward and reporting "video".
 */
package com.beldedex.flip.databases;

import android.content.Context;

public class DB_Videos_DataSource extends DB_PlayerActivity_DataSource {

    public DB_Videos_DataSource(Context context) {
        super("video", "videos", "vid", "vcid",
                "url_video", context);
    }

    @Override
    public String getActivityType() {
        return "video";
    }
}
