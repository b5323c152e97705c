/*
 * Drives the contacts backup and restore screens under Robolectric and checks both what the user
 * sees and what the back-end holds afterwards. Each test goes online, installs PhoneContacts and
 * remembers a login for uid 1001, then opens screens the way the app does. A plain activity calls
 * Global.openContactActivity, and the contacts screen's restore button starts the restore screen.
 * Helpers seed the contacts provider with raw contacts and read it back as one string per contact.
 * Other helpers wait for and dismiss message dialogs, and idle the main looper before reading list
 * rows so the adapters have laid out their children.
 */
package com.braneno.imobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.braneno.imobile.backend.UserHandler;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AppTestRunner keeps the backend package out of Robolectric's instrumented class loader, so
 * UserHandler's data read here is the same state the app's requests reach.
 */
@RunWith(AppTestRunner.class)
public class ContactTest {

    /**
     * Set by setUp from TestPhone.online(); it gives the content resolver, string resources and
     * the LoginHelper store.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestPhone.online();
        PhoneContacts.install();
        // uid 1001 owns the backups the restore tests expect; a test that needs another user calls
        // login again, which replaces this remembered login.
        login("1001");
    }

    @Test
    public void backupUploadsThePhoneContactsAndWithoutUidShowsTheServerMessage() throws Exception {
        // Each contact here carries only mobile numbers, because addContact stores every number
        // with TYPE_MOBILE.
        addContact("Somchai", "Jaidee", "0812345678");
        addContact("Malee", "Sukjai", "021234567", "0899999999");
        backup(openContacts());
        assertEquals("Backed up 2 contacts", closeMessage());

        // The contacts store is JSON with a backups array of records and a files object that maps
        // each vcard_name to the uploaded vCard text.
        JSONObject contacts = new JSONObject(UserHandler.data("contacts"));
        JSONArray backups = contacts.getJSONArray("backups");
        // The newest backup is read as the last element of the backups array.
        JSONObject newest = backups.getJSONObject(backups.length() - 1);
        assertEquals("1001", newest.getString("user_id"));
        assertEquals("2", newest.getString("contact_amount"));
        // The device name is expected as Build.MODEL, trimmed and lower-cased.
        assertEquals(Build.MODEL.trim().toLowerCase(), newest.getString("device_name"));
        String vcf = contacts.getJSONObject("files").getString(newest.getString("vcard_name"));
        // Lines end in CRLF, N holds family;given followed by three empty parts, and Malee's two
        // numbers keep the order addContact inserted them in, each written as TYPE=CELL.
        assertTrue(vcf, vcf.contains("N:Sukjai;Malee;;;\r\nFN:Malee Sukjai\r\nTEL;TYPE=CELL:021234567\r\n"
                + "TEL;TYPE=CELL:0899999999\r\nEND:VCARD\r\n"));
        // Somchai is checked on his own, so the order of the two contacts inside the file is not
        // asserted.
        assertTrue(vcf, vcf.contains("FN:Somchai Jaidee\r\nTEL;TYPE=CELL:0812345678\r\n"));

        // An empty uid keeps the provider and username but leaves the user logged out for backup
        // purposes.
        login("");
        backup(openContacts());
        assertEquals("Please log in to back up your contacts", closeMessage());
        // No backup record with an empty user_id may reach the store after the refused attempt.
        assertFalse(UserHandler.data("contacts").contains("\"user_id\":\"\""));
    }

    @Test
    public void restoreListShowsNewestFirstAndDeleteReloadsIt() throws Exception {
        // openRestore waits until the list has at least one child, so the rows below are already
        // bound.
        ContactRestoreActivity restore = openRestore();
        assertEquals(context.getString(R.string.userinfo_text_14), restore.getActionBar().getTitle());
        ListView list = (ListView) restore.findViewById(R.id.contact_listview);
        assertEquals("iq tab 7", TestPhone.text(row(list, 0), R.id.row_contact_name));
        assertEquals("Total 3 contacts", TestPhone.text(row(list, 0), R.id.row_contact_count));
        assertEquals("15/01/2015 09:05", TestPhone.text(row(list, 0), R.id.row_contact_date));
        assertEquals("IMEI : 356938035643811", TestPhone.text(row(list, 0), R.id.row_contact_imei));
        assertEquals("iq x1", TestPhone.text(row(list, 1), R.id.row_contact_name));

        // performLongClick calls the row's long-click handling directly, without any touch events.
        row(list, 1).performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the backup of iq x1 Total 2 contacts contacts?",
                TestPhone.text(confirm.getWindow().getDecorView(), R.id.dialog_common_type_2_text_msg));
        confirm.findViewById(R.id.dialog_common_type_2_btn_ok).performClick();
        // Both conditions are needed because the list reloads after the delete; a count of one
        // alone could be seen while the progress dialog is still up.
        TestPhone.waitFor(() -> list.getAdapter().getCount() == 1 && !restore.mProgressDialog.isShowing());
        assertEquals("iq tab 7", TestPhone.text(row(list, 0), R.id.row_contact_name));
        // The deleted backup's vCard must be gone from the files object as well as from the list.
        assertFalse(new JSONObject(UserHandler.data("contacts")).getJSONObject("files").has("1001_1404279000.vcf"));
    }

    @Test
    public void aLongPressOnlyAsksToDeleteAndAFailedDeleteClosesItsProgressDialogAndSaysWhy() throws Exception {
        ContactRestoreActivity restore = openRestore();
        // longPress sends real touch events, so a held finger leads only to the confirm dialog and
        // never to the restore path a tap starts.
        longPress(row((ListView) restore.findViewById(R.id.contact_listview), 1));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the backup of iq x1 Total 2 contacts contacts?",
                TestPhone.text(confirm.getWindow().getDecorView(), R.id.dialog_common_type_2_text_msg));
        // The list was loaded while online; going offline only now makes just the delete request
        // fail.
        TestPhone.offline();
        confirm.findViewById(R.id.dialog_common_type_2_btn_ok).performClick();
        // error_msg_01 is the message for a request that never reached the server.
        assertEquals(context.getString(R.string.error_msg_01), closeMessage());
        assertFalse(restore.mProgressDialog.isShowing());

        // the delete's reply: a failed response, or a page that is not JSON
        String[][] replies = { { "{\"res-code\":\"503\",\"res-description\":\"Service unavailable\"}", "Service unavailable" },
                { "<html>502 Bad Gateway</html>", context.getString(R.string.error_msg_15) } };
        // Each reply is fed straight to onHttpSuccess with the delete_contact tag, skipping the
        // network: a res-code of 503 shows its res-description, and a body that is not JSON shows
        // error_msg_15.
        for (String[] reply : replies) {
            // The progress dialog is shown again before each reply, so the assert that follows
            // proves the reply handler hid it.
            Global.onSetProgressDialog(restore, restore.mProgressDialog, true);
            restore.onHttpSuccess(reply[0], "delete_contact");
            assertEquals(reply[1], closeMessage());
            assertFalse(restore.mProgressDialog.isShowing());
        }
    }

    @Test
    public void restoreDownloadsTheBackupAndImportsItOverTheSameNames() throws Exception {
        // Anan already exists with 0800000000; the backup holds the same name with other numbers.
        addContact("Anan", "Rakdee", "0800000000");
        ContactRestoreActivity restore = openRestore();
        // Row 0 is the newest backup; confirming the dialog starts ContactImportActivity for a
        // result, carrying that backup's vcard_name.
        row((ListView) restore.findViewById(R.id.contact_listview), 0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_common_type_2_btn_ok).performClick();
        Intent intent = shadowOf(restore).getNextStartedActivityForResult().intent;
        assertEquals("1001_1421287500.vcf", intent.getStringExtra("vcard_name"));

        // The importer is built from the very intent the restore screen started, so it gets the
        // same urlFile and vcard_name extras.
        ContactImportActivity importer = Robolectric.buildActivity(ContactImportActivity.class, intent).setup().get();
        TestPhone.waitFor(importer::isFinishing);
        // Even a successful import finishes with RESULT_CANCELED, and its progress dialog is no
        // longer showing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(importer).getResultCode());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        List<String> expected = new ArrayList<String>();
        // Phone types follow ContactsContract, where 2 is TYPE_MOBILE and 3 is TYPE_WORK; Anan
        // keeps his place but his old 0800000000 is gone, replaced by the backup's numbers.
        expected.add("Anan Rakdee 0898765432/2 026543210/3");
        expected.add("Nok Srisuk 0861112222/2");
        expected.add("Service Center 1234/3");
        assertEquals(expected, phoneContacts());

        // Handing the importer's result back to the restore screen makes that screen finish too.
        shadowOf(restore).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(restore.isFinishing());
    }

    @Test
    public void noBackupShowsTheServerMessageAndAFailedOrEscapingDownloadImportsNothing() throws Exception {
        // uid 1003 has no backups, so the server answers with a message instead of rows.
        login("1003");
        // rows is false because an empty list never gets a child, and waiting for one would not
        // succeed.
        ContactRestoreActivity restore = openRestore(false);
        TestPhone.waitFor(() -> restore.contact_error_frame.getVisibility() == View.VISIBLE);
        assertEquals("You have no contact backup yet", TestPhone.text(restore.contact_error_frame, R.id.contact_error_msg));
        assertEquals(View.GONE, restore.findViewById(R.id.contact_head_frame).getVisibility());

        // The first file does not exist on the server; the second URL names a real file, but its
        // vcard_name climbs out of its directory with "../".
        String[][] backups = { { "https://api.example/files/vcard/gone.vcf", "gone.vcf" },
                { "https://api.example/files/vcard/1001_1404279000.vcf", "../1001_1404279000.vcf" } };
        for (String[] backup : backups) {
            Intent intent = new Intent().putExtra("urlFile", backup[0]).putExtra("vcard_name", backup[1])
                    .putExtra("contact_amount", "2");
            ContactImportActivity importer = Robolectric.buildActivity(ContactImportActivity.class, intent).setup().get();
            // Both failures end in error_msg_15, and the importer finishes in each case.
            assertEquals(context.getString(R.string.error_msg_15), closeMessage());
            assertTrue(importer.isFinishing());
        }
        // Neither import added a single contact.
        assertEquals(new ArrayList<String>(), phoneContacts());
    }

    /**
     * Remembers a login with provider imobile, username somchai and the given uid; an empty uid is
     * the logged-out case.
     */
    private void login(String uid) {
        HashMap<String, String> login = new HashMap<String, String>();
        login.put("provider", "imobile");
        login.put("username", "somchai");
        login.put("uid", uid);
        LoginHelper.getInstance(context).setRememberLogin(login);
    }

    /** The contacts screen, opened as the profile opens it. */
    private static ContactActivity openContacts() {
        // A bare activity stands in as the profile, so the contacts screen gets whatever extras
        // Global.openContactActivity puts on its intent.
        Activity profile = Robolectric.buildActivity(Activity.class).setup().get();
        Global.openContactActivity(profile);
        Intent intent = shadowOf(profile).getNextStartedActivity();
        return Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
    }

    private static ContactRestoreActivity openRestore() throws Exception {
        return openRestore(true);
    }

    /**
     * rows picks whether to block until the list shows its first child; pass false when no rows
     * are expected.
     */
    private static ContactRestoreActivity openRestore(boolean rows) throws Exception {
        ContactActivity contacts = openContacts();
        contacts.findViewById(R.id.userinfo_btn_restore_contact).performClick();
        Intent intent = shadowOf(contacts).getNextStartedActivity();
        ContactRestoreActivity restore = Robolectric.buildActivity(ContactRestoreActivity.class, intent).setup().get();
        ListView list = (ListView) restore.findViewById(R.id.contact_listview);
        if (rows) {
            TestPhone.waitFor(() -> list.getChildCount() > 0);
        }
        return restore;
    }

    /** Confirms the backup dialog: the export and the upload start. */
    private static void backup(ContactActivity contacts) {
        contacts.findViewById(R.id.userinfo_btn_backup_contact).performClick();
        // The confirm dialog is the latest AlertDialog; its OK starts the export and upload
        // asynchronously, so callers then wait in closeMessage.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_common_type_2_btn_ok).performClick();
    }

    /** Waits for a message dialog, closes it with OK and returns its message. */
    private static String closeMessage() throws Exception {
        // dialogText gives null until a message dialog with that text view exists, so the poll
        // waits for the asynchronous reply.
        TestPhone.waitFor(() -> TestPhone.dialogText(R.id.dialog_common_type_1_text_msg) != null);
        String text = TestPhone.dialogText(R.id.dialog_common_type_1_text_msg);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_common_type_1_btn_ok).performClick();
        // Idling runs the dismissal and anything it posts before the next step reads the screen or
        // the store.
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    /** A finger held on VIEW past the long-press time, then lifted. */
    private static void longPress(View view) {
        // Down and up share one downTime, so the view treats them as a single gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing by the tap timeout plus the long-press timeout plus 100 ms lets the view's
        // pending long-press callback fire while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        // Once a long press has been handled, the view does not also perform a click on this
        // ACTION_UP.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ListView list, int position) {
        // Pending adapter and layout work runs first, so the children reflect the current data.
        shadowOf(Looper.getMainLooper()).idle();
        // ListView children are indexed from the first visible position, so position 1 with the
        // list at the top is child 1; a row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void addContact(String given, String family, String... phones) {
        ContentResolver resolver = context.getContentResolver();
        // The raw contact is inserted empty, and its id is the last path segment of the returned
        // URI.
        long id = Long.parseLong(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment());
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, id);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        // DISPLAY_NAME is set as "given family", the form phoneContacts later prints.
        name.put(StructuredName.DISPLAY_NAME, given + " " + family);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        resolver.insert(Data.CONTENT_URI, name);
        for (String number : phones) {
            ContentValues phone = new ContentValues();
            phone.put(Data.RAW_CONTACT_ID, id);
            phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
            resolver.insert(Data.CONTENT_URI, phone);
        }
    }

    /** Each contact of the phone as "NAME NUMBER/TYPE ...", in the order they were stored. */
    private List<String> phoneContacts() {
        // Keyed by contact id; the LinkedHashMap keeps first-seen order, which the sort order
        // makes ascending contact id.
        Map<Long, String> contacts = new LinkedHashMap<Long, String>();
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1, Data.DATA2 }, null, null,
                Data.CONTACT_ID + ", " + Data._ID);
        while (cursor.moveToNext()) {
            // A contact's first row seeds its string with the display name; later rows extend the
            // string built so far.
            String contact = contacts.containsKey(cursor.getLong(0)) ? contacts.get(cursor.getLong(0)) : cursor.getString(1);
            if (Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(2))) {
                // DATA1 is the number and DATA2 the type, giving for example " 0898765432/2"; rows
                // of other mimetypes add nothing.
                contact += " " + cursor.getString(3) + "/" + cursor.getString(4);
            }
            contacts.put(cursor.getLong(0), contact);
        }
        // The cursor is closed before returning so the provider query is not left open.
        cursor.close();
        return new ArrayList<String>(contacts.values());
    }
}
