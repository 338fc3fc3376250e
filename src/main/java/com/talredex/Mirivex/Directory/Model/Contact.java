package com.talredex.Mirivex.Directory.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * One person of the directory feed (a member of staff or a student). Every text is non-null ("" when the feed
 * leaves it out) and every list is non-null. Sorted by full name, case-insensitively, so names starting with a
 * digit come first. Parcelled as its feed JSON.
 */
public class Contact implements Parcelable, Comparable<Contact> {

    /**
     * Gson fills fields by name, both from the feed and when parcelled, so names such as
     * primary_country must match the feed's keys.
     */
    private String firstName, lastName, jobTitle, department, children, grade, tags, region, primary_country;
    /** "Students" or "Staff". */
    private String category;
    private String note, company, classes, college, athleticcoaching, cocurricular, nickName, spouse, website;
    private String additionalinfo, holidayhours, oncallhours, imageURL;
    /** 1: the photo is shown as it is; otherwise it is cropped to a circle. */
    private int orientation;
    private List<Child> childs;
    private List<Address> address;
    private List<Email> emails;
    private List<Phone> phones;

    /**
     * This turns a field that is absent from the feed into "". Callers never see null.
     */
    private static String text(String s) {
        return s == null ? "" : s;
    }

    /**
     * This gives a fresh empty list when the field is null. Adding to that list does not change
     * the contact.
     */
    private static <T> List<T> list(List<T> l) {
        return l == null ? new ArrayList<T>() : l;
    }

    public String getFirstName() { return text(firstName); }
    public String getLastName() { return text(lastName); }
    /**
     * Example: first name "Ann" with an empty last name gives "Ann". With both names empty, it
     * gives "".
     */
    public String getFullName() { return (getFirstName() + " " + getLastName()).trim(); }
    public String getJobTitle() { return text(jobTitle); }
    public String getDepartment() { return text(department); }
    public String getChildren() { return text(children); }
    public String getGrade() { return text(grade); }
    /** The contact's tags (the directory's categories), comma-separated. */
    public String getTags() { return text(tags); }
    public String getRegion() { return text(region); }
    public String getPrimary_country() { return text(primary_country); }
    public String getCategory() { return text(category); }
    public String getNote() { return text(note); }
    public String getCompany() { return text(company); }
    public String getClasses() { return text(classes); }
    public String getCollege() { return text(college); }
    public String getAthleticcoaching() { return text(athleticcoaching); }
    public String getCocurricular() { return text(cocurricular); }
    public String getNickName() { return text(nickName); }
    public String getSpouse() { return text(spouse); }
    public String getWebsite() { return text(website); }
    public String getAdditionalinfo() { return text(additionalinfo); }
    public String getHolidayhours() { return text(holidayhours); }
    public String getOncallhours() { return text(oncallhours); }
    public String getImageURL() { return text(imageURL); }
    public int getOrientation() { return orientation; }
    public List<Child> getChilds() { return list(childs); }
    public List<Address> getAddress() { return list(address); }
    public List<Email> getEmails() { return list(emails); }
    public List<Phone> getPhones() { return list(phones); }

    @Override
    public int compareTo(Contact other) {
        // compareToIgnoreCase compares character by character, and digits sort before letters, so
        // "2nd Grade Team" comes before "Adams". A contact with no name sorts first. Names equal
        // apart from case compare as 0.
        return getFullName().compareToIgnoreCase(other.getFullName());
    }

    /** A child of the contact and the child's class. */
    public static class Child {
        private String childname, childclass;
        public String getChildname() { return text(childname); }
        public String getChildclass() { return text(childclass); }
    }

    /** A postal address; a student's addresses are those of the parents (parentname, id: the parent's number). */
    public static class Address {
        private String street1, street2, city, state, zipCode, type, parentname, id;
        public String getStreet1() { return text(street1); }
        public String getStreet2() { return text(street2); }
        public String getCity() { return text(city); }
        public String getState() { return text(state); }
        public String getZipCode() { return text(zipCode); }
        public String getType() { return text(type); }
        public String getParentname() { return text(parentname); }
        public String getId() { return text(id); }
    }

    /** An email entry; emailAddress may hold several addresses separated by ";". */
    public static class Email {
        private String type, emailAddress;
        public String getType() { return text(type); }
        public String getEmailAddress() { return text(emailAddress); }
    }

    /** A phone number: as stored, as shown and as dialled with international formatting, its extension. */
    public static class Phone {
        private String number, displayNumber, callNumber, ext, type;
        /**
         * Gson leaves this false when the feed leaves it out.
         */
        private boolean doNotDial;
        public String getNumber() { return text(number); }
        public String getDisplayNumber() { return text(displayNumber); }
        public String getCallNumber() { return text(callNumber); }
        public String getExt() { return text(ext); }
        public String getType() { return text(type); }
        public boolean isDoNotDial() { return doNotDial; }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole contact, lists included, goes as one JSON string. Null fields are left out,
        // come back null, and the getters turn them into "" again.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel source) {
            // The string is read back with the same field-name mapping used to write it.
            return new Gson().fromJson(source.readString(), Contact.class);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
