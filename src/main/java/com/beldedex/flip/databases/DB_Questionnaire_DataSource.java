package com.beldedex.flip.databases;

import android.content.Context;

/**
 * Clase/interfaz  para manejar las conexiones de la base de datos de
 * actividades Questionnaire.
 */
public class DB_Questionnaire_DataSource extends DB_Activity_DataSource {
	
    public DB_Questionnaire_DataSource(Context context) {
		// Uses table cuestionario, with ctid as row id and ccid as the course column.
		super("cuestionario", "cuestionarios", "ctid", "ccid", "url_questionnaire", context);
	}

	@Override
	public String getActivityType() {
		return "questionnaire";
	}

}
