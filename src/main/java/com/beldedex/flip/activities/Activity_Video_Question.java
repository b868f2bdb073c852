/*
 * Binds the shared question screen to video data by supplying the videos database source and the
 * question type video.
 */
package com.beldedex.flip.activities;

import com.beldedex.flip.databases.DB_Videos_DataSource;

public class Activity_Video_Question extends Activity_BaseActivity_Question {

    @Override
    protected void createDatasource() {
        datasource = new DB_Videos_DataSource(this);
    }

    @Override
    protected String getQuestionType() {
        return "video";
    }
}
