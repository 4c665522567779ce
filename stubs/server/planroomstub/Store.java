// Stand-in backend (test code, not part of the app): the in-memory data of BackendServer. Users,
// contacts, projects/folders/files (with their bytes), call logs and comments are loaded from
// backend-data.json at start and then changed by what the app sends. Records are kept as JSON
// objects under the JSON names of the app's model classes; keys starting with "_" are the server's
// own (password, owners, image spec) and are never sent.
package planroomstub;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Store {

    // JSON names of the model classes (src/main/java/drasara/uda/planroom/Objects)
    static final String ID = "ID", NAME = "NAME", PARENT = "PARENT_ID", PRJ = "PRJ_ID",
            PRJ_NAME = "PROJECT_NAME", LMOD = "LMOD", EXT = "EXT", DELETED = "IS_DELETED",
            ARCHIVED = "IS_ARCHIVED", TEMPLATE = "IS_TEMPLATE", PHOTO = "IS_PHOTO",
            VIDEO = "IS_VIDEO", FOLDER = "IS_FOLDER", ALBUM = "IS_ALBUM", TINY = "TINY_URL",
            SIZE = "SIZE", CREATED_BY = "CREATED_BY",
            CREATED_NAME = "CREATED_NAME", LMOD_BY = "LMOD_BY", LMOD_NAME = "LMOD_NAME",
            FULL_NAME = "FULL_NAME", PARENT_NAME = "PARENT_NAME";
    /** Project columns filled from AddProject_V6 / updateProject_v3 parameters. */
    static final String[][] PROJECT_PARAMS = {
            {"projectName", NAME}, {"address", "ADDRESS"}, {"city", "CITY"}, {"state", "STATE"},
            {"zip", "ZIP"}, {"projectNumber", "PROJECT_NUMBER"}, {"projectType", "PROJECT_TYPE"},
            {"customColor", "CUSTOM_COLOR"}, {"countrySetting", "COUNTRY_SETTING"},
            {"scopeOfWork", "SCOPE_OF_WORK"}, {"projectNotes", "PROJECT_NOTES"},
            {"notes", "PROJECT_NOTES"}};
    /** Permission columns; the app treats 0 as "not permitted". */
    static final String[] PERMISSIONS = {"ADD_PROJECT", "EDIT_PROJECT", "DELETE_PROJECT",
            "ADD_FILE", "EDIT_FILE", "DELETE_FILE"};

    static final String C_ID = "ID", C_FIRST = "FIRST_NAME", C_MIDDLE = "MIDDLE_NAME",
            C_LAST = "LAST_NAME", C_EMAIL = "EMAIL", C_DISPLAY = "DISPLAY_NAME",
            C_COMPANY = "COMPANY", C_PHONE = "PHONE", C_MOBILE = "MOBILE_PHONE",
            C_PROVIDER = "MOBILE_PROVIDER", C_FIELD = "FIELD", C_COUNTRY = "COUNTRY_SETTING";
    /** Contact columns filled from AddContact_v3 (first) and updateUser (second) parameters. */
    static final String[][] CONTACT_PARAMS = {
            {"firstName", "firstName", C_FIRST}, {"middleInitial", "middleInitial", C_MIDDLE},
            {"lastName", "lastName", C_LAST}, {"company", "companyName", C_COMPANY},
            {"company", "companyName", "COMPANY_NAME"},
            {"streetAddress", "streetAddress", "ADDRESS"}, {"city", "city", "CITY"},
            {"state", "state", "STATE"}, {"zip", "zip", "ZIP"}, {"type", "field", C_FIELD},
            {"phone", "phone", C_PHONE}, {"mobile", "mobilePhone", C_MOBILE},
            {"fax", "fax", "FAX"}, {"provider", "mobileProvider", C_PROVIDER},
            {"website", "website", "WEBSITE"}, {"countrySetting", "country", C_COUNTRY},
            {"displayName", null, C_DISPLAY}, {"email", "email", C_EMAIL}};

    static final String L_CON_ID = "CON_ID", L_CON_NAME = "CON_NAME", L_NUMBER = "NUMBER",
            L_TYPE = "TYPE", L_PRJ_NAME = "PROJECT_NAME";

    static final String M_TEXT = "TXT", M_CON_ID = "CON_ID", M_CON_NAME = "CON_NAME",
            M_FILE = "FILE_ID", M_NOTE_NAME = "NOTE_NAME", M_LASTEDIT = "LASTEDITDATE",
            M_CREATION = "CREATIONDATE";

    // server-only keys
    static final String PASSWORD = "_password", OWNERS = "_owners", IMAGE = "_image",
            TEXT = "_text", DELETED_AT = "_deletedAt";

    final Map<Integer, JsonObject> contacts = new LinkedHashMap<>();
    final Map<Integer, JsonObject> items = new LinkedHashMap<>();
    final Map<Integer, JsonObject> callLogs = new LinkedHashMap<>();
    final Map<Integer, JsonObject> comments = new LinkedHashMap<>();
    final Map<Integer, byte[]> content = new HashMap<>();
    final Map<Integer, byte[]> avatars = new HashMap<>();
    /** Avatar uploads in progress (UploadPartial / AppendPartialAvatarImage), by file id. */
    final Map<String, Object[]> uploads = new HashMap<>();
    /** Password recovery mails "sent" (recipient addresses). */
    final List<String> recoveryMails = new ArrayList<>();
    JsonArray countries, contactTypes, mobileProviders;
    private int nextId = 1;

    /** Data file: system property planroom.stub.data, else stubs/server/backend-data.json. */
    static File dataFile() {
        String p = System.getProperty("planroom.stub.data");
        if (p != null) return new File(p);
        return new File("stubs/server/backend-data.json");
    }

    static Store load(File file) throws Exception {
        Store s = new Store();
        JsonObject root;
        try (Reader r = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            root = new JsonParser().parse(r).getAsJsonObject();
        }
        for (JsonElement e : root.getAsJsonArray("contacts")) s.put(s.contacts, e.getAsJsonObject());
        for (JsonElement e : root.getAsJsonArray("items")) {
            JsonObject o = e.getAsJsonObject();
            s.put(s.items, o);
            byte[] bytes = bytesOf(o);
            if (bytes != null) {
                s.content.put(o.get(ID).getAsInt(), bytes);
                o.addProperty(SIZE, bytes.length);
            }
        }
        for (JsonElement e : root.getAsJsonArray("callLogs")) s.put(s.callLogs, e.getAsJsonObject());
        for (JsonElement e : root.getAsJsonArray("comments")) s.put(s.comments, e.getAsJsonObject());
        for (JsonObject c : s.contacts.values()) {
            byte[] img = bytesOf(c);
            if (img != null) s.avatars.put(c.get(C_ID).getAsInt(), img);
        }
        s.countries = root.getAsJsonArray("countries");
        s.contactTypes = root.getAsJsonArray("contactTypes");
        s.mobileProviders = root.getAsJsonArray("mobileProviders");
        return s;
    }

    private void put(Map<Integer, JsonObject> map, JsonObject o) {
        int id = o.get(ID).getAsInt();
        map.put(id, o);
        nextId = Math.max(nextId, id + 1);
    }

    int newId() {
        return nextId++;
    }

    /** Bytes described by a record: "_image": "#RRGGBB WxH" (a solid PNG), or "_text". */
    private static byte[] bytesOf(JsonObject o) {
        if (o.has(IMAGE)) {
            String[] spec = o.get(IMAGE).getAsString().split("[ x]");
            return png(Integer.parseInt(spec[0].substring(1), 16), Integer.parseInt(spec[1]),
                    Integer.parseInt(spec[2]));
        }
        if (o.has(TEXT)) return o.get(TEXT).getAsString().getBytes(StandardCharsets.UTF_8);
        return null;
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int rgb, int w, int h) {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        chunk(out, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // ---------------------------------------------------------------- time

    static String stamp(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static String now() {
        return stamp(new Date());
    }

    /** A stored UTC stamp as epoch milliseconds (0 if unreadable). */
    static long millis(String stamp) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(stamp).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The app's fromDate ("yyyy-MM-dd'T'kk:mm:ss.SSS", sometimes UTC, sometimes device time, no
     * zone): the earlier of both readings, to the whole second. Long.MIN_VALUE if absent/unreadable.
     */
    static long since(String fromDate) {
        if (fromDate == null || fromDate.isEmpty()) return Long.MIN_VALUE;
        long best = Long.MAX_VALUE;
        for (TimeZone zone : new TimeZone[]{TimeZone.getTimeZone("UTC"), TimeZone.getDefault()}) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss");
            f.setTimeZone(zone);
            try {
                best = Math.min(best, f.parse(fromDate).getTime());
            } catch (ParseException ignored) {
            }
        }
        return best == Long.MAX_VALUE ? Long.MIN_VALUE : best / 1000 * 1000;
    }

    // ---------------------------------------------------------------- users and contacts

    /** The account with this e-mail (a contact that has a password), or null. */
    JsonObject user(String email) {
        if (email == null) return null;
        for (JsonObject c : contacts.values())
            if (c.has(PASSWORD) && email.trim().equalsIgnoreCase(str(c, C_EMAIL))) return c;
        return null;
    }

    /** The account if the password matches, else null. */
    JsonObject login(String email, String password) {
        JsonObject u = user(email);
        return u != null && str(u, PASSWORD).equals(password) ? u : null;
    }

    static int id(JsonObject o) {
        return o.get(ID).getAsInt();
    }

    static String fullName(JsonObject c) {
        return (str(c, C_FIRST) + " " + str(c, C_LAST)).trim();
    }

    boolean owns(JsonObject user, JsonObject contact) {
        JsonArray owners = contact.getAsJsonArray(OWNERS);
        return owners != null && owners.contains(new JsonPrimitive(id(user)));
    }

    void addOwner(JsonObject contact, JsonObject user) {
        if (!contact.has(OWNERS)) contact.add(OWNERS, new JsonArray());
        if (!owns(user, contact)) contact.getAsJsonArray(OWNERS).add(new JsonPrimitive(id(user)));
    }

    /** The first contact of this user whose phone or mobile has the same digits, or null. */
    JsonObject contactByNumber(JsonObject user, String number) {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        if (digits.isEmpty()) return null;
        for (JsonObject c : contacts.values()) {
            if (!owns(user, c)) continue;
            for (String k : new String[]{C_PHONE, C_MOBILE})
                if (digits.equals(str(c, k).replaceAll("\\D", ""))) return c;
        }
        return null;
    }

    // ---------------------------------------------------------------- projects, folders, files

    /** A project is an item without parent; its project id is its own id. */
    static boolean isProject(JsonObject item) {
        JsonElement p = item.get(PARENT);
        return p == null || p.isJsonNull();
    }

    static int projectOf(JsonObject item) {
        return item.get(PRJ).getAsInt();
    }

    boolean live(JsonObject item) {
        return !bool(item, DELETED);
    }

    /** Is item below (or equal to) ancestor? */
    boolean within(JsonObject item, int ancestor) {
        for (JsonObject i = item; i != null; i = parentOf(i))
            if (id(i) == ancestor) return true;
        return false;
    }

    JsonObject parentOf(JsonObject item) {
        JsonElement p = item.get(PARENT);
        return p == null || p.isJsonNull() ? null : items.get(p.getAsInt());
    }

    /** Marks an item and every folder/project above it as changed now by this user. */
    void touch(JsonObject item, JsonObject user) {
        String now = now();
        for (JsonObject i = item; i != null; i = parentOf(i)) {
            i.addProperty(LMOD, now);
            i.addProperty(LMOD_BY, id(user));
            i.addProperty(LMOD_NAME, fullName(user));
        }
    }

    /** Deletes an item and its subtree (kept as IS_DELETED records for "fromDate" answers). */
    void delete(JsonObject item, JsonObject user) {
        long now = new Date().getTime();
        for (JsonObject i : new ArrayList<>(items.values())) {
            if (live(i) && within(i, id(item))) {
                i.addProperty(DELETED, true);
                i.addProperty(DELETED_AT, now);
                i.addProperty(LMOD, now());
                content.remove(id(i));
            }
        }
        JsonObject parent = parentOf(item);
        if (parent != null) touch(parent, user);
    }

    /** A new folder, album or file (name with its extension) below parent (a project or folder). */
    JsonObject newItem(JsonObject parent, String name, JsonObject user) {
        JsonObject o = new JsonObject();
        int id = newId();
        o.addProperty(ID, id);
        int dot = name.lastIndexOf('.');
        o.addProperty(NAME, dot > 0 ? name.substring(0, dot) : name);
        o.addProperty(EXT, dot > 0 ? name.substring(dot).toLowerCase() : "");
        o.addProperty(FULL_NAME, name);
        placeUnder(o, parent);
        o.addProperty(CREATED_BY, id(user));
        o.addProperty(CREATED_NAME, fullName(user));
        for (String p : PERMISSIONS) o.addProperty(p, 1);
        items.put(id, o);
        touch(o, user);
        return o;
    }

    /** Sets parent, project id and the names that come from them. */
    void placeUnder(JsonObject item, JsonObject parent) {
        JsonObject project = items.get(projectOf(parent));
        item.addProperty(PARENT, id(parent));
        item.addProperty(PARENT_NAME, str(parent, NAME));
        item.addProperty(PRJ, id(project));
        item.addProperty(PRJ_NAME, str(project, NAME));
    }

    /** A file's bytes: image flags and thumbnail path follow from the name. */
    void setContent(JsonObject file, byte[] bytes) {
        content.put(id(file), bytes);
        String ext = str(file, EXT);
        file.addProperty(SIZE, bytes.length);
        file.addProperty(PHOTO, ext.matches("\\.(png|jpe?g|gif|bmp|webp)"));
        file.addProperty(VIDEO, ext.matches("\\.(mp4|3gp|mov|mkv|webm)"));
        file.addProperty(TINY, id(file) + "/" + str(file, NAME) + ext);
    }

    // ---------------------------------------------------------------- JSON helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && (e.getAsJsonPrimitive().isBoolean()
                ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString()) || "1".equals(e.getAsString()));
    }

    /** A value the app sent as text, typed like the record's field (int, boolean, null or text). */
    static JsonElement typed(String key, String value) {
        if (value == null || value.equals("null")) return JsonNull.INSTANCE;
        if (key.startsWith("IS_") || key.startsWith("SHARED_"))
            return new JsonPrimitive("true".equalsIgnoreCase(value) || "1".equals(value));
        if (key.equals(ID) || key.endsWith("_ID") || key.endsWith("_BY") || key.equals("TYPE")
                || key.equals("COUNTRY_SETTING"))  // int fields: text that is no number is none
            return value.trim().matches("-?\\d+") ? new JsonPrimitive(Integer.parseInt(value.trim())) : JsonNull.INSTANCE;
        return new JsonPrimitive(value);
    }

    /** The record as the app receives it (server-only keys left out). */
    static JsonObject out(JsonObject o) {
        JsonObject r = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            if (!e.getKey().startsWith("_")) r.add(e.getKey(), e.getValue());
        return r;
    }

    static String json(JsonElement e) {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(e);
    }

    static byte[] base64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
