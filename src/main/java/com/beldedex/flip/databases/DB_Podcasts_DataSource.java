package com.beldedex.flip.databases;

import android.content.Context;

/**
 * Clase para manejar las conexiones de Podcasts para la base de datos SQLite.
 */
public class DB_Podcasts_DataSource extends DB_PlayerActivity_DataSource {

	
	/**
	 * Constructor que configura la fuente de datos con la tabla de podcasts.
	 * @param context De activity en cuestion.
	 */
	public DB_Podcasts_DataSource(Context context) {
		// Uses table podcast, with pid as row id and pcid as the course column in every course
		// filter.
		super("podcast", "podcasts", "pid", "pcid", "url_podcast", context);
	}

	@Override
	public String getActivityType() {
		return "podcast";
	}

    
}
