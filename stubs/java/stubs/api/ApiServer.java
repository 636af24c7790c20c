// A stand-in for the platform's API server: serves on loopback, from a data folder of its own (see
// stubs/api-data), the endpoints the app calls: sign-in and user, publication lists and single
// publications, links, a publication folder's resource metadata and files, images and data providers.
// Start: java stubs.api.ApiServer <port> <data folder>; point the setting psc_api_url at it.
package stubs.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.LoopbackServer;

public final class ApiServer extends LoopbackServer {
    private static final String SESSION = "_dratazo_session";
    private static final Pattern PUBLICATION = Pattern.compile("/api/publications/([^/]+)\\.json");
    private static final Pattern GET_ALL = Pattern.compile("/assets/get_all/([^/]+?)(?:/(-?\\d+))?\\.json");
    private static final Pattern FOLDER_RESOURCE = Pattern.compile("/resource/([^/]+?)(?:\\.js|/(.+))");
    private static final Pattern RESOURCE = Pattern.compile("/resource/(.+?)(?:-\\d+x_.*)?");
    private static final Pattern DATA_PROVIDER = Pattern.compile("/assets/dataproviders/get/([^/]+)\\.json");

    private final ObjectMapper json = new ObjectMapper();
    /** Session cookie value to user id. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private File dataDir;
    private List<Map<String, Object>> users;
    private List<Map<String, Object>> publications;
    private long publicationsRead;
    private Map<String, Object> links;

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = new ApiServer();
        apiServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                new File(args.length > 1 ? args[1] : "stubs/api-data"));
        System.out.println("API stand-in on http://127.0.0.1:" + apiServer.getPort());
    }

    /** Port 0 takes a free port; getPort() tells which. */
    @SuppressWarnings("unchecked")
    public void start(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        users = json.readValue(new File(dataDir, "users.json"), List.class);
        reloadPublications();
        links = json.readValue(new File(dataDir, "links.json"), Map.class);
        listen(port, "/", this::handle);
    }

    @Override
    public void stop() {
        super.stop();
        sessions.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            reloadPublications();
            route(exchange, exchange.getRequestURI().getPath());
        } catch (Exception e) {
            send(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** publications.json is read again once it changed: a publication added to the data shows on the next request. */
    @SuppressWarnings("unchecked")
    private synchronized void reloadPublications() throws IOException {
        File file = new File(dataDir, "publications.json");
        if (file.lastModified() != publicationsRead) {
            publications = json.readValue(file, List.class);
            publicationsRead = file.lastModified();
        }
    }

    private void route(HttpExchange ex, String path) throws IOException {
        Matcher m;
        if (path.equals("/users/sign_in.json") && ex.getRequestMethod().equals("POST")) {
            signIn(ex);
        } else if (path.equals("/users/get.json")) {
            Map<String, Object> user = sessionUser(ex);
            send(ex, user == null ? 401 : 200, user == null ? error("Unauthorized") : userJson(user));
        } else if (path.equals("/api/publications/get_by_user.json")) {
            publicationsOf(ex);
        } else if ((m = PUBLICATION.matcher(path)).matches()) {
            publication(ex, m.group(1));
        } else if (path.equals("/api/links/get")) {
            String query = ex.getRequestURI().getRawQuery();
            String url = query != null && query.startsWith("url=")
                    ? URLDecoder.decode(query.substring(4), "UTF-8") : null;
            Object link = url == null ? null : links.get(url);
            send(ex, link == null ? 404 : 200, link == null ? error("Unknown link") : link);
        } else if ((m = GET_ALL.matcher(path)).matches()) {
            metadata(ex, m.group(1));
        } else if ((m = FOLDER_RESOURCE.matcher(path)).matches() && findFolder(m.group(1)) != null) {
            File dir = folderDir(findFolder(m.group(1)));
            sendFile(ex, m.group(2) == null ? new File(dir.getParentFile(), "main.js") : new File(dir, m.group(2)));
        } else if ((m = RESOURCE.matcher(path)).matches()) {
            sendFile(ex, new File(new File(dataDir, "resources"), m.group(1) + ".png"));
        } else if ((m = DATA_PROVIDER.matcher(path)).matches()) {
            dataProvider(ex, m.group(1));
        } else {
            send(ex, 404, error("Not found"));
        }
    }

    @SuppressWarnings("unchecked")
    private void signIn(HttpExchange ex) throws IOException {
        Map<String, Object> body = json.readValue(ex.getRequestBody(), Map.class);
        Map<String, Object> credentials = body.get("user") instanceof Map ? (Map<String, Object>) body.get("user") : body;
        for (Map<String, Object> user : users) {
            if (user.get("email").equals(credentials.get("email")) && user.get("password").equals(credentials.get("password"))) {
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, (String) user.get("id"));
                ex.getResponseHeaders().add("Set-Cookie", SESSION + "=" + session + "; path=/; HttpOnly");
                send(ex, 200, userJson(user));
                return;
            }
        }
        send(ex, 401, error("Invalid email or password."));
    }

    private void publicationsOf(HttpExchange ex) throws IOException {
        Map<String, Object> user = sessionUser(ex);
        if (user == null) {
            send(ex, 401, error("Unauthorized"));
            return;
        }
        List<Object> own = new ArrayList<>();
        List<Object> shared = new ArrayList<>();
        for (Map<String, Object> publication : publications) {
            if (user.get("id").equals(publication.get("userId"))) {
                own.add(publicationJson(publication, false));
            } else if (listOf(publication, "sharedWith").contains(user.get("id"))) {
                shared.add(publicationJson(publication, true));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("publications", own);
        result.put("shared_publications", shared);
        send(ex, 200, result);
    }

    /**
     * Visible to its owner, the users it is shared with, a request naming one of its links, or a
     * request naming one of its channels. Otherwise 401 without a session, 403 with one.
     */
    @SuppressWarnings("unchecked")
    private void publication(HttpExchange ex, String id) throws IOException {
        Map<String, Object> publication = findPublication(id);
        if (publication == null) {
            send(ex, 404, error("Not found"));
            return;
        }
        byte[] raw = readAll(ex);
        Map<String, Object> body = raw.length > 0 ? json.readValue(raw, Map.class) : Collections.<String, Object>emptyMap();
        Map<String, Object> user = sessionUser(ex);
        boolean owner = user != null && user.get("id").equals(publication.get("userId"));
        boolean shared = user != null && listOf(publication, "sharedWith").contains(user.get("id"));
        boolean byLink = body.get("links") instanceof List
                && !Collections.disjoint((List<Object>) body.get("links"), listOf(publication, "links"));
        boolean byChannel = body.get("channel_id") != null && listOf(publication, "channels").contains(body.get("channel_id"));
        if (owner || shared || byLink || byChannel) {
            send(ex, 200, publicationJson(publication, shared));
        } else {
            send(ex, user == null ? 401 : 403, error(user == null ? "Unauthorized" : "Forbidden"));
        }
    }

    /**
     * Every version of a folder is answered with its current files, as a one-element array: the project (its
     * publication.json) with "_id", "folders" [{_id, data}] and "resources", the ids the app fetches from
     * /resource/<id>: "<folderId>.js" (the script the folders share, folders/main.js) and "<folderId>/<file>". X-PS-Token must be its publication's token.
     */
    @SuppressWarnings("unchecked")
    private void metadata(HttpExchange ex, String folderId) throws IOException {
        Map<String, Object> folder = findFolder(folderId);
        if (folder == null) {
            send(ex, 404, error("Not found"));
            return;
        }
        String token = ex.getRequestHeaders().getFirst("X-PS-Token");
        if (token == null || !token.equals(publicationOf(folderId).get("token"))) {
            send(ex, token == null ? 401 : 403, error("Invalid token"));
            return;
        }
        File dir = folderDir(folder);
        File projectFile = new File(dir, "publication.json");
        Map<String, Object> project = projectFile.isFile()
                ? json.readValue(projectFile, LinkedHashMap.class) : new LinkedHashMap<String, Object>();
        List<Object> resources = new ArrayList<>();
        resources.add(folderId + ".js");
        for (String name : listFiles(dir, "")) {
            resources.add(folderId + "/" + name);
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("_id", folderId);
        entry.put("data", project.get("data"));
        project.put("_id", folderId);
        project.put("updated_at", folder.get("updated_at"));
        project.put("folders", Collections.singletonList(entry));
        project.put("resources", resources);
        send(ex, 200, Collections.singletonList(project));
    }

    /** 304 when the query's u (seconds) is already the provider's updated_at. */
    @SuppressWarnings("unchecked")
    private void dataProvider(HttpExchange ex, String id) throws IOException {
        File file = new File(new File(dataDir, "dataproviders"), id + ".json");
        String token = ex.getRequestHeaders().getFirst("X-PS-Token");
        if (!file.isFile()) {
            send(ex, 404, error("Not found"));
            return;
        }
        if (token != null && publications.stream().noneMatch(p -> token.equals(p.get("token")))) {
            send(ex, 403, error("Invalid token"));
            return;
        }
        Map<String, Object> provider = json.readValue(file, Map.class);
        long updated = Instant.parse((String) provider.get("updated_at")).getEpochSecond();
        String query = ex.getRequestURI().getQuery();
        Matcher u = Pattern.compile("(?:^|&)u=(\\d+)").matcher(query == null ? "" : query);
        if (u.find() && Long.parseLong(u.group(1)) == updated) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        send(ex, 200, provider);
    }

    private Map<String, Object> sessionUser(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                String userId = pair.length == 2 && pair[0].equals(SESSION) ? sessions.get(pair[1]) : null;
                if (userId != null) {
                    for (Map<String, Object> user : users) {
                        if (userId.equals(user.get("id"))) {
                            return user;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, Object> userJson(Map<String, Object> user) {
        Map<String, Object> result = new LinkedHashMap<>(user);
        result.remove("password");
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> publicationJson(Map<String, Object> publication, boolean shared) {
        Map<String, Object> result = new LinkedHashMap<>(publication);
        result.remove("sharedWith");
        result.remove("channels");
        List<Object> folders = new ArrayList<>();
        for (Object folder : listOf(publication, "folders")) {
            Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) folder);
            copy.remove("files");
            folders.add(copy);
        }
        result.put("folders", folders);
        result.put("shared", shared);
        return result;
    }

    private Map<String, Object> findPublication(String id) {
        for (Map<String, Object> publication : publications) {
            if (id.equals(publication.get("id"))) {
                return publication;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> publicationOf(String folderId) {
        for (Map<String, Object> publication : publications) {
            for (Object folder : listOf(publication, "folders")) {
                if (folderId.equals(((Map<String, Object>) folder).get("id"))) {
                    return publication;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> findFolder(String folderId) {
        Map<String, Object> publication = publicationOf(folderId);
        if (publication != null) {
            for (Object folder : listOf(publication, "folders")) {
                if (folderId.equals(((Map<String, Object>) folder).get("id"))) {
                    return (Map<String, Object>) folder;
                }
            }
        }
        return null;
    }

    /** A folder's files are in folders/<its "files" entry> of the data folder. */
    private File folderDir(Map<String, Object> folder) {
        return new File(new File(dataDir, "folders"), (String) folder.get("files"));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> listOf(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof List ? (List<Object>) value : Collections.emptyList();
    }

    private static List<String> listFiles(File dir, String prefix) {
        List<String> names = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    names.addAll(listFiles(file, prefix + file.getName() + "/"));
                } else {
                    names.add(prefix + file.getName());
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    private static Map<String, Object> error(String message) {
        return Collections.singletonMap("error", message);
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    private void send(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.writeValueAsBytes(body));
    }

    /** Only files inside the data folder are served. */
    private void sendFile(HttpExchange ex, File file) throws IOException {
        if (file == null || !file.isFile()
                || !file.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
            send(ex, 404, error("Not found"));
            return;
        }
        String name = file.getName();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
                : name.endsWith(".js") ? "application/javascript" : name.endsWith(".json") ? "application/json"
                : "application/octet-stream");
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}
