/*
 * Runs a startup access check for the app. Before starting it shows a blocking progress dialog. On
 * a background thread it gathers app version, SIM carrier, device and IMEI details and posts them
 * as a form to an access-control endpoint through the nested OkHttp helper. The JSON reply returns
 * to the UI thread, where it is parsed into a MyResponse and its fields are copied into this
 * task's state. The access value then picks a dialog: block and close, force an update, offer an
 * update, or show news items, which rotate across runs through IDs kept in PreferenceNews.
 */
package com.braneno.imobile.accesscontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braneno.imobile.R;
import com.braneno.imobile.util.Global;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Results travel from doInBackground to onPostExecute only as the returned JSONObject. The many
 * package-visible fields below are filled on the UI thread and read later by the dialog helpers
 * and their button callbacks.
 */
public class AccessControlAsyncTask extends AsyncTask<String, Integer, JSONObject> {

	/**
	 * Used both to reach system services on the worker thread and to build dialogs. The dialog
	 * button handlers cast it to Activity, so callers must pass an Activity.
	 */
	private Context context;
	private int versionCode;
	private String versionName;
	private String carrierName;
	private String carrierCode;
	private String carrierOperator;
	private String url;
	/**
	 * Sent as the coord form field; doInBackground sets it to an empty string again before each
	 * request.
	 */
	private String coord = "";
	private String packageName;
	private String accessKey;
	private String accessUrl;
	private String brand;
	private String ua;
	private String osName;
	private String model;
	private String os;
	private String os_version;
	TelephonyManager telephonyManager;
	ProgressDialog dialog;
	private String imei;

	/**
	 * Filled from the parsed reply in onPostExecute only when its code is "200". The dialog
	 * methods read appName, access_msg and urlDownload later, when they are shown or clicked.
	 */
	String code, appName, verSupport, verLatest, buildSupport, mode,
			buildLatest, enable, carrierAllow, access, access_msg,
			newsDescription, newsTitle, newsUrl, newsDescription1, newsTitle1,
			newsUrl1, button, downloadVersion, urlDownload, newsID1, newsID,
			title, description;

	String nThemeColor, nFontColor;

	JSONObject newsObj, buttonObj, optionsObj;
	JSONArray newsAry, buttonAry, optionsAry;
	NewsButton newsButton;
	ArrayList<News> nArrayList;
	ArrayList<NewsButton> buttonArrayList;
	News newsC;
	ShowNews showNews = new ShowNews();
	ArrayList<ShowNews> showNewsList = new ArrayList<ShowNews>();
	MyResponse response;
	ArrayList<MyNews> newsList;
	ArrayList<MyButton> myBtnList;

	int index;

	AlertDialog nAlertDialog;
	AlertDialog nAlertDialog1;

	AlertDialog nAlertDialog2;

	/**
	 * JSON options type & title
	 */
	String options_key;
	String btn_type;
	String btn_title;

	String options_StartDate;
	String options_EndDate;

	/**
	 * Each holds the title of the last button of type cancel or confirm met by a scan. Scans only
	 * overwrite these fields, so a list with no button of one type keeps the title left by an
	 * earlier scan.
	 */
	String button_NewsCancel;
	String button_NewsConfirm;
	/**
	 * Incremented once for each cancel or confirm button met in any scan, so the counts accumulate
	 * across all scans in this task.
	 */
	int cancel = 0;
	int confirm = 0;

	AlertDialog.Builder builder;

	public AccessControlAsyncTask(Context context) {
		this.context = context;
	}

	/**
	 * Returns Build.MODEL, or an empty string when it is null, so the result is never null.
	 */
	public static String getDeviceName() {
		String model = Build.MODEL;
		if (model == null) {
			model = "";
		}
		return model;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// The dialog can be dismissed neither by touch nor by back, so it stays until
		// onPostExecute dismisses it.
		dialog = new ProgressDialog(context);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setMessage("Loading....");
		dialog.show();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JSONObject object = null;
		// Endpoint for the form post; it is a local value, separate from the accessUrl field.
		String accessUrl = "https://accesscontrol.example/api/accessControl";
		PackageInfo in = null;

		try {
			in = context
					.getApplicationContext()
					.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// versionCode becomes the current_ver form field and versionName the appuser_ver field.
		versionCode = in.versionCode;
		versionName = in.versionName;
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Carrier name, SIM country ISO and operator code all come from the SIM and are sent as
		// cn, cc and sim_opr.
		carrierName = telephonyManager.getSimOperatorName();
		carrierCode = telephonyManager.getSimCountryIso();
		carrierOperator = telephonyManager.getSimOperator();
		packageName = context.getApplicationContext().getPackageName();
		String package_imobile_one = context.getString(R.string.package_one);
		String package_imobile = Global.getPackageNameApp(context);

		// Picks the access key. If this app's package name equals the package_one string resource,
		// ignoring case, the imobileone key is used; any other package gets the imobilesmart key.
		if (package_imobile.equalsIgnoreCase(package_imobile_one)) {
			accessKey = context.getString(R.string.access_key_imobileone);
		} else {
			accessKey = context.getString(R.string.access_key_imobilesmart);
		}

		osName = "android";
		model = getDeviceName();
		brand = Build.BRAND;
		imei = Global.getImei(context);
		coord = "";
		os_version = android.os.Build.VERSION.RELEASE;
		Log.d("test", "os_version " + os_version);
		try {
			// ConfigureTimeouts creates the OkHttpClient, so it must run before post.
			PostOkHttp postOkHttp = new PostOkHttp();
			postOkHttp.ConfigureTimeouts();
			RequestBody formBody = new FormEncodingBuilder()
					.add("key", accessKey).add("cn", carrierName)
					.add("cc", carrierCode).add("sim_opr", carrierOperator)
					.add("os", osName).add("package", packageName)
					.add("model", model).add("brand", brand).add("coord", coord)
					.add("current_ver", Integer.toString(versionCode))
					.add("appuser_ver", versionName).add("imei", imei)
					.add("os_version", os_version).build();
			// On a non-2xx reply post returns a plain "Not Success - code : N" string instead of a
			// body. That text is not JSON, so the JSONObject constructor throws, the catch below
			// logs it, and null is returned.
			String response = postOkHttp.post(accessUrl, formBody);

			JSONTokener jsonTokener = new JSONTokener(response);
			JSONObject jsobj = new JSONObject(jsonTokener);

			Log.e("test", "object : " + jsobj.toString());
			// Rebuilds the object from its own text form, giving the UI thread an object with the
			// same content as the parsed reply.
			object = new JSONObject(jsobj.toString());

		} catch (UnsupportedEncodingException e) {
			// Every failure, including a network error or bad JSON, is only printed. The object
			// stays null, and onPostExecute then just logs that the result is null.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return object;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		// Reads only progress[0], so each progress update must carry at least one value.
		dialog.setProgress(progress[0]);
	}

	@SuppressLint("ShowToast")
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		try {
			// Dismissal errors, such as an IllegalArgumentException, are logged rather than
			// thrown. The finally block drops the dialog reference in every case.
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}

		} catch (IllegalArgumentException ie) {
			Log.e("test", "progress dialog error" + ie);
		} catch (Exception re) {
			Log.e("test", "progress dialog error" + re);
		} finally {
			dialog = null;
		}

		// A null result, from any failure in doInBackground, shows nothing to the user; only a log
		// line is written.
		if (result == null) {
			Log.e("test", "result is null");
		} else {
			Log.e("test", "result is not null");
			try {
				response = MyResponse.newFromJSONObject(result);
				code = response.getCode();

				// Only the code string "200" counts as success; any other code shows the reply's
				// error text.
				if (code.equals("200")) {
					Log.e("test", "code 200");
					appName = response.getAppName();
					Log.e("test", "appName " + appName);

					verSupport = response.getVerSupport();
					Log.e("test", "verSupport " + verSupport);

					verLatest = response.getVerLatest();
					Log.e("test", "verLatest " + verLatest);

					buildSupport = response.getBuildSupport();
					Log.e("test", "buildSupport " + buildSupport);

					buildLatest = response.getBuildLatest();
					Log.e("test", "buildLatest " + buildLatest);

					enable = response.getEnable();
					Log.e("test", "getEnable " + enable);

					carrierAllow = response.getCarrierAllow();
					Log.e("test", "getCarrierAllow " + carrierAllow);

					mode = response.getMode();
					Log.e("test", "mode " + mode);
					// The server mode is handed to GetMode before any dialog is chosen.
					GetMode.getInstance(context).setMODE(mode);

					access = response.getAccess();
					Log.e("test", "access " + access);

					access_msg = response.getAccess_msg();
					Log.e("test", "access_msg " + access_msg);

					urlDownload = response.getDownloadURl();
					Log.e("test", "urlDownload" + urlDownload);

					downloadVersion = response.getDownloadVersion();
					Log.e("test", "downloadVersion" + downloadVersion);

					// Both branches use the same access dispatch. They differ in the warn case,
					// where the no-news dialog has no follow-up, and in the allow case, which with
					// news goes straight to showNews.
					if (response.getNews() == null) {
						Log.e("test", "News is null");
						if (access.equals("disallow")) {
							AlerDialogDisallow();
						} else if (access.equals("force")) {
							AlertDialogForceUpdate();
						} else if (access.equals("warn")) {
							AlertDialogUpdateVersionNotNews();
						} else {
							access = "allow";
						}
					} else {
						Log.e("test", "News is not null");
						newsList = response.getmNewsList();

						// Logs each news ID; afterwards newsID holds the last item's ID.
						newsList = response.getmNewsList();
						for (int i = 0; i < newsList.size(); i++) {
							newsID = newsList.get(i).getID();
							Log.e("test", newsID);
						}

						// Scans the buttons of every news item, so after the loop each title field
						// holds the title from the last item that had a button of that type.
						for (MyNews eachNews : newsList) {
							myBtnList = eachNews.getmMyButtonList();
							for (MyButton eachBtn : myBtnList) {
								if ("cancel".equals(eachBtn.getType())) {
									cancel = cancel + 1;
									button_NewsCancel = eachBtn.getTitle();
								}
								if ("confirm".equals(eachBtn.getType())) {
									confirm = confirm + 1;
									button_NewsConfirm = eachBtn.getTitle();
								}
							}
						}

						// Example: access "warn" with two news items shows the update dialog
						// first. Choosing not to update then calls showNews to display the news.
						if (access.equals("disallow")) {
							AlerDialogDisallow();
						} else if (access.equals("force")) {
							AlertDialogForceUpdate();
						} else if (access.equals("warn")) {
							AlertDialogUpdateVersion();
						} else {
							access = "allow";
							showNews();
						}
					}
				} else {
					String message = response.getError();
					Log.e("test", "error message" + message);

					// Error dialog: OK dismisses it and finishes the activity. Its key listener
					// returns false, which leaves key handling to the dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.app_name);
					builder.setMessage(message);
					builder.setNegativeButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									((Activity) context).finish();
								}
							}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {

							return false;
						}
					});
					AlertDialog errorD = builder.create();
					errorD.show();
				}
			} catch (Exception e) {
				// Any exception while reading the reply or building dialogs is swallowed and
				// logged.
				access = "allow";
				Log.e("test", "Error Exception access = allow");
			} finally {
				// The finally block runs after every path, so access is "allow" once this method
				// returns, even after a disallow or force dialog was shown. Those dialogs finish
				// the activity through their own buttons.
				access = "allow";
				Log.e("test", "finally access = allow ");
			}
		}

	}// end onPost

	/**
	 * Dialog for access "disallow". It cannot be cancelled, and both OK and a back-key release
	 * finish the activity, so the user cannot continue past it.
	 */
	public void AlerDialogDisallow() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(appName);
		builder.setCancelable(false);
		builder.setCancelable(false);
		builder.setMessage(access_msg);
		builder.setNegativeButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						context.getApplicationContext();
						((Activity) context).finish();
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Acts only on the release of back, so one key press finishes the activity once.
				// Returning false leaves the event to the dialog's default handling, which does
				// not cancel it because cancelable is false.
				if ((keyCode == KeyEvent.KEYCODE_BACK)) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						((Activity) context).finish();
					}
					return false;
				}
				return false;
			}
		});
		AlertDialog alertEnable = builder.create();
		alertEnable.show();
	}

	/**
	 * Non-cancellable dialog showing access_msg; its single close button finishes the activity.
	 */
	public void AlertDialogNotAllowCarrier() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(appName);
		builder.setCancelable(false);
		builder.setMessage(access_msg);

		// add the buttons
		builder.setNegativeButton(R.string.alert_dialog_button_msg_close,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						context.getApplicationContext();
						((Activity) context).finish();
					}
				});

		// create the AlertDialog
		AlertDialog alertCarrier = builder.create();
		alertCarrier.show();
	}

	/**
	 * Dialog for access "force". The update button opens urlDownload through an ACTION_VIEW intent
	 * and then finishes the activity. Releasing back also finishes it, so no path returns to the
	 * app.
	 */
	public void AlertDialogForceUpdate() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(appName);
		builder.setCancelable(false);
		builder.setMessage(access_msg);

		// add the buttons
		builder.setPositiveButton(R.string.alert_dialog_button_msg_update,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent myIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(urlDownload));
						context.startActivity(myIntent);
						((Activity) context).finish();
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK)) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						((Activity) context).finish();
					}
					return false;
				}
				return false;
			}
		});

		// create the AlertDialog
		AlertDialog alertForceUpdate = builder.create();
		alertForceUpdate.show();
	}

	/**
	 * Dialog for access "warn" when news exists. Update opens urlDownload but leaves the activity
	 * running, while the decline button dismisses the dialog and goes on to showNews.
	 */
	public void AlertDialogUpdateVersion() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(appName);
		builder.setCancelable(false);
		builder.setMessage(access_msg);

		// add the buttons
		builder.setPositiveButton(R.string.alert_dialog_button_msg_warn_update,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent myIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(urlDownload));
						context.startActivity(myIntent);
					}
				});
		builder.setNegativeButton(
				R.string.alert_dialog_button_msg_not_update,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						showNews();

					}
				});

		// create the AlertDialog
		AlertDialog alertUpdate = builder.create();
		alertUpdate.show();
	}

	/**
	 * Same warn dialog for a reply without news. Declining only dismisses it, since there is
	 * nothing more to show.
	 */
	public void AlertDialogUpdateVersionNotNews() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(appName);
		builder.setCancelable(false);
		builder.setMessage(access_msg);

		// add the buttons
		builder.setPositiveButton(R.string.alert_dialog_button_msg_warn_update,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent myIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(urlDownload));
						context.startActivity(myIntent);
					}
				});
		builder.setNegativeButton(
				R.string.alert_dialog_button_msg_not_update,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

					}
				});

		// create the AlertDialog
		AlertDialog alertUpdate = builder.create();
		alertUpdate.show();
	}

	/**
	 * Shows a text news item with the given confirm and cancel titles; either button only
	 * dismisses the dialog.
	 */
	public void AlertDialogNewsText(String titie, String description,
			String btn_confirm, String btn_cancel) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titie);
		builder.setCancelable(false);
		builder.setMessage(description);
		builder.setPositiveButton(btn_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(btn_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog aNewsText = builder.create();
		aNewsText.show();

	}

	/**
	 * Shows a news item as a web page inside the dialog, with one confirm button that dismisses
	 * it.
	 */
	public void AlertDialogNewsUrl(String titie, String url, String btn_confirm) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titie);
		builder.setCancelable(false);
		WebView wv = new WebView(context);
		wv.loadUrl(url);
		// Loading every followed link in the same WebView keeps navigation inside the dialog
		// instead of handing it to another app.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		builder.setView(wv);
		builder.setPositiveButton(btn_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog aNewsUrl = builder.create();
		aNewsUrl.show();
	}

	/**
	 * Chooses which news item to show, rotating across runs for lists of two or three items by
	 * using the PreferenceNews ID slots; an empty stored ID marks an unfilled slot. A null list or
	 * more than three items shows nothing, and an empty list falls to the last else and only logs
	 * its size.
	 */
	public void showNews() {
		if (newsList == null || newsList.size() > 3) {

		} else {
			// A single item is always shown and no ID is stored. An empty URL selects the text
			// dialog; otherwise the web dialog is used.
			if (newsList.size() == 1) {
				newsTitle = newsList.get(0).getTitle();
				newsDescription = newsList.get(0).getDescription();
				newsUrl = newsList.get(0).getUrl();
				myBtnList = newsList.get(0).getmMyButtonList();
				for (MyButton eachBtn : myBtnList) {
					if ("cancel".equals(eachBtn.getType())) {
						cancel = cancel + 1;
						button_NewsCancel = eachBtn.getTitle();
					}
					if ("confirm".equals(eachBtn.getType())) {
						confirm = confirm + 1;
						button_NewsConfirm = eachBtn.getTitle();
					}
				}
				if (newsUrl.equals("")) {
					AlertDialogNewsText(newsTitle, newsDescription,
							button_NewsConfirm, button_NewsCancel);
				} else {
					AlertDialogNewsUrl(newsTitle, newsUrl, button_NewsConfirm);
				}
				Log.e("test", "size = 1 " + newsList.size());
			} else if (newsList.size() == 2) {

				// Two items alternate from run to run. Starting with empty slots, the first run
				// stores id1 and shows item 0. The next run finds slot 0 filled and slot 1 empty,
				// stores id1 and id2, and shows item 1. The run after that finds both filled,
				// clears them, stores id1 and shows item 0 again.
				String id1 = newsList.get(0).getID();
				String id2 = newsList.get(1).getID();

				if (!PreferenceNews.getInstance(context).getNewsID().equals("")
						&& !PreferenceNews.getInstance(context).getNewsID1()
								.equals("")) {
					Log.e("test", "CleanData");
					PreferenceNews.getInstance(context).cleanData();

					PreferenceNews.getInstance(context).setNewsID(id1);
					Log.e("test",
							""
									+ PreferenceNews.getInstance(context)
											.getNewsID());
					myBtnList = newsList.get(0).getmMyButtonList();
					for (MyButton eachBtn : myBtnList) {
						if ("cancel".equals(eachBtn.getType())) {
							cancel = cancel + 1;
							button_NewsCancel = eachBtn.getTitle();
						}
						if ("confirm".equals(eachBtn.getType())) {
							confirm = confirm + 1;
							button_NewsConfirm = eachBtn.getTitle();
						}
					}
					if (newsList.get(0).getUrl().equals("")) {
						AlertDialogNewsText(newsList.get(0).getTitle(),
								newsList.get(0).getDescription(),
								button_NewsConfirm, button_NewsCancel);
					} else {
						AlertDialogNewsUrl(newsList.get(0).getTitle(),
								newsList.get(0).getUrl(), button_NewsConfirm);
					}
					Log.e("test", "id1 "
							+ PreferenceNews.getInstance(context).getNewsID1()
							+ "id0 "
							+ PreferenceNews.getInstance(context).getNewsID());
				} else {
					Log.e("test", "not save");
					if (PreferenceNews.getInstance(context).getNewsID()
							.equals("")) {
						// only 1 News id
						Log.e("test", "news 1");
						// save id1 for list = 2

						PreferenceNews.getInstance(context).setNewsID(id1);
						Log.e("test",
								""
										+ PreferenceNews.getInstance(context)
												.getNewsID());

						myBtnList = newsList.get(0).getmMyButtonList();
						for (MyButton eachBtn : myBtnList) {
							if ("cancel".equals(eachBtn.getType())) {
								cancel = cancel + 1;
								button_NewsCancel = eachBtn.getTitle();
							}
							if ("confirm".equals(eachBtn.getType())) {
								confirm = confirm + 1;
								button_NewsConfirm = eachBtn.getTitle();
							}
						}
						if (newsList.get(0).getUrl().equals("")) {
							AlertDialogNewsText(newsList.get(0).getTitle(),
									newsList.get(0).getDescription(),
									button_NewsConfirm, button_NewsCancel);
						} else {
							AlertDialogNewsUrl(newsList.get(0).getTitle(),
									newsList.get(0).getUrl(), button_NewsConfirm);
						}
					} else {
						// If the stored first slot already equals the second item's ID, nothing is
						// shown on this run.
						if (!PreferenceNews.getInstance(context).getNewsID()
								.equals(id2)) {
							Log.e("test", "news 2");
							PreferenceNews.getInstance(context).setNewsID(id1);
							PreferenceNews.getInstance(context).setNewsID1(id2);
							Log.e("test", ""
									+ PreferenceNews.getInstance(context)
											.getNewsID1());
							myBtnList = newsList.get(1).getmMyButtonList();
							for (MyButton eachBtn : myBtnList) {
								if ("cancel".equals(eachBtn.getType())) {
									cancel = cancel + 1;
									button_NewsCancel = eachBtn.getTitle();
								}
								if ("confirm".equals(eachBtn.getType())) {
									confirm = confirm + 1;
									button_NewsConfirm = eachBtn.getTitle();
								}
							}
							if (newsList.get(1).getUrl().equals("")) {
								AlertDialogNewsText(newsList.get(1).getTitle(),
										newsList.get(1).getDescription(),
										button_NewsConfirm, button_NewsCancel);
							} else {
								AlertDialogNewsUrl(newsList.get(1).getTitle(),
										newsList.get(1).getUrl(),
										button_NewsConfirm);
							}
						}

					}
				}
			} else if (newsList.size() == 3) {

				// Three items cycle the same way through slots 0 to 2. Starting with empty slots,
				// runs show item 0, then item 1, then item 2 with all three IDs stored. A run that
				// finds all three filled clears them and starts over at item 0.
				String id1 = newsList.get(0).getID();
				String id2 = newsList.get(1).getID();
				String id3 = newsList.get(2).getID();
				Log.e("test", "id1 " + id1 + "id2 " + id2 + "id3 " + id3);

				Log.e("test",
						"id1 "
								+ PreferenceNews.getInstance(context)
										.getNewsID1()
								+ "id0 "
								+ PreferenceNews.getInstance(context)
										.getNewsID()
								+ "id3 "
								+ PreferenceNews.getInstance(context)
										.getNewsID2());

				// All three slots filled means the previous cycle has finished.
				if (!PreferenceNews.getInstance(context).getNewsID().equals("")
						&& !PreferenceNews.getInstance(context).getNewsID1()
								.equals("")
						&& !PreferenceNews.getInstance(context).getNewsID2()
								.equals("")) {
					Log.e("test", "CleanData");
					PreferenceNews.getInstance(context).cleanData();

					PreferenceNews.getInstance(context).setNewsID(id1);

					myBtnList = newsList.get(0).getmMyButtonList();
					for (MyButton eachBtn : myBtnList) {
						if ("cancel".equals(eachBtn.getType())) {
							cancel = cancel + 1;
							button_NewsCancel = eachBtn.getTitle();
						}
						if ("confirm".equals(eachBtn.getType())) {
							confirm = confirm + 1;
							button_NewsConfirm = eachBtn.getTitle();
						}
					}
					if (newsList.get(0).getUrl().equals("")) {
						AlertDialogNewsText(newsList.get(0).getTitle(),
								newsList.get(0).getDescription(),
								button_NewsConfirm, button_NewsCancel);
					} else {
						AlertDialogNewsUrl(newsList.get(0).getTitle(),
								newsList.get(0).getUrl(), button_NewsConfirm);
					}
				} else {

					if (PreferenceNews.getInstance(context).getNewsID()
							.equals("")) {
						// only 1 News id
						PreferenceNews.getInstance(context).setNewsID(id1);

						myBtnList = newsList.get(0).getmMyButtonList();
						for (MyButton eachBtn : myBtnList) {
							if ("cancel".equals(eachBtn.getType())) {
								cancel = cancel + 1;
								button_NewsCancel = eachBtn.getTitle();
							}
							if ("confirm".equals(eachBtn.getType())) {
								confirm = confirm + 1;
								button_NewsConfirm = eachBtn.getTitle();
							}
						}
						if (newsList.get(0).getUrl().equals("")) {
							AlertDialogNewsText(newsList.get(0).getTitle(),
									newsList.get(0).getDescription(),
									button_NewsConfirm, button_NewsCancel);
						} else {
							AlertDialogNewsUrl(newsList.get(0).getTitle(),
									newsList.get(0).getUrl(), button_NewsConfirm);
						}

					} else if (PreferenceNews.getInstance(context).getNewsID1()
							.equals("")) {
						Log.e("test", "news 2");
						PreferenceNews.getInstance(context).setNewsID(id1);
						PreferenceNews.getInstance(context).setNewsID1(id2);
						Log.e("test", ""
								+ PreferenceNews.getInstance(context)
										.getNewsID1());
						myBtnList = newsList.get(1).getmMyButtonList();
						for (MyButton eachBtn : myBtnList) {
							if ("cancel".equals(eachBtn.getType())) {
								cancel = cancel + 1;
								button_NewsCancel = eachBtn.getTitle();
							}
							if ("confirm".equals(eachBtn.getType())) {
								confirm = confirm + 1;
								button_NewsConfirm = eachBtn.getTitle();
							}
						}
						if (newsList.get(1).getUrl().equals("")) {
							AlertDialogNewsText(newsList.get(1).getTitle(),
									newsList.get(1).getDescription(),
									button_NewsConfirm, button_NewsCancel);
						} else {
							AlertDialogNewsUrl(newsList.get(1).getTitle(),
									newsList.get(1).getUrl(), button_NewsConfirm);
						}
					} else {
						// With slots 0 and 1 filled, the third item is shown and all three IDs are
						// stored, which completes the cycle.
						Log.e("test", "news 2");
						PreferenceNews.getInstance(context).setNewsID(id1);
						PreferenceNews.getInstance(context).setNewsID1(id2);
						PreferenceNews.getInstance(context).setNewsID2(id3);
						Log.e("test", ""
								+ PreferenceNews.getInstance(context)
										.getNewsID1());
						myBtnList = newsList.get(2).getmMyButtonList();
						for (MyButton eachBtn : myBtnList) {
							if ("cancel".equals(eachBtn.getType())) {
								cancel = cancel + 1;
								button_NewsCancel = eachBtn.getTitle();
							}
							if ("confirm".equals(eachBtn.getType())) {
								confirm = confirm + 1;
								button_NewsConfirm = eachBtn.getTitle();
							}
						}
						if (newsList.get(2).getUrl().equals("")) {
							AlertDialogNewsText(newsList.get(2).getTitle(),
									newsList.get(2).getDescription(),
									button_NewsConfirm, button_NewsCancel);
						} else {
							AlertDialogNewsUrl(newsList.get(2).getTitle(),
									newsList.get(2).getUrl(), button_NewsConfirm);
						}
					}
				}
				Log.e("test", "size = 3 " + newsList.size());
			} else {
				Log.e("test", "NewsList size " + newsList.size());
			}
		}
	}

	/**
	 * Retry dialog with a fixed message. OK dismisses it and starts the current activity again
	 * with its own intent and no transition animation; the current activity is not finished here.
	 */
	public void AlertDialogErrorJson() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(appName);
		builder.setCancelable(false);
		builder.setMessage("กรุณาลองใหม่อีกครั้ง");

		// add the buttons
		builder.setNegativeButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Reload page
						dialog.dismiss();

						Intent intent = ((Activity) context).getIntent();
						((Activity) context).startActivity(intent);

						((Activity) context).overridePendingTransition(0, 0);
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				return false;
			}
		});

		// create the AlertDialog
		AlertDialog alertError = builder.create();
		alertError.show();
	}

	/**
	 * Small form-post helper. ConfigureTimeouts must be called first because it creates the client
	 * that post uses, and each call replaces that client.
	 */
	public class PostOkHttp {

		OkHttpClient client;

		public String post(String url, RequestBody formBody) throws Exception {
			Request request = new Request.Builder().url(url).post(formBody)
					.build();
			// execute() runs the call synchronously, so post must stay off the UI thread, as it
			// does inside doInBackground.
			Response response = client.newCall(request).execute();
			if (response.isSuccessful()) {
				return response.body().string();
			} else {
				// A non-success reply has its body closed and is turned into a text message
				// carrying the HTTP status; for example, a 404 yields "Not Success - code : 404".
				response.body().close();
				return "Not Success - code : " + response.code();
			}
		}

		public void ConfigureTimeouts() throws Exception {

			client = new OkHttpClient();

			// Connect and write each wait up to 10 seconds, and reads wait up to 30 seconds.
			client.setConnectTimeout(10, TimeUnit.SECONDS);
			client.setWriteTimeout(10, TimeUnit.SECONDS);
			client.setReadTimeout(30, TimeUnit.SECONDS);
		}

	}

}
