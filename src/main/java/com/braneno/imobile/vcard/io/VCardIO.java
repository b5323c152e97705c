/*
 * Imports vCard contacts: doImport starts a worker thread that parses the file into cards with
 * read, then writes each card through store as one batch holding a raw contact, its name row and
 * its phone rows. Progress for every card but the last is sent from the worker thread. The final
 * 100, or the error, goes through finish, which posts to the main thread. The bound and importing
 * flags together decide in stopIfIdle when the service stops itself.
 */
package com.braneno.imobile.vcard.io;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Started and bound Service that imports a vCard file (versions 2.1 and 3.0: the names and phone
 * numbers) into the phone's contacts on a worker thread. The listener gets updateProgress from 0 to
 * 100, where 100 means done, or onErrorImport (on the main thread) when the file cannot be read or
 * stored. The service stops itself once it is unbound and no import runs.
 */
public class VCardIO extends Service {

    /**
     * updateProgress arrives on the worker thread for intermediate values and on the main thread
     * for 100, so an implementation that touches views must switch threads for the former.
     */
    public interface OnVcardListener {
        public void onErrorImport(String msg);

        public void updateProgress(int percent);
    }

    public class LocalBinder extends Binder {
        public VCardIO getService() {
            return VCardIO.this;
        }
    }

    /** One card of the file. */
    private static class Card {
        String displayName, givenName, familyName;
        /**
         * Each entry is {number, type}, with the type one of the Phone TYPE constants written as a
         * decimal string; store parses it back with Integer.valueOf.
         */
        List<String[]> phones = new ArrayList<String[]>();
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnVcardListener listener;
    /**
     * bound holds from onBind to onUnbind, and importing from doImport until finish's posted
     * runnable runs; the service stops only when both are false.
     */
    private boolean bound, importing;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        stopIfIdle();
        return false;
    }

    public void setListener(OnVcardListener listener) {
        this.listener = listener;
    }

    /**
     * Imports the cards of the file at fileName through the content resolver of context. With
     * replace, contacts of the same display name are removed first, so a card overwrites them.
     */
    public void doImport(final String fileName, final boolean replace, final Context context) {
        // Set before the thread starts, so an unbind during the import does not stop the service.
        importing = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    List<Card> cards = read(fileName);
                    ContentResolver resolver = context.getContentResolver();
                    for (int i = 0; i < cards.size(); i++) {
                        store(resolver, cards.get(i), replace);
                        if (i + 1 < cards.size()) {
                            // Progress after card i+1 of n is (i+1)*100/n in integer division;
                            // with 3 cards this sends 33 and 66, and the last card's 100 comes
                            // from finish. A single card sends nothing here.
                            listener.updateProgress((i + 1) * 100 / cards.size());
                        }
                    }
                    // An empty file gives zero cards and goes straight to a reported 100.
                    finish(null);
                } catch (Exception e) {
                    e.printStackTrace();
                    // String.valueOf turns a null message into the text "null"; passing null would
                    // make finish report success.
                    finish(String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }

    /** Reports the end of an import (error null: done) on the main thread. */
    private void finish(final String error) {
        handler.post(new Runnable() {
            public void run() {
                importing = false;
                if (listener != null) {
                    if (error == null) {
                        listener.updateProgress(100);
                    } else {
                        listener.onErrorImport(error);
                    }
                }
                // If the client already unbound during the import, the service stops here.
                stopIfIdle();
            }
        });
    }

    private void stopIfIdle() {
        if (!bound && !importing) {
            stopSelf();
        }
    }

    private static List<Card> read(String fileName) throws Exception {
        List<Card> cards = new ArrayList<Card>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
        try {
            // Long lines are folded: a line starting with a space or tab continues the one before.
            List<String> lines = new ArrayList<String>();
            for (String line; (line = in.readLine()) != null; ) {
                // The continuation's first character (the space or tab) is dropped before
                // appending, so "FN:Jo" followed by " hn" becomes "FN:John". A leading-blank line
                // before any other line is kept as its own line.
                if ((line.startsWith(" ") || line.startsWith("\t")) && !lines.isEmpty()) {
                    lines.set(lines.size() - 1, lines.get(lines.size() - 1) + line.substring(1));
                } else {
                    lines.add(line);
                }
            }
            Card card = null;
            for (String line : lines) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                // Only the part before the first colon is uppercased and split at its first
                // semicolon: "tel;type=cell:555" gives name TEL, params TYPE=CELL and value 555.
                String[] nameAndParams = line.substring(0, colon).toUpperCase().split(";", 2);
                String name = nameAndParams[0];
                String params = nameAndParams.length > 1 ? nameAndParams[1] : "";
                String value = line.substring(colon + 1);
                // A second BEGIN before END discards the open card; lines outside BEGIN/END are
                // skipped below.
                if (name.equals("BEGIN") && value.equalsIgnoreCase("VCARD")) {
                    card = new Card();
                } else if (card == null) {
                    continue;
                } else if (name.equals("END")) {
                    if (card.displayName == null) {
                        // Given "Ann" and no family name gives "Ann"; neither gives "".
                        card.displayName = ((card.givenName == null ? "" : card.givenName) + " "
                                + (card.familyName == null ? "" : card.familyName)).trim();
                    }
                    cards.add(card);
                    card = null;
                } else if (name.equals("FN")) {
                    card.displayName = unescape(value);
                } else if (name.equals("N")) {
                    // Splits on semicolons not preceded by a backslash, keeping empty fields:
                    // "Doe;John;;;" gives family "Doe" and given "John". With one field, the given
                    // name is "".
                    String[] parts = value.split("(?<!\\\\);", -1);
                    card.familyName = unescape(parts[0]);
                    card.givenName = parts.length > 1 ? unescape(parts[1]) : "";
                } else if (name.equals("TEL")) {
                    // CELL is tested first, so "TYPE=CELL,WORK" is stored as mobile. The bare 2.1
                    // form "TEL;HOME:..." also matches, and params naming none of the three fall
                    // to TYPE_OTHER.
                    int type = params.contains("CELL") ? Phone.TYPE_MOBILE : params.contains("HOME") ? Phone.TYPE_HOME
                            : params.contains("WORK") ? Phone.TYPE_WORK : Phone.TYPE_OTHER;
                    card.phones.add(new String[] { value.trim(), String.valueOf(type) });
                }
            }
        } finally {
            in.close();
        }
        return cards;
    }

    private static String unescape(String text) {
        return text.replace("\\,", ",").replace("\\;", ";").replace("\\n", "\n").replace("\\\\", "\\");
    }

    private static void store(ContentResolver resolver, Card card, boolean replace) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The delete sits first in the same batch, removing raw contacts whose primary display
        // name equals this card's before its copy is inserted.
        if (replace) {
            ops.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
                    .withSelection(RawContacts.DISPLAY_NAME_PRIMARY + " = ?", new String[] { card.displayName }).build());
        }
        // Index of the raw-contact insert within ops (0 without replace, 1 with it); the back
        // references below use it so every data row gets the new raw contact's id.
        int rawContact = ops.size();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, rawContact)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, card.displayName)
                .withValue(StructuredName.GIVEN_NAME, card.givenName)
                .withValue(StructuredName.FAMILY_NAME, card.familyName).build());
        for (String[] phone : card.phones) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, rawContact)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone[0]).withValue(Phone.TYPE, Integer.valueOf(phone[1])).build());
        }
        // A failure here throws into doImport's catch and ends the import with an error, while the
        // cards already stored stay stored.
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }
}
