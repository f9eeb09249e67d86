/*
 * Stand-in server (stubs/): checklists. Takes new and edited checklists (checked, then kept in
 * memory, with a copy for each observer they are shared with), gives them back through the
 * checklist views and the My Checklists list and count, takes media uploads (initiate, then a
 * multipart POST to the returned URL, stored against the observation), and shows a checklist page.
 */
package stubserver;

import stubserver.StubServer.HttpError;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * route matches each request by method and path segments and gives null for any path it does not
 * serve. Submissions pass through parse, which throws 400 HttpErrors for a location that is
 * neither a hotspot nor the user's own, an unknown protocol or species, a bad date or count, or an
 * unknown buddy. They then go to submit, which refuses a new checklist equal to a stored one in
 * user, location, date, protocol and per-species counts. On edit, submit carries over the old
 * observation ids and media counts of species still listed, the group id, and the track unless a
 * new one comes or deleteTrack is true. Each asset takes one successful upload, which must match
 * every policy field and any MD5 given at initiation.
 */
final class ChecklistApi {
    private static final int PAGE_SIZE = 100;

    private ChecklistApi() {
    }

    static Res route(Req r) {
        Store s = StubServer.store;
        if (r.is("POST", "submissions")) return Res.json(submit(s, r, null));
        if (r.seg.size() == 3 && r.seg(0).equals("submission") && r.seg(1).equals("editV2")
                && (r.method.equals("POST") || r.method.equals("PATCH") || r.method.equals("PUT"))) {
            return Res.json(submit(s, r, r.seg(2)));
        }
        if (r.is("GET", "product", "checklist", "view", "*")) {
            r.user();
            return Res.json(view(find(s, r.seg(3))));
        }
        if (r.is("GET", "product", "checklists", "view")) return Res.json(views(s, r));
        if (r.is("GET", "product", "region", "*", "mychecklists")) return Res.json(myChecklists(s, r, r.seg(2)));
        if (r.is("GET", "product", "region", "*", "mychecklists", "count")) {
            return Res.json(Json.map("value", mine(s, r, r.seg(2)).size()));
        }
        if (r.is("POST", "product", "media-upload", "initiate-mobile-upload")) return Res.json(initiate(s, r));
        return null;
    }

    static Map<String, Object> find(Store s, String subId) {
        synchronized (s) {
            Map<String, Object> c = s.checklists.get(subId);
            if (c == null) throw new HttpError(404, "not_found", "No checklist " + subId);
            return c;
        }
    }

    /** A checklist as the view gives it (without the owner's username). */
    static Map<String, Object> view(Map<String, Object> c) {
        synchronized (StubServer.store) {
            Map<String, Object> out = Json.obj(Json.parse(Json.write(c)));
            out.remove("userName");
            return out;
        }
    }

    private static List<Object> views(Store s, Req r) {
        r.user();
        if (r.q("subIds") == null) throw new HttpError(400, "invalid_parameter", "subIds is required");
        List<Object> out = new ArrayList<>();
        for (String id : r.q("subIds").split(",")) {
            Map<String, Object> c;
            synchronized (s) {
                c = s.checklists.get(id.trim());
            }
            if (c != null) out.add(view(c));
        }
        return out;
    }

    // ---- submit and edit

    private static HttpError bad(String code, String title) {
        return new HttpError(400, code, title);
    }

    /** Checks a submitted checklist and turns it into the stored (view) shape. */
    private static Map<String, Object> parse(Store s, Req r, Map<String, Object> b) {
        String user = r.userName();
        String locId = (String) b.get("locId");
        Map<String, Object> loc;
        synchronized (s) {
            loc = locId == null ? null : s.location(locId);
        }
        if (loc == null || (!Boolean.TRUE.equals(loc.get("isHotspot")) && !user.equalsIgnoreCase((String) loc.get("owner")))) {
            throw bad("location_not_found", "Location " + locId + " not found");
        }
        String protocol = (String) b.get("protocolId");
        boolean knownProtocol = false;
        try {
            for (Object p : Json.arr(Store.read(s.raw.resolve("protocols.json")))) knownProtocol |= Json.obj(p).get("protocolId").equals(protocol);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        if (!knownProtocol) throw bad("invalid_protocol", "Unknown protocol " + protocol);
        LocalDateTime when = Store.parseDt((String) b.get("obsDt"));
        if (when == null) throw bad("invalid_date", "Bad obsDt " + b.get("obsDt"));
        if (when.isAfter(LocalDateTime.now().plusDays(1))) throw bad("future_date", "The date " + b.get("obsDt") + " is in the future");
        List<Object> obs = new ArrayList<>();
        for (Object o : Json.arr(b.get("obs"))) {
            Map<String, Object> in = Json.obj(o);
            String code = (String) in.get("speciesCode");
            String count = String.valueOf(in.get("count"));
            if (!s.taxa.containsKey(code)) throw bad("invalid_species", "Unknown species code " + code);
            if (!count.equals("X") && !count.matches("[1-9]\\d{0,5}")) throw bad("invalid_count", "Bad count " + count + " for " + code);
            obs.add(Json.map("speciesCode", code, "howManyStr", count, "comments", in.get("comments") == null ? "" : in.get("comments"),
                    "obsAux", in.get("obsAux") == null ? new ArrayList<>() : in.get("obsAux")));
        }
        if (obs.isEmpty()) throw bad("no_observations", "A checklist needs at least one observation");
        List<String> unknown = new ArrayList<>();
        Map<String, Object> csr = b.get("csr") == null ? Map.of() : Json.obj(b.get("csr"));
        for (Object buddy : Json.arr(csr.get("buddies"))) if (s.account(String.valueOf(buddy).trim()) == null) unknown.add(String.valueOf(buddy).trim());
        if (!unknown.isEmpty()) {
            List<Object> errors = new ArrayList<>();
            for (String u : unknown) {
                errors.add(Json.map("status", "400", "code", "loginname_not_found", "title", "Sharing failed. The username " + u + " does not exist."));
            }
            throw new HttpError(400, Json.map("errors", errors));
        }
        Map<String, Object> c = Json.map("userName", r.user().get("username"), "userDisplayName", r.user().get("userDisplayName"),
                "projId", b.get("projId") == null ? "EBIRD" : b.get("projId"), "locId", locId, "protocolId", protocol,
                "obsDt", Store.DT.format(when), "lastEditedDt", Store.DT.format(LocalDateTime.now()),
                "allObsReported", Boolean.TRUE.equals(b.get("allObsReported")),
                "numObservers", b.get("numObservers") == null ? 1L : b.get("numObservers"),
                "comments", b.get("comments") == null ? "" : b.get("comments"),
                "projectIds", b.get("projectIds") == null ? new ArrayList<>() : b.get("projectIds"),
                "subAux", b.get("subAux") == null ? new ArrayList<>() : b.get("subAux"),
                "subAuxAi", b.get("subAuxAi") == null ? new ArrayList<>() : b.get("subAuxAi"));
        for (String k : new String[] {"effortDistanceKm", "effortDistanceEnteredUnit", "durationHrs", "effortAreaHa", "effortAreaEnteredUnit"}) {
            if (b.get(k) != null) c.put(k, b.get(k));
        }
        Map<String, Object> track = b.get("track") == null ? null : Json.obj(b.get("track"));
        if (track != null && track.get("data") != null && Json.obj(track.get("data")).get("geometry") != null) {
            c.put("track", Json.map("type", "Feature", "properties", Json.map("distanceM", track.get("distanceM")),
                    "geometry", Json.obj(track.get("data")).get("geometry")));
        }
        c.put("obs", obs);
        c.put("buddies", csr.get("buddies"));
        return c;
    }

    private static Map<String, Integer> counts(Map<String, Object> c) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Object o : Json.arr(c.get("obs"))) {
            String h = (String) Json.obj(o).get("howManyStr");
            out.put((String) Json.obj(o).get("speciesCode"), h.equals("X") ? -1 : Integer.parseInt(h));
        }
        return out;
    }

    private static Map<String, Object> submit(Store s, Req r, String editId) {
        Map<String, Object> c = parse(s, r, r.jsonBody());
        List<Object> buddies = Json.arr(c.remove("buddies"));
        synchronized (s) {
            if (editId == null) {
                for (Map<String, Object> old : s.checklists.values()) {
                    if (old.get("userName").equals(c.get("userName")) && old.get("locId").equals(c.get("locId"))
                            && old.get("obsDt").equals(c.get("obsDt")) && old.get("protocolId").equals(c.get("protocolId"))
                            && counts(old).equals(counts(c))) {
                        throw new HttpError(400, List.of(Json.map("errorMsg", old.get("subId"), "code", "duplicate_submission_detected",
                                "title", "This checklist was already submitted as " + old.get("subId"))));
                    }
                }
                c.put("subId", s.newSubId());
                if (!buddies.isEmpty()) c.put("groupId", s.newGroupId());
                s.saveChecklist(c);
                for (Object buddy : buddies) {
                    Map<String, Object> account = s.account(String.valueOf(buddy).trim());
                    if (account.get("username").equals(c.get("userName"))) continue;
                    Map<String, Object> copy = Json.obj(Json.parse(Json.write(c)));
                    copy.put("subId", s.newSubId());
                    copy.put("userName", account.get("username"));
                    copy.put("userDisplayName", account.get("userDisplayName"));
                    for (Object o : Json.arr(copy.get("obs"))) Json.obj(o).remove("obsId");
                    s.saveChecklist(copy);
                }
            } else {
                Map<String, Object> old = find(s, editId);
                if (!old.get("userName").equals(c.get("userName"))) throw new HttpError(403, "forbidden", "Checklist " + editId + " belongs to another user");
                Map<String, Map<String, Object>> oldObs = new LinkedHashMap<>();
                for (Object o : Json.arr(old.get("obs"))) oldObs.put((String) Json.obj(o).get("speciesCode"), Json.obj(o));
                for (Object o : Json.arr(c.get("obs"))) {
                    Map<String, Object> before = oldObs.get(Json.obj(o).get("speciesCode"));
                    if (before != null) {
                        Json.obj(o).put("obsId", before.get("obsId"));
                        Json.obj(o).put("mediaCounts", before.get("mediaCounts"));
                    }
                }
                if (!c.containsKey("track") && old.containsKey("track") && !Boolean.TRUE.equals(r.jsonBody().get("deleteTrack"))) {
                    c.put("track", old.get("track"));
                }
                if (old.get("groupId") != null) c.put("groupId", old.get("groupId"));
                c.put("subId", editId);
                s.saveChecklist(c);
            }
        }
        return Json.map("subId", c.get("subId"));
    }

    // ---- My Checklists

    /** The user's checklists in a region, filtered by year, month, day and project. */
    private static List<Map<String, Object>> mine(Store s, Req r, String region) {
        String user = r.userName();
        String project = r.q("projectId");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : s.checklistsAt(loc -> Store.inRegion(loc, region))) {
            if (!user.equals(c.get("userName"))) continue;
            LocalDateTime when = Store.parseDt((String) c.get("obsDt"));
            if (r.q("year") != null && when.getYear() != r.qi("year", 0)) continue;
            if (r.q("m") != null && when.getMonthValue() != r.qi("m", 0)) continue;
            if (r.q("d") != null && when.getDayOfMonth() != r.qi("d", 0)) continue;
            if (project != null && Json.arr(c.get("projectIds")).stream().noneMatch(p -> String.valueOf(p).equals(project))) continue;
            out.add(c);
        }
        return out;
    }

    private static List<Object> myChecklists(Store s, Req r, String region) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> c : mine(s, r, region)) {
            Map<String, Object> loc = s.location((String) c.get("locId"));
            rows.add(Json.map("subId", c.get("subId"), "obsDt", c.get("obsDt"), "lastEditedDt", c.get("lastEditedDt"),
                    "locId", c.get("locId"), "locName", loc.get("locName"), "countyName", loc.get("subnational2Name"),
                    "stateName", loc.get("subnational1Name"), "countryCode", loc.get("countryCode"), "countryName", loc.get("countryName"),
                    "groupId", c.get("groupId"), "projId", c.get("projId"), "numSpecies", c.get("numSpecies"),
                    "projectIds", c.get("projectIds"), "protocolId", c.get("protocolId"), "userDisplayName", c.get("userDisplayName")));
        }
        String sortBy = r.q("sortBy") == null ? "date" : r.q("sortBy");
        String key = Map.of("date", "obsDt", "name", "locName", "county", "countyName", "state", "stateName", "country", "countryName")
                .getOrDefault(sortBy, "obsDt");
        Comparator<Map<String, Object>> order = Comparator.comparing(m -> String.valueOf(m.get(key)).toLowerCase(Locale.ROOT));
        order = order.thenComparing(m -> (String) m.get("obsDt"));
        boolean desc = r.q("sortsDesc") == null ? sortBy.equals("date") : r.q("sortsDesc").equals("true");
        rows.sort(desc ? order.reversed() : order);
        int page = Math.max(1, r.qi("page", 1));
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++) out.add(rows.get(i));
        return out;
    }

    // ---- media

    /** Authorizes one media file for an observation of the user's checklist; the upload then goes to the returned URL. */
    private static Map<String, Object> initiate(Store s, Req r) {
        Map<String, Object> b = r.jsonBody();
        Map<String, Object> c = find(s, String.valueOf(b.get("subId")));
        if (!r.userName().equals(c.get("userName"))) throw new HttpError(403, "forbidden", "Checklist " + b.get("subId") + " belongs to another user");
        boolean hasObs = false;
        for (Object o : Json.arr(c.get("obs"))) hasObs |= Objects.equals(Json.obj(o).get("obsId"), b.get("obsId"));
        if (!hasObs) throw bad("invalid_observation", "No observation " + b.get("obsId") + " on " + b.get("subId"));
        if (b.get("fileName") == null || b.get("contentType") == null) throw bad("invalid_parameter", "fileName and contentType are required");
        long assetId = s.newAssetId();
        Map<String, Object> policy = Json.map("key", "uploads/" + assetId + "/" + b.get("fileName"), "x-amz-meta-asset-id", String.valueOf(assetId),
                "x-amz-meta-media-filename", b.get("fileName"), "Content-Type", b.get("contentType"), "success_action_status", "204");
        synchronized (s) {
            s.assets.put(assetId, Json.map("assetId", assetId, "subId", b.get("subId"), "obsId", b.get("obsId"), "mediaType",
                    b.get("mediaType") == null ? "A" : b.get("mediaType"), "md5sum", b.get("md5sum"), "policy", policy, "status", "authorized",
                    "recorder", b.get("recorder"), "comments", b.get("comments")));
        }
        return Json.map("assetId", assetId, "uploadUrl", StubServer.baseUrl() + "/media-upload/" + assetId, "policy", policy);
    }

    /** The multipart upload of an authorized file: checks the policy fields and the MD5, then counts the media on the observation. */
    static Res upload(Req r) {
        Store s = StubServer.store;
        Map<String, Object> asset;
        synchronized (s) {
            asset = r.seg(1).matches("\\d+") ? s.assets.get(Long.valueOf(r.seg(1))) : null;
        }
        if (asset == null || !"authorized".equals(asset.get("status"))) throw new HttpError(403, "AccessDenied", "No authorized upload " + r.seg(1));
        String ct = r.contentType == null ? "" : r.contentType;
        int at = ct.indexOf("boundary=");
        if (!ct.startsWith("multipart/form-data") || at < 0) throw bad("InvalidArgument", "Expected multipart/form-data");
        String boundary = "--" + ct.substring(at + 9).replace("\"", "").trim();
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] file = null;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            if (headers.contains("filename=")) file = content.getBytes(StandardCharsets.ISO_8859_1);
            else fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, Object> p : Json.obj(asset.get("policy")).entrySet()) {
            if (!String.valueOf(p.getValue()).equals(fields.get(p.getKey()))) throw new HttpError(403, "AccessDenied", "Policy field " + p.getKey() + " does not match");
        }
        if (file == null || file.length == 0) throw bad("InvalidArgument", "No file part");
        String md5 = md5(file);
        if (asset.get("md5sum") != null && !String.valueOf(asset.get("md5sum")).isEmpty() && !md5.equalsIgnoreCase(String.valueOf(asset.get("md5sum")))) {
            throw bad("BadDigest", "MD5 " + md5 + " does not match " + asset.get("md5sum"));
        }
        synchronized (s) {
            asset.put("status", "uploaded");
            asset.put("size", (long) file.length);
            asset.put("md5", md5);
            Map<String, Object> c = s.checklists.get(String.valueOf(asset.get("subId")));
            for (Object o : Json.arr(c == null ? null : c.get("obs"))) {
                Map<String, Object> ob = Json.obj(o);
                if (!Objects.equals(ob.get("obsId"), asset.get("obsId"))) continue;
                Map<String, Object> mc = Json.obj(ob.get("mediaCounts"));
                mc.put((String) asset.get("mediaType"), ((Number) mc.getOrDefault(asset.get("mediaType"), 0L)).longValue() + 1);
            }
        }
        return new Res(204, null, new byte[0]);
    }

    private static String md5(byte[] b) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) hex.append(String.format("%02x", x));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- web page

    /** The checklist web page: location, date, effort and the species with counts. */
    static Res page(String subId) {
        Store s = StubServer.store;
        Map<String, Object> c = view(find(s, subId));
        Map<String, Object> loc = s.location((String) c.get("locId"));
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Checklist ")
                .append(esc(subId)).append("</title></head><body><h1>").append(esc((String) loc.get("locName"))).append("</h1><p>")
                .append(esc((String) c.get("obsDt"))).append(" &middot; ").append(esc(String.valueOf(c.get("userDisplayName"))))
                .append(" &middot; ").append(c.get("numSpecies")).append(" species</p><ul>");
        for (Object o : Json.arr(c.get("obs"))) {
            Map<String, Object> ob = Json.obj(o);
            h.append("<li>").append(esc((String) ob.get("howManyStr"))).append(' ')
                    .append(esc(s.comName((String) ob.get("speciesCode"), null))).append("</li>");
        }
        return Res.text(200, "text/html; charset=utf-8", h.append("</ul></body></html>").toString());
    }

    private static String esc(String t) {
        return t == null ? "" : t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
