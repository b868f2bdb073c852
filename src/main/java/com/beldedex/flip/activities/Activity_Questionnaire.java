/*
 * Loads a questionnaire's questions, either from the local database when the "is_local" extra is
 * set or from the server, and turns each question into an ObjectQuestion that is added to the
 * shared questions list, alongside an Item_Questionnaire holding the questionnaire's flags. Both
 * paths end in initializeAdapter. sendAnswers posts the merged answers once every obligatory
 * question is answered, then either finishes or returns to the course. backToCourse hands
 * progress, sent state, the retry flag and a locally computed score back to the caller. isLocal,
 * set in processIntent, decides the data source and how send failures are handled.
 */
package com.beldedex.flip.activities;

import android.content.Intent;
import android.util.Log;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_Questionnaire_DataSource;
import com.beldedex.flip.items.Item_Questionnaire;
import com.beldedex.flip.utils.FlipActivityUtilities;
import com.beldedex.flip.utils.questionnaire.ObjectQuestion;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Questionnaire extends Activity_Activity {

	/**
	 * Built in getQuestions on both paths and passed to the adapter. Each database call is wrapped
	 * in its own open/close pair.
	 */
	protected DB_Questionnaire_DataSource datasource;
	private Item_Questionnaire questionnaire;

	/**
	 * Boxed flag read from the intent. It is unboxed in getQuestions, sendAnswers and the
	 * callbacks.
	 */
	private Boolean isLocal;

	@Override
	protected void processIntent(Intent intent) {
		isLocal = intent.getBooleanExtra("is_local", false);
	}

	@Override
	protected void getQuestions() {
		// Created even on the server path, because initializeAdapter receives it there too.
		datasource = new DB_Questionnaire_DataSource(this);

		if (isLocal) {
			datasource.open();
			// The stored activity row keeps its question list as JSON text under "data", parsed on
			// the next lines.
			JSONObject activity = datasource.activityAsJSONObject(acid);
			datasource.close();

			try {
				jsonQuestions = new JSONArray(activity.getString("data"));

				datasource.open();
				// Saved answers of the current user for this activity. Each answer's "data" is
				// turned into a JSONObject below.
				JSONArray dAnswers = datasource.activityAnswersFromUser(acid, FAPI.getUID());
				datasource.close();

				// open questions code
				Boolean has_open_question = false;

				// The flag may be stored as a boolean or an integer. Only true or the integer 1
				// enable it; any other type leaves it false.
				if (activity.has("has_open_questions")) {
					if (activity.get("has_open_questions") instanceof Boolean) {
						has_open_question = activity.optBoolean("has_open_questions");
					} else if (activity.get("has_open_questions") instanceof Integer) {
						if (activity.optInt("has_open_questions") == 1) {
							has_open_question = true;
						}
					}
				}

				// Integer flags count only when equal to 1. has_feedback_alumno defaults to 1, so
				// a missing key gives true. The argument after has_feedback is true here, where
				// the server path passes false.
				questionnaire = new Item_Questionnaire(
						acid,
						activity.optString("name", ""),
						activity.optString("percent", "0"),
						activity.optInt("sent", 0) == 1,
						activity.optInt("poll", 0) == 1,
						activity.optInt("formativa", 0) == 1,
						activity.optInt("has_feedback", 0) == 1, true,
						has_open_question,
						activity.optInt("has_feedback_alumno", 1) == 1);

				// Indexes answers by pgid so each question finds its answer by key. A later answer
				// with the same pgid replaces an earlier one.
				JSONObject dAnswersByPgid = new JSONObject();

				for (int i = 0; i < dAnswers.length(); i++) {
					JSONObject dAnswer = dAnswers.getJSONObject(i);
					// When decryptOrNull returns null, the stored text is parsed as plain JSON
					// instead. Text that is neither decryptable nor JSON throws and aborts the
					// whole load into the outer catch.
					String answer = FAPI.encryption.decryptOrNull(dAnswer
							.getString("data"));
					if (answer != null) {
						dAnswer.put("data", new JSONObject(answer));
					} else {
						dAnswer.put("data",
								new JSONObject(dAnswer.getString("data")));
					}
					dAnswersByPgid.put(dAnswer.getString("pgid"), dAnswer);
				}
				int not_evaluated_counter = 0;
				for (int i = 0; i < jsonQuestions.length(); i++) {
					JSONObject question = jsonQuestions.getJSONObject(i);

					String pgid = question.getString("pgid");
					String description = question.getString("description");
					String type = question.getString("type");
					String feedback = question.has("feedback") ? question
							.getString("feedback") : "";
					String title = question.has("title")
							&& question.get("title") instanceof String ? question
							.getString("title") : "";
					// Starts true when the key is merely present, then takes the stored value: a
					// Boolean directly, otherwise getInt == 1. If getInt fails, the value stays
					// true and only a log line is written.
					Boolean not_evaluated = question.has("not_evaluated");
					// Missing means false. A value getBoolean cannot read throws and aborts the
					// load.
					Boolean obligatory = question.has("obligatory")
							&& question.getBoolean("obligatory");
					if (not_evaluated) {
						try {
							if (question.get("not_evaluated").getClass()
									.equals(Boolean.class)) {
								not_evaluated = question
										.getBoolean("not_evaluated");
							} else {
								not_evaluated = question
										.getInt("not_evaluated") == 1;
							}
						} catch (JSONException e) {
							Log.e("QUESTIONNAIRE QUESTION", "poll error");
						}
					}
					not_evaluated_counter += not_evaluated ? 1 : 0;
					// Only types "1" and "2" carry alternatives. Each entry is split on "_._", so
					// "a_._Yes" maps a to Yes, and entries that do not split into exactly two
					// parts are dropped. This HashMap keeps no insertion order; the server path
					// uses a LinkedHashMap.
					Map<String, String> alts = new HashMap<String, String>();

					if (type.equals("1") || type.equals("2")) {
						JSONArray jsonAlts = question.getJSONArray("alts");
						for (int j = 0; j < jsonAlts.length(); j++) {
							String[] arr = jsonAlts.getString(j).split("_._");
							if (arr.length == 2) {
								alts.put(arr[0], arr[1]);
							}
						}
					}

					JSONObject answer = new JSONObject();
					// Here the answer is the saved data object itself. The server path instead
					// wraps it under the pgid key.
					if (dAnswersByPgid.has(pgid)) {
						answer = dAnswersByPgid.getJSONObject(pgid)
								.getJSONObject("data");
					}

					JSONArray resp = question.has("resp") ? question
							.getJSONArray("resp") : null;
					questions.add(new ObjectQuestion(pgid, description, type, 0,
							alts, obligatory, answer, title, not_evaluated,
							feedback, resp));

					// Type "4" questions count toward neither total, and sendAnswers compares
					// against these totals.
					if (!type.equals("4")) {
						totalValidQuestion++;
						if (obligatory)
							totalObligatoryQuestion++;
					}
				}
				// If every question is marked not evaluated, the questionnaire is treated as a
				// poll. For example, 3 of 3 not evaluated sets poll.
				if (not_evaluated_counter == jsonQuestions.length()) {
					questionnaire.setPoll(true);
				}
				initializeAdapter(this, "questionnaire", questions, datasource,
						true);
			} catch (JSONException e) {
				// Any JSON failure stops the load and shows the fetch error, without calling
				// initializeAdapter.
				showMessage(getString(R.string.questionnaire_fail_get), true);
				e.printStackTrace();
			}
			// Runs whether or not loading succeeded, so an offline view is recorded even after a
			// parse failure.
			datasource.open();
			datasource.addOfflineView(acid);
			datasource.close();
		} else {
			try {
				JSONObject params = new JSONObject()
						.put("user_id", FAPI.getUID())
						.put("token", FAPI.getToken());

				// Asynchronous request, so questionnaire stays unset until onResponse builds it.
				// Code that reads it before then depends on the response having arrived.
				FAPI.get(FlipActivityUtilities.getActivityDataEndpoint("questionnaire", acid), params)
						.getAsJSONObject(new JSONObjectRequestListener() {

							@Override
							public void onResponse(JSONObject response) {
								try {
									// A missing or false "valid" stops the load. Only the
									// invalid_token and invalid_user errors log the user out;
									// other errors return silently with nothing shown.
									if (!response.has("valid")
											|| !response.getBoolean("valid")) {
										Log.i("DEBUG", "Invalid data");

										String message = response
												.has("error")
												&& !response
														.isNull("error") ? response
												.getString("error") : "";

										if (message.equals("invalid_token")
												|| message
														.equals("invalid_user")) {
											FAPI.logOut(Activity_Questionnaire.this);
										}
										return;
									}

									JSONObject activity = response
											.getJSONObject("questionnaire");
									// The server uses different key names and sends flags as the
									// string "1"; this item starts with false where the local one
									// passes true.
									questionnaire = new Item_Questionnaire(
											acid,
											activity.optString("titulo", ""),
											activity.optString("progress", ""),
											activity.optString("sent", "0")
													.equals("1"),
											activity.optString("encuesta", "0")
													.equals("1"),
											activity.optString("formativa", "0")
													.equals("1"),
											activity.optString("has_feedback",
													"0").equals("1"),
											false,
											activity.optBoolean(
													"has_open_questions", false),
											activity.optInt(
													"has_feedback_alumno", 1) == 1);
									// "preguntas" is required. Without it, getJSONArray throws and
									// the parsing error message is shown.
									JSONArray preguntas = activity
											.getJSONArray("preguntas");
									JSONObject respuestas;

									// Answers are used only when they arrive as an object. Null,
									// an array or any other type yields an empty object.
									if (activity.has("respuestas")
											&& !activity.isNull("respuestas")
											&& activity.get("respuestas") instanceof JSONObject) {
										respuestas = activity
												.getJSONObject("respuestas");
									} else {
										respuestas = new JSONObject();
									}

									// An empty question list shows a message and returns before
									// the adapter is set up.
									if (preguntas.length() == 0) {
										showMessage(
												getString(R.string.questionnaire_no_questions),
												true);
										return;
									}
									int not_evaluated_counter = 0;
									for (int i = 0; i < preguntas.length(); i++) {
										JSONObject question = preguntas
												.getJSONObject(i);
										// Missing fields default to "" so the filter below can
										// skip incomplete entries rather than throw.
										String pgid = question.has("pgid") ? question
												.getString("pgid") : "";
										String description = question
												.has("description") ? question
												.getString("description") : "";
										String type = question.has("type") ? question
												.getString("type") : "";
										String feedback = question
												.has("feedback") ? question
												.getString("feedback") : "";
										String title = question.has("title")
												&& question.get("title") instanceof String ? question
												.getString("title") : "";
										Boolean not_evaluated = question
												.has("not_evaluated");
										if (not_evaluated) {
											try {
												if (question
														.get("not_evaluated")
														.getClass()
														.equals(Boolean.class)) {
													not_evaluated = question
															.getBoolean("not_evaluated");
												} else {
													not_evaluated = question
															.getInt("not_evaluated") == 1;
												}
											} catch (JSONException e) {
												// keeps the value given by the key's presence
											}
										}
										Boolean obligatory = question
												.has("obligatory")
												&& question
														.getBoolean("obligatory");
										// Entries lacking pgid, type or description, and those of
										// type "title", are not added and not counted in any
										// total.
										if (!pgid.isEmpty()
												&& !type.isEmpty()
												&& !type.equals("title")
												&& !description.isEmpty()) {
											not_evaluated_counter += not_evaluated ? 1
													: 0;
											Map<String, String> alts = new LinkedHashMap<String, String>();

											if (type.equals("1")
													|| type.equals("2")) {
												JSONArray jsonAlts = question
														.getJSONArray("alts");

												for (int j = 0; j < jsonAlts
														.length(); j++) {
													String[] arr = ((String) jsonAlts
															.get(j))
															.split("_._");
													if (arr.length == 2) {
														alts.put(arr[0], arr[1]);
													}
												}
											}

											JSONObject answer = new JSONObject();

											// Stored as {pgid: answer}, a different shape from the
											// local path.
											if (respuestas.has(pgid)) {
												answer.put(pgid,
														respuestas.getJSONObject(pgid));
											}
											JSONArray resp = question
													.has("resp") ? question
													.getJSONArray("resp")
													: null;
											questions.add(new ObjectQuestion(
													pgid, description, type, 0,
													alts, obligatory, answer,
													title, not_evaluated,
													feedback, resp));

											if (!type.equals("4")) {
												totalValidQuestion++;
												if (obligatory)
													totalObligatoryQuestion++;
											}
										}
									}

									// The counter covers only kept questions but is compared with
									// the full array length. With one skipped entry among 4, all 3
									// kept questions must be not evaluated and the counts still
									// differ.
									if (not_evaluated_counter == preguntas
											.length()) {
										questionnaire.setPoll(true);
									}
									initializeAdapter(
											Activity_Questionnaire.this,
											"questionnaire", questions,
											datasource, false);
								} catch (JSONException e) {
									Log.e("Questionnaire ERROR",
											"Error al intentar convertir el json de datos del cuestionario: "
													+ e.getMessage());
									e.printStackTrace();
									showMessage(
											getString(R.string.questionnaire_fail_parsing_json),
											true);
								}

							}

							@Override
							public void onError(ANError error) {
								// Network or HTTP failure shows the same fetch error as a local
								// parse failure.
								showMessage(
										getString(R.string.questionnaire_fail_get),
										true);
							}
						});
			} catch (JSONException e) {
				showMessage(getString(R.string.questionnaire_fail_get), true);
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void sendAnswers() {
		// Percentage of valid questions answered, truncated. For example, 3 of 4 gives 0.75 * 100
		// = 75. A zero count gives 0 instead of dividing by zero.
		int percentProgress = currentValidQuestion != 0 ? (int) (((float) currentValidQuestionComplete / (float) currentValidQuestion) * 100f)
				: 0;
		questionnaire.setProgress(String.valueOf(percentProgress));

		// Once exit_activity is set, no request is sent; it returns straight to the course.
		if (exit_activity) {
			backToCourse();
			return;
		}

		// Sending is allowed only when the obligatory answers counted so far equal the total found
		// while loading.
		if (currentObligatoryQuestion == totalObligatoryQuestion) {
			// Offline, local mode completes without sending, while server mode reports a failure.
			if (!AppCompatActivity_Ext.connected) {
				if (isLocal) {
					finishActivity();
				} else {
					sendAnswersFail("no internet");
				}
				return;
			}
			try {
				// Views stay disabled while the request is pending. sendAnswersFail re-enables
				// them.
				setEnabledViews(false, false);

				pagerAdapter.getQuestionsViews().listIterator();

				// Sends the merged answers in dataMerge along with the credentials and origin 2.
				JSONObject params = new JSONObject()
						.put("user_id", FAPI.getUID())
						.put("token", FAPI.getToken()).put("data", dataMerge)
						.put("origin", 2);

				FAPI.post(
						"questionnaire_end/" + questionnaire.getCcid(), params)
						.getAsJSONObject(new JSONObjectRequestListener() {

							@Override
							public void onResponse(JSONObject response) {
								try {
									if (!response.has("valid")
											|| !response.getBoolean("valid")) {
										if (isLocal) {
											finishActivity();
										} else {
											sendAnswersFail("invalid response");
										}
										return;
									}

									// Defaults to "0" when absent or not a string. This value is
									// passed to finishActivity.
									String result = response.has("result")
											&& response.get("result") instanceof String ? response
											.getString("result") : "0";

									// True only when rcid_retry is a string. The flag is returned
									// to the caller in backToCourse.
									new_retry = response.has("rcid_retry")
											&& response.get("rcid_retry") instanceof String;
									// A second successful send exits directly. The first marks the
									// item sent and goes through finishActivity with the result.
									if (questionnaire.getSent()) {
										exit_activity = true;
										backToCourse();
									} else {
										questionnaire.setSent(true);
										finishActivity(result);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									if (isLocal) {
										finishActivity();
									} else {
										sendAnswersFail("json error: "
												+ e.getLocalizedMessage());
									}
								} finally {
									// Hides the progress bar on every outcome of onResponse,
									// including early returns.
									toggleActionBarProgressBar(false);
								}
							}

							@Override
							public void onError(ANError error) {
								// In local mode, a failed request still completes the activity
								// through finishActivity.
								if (isLocal) {
									finishActivity();
								} else {
									toggleActionBarProgressBar(false);
									sendAnswersFail("network error: "
											+ error.getLocalizedMessage());
								}
							}
						});
			} catch (JSONException e) {
				e.printStackTrace();
				if (isLocal) {
					finishActivity();
				} else {
					sendAnswersFail("json error: " + e.getLocalizedMessage());
					toggleActionBarProgressBar(false);
				}
			}
		} else {
			toggleActionBarProgressBar(false);
			showMessage(
					getString(R.string.questionnaire_obligatory_text),
					false);
		}
	}

	@Override
	protected void sendAnswersFail(String reason) {
		Log.e("questionnaire end", reason);
		showMessage(getString(R.string.questionnaire_fail_send), true);
		setEnabledViews(true, false);
	}

	@Override
	public void backToCourse(boolean sendAns) {
		if (exit_activity) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("progress", questionnaire.getProgress());
			returnIntent.putExtra("ccid", questionnaire.getCcid());
			returnIntent.putExtra("sent", questionnaire.getSent());
			returnIntent.putExtra("retry", new_retry);
			// Integer score from calculateLocalEvaluation, sent together with progress, ccid, sent
			// and retry.
			returnIntent.putExtra("local_evaluation", calculateLocalEvaluation());

			setResult(RESULT_OK, returnIntent);
			finish();
		} else if (sendAns) {
			// exit_activity is set first so the recursive backToCourse call takes the first branch
			// and returns the results.
			exit_activity = true;
			evaluateAnswers();
			backToCourse();
		} else {
			// Confirmation dialog started with request code 0; its answer arrives in the activity
			// result callback.
			Intent intent = new Intent(this, Activity_Alert.class);
			intent.putExtra("text",
					getString(R.string.questionnaire_close_warning));
			intent.putExtra("ok", getString(R.string.yes));
			intent.putExtra("cancel", getString(R.string.cancel));

			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
		}
	}

	@Override
	public boolean isFormativa() {
		return questionnaire.getFormativa();
	}

	@Override
	public boolean hasFeedback() {
		return questionnaire.hasFeedback();
	}

	@Override
	protected void goToRating(String result) {
		exit_activity = true;
		// Sets exit_activity so a later backToCourse returns results instead of prompting. The
		// rating screen uses request code 1.
		Intent intent = new Intent(this, Activity_Rating_Questionnaire.class);
		intent.putExtra("type", "questionnaire");
		intent.putExtra("acid", questionnaire.getCcid());
		intent.putExtra("title", questionnaire.getTitle());
		if (result != null)
			intent.putExtra("result", result);

		// Passes the poll flag, which may have been forced on when every question was not
		// evaluated.
		intent.putExtra("poll", questionnaire.getPoll());
		intent.putExtra("has_open_questions",
				questionnaire.hasOpenQuestions());
		intent.putExtra("local_save", true);

		startActivityForResult(intent, 1);
	}

	@Override
	protected boolean hasFeedbackAlumno() {
		return this.questionnaire.hasFeedbackAlumno();
	}

	/**
	 * Sums evaluable and correct counts over all questions and returns a truncated percentage. For
	 * example, 2 of 3 gives 200 / 3 = 66, and no evaluable questions gives 0.
	 */
	private int calculateLocalEvaluation() {
		int correctas = 0;
		int evaluables = 0;

		for (ObjectQuestion question : questions) {
			evaluables += question.countEvaluables();
			correctas += question.countCorrects();
		}

		int result = 0;

		if (evaluables > 0) {
			result = correctas * 100 / evaluables;
		}

		return result;
	}
}
