/*
 * Holds one group member's record along with settings of the group it belongs to, kept mostly as
 * strings with three int fields, and moves it between Android components through the Parcel
 * mechanism. The Parcel constructor and writeToParcel form a matched pair: writeToParcel emits the
 * fields in a fixed sequence and the constructor reads them back in that same sequence, so any
 * field that is added, removed or reordered must be changed in both places together. CREATOR is
 * the hook the platform calls to rebuild single instances and arrays from a parcel. Everything
 * else is plain get/set access with no validation or conversion, and three fields are reachable
 * through two differently named accessor pairs.
 */
package com.mirivex.groupchat.mvp.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Instances are mutable and keep Object's equals and hashCode, so two records with identical ids
 * are still distinct unless they are the same reference.
 */
public class Members implements Parcelable {

    /**
     * Identifier fields are stored as given; nothing here parses or checks them, so null and empty
     * strings both pass through a parcel round trip unchanged.
     */
    private String GroupId;
    private String UserId;
    private String InstanceId;
    private String ModuleId;
    private String CampusId;
    private String GroupIdentifier;


    private String Name;
    private String SponsorEmailId;
    private String Icon;
    /**
     * These Is...On flags and similar settings are strings rather than booleans, so callers
     * compare text; this class attaches no meaning to any particular value.
     */
    private String IsDirectRepliesOn;
    private String IsNotificationsOn;
    private String IsEnabled;
    private String StartTime;
    private String EndTime;
    private String IsMemberAgeLimitOn;
    private String IsAvailableHoursOn;
    private String CreatedOn;
    private String ModifiedOn;
    private String Inactive;
    private String Type;
    private String IsUpdateRole;
    private String JoinedOn;
    private String RoleLable;
    /**
     * MemberStatus, IsLeader and selected are the only int fields; they start at 0 from the no-arg
     * constructor and travel with readInt/writeInt, unlike the strings around them.
     */
    private int MemberStatus;

    private int IsLeader;
    private String FirstName;
    private String LastName;
    private String Email;
    private String Phone;
    /**
     * mPhoto and mPhoto2x each have two accessor pairs (getmPhoto/getPhoto,
     * getmPhoto2x/getPhoto2x), and a set through either name is seen by both getters.
     */
    private String mPhoto;
    private String mPhoto2x;
    private String Children;
    private String GuestAssociation;

    /**
     * mRole likewise backs both getmRole/setmRole and getRole/setRole.
     */
    private String mRole;
    private String RolePendingText;
    private int selected;
    private String JoinStatus;
    private String reJoinStatus;
    private String IsRoleChangedBy;
    private String GroupCreatorId;
    private String AliasRoleNames;
    private String UserRegistrationType;

    private String IsDirectMessagingOn;



    /**
     * Leaves every String null and every int 0; used when the record is filled through setters
     * instead of from a parcel.
     */
    public Members(){

    }
    /**
     * Reads 43 values in exactly the order writeToParcel writes them: 23 strings (GroupId through
     * RoleLable), two ints, 10 strings (FirstName through RolePendingText), one int, then 7
     * strings. If a single read is moved, every value after it is taken from the wrong slot of the
     * stream, so a string field can receive another field's text or the ints can pick up unrelated
     * bytes.
     */
    public Members(Parcel parcel){
        GroupId =  parcel.readString();
        UserId =  parcel.readString();
        InstanceId =  parcel.readString();
        ModuleId =  parcel.readString();
        CampusId =  parcel.readString();
        GroupIdentifier =  parcel.readString();
        Name =  parcel.readString();

        SponsorEmailId =  parcel.readString();
        Icon =  parcel.readString();
        IsDirectRepliesOn =  parcel.readString();
        IsNotificationsOn =  parcel.readString();
        IsEnabled =  parcel.readString();
        StartTime =  parcel.readString();
        EndTime =  parcel.readString();
        IsMemberAgeLimitOn =  parcel.readString();
        IsAvailableHoursOn =  parcel.readString();
        CreatedOn =  parcel.readString();
        ModifiedOn =  parcel.readString();
        Inactive =  parcel.readString();
        Type =  parcel.readString();
        IsUpdateRole =  parcel.readString();
        JoinedOn =  parcel.readString();
        RoleLable =  parcel.readString();
        // The two ints sit between RoleLable and FirstName in the stream; it is this position, not
        // the field declaration order, that must match writeToParcel.
        MemberStatus =  parcel.readInt();
        IsLeader =  parcel.readInt();
        FirstName =  parcel.readString();
        LastName =  parcel.readString();
        Email =  parcel.readString();
        Phone =  parcel.readString();
        mPhoto =  parcel.readString();
        mPhoto2x =  parcel.readString();

        Children =  parcel.readString();
        GuestAssociation =  parcel.readString();
        mRole =  parcel.readString();
        RolePendingText =  parcel.readString();
        // selected is read between RolePendingText and JoinStatus, matching its single writeInt in
        // writeToParcel.
        selected =  parcel.readInt();
        JoinStatus =  parcel.readString();
        reJoinStatus =  parcel.readString();
        IsRoleChangedBy =  parcel.readString();
        GroupCreatorId =  parcel.readString();
        AliasRoleNames =  parcel.readString();
        UserRegistrationType =  parcel.readString();
        IsDirectMessagingOn =  parcel.readString();
    }


    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(GroupId);
        parcel.writeString(UserId);
        parcel.writeString(InstanceId);
        parcel.writeString(ModuleId);
        parcel.writeString(CampusId);
        parcel.writeString(GroupIdentifier);
        parcel.writeString(Name);

        parcel.writeString(SponsorEmailId);
        parcel.writeString(Icon);
        parcel.writeString(IsDirectRepliesOn);
        parcel.writeString(IsNotificationsOn);
        parcel.writeString(IsEnabled);
        parcel.writeString(StartTime);
        parcel.writeString(EndTime);
        parcel.writeString(IsMemberAgeLimitOn);
        parcel.writeString(IsAvailableHoursOn);
        parcel.writeString(CreatedOn);
        parcel.writeString(ModifiedOn);
        parcel.writeString(Inactive);
        parcel.writeString(Type);
        parcel.writeString(IsUpdateRole);
        parcel.writeString(JoinedOn);
        parcel.writeString(RoleLable);
        // Written as raw ints, so whatever values were set are carried exactly; no range is
        // enforced for these or for selected.
        parcel.writeInt(MemberStatus);
        parcel.writeInt(IsLeader);
        parcel.writeString(FirstName);
        parcel.writeString(LastName);
        parcel.writeString(Email);
        parcel.writeString(Phone);
        parcel.writeString(mPhoto);
        parcel.writeString(mPhoto2x);

        parcel.writeString(Children);
        parcel.writeString(GuestAssociation);
        parcel.writeString(mRole);
        parcel.writeString(RolePendingText);
        parcel.writeInt(selected);
        parcel.writeString(JoinStatus);
        parcel.writeString(reJoinStatus);

        parcel.writeString(IsRoleChangedBy);
        parcel.writeString(GroupCreatorId);
        parcel.writeString(AliasRoleNames);
        parcel.writeString(UserRegistrationType);
        parcel.writeString(IsDirectMessagingOn);

    }
    /**
     * createFromParcel delegates to the Parcel constructor and so inherits its read order;
     * newArray only allocates an array of nulls of the requested size for the platform to fill.
     */
    public static Creator<Members> CREATOR = new Creator<Members>() {
        @Override
        public Members createFromParcel(Parcel source) {
            return new Members(source);
        }

        @Override
        public Members[] newArray(int size) {
            return new Members[size];
        }
    };

    public String getGroupId() {
        return GroupId;
    }

    public void setGroupId(String groupId) {
        GroupId = groupId;
    }

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }

    public String getInstanceId() {
        return InstanceId;
    }

    public void setInstanceId(String instanceId) {
        InstanceId = instanceId;
    }

    public String getModuleId() {
        return ModuleId;
    }

    public void setModuleId(String moduleId) {
        ModuleId = moduleId;
    }

    public String getCampusId() {
        return CampusId;
    }

    public void setCampusId(String campusId) {
        CampusId = campusId;
    }

    public String getGroupIdentifier() {
        return GroupIdentifier;
    }

    public void setGroupIdentifier(String groupIdentifier) {
        GroupIdentifier = groupIdentifier;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getSponsorEmailId() {
        return SponsorEmailId;
    }

    public void setSponsorEmailId(String sponsorEmailId) {
        SponsorEmailId = sponsorEmailId;
    }

    public String getIcon() {
        return Icon;
    }

    public void setIcon(String icon) {
        Icon = icon;
    }

    public String getIsDirectRepliesOn() {
        return IsDirectRepliesOn;
    }

    public void setIsDirectRepliesOn(String isDirectRepliesOn) {
        IsDirectRepliesOn = isDirectRepliesOn;
    }

    public String getIsNotificationsOn() {
        return IsNotificationsOn;
    }

    public void setIsNotificationsOn(String isNotificationsOn) {
        IsNotificationsOn = isNotificationsOn;
    }

    public String getIsEnabled() {
        return IsEnabled;
    }

    public void setIsEnabled(String isEnabled) {
        IsEnabled = isEnabled;
    }

    public String getStartTime() {
        return StartTime;
    }

    public void setStartTime(String startTime) {
        StartTime = startTime;
    }

    public String getEndTime() {
        return EndTime;
    }

    public void setEndTime(String endTime) {
        EndTime = endTime;
    }

    public String getIsMemberAgeLimitOn() {
        return IsMemberAgeLimitOn;
    }

    public void setIsMemberAgeLimitOn(String isMemberAgeLimitOn) {
        IsMemberAgeLimitOn = isMemberAgeLimitOn;
    }

    public String getIsAvailableHoursOn() {
        return IsAvailableHoursOn;
    }

    public void setIsAvailableHoursOn(String isAvailableHoursOn) {
        IsAvailableHoursOn = isAvailableHoursOn;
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

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getIsUpdateRole() {
        return IsUpdateRole;
    }

    public void setIsUpdateRole(String isUpdateRole) {
        IsUpdateRole = isUpdateRole;
    }

    public String getJoinedOn() {
        return JoinedOn;
    }

    public void setJoinedOn(String joinedOn) {
        JoinedOn = joinedOn;
    }

    public String getRoleLable() {
        return RoleLable;
    }

    public void setRoleLable(String roleLable) {
        RoleLable = roleLable;
    }

    public int getMemberStatus() {
        return MemberStatus;
    }

    public void setMemberStatus(int memberStatus) {
        MemberStatus = memberStatus;
    }

    public int getIsLeader() {
        return IsLeader;
    }

    public void setIsLeader(int isLeader) {
        IsLeader = isLeader;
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

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    /**
     * Same field as getPhoto; the two getters always return the same value.
     */
    public String getmPhoto() {
        return mPhoto;
    }

    public void setmPhoto(String mPhoto) {
        this.mPhoto = mPhoto;
    }

    public String getmPhoto2x() {
        return mPhoto2x;
    }

    public void setmPhoto2x(String mPhoto2x) {
        this.mPhoto2x = mPhoto2x;
    }

    public String getChildren() {
        return Children;
    }

    public void setChildren(String children) {
        Children = children;
    }

    public String getGuestAssociation() {
        return GuestAssociation;
    }

    public void setGuestAssociation(String guestAssociation) {
        GuestAssociation = guestAssociation;
    }

    /**
     * Same field as getRole, so setmRole and setRole overwrite each other.
     */
    public String getmRole() {
        return mRole;
    }

    public void setmRole(String mRole) {
        this.mRole = mRole;
    }

    public String getRolePendingText() {
        return RolePendingText;
    }

    public void setRolePendingText(String rolePendingText) {
        RolePendingText = rolePendingText;
    }

    /**
     * selected is an int with no range enforced; its meaning is left to the callers that set and
     * read it.
     */
    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    /**
     * Second accessor on mPhoto, matching getmPhoto.
     */
    public String getPhoto() {
        return mPhoto;
    }

    public void setPhoto(String mPhoto) {
        this.mPhoto = mPhoto;
    }

    /**
     * Second accessor on mRole, matching getmRole.
     */
    public String getRole() {
        return mRole;
    }

    public void setRole(String mRole) {
        this.mRole = mRole;
    }

    /**
     * Second accessor on mPhoto2x, matching getmPhoto2x.
     */
    public String getPhoto2x() {
        return mPhoto2x;
    }

    public void setPhoto2x(String mPhoto2x) {
        this.mPhoto2x = mPhoto2x;
    }

    public String getJoinStatus() {
        return JoinStatus;
    }

    public void setJoinStatus(String joinStatus) {
        JoinStatus = joinStatus;
    }

    public String getReJoinStatus() {
        return reJoinStatus;
    }

    public void setReJoinStatus(String reJoinStatus) {
        this.reJoinStatus = reJoinStatus;
    }

    public String getIsRoleChangedBy() {
        return IsRoleChangedBy;
    }

    public void setIsRoleChangedBy(String isRoleChangedBy) {
        IsRoleChangedBy = isRoleChangedBy;
    }

    public String getGroupCreatorId() {
        return GroupCreatorId;
    }

    public void setGroupCreatorId(String groupCreatorId) {
        GroupCreatorId = groupCreatorId;
    }

    public String getAliasRoleNames() {
        return AliasRoleNames;
    }

    public void setAliasRoleNames(String aliasRoleNames) {
        AliasRoleNames = aliasRoleNames;
    }

    public String getUserRegistrationType() {
        return UserRegistrationType;
    }

    public void setUserRegistrationType(String userRegistrationType) {
        UserRegistrationType = userRegistrationType;
    }

    /**
     * Returns 0 because no field holds a file descriptor; this bitmask is how a Parcelable would
     * flag such contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * IsDirectMessagingOn is a String here and is the last value in the parcel stream, so it stays
     * last in both the constructor and writeToParcel.
     */
    public String getIsDirectMessagingOn() {
        return IsDirectMessagingOn;
    }

    public void setIsDirectMessagingOn(String isDirectMessagingOn) {
        IsDirectMessagingOn = isDirectMessagingOn;
    }

}
