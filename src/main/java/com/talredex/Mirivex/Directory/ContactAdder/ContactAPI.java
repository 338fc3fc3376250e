/*
 * Writes one directory Contact into the device's contacts as a single batch. insertContact puts a
 * raw-contact insert first. It then adds data rows for the name, the organization, each phone,
 * each email address and each postal address. Every data row is linked back to that first insert,
 * and the batch is applied in one call. Success comes back as a boolean. The shared instance from
 * getAPI holds no state, so one call does not affect another.
 */
package com.talredex.Mirivex.Directory.ContactAdder;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;

import com.talredex.Mirivex.Directory.Model.Contact;

import java.util.ArrayList;

/**
 * Adds a directory contact to the phone's contacts: one raw contact (no account) with the name, organization,
 * phones, emails and addresses, in one batch through the ContentResolver.
 */
public class ContactAPI {

    private static final String TAG = "ContactAPI";
    /**
     * One shared instance, with no fields of its own.
     */
    private static final ContactAPI api = new ContactAPI();

    public static ContactAPI getAPI() {
        return api;
    }

    /** True when the contacts provider took the whole contact. */
    public boolean insertContact(ContentResolver resolver, Contact contact) {
        // The raw-contact insert must stay at index 0, because every data row points back to it
        // through data().
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null account type and name create a local contact that belongs to no sync account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        // The name row is always added, even when both names are "", which is what the Contact
        // getters return for missing values.
        ops.add(data(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, contact.getFirstName())
                .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, contact.getLastName()).build());
        // The organization row is added only when the job title or the department has text.
        if (!TextUtils.isEmpty(contact.getJobTitle()) || !TextUtils.isEmpty(contact.getDepartment())) {
            ops.add(data(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Organization.TITLE, contact.getJobTitle())
                    .withValue(CommonDataKinds.Organization.DEPARTMENT, contact.getDepartment()).build());
        }
        for (Contact.Phone phone : contact.getPhones()) {
            // TYPE_CUSTOM together with LABEL shows the feed's own type text, such as "Cell",
            // instead of one of the fixed phone types.
            ops.add(data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Phone.NUMBER, phone.getNumber())
                    .withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_CUSTOM)
                    .withValue(CommonDataKinds.Phone.LABEL, phone.getType()).build());
        }
        for (Contact.Email email : contact.getEmails()) {
            for (String address : email.getEmailAddress().split(";")) {
                ops.add(data(CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Email.ADDRESS, address.trim())
                        .withValue(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_CUSTOM)
                        .withValue(CommonDataKinds.Email.LABEL, email.getType()).build());
            }
        }
        for (Contact.Address address : contact.getAddress()) {
            ops.add(data(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredPostal.STREET, (address.getStreet1() + "\n" + address.getStreet2()).trim())
                    .withValue(CommonDataKinds.StructuredPostal.CITY, address.getCity())
                    .withValue(CommonDataKinds.StructuredPostal.REGION, address.getState())
                    .withValue(CommonDataKinds.StructuredPostal.POSTCODE, address.getZipCode())
                    .withValue(CommonDataKinds.StructuredPostal.TYPE, CommonDataKinds.StructuredPostal.TYPE_CUSTOM)
                    .withValue(CommonDataKinds.StructuredPostal.LABEL, address.getType()).build());
        }
        // The rows are applied together. Any exception thrown is logged and reported as false.
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "contact not added: " + e);
            return false;
        }
    }

    /** A data row of the raw contact inserted first in the batch. */
    private static ContentProviderOperation.Builder data(String mimeType) {
        // Back reference 0 fills RAW_CONTACT_ID with the id produced by the first operation in the
        // batch.
        return ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimeType);
    }
}
