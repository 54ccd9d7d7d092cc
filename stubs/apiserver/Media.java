/*
 * Stand-in for the app's API server (see ApiServer): uploads and what is built on them. It hands out
 * upload credentials and serves the uploaded objects, keeps the media tasks the app creates (the
 * stand-in processes no images, so a task stays CREATING until a test completes it with an output,
 * ApiServer.completeTask), the share links of uploaded outputs, the ID-photo templates and the
 * (empty) material catalog.
 *
 * Uploaded objects live in files, <root>/<bucket>/<key>, where the COS stand-in
 * (com.tencent.cos.xml.CosXmlService) stores them: <root> is the system property cos.standin.dir,
 * or <java.io.tmpdir>/cos. PUT/GET through ApiServer read and write the same files.
 */
package apiserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Object keys become files through objectFile, which strips leading slashes and gives null for an
 * empty key or one with a ".." segment, so putObject and object never touch a path outside the
 * bucket folder. upload() reduces a key, "/key" or a full URL (dropping a leading /cos/<bucket>
 * prefix) to such a key, so task inputs, a task's maskImage and share paths must already exist as
 * stored files or the call fails with 100006. createShare also needs the md5 sent, trimmed and
 * lower-cased, to match the stored bytes, and it gives back the account's existing share for that
 * md5 instead of a second one. Tasks and shares live only in memory with ids counted from 1, and
 * listTasks pages an account's tasks newest first, 20 to a page. Each call comes from ApiServer
 * while it holds its lock, so none of the methods lock anything themselves.
 */
final class Media {

    private static final int PAGE_SIZE = 20;

    static final String OBJECT_DIR_PROPERTY = "cos.standin.dir";

    static final class StoredObject {
        final byte[] bytes;
        final String contentType;
        final String md5;

        StoredObject(byte[] bytes, String name) {
            String type = URLConnection.guessContentTypeFromName(name);
            this.bytes = bytes;
            this.contentType = type == null ? "application/octet-stream" : type;
            this.md5 = md5(bytes);
        }
    }

    private final String url;
    private final Accounts accounts;
    private final Map<Long, JSONObject> tasks = new LinkedHashMap<>();
    private final List<JSONObject> shares = new ArrayList<>();
    private final List<JSONObject> templates = new ArrayList<>();
    private final Map<Long, Integer> materialHits = new HashMap<>();
    private long nextTaskId = 1;
    private long nextShareId = 1;

    Media(String url, Accounts accounts) {
        this.url = url;
        this.accounts = accounts;
        addTemplate(1, "Common", "1 inch", 295, 413, 25, 35);
        addTemplate(2, "Common", "Small 1 inch", 260, 378, 22, 32);
        addTemplate(3, "Common", "2 inch", 413, 579, 35, 49);
        addTemplate(4, "Visa", "Passport", 390, 567, 33, 48);
        addTemplate(5, "Visa", "US visa", 600, 600, 51, 51);
    }

    private void addTemplate(long id, String category, String name, int widthPx, int heightPx, int widthMm, int heightMm) {
        JSONObject template = new JSONObject(true);
        template.put("id", id);
        template.put("category", category);
        template.put("name", name);
        template.put("title", name);
        template.put("widthPx", widthPx);
        template.put("heightPx", heightPx);
        template.put("widthMm", widthMm);
        template.put("heightMm", heightMm);
        template.put("format", "jpg");
        template.put("thumbnailUrl", url + "/static/idphoto/" + id + ".png");
        templates.add(template);
    }

    void register(Map<String, ApiServer.Endpoint> api) {
        api.put("/api/infra/bucket/tx/config", this::uploadConfig);
        api.put("/api/image/proccess", this::createTask);
        api.put("/api/mediatask/list", this::listTasks);
        api.put("/api/mediatask/delete", this::deleteTask);
        api.put("/api/mediatask/output/find/md5", this::findShare);
        api.put("/api/mediatask/output/create/share", this::createShare);
        api.put("/api/image/idphoto/templates", call -> new JSONArray(new ArrayList<>(templates)));
        api.put("/api/app/mediamaterial", this::materials);
        api.put("/api/app/mediamaterial/hit", this::materialHit);
    }

    /** The file of an object key, or null for a key that names no file of the bucket. */
    private static File objectFile(String key) {
        while (key.startsWith("/")) {
            key = key.substring(1);
        }
        if (key.isEmpty() || ("/" + key + "/").contains("/../")) {
            return null;
        }
        String root = System.getProperty(OBJECT_DIR_PROPERTY);
        File rootDir = root == null || root.isEmpty() ? new File(System.getProperty("java.io.tmpdir"), "cos") : new File(root);
        return new File(new File(rootDir, ApiServer.BUCKET), key);
    }

    StoredObject putObject(String key, byte[] bytes) throws IOException {
        File file = objectFile(key);
        if (file == null) {
            throw new IOException("bad key: " + key);
        }
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), bytes);
        return new StoredObject(bytes, file.getName());
    }

    List<JSONObject> tasks() {
        return new ArrayList<>(tasks.values());
    }

    List<JSONObject> shares() {
        return new ArrayList<>(shares);
    }

    StoredObject object(String key) {
        File file = objectFile(key);
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return new StoredObject(Files.readAllBytes(file.toPath()), file.getName());
        } catch (IOException e) {
            return null;
        }
    }

    /** An upload named by its key, "/key", or a URL ending in the key; null if none. */
    private StoredObject upload(String path) {
        if (path == null) {
            return null;
        }
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "" : path.substring(slash);
            String cosPrefix = "/cos/" + ApiServer.BUCKET;
            if (path.startsWith(cosPrefix + "/")) {
                path = path.substring(cosPrefix.length());
            }
        }
        return object(path);
    }

    StoredObject sharedObject(String fileCode) {
        for (JSONObject share : shares) {
            if (share.getString("fileCode").equals(fileCode)) {
                return upload(share.getString("path"));
            }
        }
        return null;
    }

    private Object uploadConfig(ApiServer.Call call) {
        Accounts.Account account = call.account();
        long now = System.currentTimeMillis() / 1000;
        JSONObject credentials = new JSONObject(true);
        credentials.put("tmpSecretId", "AKID" + accounts.randomHex(32));
        credentials.put("tmpSecretKey", accounts.randomHex(32));
        credentials.put("sessionToken", accounts.randomHex(48));
        JSONObject data = new JSONObject(true);
        data.put("credentials", credentials);
        data.put("startTime", now);
        data.put("expiredTime", now + 1800);
        data.put("bucket", ApiServer.BUCKET);
        data.put("region", ApiServer.REGION);
        data.put("uploadPath", "upload/" + account.id);
        data.put("baseUrl", url + "/cos/" + ApiServer.BUCKET);
        return data;
    }

    private Object createTask(ApiServer.Call call) {
        Accounts.Account account = call.account();
        JSONArray inputs = call.body.getJSONArray("inputs");
        JSONObject params = call.body.getJSONObject("params");
        String action = params == null ? null : params.getString("action");
        if (inputs == null || inputs.isEmpty() || action == null || action.isEmpty()) {
            throw new ApiServer.ApiError(100001, "missing inputs or action");
        }
        for (Object input : inputs) {
            if (upload(String.valueOf(input)) == null) {
                throw new ApiServer.ApiError(100006, "input not uploaded: " + input);
            }
        }
        if (params.containsKey("maskImage") && upload(params.getString("maskImage")) == null) {
            throw new ApiServer.ApiError(100006, "mask not uploaded");
        }
        long now = System.currentTimeMillis();
        JSONObject task = new JSONObject(true);
        task.put("id", nextTaskId++);
        task.put("accountId", account.id);
        task.put("action", action);
        task.put("status", "CREATING");
        task.put("inputs", inputs);
        task.put("params", params);
        task.put("outputs", new JSONArray());
        task.put("sync", call.body.getBooleanValue("sync"));
        task.put("created", now);
        task.put("updated", now);
        tasks.put(task.getLong("id"), task);
        return task;
    }

    /**
     * The task's result: the output is stored as an object (output/<account>/<task>/<name>) and
     * listed as the task's one output with its size and, for a picture, its width and height.
     */
    boolean completeTask(long taskId, String name, byte[] bytes) throws IOException {
        JSONObject task = tasks.get(taskId);
        if (task == null) {
            return false;
        }
        String key = "output/" + task.getLongValue("accountId") + "/" + taskId + "/" + name;
        putObject(key, bytes);
        long now = System.currentTimeMillis();
        JSONObject output = new JSONObject(true);
        output.put("path", "/" + key);
        output.put("size", bytes.length);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image != null) {
            output.put("width", image.getWidth());
            output.put("height", image.getHeight());
        }
        output.put("modified", now);
        output.put("expired", false);
        JSONArray outputs = new JSONArray();
        outputs.add(output);
        task.put("outputs", outputs);
        task.put("status", "SUCCESS");
        task.put("updated", now);
        return true;
    }

    private Object listTasks(ApiServer.Call call) {
        Accounts.Account account = call.account();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject task : tasks.values()) {
            if (task.getLongValue("accountId") == account.id) {
                list.add(0, task);
            }
        }
        Long pageIndex = call.number("pageIndex");
        return ApiServer.page(list, pageIndex == null ? 0 : pageIndex.intValue(), PAGE_SIZE);
    }

    private Object deleteTask(ApiServer.Call call) {
        Accounts.Account account = call.account();
        Long taskId = call.number("taskId");
        JSONObject task = taskId == null ? null : tasks.get(taskId);
        if (task == null || task.getLongValue("accountId") != account.id) {
            throw new ApiServer.ApiError(100006, "no such task");
        }
        tasks.remove(taskId);
        return null;
    }

    private JSONObject shareOf(Accounts.Account account, String md5) {
        for (JSONObject share : shares) {
            if (share.getLongValue("accountId") == account.id && share.getString("md5").equals(md5)) {
                return share;
            }
        }
        return null;
    }

    private Object findShare(ApiServer.Call call) {
        JSONObject share = shareOf(call.account(), lower(call.string("md5")));
        if (share == null) {
            throw new ApiServer.ApiError(100010, "not shared yet");
        }
        return share;
    }

    private Object createShare(ApiServer.Call call) {
        Accounts.Account account = call.account();
        String md5 = lower(call.string("md5"));
        String path = call.string("path");
        StoredObject object = upload(path);
        if (object == null) {
            throw new ApiServer.ApiError(100006, "file not uploaded");
        }
        if (!object.md5.equals(md5)) {
            throw new ApiServer.ApiError(100001, "md5 does not match the upload");
        }
        JSONObject share = shareOf(account, md5);
        if (share == null) {
            String fileCode = accounts.randomHex(10);
            share = new JSONObject(true);
            share.put("id", nextShareId++);
            share.put("accountId", account.id);
            share.put("md5", md5);
            share.put("path", path);
            share.put("fileSize", object.bytes.length);
            share.put("fileCode", fileCode);
            share.put("url", url + "/s/" + fileCode);
            share.put("created", System.currentTimeMillis());
            shares.add(share);
        }
        return share;
    }

    private Object materials(ApiServer.Call call) {
        // The stand-in has no materials to offer.
        JSONObject data = new JSONObject(true);
        data.put("type", call.body.getIntValue("type"));
        data.put("subTypes", new JSONArray());
        data.put("materials", new JSONArray());
        return data;
    }

    private Object materialHit(ApiServer.Call call) {
        JSONArray ids = call.body.getJSONArray("ids");
        if (ids != null) {
            for (Object id : ids) {
                Long materialId = ApiServer.longOf(id);
                if (materialId != null) {
                    materialHits.merge(materialId, 1, Integer::sum);
                }
            }
        }
        return null;
    }

    /** A plain placeholder picture in the template's proportions, or null for an unknown template. */
    byte[] templateThumbnail(String name) {
        for (JSONObject template : templates) {
            if (name.equals(template.getString("id") + ".png")) {
                int width = template.getIntValue("widthPx") / 4;
                int height = template.getIntValue("heightPx") / 4;
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(0x4A90E2));
                g.fillRect(0, 0, width, height);
                g.setColor(Color.WHITE);
                g.fillOval(width / 4, height / 5, width / 2, height / 2);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                try {
                    ImageIO.write(image, "png", png);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return png.toByteArray();
            }
        }
        return null;
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }

    static String md5(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
