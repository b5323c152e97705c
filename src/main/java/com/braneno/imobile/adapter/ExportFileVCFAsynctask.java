/*
 * Exports every contact of the phone (its name and phone numbers) into one vCard file in
 * <external storage>/<cache_name>/contact/ while the passed progress dialog shows, then hands the
 * file's path and the number of contacts to ContactActivity.getFileVCF, which uploads it. When the
 * export fails the path is "", which getFileVCF reports as a missing file.
 */
package com.braneno.imobile.adapter;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.braneno.imobile.ContactActivity;
import com.braneno.imobile.R;
import com.braneno.imobile.util.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class ExportFileVCFAsynctask extends AsyncTask<String, Void, Integer> {

	private final ContactActivity activity;
	private final ProgressDialog progressDialog;
	private String path = "";

	public ExportFileVCFAsynctask(ContactActivity activity, ProgressDialog progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
	}

	@Override
	protected void onPreExecute() {
		Global.onSetProgressDialog(activity, progressDialog, true);
	}

	@Override
	protected Integer doInBackground(String... params) {
		int count = 0;
		Cursor cursor = null;
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.cache_name) + "/contact");
			dir.mkdirs();
			File file = new File(dir, "backup.vcf");
			// One row per name or phone number, grouped by contact.
			cursor = activity.getContentResolver().query(Data.CONTENT_URI,
					new String[] { Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3 },
					Data.MIMETYPE + " IN (?, ?)", new String[] { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE },
					Data.CONTACT_ID + ", " + Data.MIMETYPE + ", " + Data._ID);
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			long contactId = -1;
			while (cursor.moveToNext()) {
				if (cursor.getLong(0) != contactId) {
					if (contactId != -1) {
						out.write("END:VCARD\r\n");
					}
					contactId = cursor.getLong(0);
					count++;
					out.write("BEGIN:VCARD\r\nVERSION:3.0\r\n");
				}
				if (StructuredName.CONTENT_ITEM_TYPE.equals(cursor.getString(1))) {
					// StructuredName: data1 display name, data2 given name, data3 family name.
					out.write("N:" + escape(cursor.getString(4)) + ";" + escape(cursor.getString(3)) + ";;;\r\n");
					out.write("FN:" + escape(cursor.getString(2)) + "\r\n");
				} else {
					// Phone: data1 number, data2 type.
					out.write("TEL;TYPE=" + telType(cursor.getInt(3)) + ":" + cursor.getString(2) + "\r\n");
				}
			}
			if (contactId != -1) {
				out.write("END:VCARD\r\n");
			}
			out.close();
			path = file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			path = "";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	@Override
	protected void onPostExecute(Integer count) {
		Global.onSetProgressDialog(activity, progressDialog, false);
		activity.getFileVCF(path, count);
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,");
	}

	private static String telType(int type) {
		switch (type) {
			case Phone.TYPE_MOBILE:
				return "CELL";
			case Phone.TYPE_HOME:
				return "HOME";
			case Phone.TYPE_WORK:
				return "WORK";
			default:
				return "VOICE";
		}
	}
}
