/*
 * Stand-in for the group chat server (an outside server): keeps users, groups, memberships and messages, read at its
 * start from the data file groupchat.json in the feed folder (see feeds/groupchat.json), and what the app posts.
 * Answers the group chat feeds under /v1/groupchat/ (log in, login settings, sign-up, forgot password, group search,
 * create, join, group list, group messages; a message by id, its comments; new and edited messages, comments (text or
 * a photo, a multipart post), direct replies, removals, poll answers) as JSON with rc (0 = done) and rm (the message
 * shown). Only the author edits a message or comment; the author or a Leader of the group removes one. Uploaded
 * photos are kept in memory and served under /v1/groupchat/photos/.
 * Registered on the FeedServer by one line in its constructor.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupChatServer implements FeedServer.Handler {

    /** A user: the login by email (Email, Password) or by a Facebook, Google or Apple account id. */
    static class User {
        String UserId, FirstName, LastName, Email, Password, Photo, FaceBookId, GoogleId, AppleId;
        String LoginType = "0", RoleLabel = "Member", CreateAccess = "1";
    }

    /** A member of a group, with the role there ("Leader" or "Member"). */
    static class Membership {
        String UserId, RoleLabel = "Member";
    }

    static class Group {
        String GroupId, GroupIdentifier, Name, Icon, IsDirectRepliesOn = "3";
        List<Membership> Members = new ArrayList<>();
    }

    /** A message; To and ReplyTo: a direct message's addressee and the message it answers. Likes: user -> emoji. */
    static class Message {
        String MessageId, GroupId, UserId, Message, CreatedOnTimeStamp, ScheduleTime, To, ReplyTo;
        String IsMarkedImportant = "0", IsScheduleOn = "0", IsDirectMessage = "0", IsModified = "0";
        String AttachmentTypeLabel, Photo, AttachmentName, AttachmentUrl, LocationName, Latitude, Longitude;
        List<PollOption> PollOptions;
        Map<String, String> PollAnswers = new LinkedHashMap<>(), Likes = new LinkedHashMap<>();
    }

    static class PollOption {
        String OptionId, OptionText;
    }

    /** A comment; IsModified "1" edited, "2" removed (AliasComment is shown in its place). */
    static class Comment {
        String MessageCommentId, MessageId, UserId, Comment, Photo, AliasComment, CreatedOnTimeStamp;
        String IsModified = "0";
    }

    /** The data file's content, and all the server keeps. */
    static class Data {
        List<User> Users = new ArrayList<>();
        List<Group> Groups = new ArrayList<>();
        List<Message> Messages = new ArrayList<>();
        List<Comment> Comments = new ArrayList<>();
    }

    /** A feed's answer to the request's parameters and its uploaded photo (null when there is none). */
    private interface Feed {
        Object answer(Map<String, String> p, byte[] photo);
    }

    private final Data data;
    private final Gson gson = new Gson();
    private final FeedServer server;
    private final Map<String, byte[]> photos = new LinkedHashMap<>();
    private final Map<String, Feed> feeds = new LinkedHashMap<>();

    public GroupChatServer(FeedServer server) {
        File file = new File(server.folder(), "groupchat.json");
        Data read = null;
        try {
            read = file.isFile() ? gson.fromJson(Files.readString(file.toPath()), Data.class) : null;
        } catch (IOException e) {
            System.err.println("GroupChatServer: " + file + ": " + e);
        }
        data = read != null ? read : new Data();
        this.server = server;
        feeds.put("group_member_reassign", (p, photo) -> login(p));
        feeds.put("group_member_login_settings", (p, photo) -> loginSettings(p));
        feeds.put("group_member_register", (p, photo) -> register(p));
        feeds.put("group_forgot_password", (p, photo) -> forgotPassword(p));
        feeds.put("group_search", (p, photo) -> search(p));
        feeds.put("group_create", (p, photo) -> create(p));
        feeds.put("group_join", (p, photo) -> join(p));
        feeds.put("group_list", (p, photo) -> groupList(p));
        feeds.put("group_messages", (p, photo) -> messages(p));
        feeds.put("group_message_byid", (p, photo) -> messageById(p));
        feeds.put("group_message_comments", (p, photo) -> comments(p));
        feeds.put("group_comment_post", this::postComment);
        feeds.put("group_comment_update", this::updateComment);
        feeds.put("group_comments_delete", (p, photo) -> deleteComment(p));
        feeds.put("group_send_direct_message_feed", this::directMessage);
        feeds.put("group_messages_events_delete", (p, photo) -> deleteMessage(p));
        feeds.put("group_message_post", (p, photo) -> postMessage(p));
        feeds.put("group_poll_answer", (p, photo) -> answerPoll(p));
        for (String feed : feeds.keySet())
            server.on("/v1/groupchat/" + feed, this);
    }

    @Override
    public synchronized boolean handle(HttpExchange ex, Map<String, String> p, byte[] body) throws IOException {
        String feed = ex.getRequestURI().getPath().substring("/v1/groupchat/".length());
        if (feed.startsWith("photos/")) {
            FeedServer.send(ex, 200, feed.endsWith(".png") ? "image/png" : "image/jpeg", photos.get(feed));
            return true;
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data"))
            multipart(body, type.substring(type.indexOf("boundary=") + 9), p, files);
        // a password is read from a posted form only, never from a URL
        if (!"POST".equals(ex.getRequestMethod()) && feed.startsWith("group_member_"))
            p.remove("p");
        Object reply = feeds.get(feed).answer(p, files.get("image"));
        FeedServer.send(ex, 200, "application/json", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static Map<String, Object> reply(int rc, String rm) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("rc", rc);
        r.put("rm", rm);
        return r;
    }

    private User user(String uid) {
        return data.Users.stream().filter(u -> u.UserId.equals(uid)).findFirst().orElse(null);
    }

    private Group group(String gid) {
        return data.Groups.stream().filter(g -> g.GroupId.equals(gid)).findFirst().orElse(null);
    }

    /** The user whose login of this kind (lf 1 Facebook, 2 Google, 3 Apple) has this account id. */
    private User bySocialId(String lf, String lid) {
        for (User u : data.Users) {
            String id = "1".equals(lf) ? u.FaceBookId : "2".equals(lf) ? u.GoogleId : "3".equals(lf) ? u.AppleId : null;
            if (lid != null && !lid.isEmpty() && lid.equals(id))
                return u;
        }
        return null;
    }

    private User byEmail(String email) {
        return data.Users.stream().filter(u -> u.Email != null && u.Email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private static void setSocialId(User u, String lf, String lid) {
        if ("1".equals(lf)) u.FaceBookId = lid;
        else if ("2".equals(lf)) u.GoogleId = lid;
        else if ("3".equals(lf)) u.AppleId = lid;
    }

    private Map<String, Object> login(Map<String, String> p) {
        String lf = p.getOrDefault("lf", "0");
        User u = "0".equals(lf) ? byEmail(p.get("e")) : bySocialId(lf, p.get("lid"));
        if (u == null || "0".equals(lf) && (u.Password == null || !u.Password.equals(p.get("p"))))
            return reply(1, "Invalid login");
        Map<String, Object> r = reply(0, "");
        r.put("uid", u.UserId);
        r.put("RoleLabel", u.RoleLabel);
        r.put("FirstName", u.FirstName);
        r.put("LastName", u.LastName);
        r.put("Email", u.Email);
        r.put("CreateAccess", u.CreateAccess);
        return r;
    }

    /** The signed-in user logs in another way from now on: by email (e, and p when given) or by an account id (lid). */
    private Map<String, Object> loginSettings(Map<String, String> p) {
        User u = user(p.get("uid"));
        String lf = p.getOrDefault("lf", "");
        if (u == null)
            return reply(1, "Unknown user");
        if ("0".equals(lf)) {
            User other = byEmail(p.get("e"));
            if (p.get("e") == null || p.get("e").isEmpty() || other != null && other != u)
                return reply(1, "This email can't be used");
            if (p.get("p") == null && u.Password == null)
                return reply(1, "Please set a password for the email login");
            u.Email = p.get("e");
            if (p.get("p") != null)
                u.Password = p.get("p");
        } else if (lf.matches("[123]")) {
            User other = bySocialId(lf, p.get("lid"));
            if (p.get("lid") == null || p.get("lid").isEmpty() || other != null && other != u)
                return reply(1, "This account can't be used");
            setSocialId(u, lf, p.get("lid"));
        } else {
            return reply(1, "Unknown login type");
        }
        u.LoginType = lf;
        return reply(0, "Login settings saved");
    }

    private Map<String, Object> register(Map<String, String> p) {
        String lf = p.getOrDefault("lf", "0");
        String email = p.getOrDefault("e", "");
        if ("0".equals(lf) && (email.isEmpty() || p.get("p") == null || p.get("p").isEmpty()))
            return reply(1, "Email and password are needed");
        if (!"0".equals(lf) && p.getOrDefault("lid", "").isEmpty())
            return reply(1, "The sign-in gave no account");
        if (!email.isEmpty() && byEmail(email) != null || bySocialId(lf, p.get("lid")) != null)
            return reply(1, "This account is already registered. Please log in.");
        Group g = p.get("gid") == null ? null : group(p.get("gid"));
        if (p.get("gid") != null && g == null)
            return reply(1, "Unknown group");
        User u = new User();
        u.UserId = "u" + (data.Users.size() + 1);
        u.FirstName = p.get("fn");
        u.LastName = p.get("ln");
        u.Email = email;
        u.Password = p.get("p");
        u.Photo = p.get("photo");
        u.LoginType = lf;
        setSocialId(u, lf, p.get("lid"));
        data.Users.add(u);
        Map<String, Object> r = reply(0, g == null ? "Welcome, " + u.FirstName + "!" : "Welcome to " + g.Name + "!");
        if (g != null)
            g.Members.add(membership(u.UserId, "Member"));
        putAccount(r, u);
        r.put("RoleLabel", u.RoleLabel);
        r.put("CreateAccess", u.CreateAccess);
        return r;
    }

    /** The user's account as the app's UserData reads it: id, names, email and the way of logging in. */
    private static void putAccount(Map<String, Object> r, User u) {
        r.put("UserId", u.UserId);
        r.put("FirstName", u.FirstName);
        r.put("LastName", u.LastName);
        r.put("Email", u.Email);
        r.put("LoginType", u.LoginType);
    }

    /** Gives the account of this email a new password and mails it (the mail is printed). */
    private Map<String, Object> forgotPassword(Map<String, String> p) {
        User u = byEmail(p.get("e"));
        if (u == null)
            return reply(1, "No account uses this email.");
        u.Password = Long.toString(Math.abs(new java.util.Random().nextLong()), 36).substring(0, 8);
        System.err.println("GroupChatServer: mail to " + u.Email + ": your new group chat password is " + u.Password);
        return reply(0, "A new password was sent to " + u.Email + ".");
    }

    /** The group of a code (GroupIdentifier, any case), as a Members record; {} when no group has it. */
    private Map<String, Object> search(Map<String, String> p) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (Group g : data.Groups) {
            if (g.GroupIdentifier.equalsIgnoreCase(p.getOrDefault("code", "")))
                putGroup(r, g);
        }
        return r;
    }

    /** A group as the app's Members record reads it: id, code, name and icon. */
    private static void putGroup(Map<String, Object> r, Group g) {
        r.put("GroupId", g.GroupId);
        r.put("GroupIdentifier", g.GroupIdentifier);
        r.put("Name", g.Name);
        r.put("Icon", g.Icon);
    }

    private Map<String, Object> create(Map<String, String> p) {
        User u = user(p.get("uid"));
        String name = decode(p.getOrDefault("gn", "")).trim();
        if (u == null)
            return reply(1, "Unknown user");
        if (!"1".equals(u.CreateAccess))
            return reply(1, "You may not create groups.");
        if (name.isEmpty())
            return reply(1, "The group needs a name.");
        Group g = new Group();
        g.GroupId = "g" + (data.Groups.size() + 1);
        g.GroupIdentifier = name.replaceAll("[^A-Za-z]", "").toUpperCase() + (data.Groups.size() + 1);
        g.Name = name;
        g.Members.add(membership(u.UserId, "Leader"));
        data.Groups.add(g);
        return reply(0, "Group " + name + " created. Others join it with the code " + g.GroupIdentifier + ".");
    }

    private Map<String, Object> join(Map<String, String> p) {
        User u = user(p.get("uid"));
        Group g = group(p.get("gid"));
        if (u == null || g == null)
            return reply(1, "Unknown user or group");
        if (role(g, u.UserId) != null)
            return reply(1, "You are already a member of " + g.Name + ".");
        g.Members.add(membership(u.UserId, "Member"));
        return reply(0, "You joined " + g.Name + ".");
    }

    private Map<String, Object> groupList(Map<String, String> p) {
        User u = user(p.get("uid"));
        if (u == null)
            return reply(1, "Unknown user");
        Map<String, Object> r = reply(0, "");
        Map<String, Object> user = new LinkedHashMap<>();
        putAccount(user, u);
        r.put("User", user);
        List<Map<String, Object>> groups = new ArrayList<>();
        for (Group g : data.Groups) {
            String role = role(g, u.UserId);
            if (role == null)
                continue;
            Map<String, Object> m = new LinkedHashMap<>();
            putGroup(m, g);
            m.put("IsDirectRepliesOn", g.IsDirectRepliesOn);
            m.put("RoleLable", role);
            m.put("RoleLabel", role);
            m.put("IsLeader", "Leader".equals(role) ? 1 : 0);
            groups.add(m);
        }
        r.put("Groups", groups);
        return r;
    }

    /** The group's messages the user sees, newest first, with their authors' names; members only. */
    private Map<String, Object> messages(Map<String, String> p) {
        Group g = group(p.get("gid"));
        if (g == null || role(g, p.get("uid")) == null)
            return reply(1, "Not a member of this group");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Message m : data.Messages) {
            if (m.GroupId.equals(g.GroupId) && visible(m, p.get("uid")))
                list.add(row(m, p.get("uid")));
        }
        list.sort((a, b) -> Long.compare(Long.parseLong((String) b.get("CreatedOnTimeStamp")), Long.parseLong((String) a.get("CreatedOnTimeStamp"))));
        Map<String, Object> r = reply(0, "");
        r.put("Messages", list);
        return r;
    }

    /** A direct message is seen by its two users only, a message scheduled for later by its author only. */
    private static boolean visible(Message m, String uid) {
        if ("1".equals(m.IsDirectMessage) && !uid.equals(m.UserId) && !uid.equals(m.To))
            return false;
        return !"1".equals(m.IsScheduleOn) || uid.equals(m.UserId) || Long.parseLong(m.ScheduleTime) <= now();
    }

    /** A message as the app reads it (its Messages model), for the user uid: the poll's votes and the user's answer. */
    private Map<String, Object> row(Message m, String uid) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("MessageId", m.MessageId);
        row.put("GroupId", m.GroupId);
        putAuthor(row, m.UserId);
        row.put("Message", m.Message);
        row.put("CreatedOnTimeStamp", m.CreatedOnTimeStamp);
        row.put("IsMarkedImportant", m.IsMarkedImportant);
        row.put("IsScheduleOn", m.IsScheduleOn);
        row.put("ScheduleTime", m.ScheduleTime);
        row.put("IsDirectMessage", m.IsDirectMessage);
        row.put("IsModified", m.IsModified);
        row.put("MsgAdmin", m.UserId);
        row.put("AttachmentTypeLabel", m.AttachmentTypeLabel);
        row.put("Photo", m.Photo);
        row.put("AttachmentName", m.AttachmentName);
        row.put("AttachmentUrl", m.AttachmentUrl);
        row.put("LocationName", m.LocationName);
        row.put("Latitude", m.Latitude);
        row.put("Longitude", m.Longitude);
        if (m.PollOptions != null) {
            List<Map<String, Object>> options = new ArrayList<>();
            for (PollOption o : m.PollOptions) {
                Map<String, Object> option = new LinkedHashMap<>();
                option.put("OptionId", o.OptionId);
                option.put("OptionText", o.OptionText);
                option.put("Votes", m.PollAnswers.values().stream().filter(o.OptionId::equals).count());
                options.add(option);
            }
            row.put("PollOptions", options);
            row.put("PollAnswerId", m.PollAnswers.get(uid));
        }
        return row;
    }

    /** The author of a message or comment as the app reads it: id, names and photo. */
    private void putAuthor(Map<String, Object> row, String uid) {
        User author = user(uid);
        row.put("UserId", uid);
        row.put("FirstName", author == null ? "" : author.FirstName);
        row.put("LastName", author == null ? "" : author.LastName);
        row.put("mPhoto", author == null ? null : author.Photo);
    }

    /** The message msid of group gid, when the user uid is a member and sees it; else null. */
    private Message message(Map<String, String> p, String idKey) {
        Group g = group(p.get("gid"));
        if (g == null || role(g, p.get("uid")) == null)
            return null;
        return data.Messages.stream().filter(m -> m.MessageId.equals(p.get(idKey)) && m.GroupId.equals(g.GroupId)
                && visible(m, p.get("uid"))).findFirst().orElse(null);
    }

    private Map<String, Object> messageById(Map<String, String> p) {
        Message m = message(p, "msid");
        if (m == null)
            return reply(1, "This message is no longer available.");
        Map<String, Object> r = reply(0, "");
        r.put("Messages", List.of(row(m, p.get("uid"))));
        return r;
    }

    /** All comments of the message, oldest first (removed ones too), its likes and the user's own emoji. */
    private Map<String, Object> comments(Map<String, String> p) {
        Message m = message(p, "msid");
        if (m == null)
            return reply(1, "This message is no longer available.");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Comment c : data.Comments) {
            if (!c.MessageId.equals(m.MessageId))
                continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("MessageCommentId", c.MessageCommentId);
            row.put("MessageId", c.MessageId);
            putAuthor(row, c.UserId);
            row.put("Comment", c.Comment);
            row.put("Photo", c.Photo);
            row.put("IsModified", c.IsModified);
            row.put("AliasComment", c.AliasComment);
            row.put("CreatedOnTimeStamp", c.CreatedOnTimeStamp);
            list.add(row);
        }
        Map<String, Object> r = reply(0, "");
        r.put("Comments", list);
        r.put("EmojiIconId", m.Likes.get(p.get("uid")));
        r.put("TotalLikes", m.Likes.size());
        return r;
    }

    /** A comment (the text cmt, or a photo) on a message of a group whose replies are comments ("3" or "4"). */
    private Map<String, Object> postComment(Map<String, String> p, byte[] photo) {
        Message m = message(p, "msid");
        if (m == null)
            return reply(1, "This message is no longer available.");
        if (!group(m.GroupId).IsDirectRepliesOn.matches("[34]"))
            return reply(1, "Comments are off for this group.");
        String text = decode(p.getOrDefault("cmt", "")).trim();
        if (text.isEmpty() && photo == null)
            return reply(1, "Please write a comment.");
        Comment c = new Comment();
        c.MessageCommentId = nextId("c", data.Comments.stream().map(x -> x.MessageCommentId));
        c.MessageId = m.MessageId;
        c.UserId = p.get("uid");
        c.Comment = text;
        c.Photo = photo == null ? null : keepPhoto(p, photo);
        c.CreatedOnTimeStamp = Long.toString(now());
        data.Comments.add(c);
        return reply(0, "Comment posted.");
    }

    /** The author's new text (cmt), or with uph=1 a new photo, of a comment cmtid that is not removed. */
    private Map<String, Object> updateComment(Map<String, String> p, byte[] photo) {
        Message m = message(p, "msid");
        Comment c = m == null ? null : data.Comments.stream().filter(x -> x.MessageCommentId.equals(p.get("cmtid"))
                && x.MessageId.equals(m.MessageId)).findFirst().orElse(null);
        if (c == null || "2".equals(c.IsModified))
            return reply(1, "This comment is no longer available.");
        if (!c.UserId.equals(p.get("uid")))
            return reply(1, "Only its author may edit a comment.");
        String text = decode(p.getOrDefault("cmt", "")).trim();
        if ("1".equals(p.get("uph")) && photo != null)
            c.Photo = keepPhoto(p, photo);
        else if (text.isEmpty() && c.Photo == null)
            return reply(1, "Please write a comment.");
        if (!text.isEmpty() || photo == null)
            c.Comment = text;
        c.IsModified = "1";
        return reply(0, "Comment updated.");
    }

    /** Removes comment cid (its author or a Leader of the group): it stays, marked "2", with a note in its place. */
    private Map<String, Object> deleteComment(Map<String, String> p) {
        Group g = group(p.get("gid"));
        User u = user(p.get("uid"));
        Comment c = data.Comments.stream().filter(x -> x.MessageCommentId.equals(p.get("cid"))).findFirst().orElse(null);
        Message m = c == null ? null : data.Messages.stream().filter(x -> x.MessageId.equals(c.MessageId)).findFirst().orElse(null);
        if (g == null || u == null || m == null || !m.GroupId.equals(g.GroupId) || "2".equals(c.IsModified))
            return reply(1, "This comment is no longer available.");
        if (!c.UserId.equals(u.UserId) && !"Leader".equals(role(g, u.UserId)))
            return reply(1, "Only its author or a group leader may remove a comment.");
        c.IsModified = "2";
        c.AliasComment = "This comment was removed by " + u.FirstName + " " + u.LastName + ".";
        return reply(0, "Comment deleted.");
    }

    /** A direct reply (ms, or a photo) to the message rmid, seen only by its sender and its addressee (to). */
    private Map<String, Object> directMessage(Map<String, String> p, byte[] photo) {
        Message original = message(p, "rmid");
        if (original == null)
            return reply(1, "This message is no longer available.");
        if (role(group(original.GroupId), p.get("to")) == null)
            return reply(1, "The addressee is not a member of this group.");
        String text = decode(p.getOrDefault("ms", "")).trim();
        if (text.isEmpty() && photo == null)
            return reply(1, "Please write a reply.");
        Message m = new Message();
        m.MessageId = nextId("m", data.Messages.stream().map(x -> x.MessageId));
        m.GroupId = original.GroupId;
        m.UserId = p.get("uid");
        m.To = p.get("to");
        m.ReplyTo = original.MessageId;
        m.IsDirectMessage = "1";
        m.Message = text;
        if (photo != null) {
            m.AttachmentTypeLabel = "photo";
            m.Photo = keepPhoto(p, photo);
        }
        m.CreatedOnTimeStamp = Long.toString(now());
        data.Messages.add(m);
        return reply(0, "Reply sent.");
    }

    /** Removes message id (t=1; its author or a Leader of the group), with its comments. */
    private Map<String, Object> deleteMessage(Map<String, String> p) {
        Message m = message(p, "id");
        if (m == null)
            return reply(1, "This message is no longer available.");
        if (!m.UserId.equals(p.get("uid")) && !"Leader".equals(role(group(m.GroupId), p.get("uid"))))
            return reply(1, "Only its author or a group leader may remove a message.");
        data.Messages.remove(m);
        data.Comments.removeIf(c -> c.MessageId.equals(m.MessageId));
        return reply(0, "Message deleted.");
    }

    /** A new message (ms) of a member to the group, or with msid the author's new text of the message. */
    private Map<String, Object> postMessage(Map<String, String> p) {
        Group g = group(p.get("gid"));
        String text = decode(p.getOrDefault("ms", "")).trim();
        if (g == null || role(g, p.get("uid")) == null)
            return reply(1, "Not a member of this group");
        if (text.isEmpty())
            return reply(1, "Please write a message.");
        if (p.get("msid") != null) {
            Message m = message(p, "msid");
            if (m == null)
                return reply(1, "This message is no longer available.");
            if (!m.UserId.equals(p.get("uid")))
                return reply(1, "Only its author may edit a message.");
            m.Message = text;
            m.IsModified = "1";
            return reply(0, "Message updated.");
        }
        Message m = new Message();
        m.MessageId = nextId("m", data.Messages.stream().map(x -> x.MessageId));
        m.GroupId = g.GroupId;
        m.UserId = p.get("uid");
        m.Message = text;
        m.CreatedOnTimeStamp = Long.toString(now());
        data.Messages.add(m);
        return reply(0, "Message sent.");
    }

    /** The member's answer oid to the poll of message msid (a new answer replaces the former one). */
    private Map<String, Object> answerPoll(Map<String, String> p) {
        Message m = message(p, "msid");
        if (m == null || m.PollOptions == null || m.PollOptions.stream().noneMatch(o -> o.OptionId.equals(p.get("oid"))))
            return reply(1, "This poll is no longer available.");
        m.PollAnswers.put(p.get("uid"), p.get("oid"));
        return reply(0, "Thanks for your answer.");
    }

    /** Keeps an uploaded photo under the group, the user and the upload's number (phcount); its URL. */
    private String keepPhoto(Map<String, String> p, byte[] photo) {
        String name = "photos/" + p.get("gid") + "_" + p.get("uid") + "_" + p.get("phcount") + (photo.length > 0 && photo[0] == (byte) 0x89 ? ".png" : ".jpg");
        photos.put(name, photo);
        server.on("/v1/groupchat/" + name, this);
        return server.url() + "v1/groupchat/" + name;
    }

    /** The fields of a multipart/form-data body into params, its files (by field name) into files. */
    private static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0)
                continue;
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find())
                continue;
            if (head.contains("filename="))
                files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            else
                params.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    /** The next free id of a kind: prefix and one more than the highest number in use. */
    private static String nextId(String prefix, java.util.stream.Stream<String> ids) {
        return prefix + (ids.mapToLong(id -> Long.parseLong(id.substring(prefix.length()))).max().orElse(0) + 1);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String role(Group g, String uid) {
        return g.Members.stream().filter(m -> m.UserId.equals(uid)).map(m -> m.RoleLabel).findFirst().orElse(null);
    }

    private static Membership membership(String uid, String role) {
        Membership m = new Membership();
        m.UserId = uid;
        m.RoleLabel = role;
        return m;
    }

    /** Text the app sent through Constants.getEncodedValue(text, true). */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
