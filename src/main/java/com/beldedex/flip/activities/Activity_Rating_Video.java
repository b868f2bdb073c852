/*
 * Video variant of the rating screen: it posts to the video endpoint and stores offline ratings
 * with type 1.
 */
package com.beldedex.flip.activities;

import com.beldedex.flip.utils.FlipActivityUtilities;

public class Activity_Rating_Video extends Activity_Rating {

    @Override
    protected String getRatingEndpoint() {
        return FlipActivityUtilities.getSendRatingEndpoint("video");
    }

    @Override
    protected int getVideoType() {
        return 1;
    }
}
