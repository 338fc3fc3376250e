/*
 * Holds a user's profile, role data, linked login ids and activation details, plus the rc and rm
 * fields, and carries the whole record across Android components as a Parcelable. The Parcel
 * constructor and writeToParcel move the fields in one shared sequence that differs from
 * declaration order: MultiRoleLabels is declared first but travels right after RoleLabel, and
 * IsAutoApproval travels before rc and rm. CREATOR rebuilds instances by delegating to that
 * constructor. The remaining methods are plain accessors with no checks or conversion.
 */
package com.mirivex.groupchat.mvp.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UserData implements Parcelable {

    /**
     * Stored by reference: the setter keeps the caller's array and the getter hands out the same
     * array, so changing its elements changes this object. A null array is written as a null
     * marker by writeStringArray and createStringArray returns null for it.
     */
    private String[] MultiRoleLabels;
    private String UserId;
    private String FirstName;
    private String LastName;
    private String Phone;
    private String Email;
    private String RoleId;
    private String Photo;
    private String InstanceId;
    private String CampusId;
    private String ModuleId;
    private String DeviceId;
    private String IsNotificationOn;
    private String CreatedOn;
    private String ModifiedOn;
    private String Inactive;
    private String GuestAssociation;
    private String Children;

    private String IsEmailNotificationOn;
    private String FaceBookId;
    private String GoogleId;
    private String AppleId;
    /**
     * Carried like every other string field, so it is written into the parcel along with the rest
     * of the record whenever the object is parceled.
     */
    private String Password;
    private String ActivationCode;
    private String ActivationCodeCreatedOn;
    private String CreateAccess;
    private String SocialLoginEmail;
    private String LoginType;
    private String RoleLabel;
    /**
     * rc is parceled as an int and rm as a string, both at the very end of the stream, after
     * IsAutoApproval.
     */
    private int rc;
    private String rm;
    /**
     * One of only two int fields; it starts at 0 from the no-arg constructor and is read and
     * written with readInt/writeInt.
     */
    private int IsAutoApproval;


    /**
     * Leaves every field null or 0; used when the record is filled through setters.
     */
    public UserData() {
    }

    /**
     * Reads 28 strings (UserId through RoleLabel), then the string array, then IsAutoApproval and
     * rc as ints, then rm as a string, matching writeToParcel item for item. Reading in
     * declaration order instead would take UserId's text for the array and shift every later
     * field.
     */
    public UserData(Parcel parcel) {
        UserId = parcel.readString();
        FirstName = parcel.readString();
        LastName = parcel.readString();
        Phone = parcel.readString();
        Email = parcel.readString();
        RoleId = parcel.readString();
        Photo = parcel.readString();
        InstanceId = parcel.readString();
        CampusId = parcel.readString();
        ModuleId = parcel.readString();
        DeviceId = parcel.readString();
        IsNotificationOn = parcel.readString();
        CreatedOn = parcel.readString();
        ModifiedOn = parcel.readString();
        Inactive = parcel.readString();
        GuestAssociation = parcel.readString();
        Children = parcel.readString();
        IsEmailNotificationOn = parcel.readString();
        FaceBookId = parcel.readString();
        GoogleId = parcel.readString();
        AppleId = parcel.readString();
        Password = parcel.readString();
        ActivationCode = parcel.readString();
        ActivationCodeCreatedOn = parcel.readString();
        CreateAccess = parcel.readString();
        SocialLoginEmail = parcel.readString();
        LoginType = parcel.readString();
        RoleLabel = parcel.readString();
        // createStringArray reads a length and then that many strings, so it must sit exactly
        // where writeToParcel calls writeStringArray, right after RoleLabel.
        MultiRoleLabels = parcel.createStringArray();
        IsAutoApproval = parcel.readInt();
        rc = parcel.readInt();
        rm = parcel.readString();
    }


    /**
     * createFromParcel delegates to the Parcel constructor; newArray only allocates an empty array
     * of the requested size.
     */
    public static Creator<UserData> CREATOR = new Creator<UserData>() {
        @Override
        public UserData createFromParcel(Parcel source) {
            return new UserData(source);
        }

        @Override
        public UserData[] newArray(int size) {
            return new UserData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(UserId);
        parcel.writeString(FirstName);
        parcel.writeString(LastName);
        parcel.writeString(Phone);
        parcel.writeString(Email);
        parcel.writeString(RoleId);
        parcel.writeString(Photo);
        parcel.writeString(InstanceId);
        parcel.writeString(CampusId);
        parcel.writeString(ModuleId);
        parcel.writeString(DeviceId);
        parcel.writeString(IsNotificationOn);
        parcel.writeString(CreatedOn);
        parcel.writeString(ModifiedOn);
        parcel.writeString(Inactive);
        parcel.writeString(GuestAssociation);
        parcel.writeString(Children);
        parcel.writeString(IsEmailNotificationOn);
        parcel.writeString(FaceBookId);
        parcel.writeString(GoogleId);
        parcel.writeString(AppleId);
        parcel.writeString(Password);
        parcel.writeString(ActivationCode);
        parcel.writeString(ActivationCodeCreatedOn);
        parcel.writeString(CreateAccess);
        parcel.writeString(SocialLoginEmail);
        parcel.writeString(LoginType);
        parcel.writeString(RoleLabel);
        // The array goes after RoleLabel, not first as in the declarations, because the
        // constructor reads it at this point.
        parcel.writeStringArray(MultiRoleLabels);
        // IsAutoApproval precedes rc here and in the constructor; swapping only one side would
        // exchange their values, since both are ints.
        parcel.writeInt(IsAutoApproval);
        parcel.writeInt(rc);
        parcel.writeString(rm);
    }

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getRoleId() {
        return RoleId;
    }

    public void setRoleId(String roleId) {
        RoleId = roleId;
    }

    public String getPhoto() {
        return Photo;
    }

    public void setPhoto(String photo) {
        Photo = photo;
    }

    public String getInstanceId() {
        return InstanceId;
    }

    public void setInstanceId(String instanceId) {
        InstanceId = instanceId;
    }

    public String getCampusId() {
        return CampusId;
    }

    public void setCampusId(String campusId) {
        CampusId = campusId;
    }

    public String getModuleId() {
        return ModuleId;
    }

    public void setModuleId(String moduleId) {
        ModuleId = moduleId;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(String deviceId) {
        DeviceId = deviceId;
    }

    public String getIsNotificationOn() {
        return IsNotificationOn;
    }

    public void setIsNotificationOn(String isNotificationOn) {
        IsNotificationOn = isNotificationOn;
    }

    public String getCreatedOn() {
        return CreatedOn;
    }

    public void setCreatedOn(String createdOn) {
        CreatedOn = createdOn;
    }

    public String getModifiedOn() {
        return ModifiedOn;
    }

    public void setModifiedOn(String modifiedOn) {
        ModifiedOn = modifiedOn;
    }

    public String getInactive() {
        return Inactive;
    }

    public void setInactive(String inactive) {
        Inactive = inactive;
    }

    public String getGuestAssociation() {
        return GuestAssociation;
    }

    public void setGuestAssociation(String guestAssociation) {
        GuestAssociation = guestAssociation;
    }

    public String getChildren() {
        return Children;
    }

    public void setChildren(String children) {
        Children = children;
    }

    public String getIsEmailNotificationOn() {
        return IsEmailNotificationOn;
    }

    public void setIsEmailNotificationOn(String isEmailNotificationOn) {
        IsEmailNotificationOn = isEmailNotificationOn;
    }

    public String getFaceBookId() {
        return FaceBookId;
    }

    public void setFaceBookId(String faceBookId) {
        FaceBookId = faceBookId;
    }

    public String getGoogleId() {
        return GoogleId;
    }

    public void setGoogleId(String googleId) {
        GoogleId = googleId;
    }

    public String getAppleId() {
        return AppleId;
    }

    public void setAppleId(String appleId) {
        AppleId = appleId;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public String getActivationCode() {
        return ActivationCode;
    }

    public void setActivationCode(String activationCode) {
        ActivationCode = activationCode;
    }

    public String getActivationCodeCreatedOn() {
        return ActivationCodeCreatedOn;
    }

    public void setActivationCodeCreatedOn(String activationCodeCreatedOn) {
        ActivationCodeCreatedOn = activationCodeCreatedOn;
    }

    public String getCreateAccess() {
        return CreateAccess;
    }

    public void setCreateAccess(String createAccess) {
        CreateAccess = createAccess;
    }

    public String getSocialLoginEmail() {
        return SocialLoginEmail;
    }

    public void setSocialLoginEmail(String socialLoginEmail) {
        SocialLoginEmail = socialLoginEmail;
    }

    public String getLoginType() {
        return LoginType;
    }

    public void setLoginType(String loginType) {
        LoginType = loginType;
    }

    public String getRoleLabel() {
        return RoleLabel;
    }

    public void setRoleLabel(String roleLabel) {
        RoleLabel = roleLabel;
    }

    /**
     * Returns the stored array itself rather than a copy.
     */
    public String[] getMultiRoleLabels() {
        return MultiRoleLabels;
    }

    /**
     * Keeps the given array reference, so later changes the caller makes to it show up here and in
     * the next parcel write.
     */
    public void setMultiRoleLabels(String[] multiRoleLabels) {
        MultiRoleLabels = multiRoleLabels;
    }

    public int getIsAutoApproval() {
        return IsAutoApproval;
    }

    public void setIsAutoApproval(int isAutoApproval) {
        IsAutoApproval = isAutoApproval;
    }

    public int getRc() {
        return rc;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    public String getRm() {
        return rm;
    }

    public void setRm(String rm) {
        this.rm = rm;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
