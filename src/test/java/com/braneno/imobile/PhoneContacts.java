package com.braneno.imobile;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider;
import com.braneno.imobile.vcard.io.VCardIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's contacts for a test or the start: Robolectric has no contacts provider and binds no real services,
 * so this registers the stand-in provider for com.android.contacts and lets bindService reach a created VCardIO.
 */
public class PhoneContacts {

    public static void install() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, VCardIO.class);
        VCardIO service = Robolectric.buildService(VCardIO.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, VCardIO.class), service.onBind(intent));
    }
}
