/*
 * Podcast variant of the rating screen: it posts to the podcast endpoint and stores offline
 * ratings with type 2.
 */
package com.beldedex.flip.activities;

import com.beldedex.flip.utils.FlipActivityUtilities;

public class Activity_Rating_Podcast extends Activity_Rating {

    @Override
    protected String getRatingEndpoint() {
        return FlipActivityUtilities.getSendRatingEndpoint("podcast");
    }

    @Override
    protected int getVideoType() {
        return 2;
    }
}
