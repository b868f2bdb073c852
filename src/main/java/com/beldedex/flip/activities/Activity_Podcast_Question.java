/*
 * Question screen for podcasts: it reports the question type "podcast" and uses
 * DB_Podcasts_DataSource as its datasource.
 */
package com.beldedex.flip.activities;

import com.beldedex.flip.databases.DB_Podcasts_DataSource;

public class Activity_Podcast_Question extends Activity_BaseActivity_Question {
    @Override
    protected String getQuestionType() {
        return "podcast";
    }

    @Override
    protected void createDatasource(){
        datasource = new DB_Podcasts_DataSource(this);
    }
}
