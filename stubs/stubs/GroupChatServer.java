/*
 * Stand-in for the group chat server (an outside server): keeps users, groups, memberships and messages, read at its
 * start from the data file groupchat.json in the feed folder (see feeds/groupchat.json), and what the app posts.
 * Answers the group chat feeds under /v1/groupchat/ (log in, login settings, sign-up, forgot password, group search,
 * create, join, group list, group messages) as JSON with rc (0 = done) and rm (the message shown).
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

    static class Message {
        String MessageId, GroupId, UserId, Message, CreatedOnTimeStamp;
    }

    /** The data file's content, and all the server keeps. */
    static class Data {
        List<User> Users = new ArrayList<>();
        List<Group> Groups = new ArrayList<>();
        List<Message> Messages = new ArrayList<>();
    }

    private final Data data;
    private final Gson gson = new Gson();

    public GroupChatServer(FeedServer server) {
        File file = new File(server.folder(), "groupchat.json");
        Data read = null;
        try {
            read = file.isFile() ? gson.fromJson(Files.readString(file.toPath()), Data.class) : null;
        } catch (IOException e) {
            System.err.println("GroupChatServer: " + file + ": " + e);
        }
        data = read != null ? read : new Data();
        for (String feed : new String[]{"group_member_reassign", "group_member_login_settings", "group_member_register",
                "group_forgot_password", "group_search", "group_create", "group_join", "group_list", "group_messages"})
            server.on("/v1/groupchat/" + feed, this);
    }

    @Override
    public synchronized boolean handle(HttpExchange ex, Map<String, String> p, byte[] body) throws IOException {
        String feed = ex.getRequestURI().getPath().substring("/v1/groupchat/".length());
        Object reply;
        switch (feed) {
            case "group_member_reassign": reply = login(p); break;
            case "group_member_login_settings": reply = loginSettings(p); break;
            case "group_member_register": reply = register(p); break;
            case "group_forgot_password": reply = forgotPassword(p); break;
            case "group_search": reply = search(p); break;
            case "group_create": reply = create(p); break;
            case "group_join": reply = join(p); break;
            case "group_list": reply = groupList(p); break;
            default: reply = messages(p); break;
        }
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
        r.put("UserId", u.UserId);
        r.put("FirstName", u.FirstName);
        r.put("LastName", u.LastName);
        r.put("Email", u.Email);
        r.put("RoleLabel", u.RoleLabel);
        r.put("CreateAccess", u.CreateAccess);
        r.put("LoginType", u.LoginType);
        return r;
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
            if (g.GroupIdentifier.equalsIgnoreCase(p.getOrDefault("code", ""))) {
                r.put("GroupId", g.GroupId);
                r.put("GroupIdentifier", g.GroupIdentifier);
                r.put("Name", g.Name);
                r.put("Icon", g.Icon);
            }
        }
        return r;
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
        user.put("UserId", u.UserId);
        user.put("FirstName", u.FirstName);
        user.put("LastName", u.LastName);
        user.put("Email", u.Email);
        user.put("LoginType", u.LoginType);
        r.put("User", user);
        List<Map<String, Object>> groups = new ArrayList<>();
        for (Group g : data.Groups) {
            String role = role(g, u.UserId);
            if (role == null)
                continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("GroupId", g.GroupId);
            m.put("GroupIdentifier", g.GroupIdentifier);
            m.put("Name", g.Name);
            m.put("Icon", g.Icon);
            m.put("IsDirectRepliesOn", g.IsDirectRepliesOn);
            m.put("RoleLable", role);
            m.put("RoleLabel", role);
            m.put("IsLeader", "Leader".equals(role) ? 1 : 0);
            groups.add(m);
        }
        r.put("Groups", groups);
        return r;
    }

    /** The group's messages, newest first, with their authors' names; members only. */
    private Map<String, Object> messages(Map<String, String> p) {
        Group g = group(p.get("gid"));
        if (g == null || role(g, p.get("uid")) == null)
            return reply(1, "Not a member of this group");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Message m : data.Messages) {
            if (!m.GroupId.equals(g.GroupId))
                continue;
            User author = user(m.UserId);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("MessageId", m.MessageId);
            row.put("UserId", m.UserId);
            row.put("FirstName", author == null ? "" : author.FirstName);
            row.put("LastName", author == null ? "" : author.LastName);
            row.put("Message", m.Message);
            row.put("CreatedOnTimeStamp", m.CreatedOnTimeStamp);
            list.add(row);
        }
        list.sort((a, b) -> Long.compare(Long.parseLong((String) b.get("CreatedOnTimeStamp")), Long.parseLong((String) a.get("CreatedOnTimeStamp"))));
        Map<String, Object> r = reply(0, "");
        r.put("Messages", list);
        return r;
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
