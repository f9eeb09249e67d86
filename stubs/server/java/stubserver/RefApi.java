/*
 * Stand-in server (stubs/): the reference part of the API: sign-in check and personal locations,
 * prefs and the media licence, taxonomy, languages, breeding codes, protocols, portals, projects,
 * regions, geocoding, hotspots and the regional checklists.
 */
package stubserver;

import stubserver.StubServer.HttpError;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class RefApi {
    private static final double DEFAULT_KM = 25, MAX_KM = 50;

    private RefApi() {
    }

    static Res route(Req r) throws IOException {
        Store s = StubServer.store;
        if (r.is("GET", "ref", "personal", "world")) return Res.json(personalOf(s, r.userName()));
        if (r.is("GET", "ref", "personal", "locs")) return Res.json(locsById(s, r));
        if (r.is("GET", "ref", "location", "info", "*") || r.is("GET", "ref", "hotspot", "info", "*")) return Res.json(info(s, r));
        if (r.is("POST", "loc", "personal", "create")) return Res.json(create(s, r));
        if (r.is("GET", "ref", "location", "geo")) return Res.json(nearPoint(s, r));
        if (r.is("GET", "ref", "prefs")) return Res.json(r.user().get("prefs"));
        if (r.is("GET", "ref", "prefs", "media-license")) return Res.json(license(r));
        if (r.is("PUT", "ref", "prefs", "media-license")) {
            synchronized (s) {
                // The request body is not read: any PUT marks the signed-in user's latest licence
                // as signed, whatever it sends.
                Json.obj(r.user().get("mediaLicense")).put("hasSignedLatest", true);
            }
            return Res.json(license(r));
        }
        if (r.is("GET", "ref", "taxonomy", "versions")) return Res.json(versions(s));
        if (r.is("GET", "ref", "taxonomy", "ebird")) return Res.json(taxonomy(s, r));
        if (r.is("GET", "ref", "taxa-locales", "ebird")) return Res.json(Store.read(s.raw.resolve("language_codes.json")));
        if (r.is("GET", "ref", "sppgroup", "ebird")) return Res.json(Store.read(s.raw.resolve("sppgroup_2017_0.json")));
        if (r.is("GET", "breedingcodes")) return Res.json(Store.read(s.raw.resolve("breeding_codes.json")));
        if (r.is("GET", "ref", "protocols")) return Res.json(Store.read(s.raw.resolve("protocols.json")));
        if (r.is("GET", "portals")) return Res.json(Store.read(s.raw.resolve("portals.json")));
        if (r.is("GET", "ref", "projects")) return Res.json(projects(s, r));
        if (r.is("GET", "ref", "region", "find")) return Res.json(findRegion(s, r));
        if (r.is("GET", "ref", "region", "info", "*")) return Res.json(regionInfo(s, r.seg(3)));
        if (r.is("GET", "ref", "geocode", "*", "*")) return Res.json(geocode(s, r));
        if (r.is("GET", "ref", "hotspot", "find")) return Res.json(findHotspot(s, r));
        if (r.is("GET", "ref", "hotspot", "geo")) return Res.json(hotspots(s, r, true));
        if (r.is("GET", "ref", "hotspot", "*")) return Res.json(hotspots(s, r, false));
        if (r.is("GET", "ref", "checklist", "lookup", "*", "*")) return Res.json(checklistLookup(s, r));
        if (r.is("GET", "ref", "checklist", "detail", "*")) return Res.json(checklistDetail(s, r.seg(3)));
        return null;
    }

    static double coord(String v, double limit) {
        try {
            double d = Double.parseDouble(v);
            if (Math.abs(d) <= limit) return d;
        } catch (NumberFormatException | NullPointerException e) {
            // below
        }
        throw new HttpError(400, "invalid_parameter", "Bad coordinate: " + v);
    }

    static double radius(Req r) {
        return Math.min(MAX_KM, Math.max(0, r.qd("dist", DEFAULT_KM)));
    }

    private static List<Object> personalOf(Store s, String user) {
        List<Object> out = new ArrayList<>();
        synchronized (s) {
            for (Map<String, Object> l : s.personal.values()) if (user.equalsIgnoreCase((String) l.get("owner"))) out.add(Store.locJson(l));
        }
        return out;
    }

    private static List<Object> locsById(Store s, Req r) {
        r.user();
        List<Object> out = new ArrayList<>();
        if (r.q("locIds") == null) throw new HttpError(400, "invalid_parameter", "locIds is required");
        synchronized (s) {
            for (String id : r.q("locIds").split(",")) {
                Map<String, Object> l = s.location(id.trim());
                if (l != null) out.add(Store.locJson(l));
            }
        }
        return out;
    }

    private static Map<String, Object> info(Store s, Req r) {
        String id = r.seg(3);
        Map<String, Object> l;
        synchronized (s) {
            l = r.seg(1).equals("hotspot") ? s.hotspots.get(id) : s.location(id);
        }
        if (l == null) throw new HttpError(404, "not_found", "No location " + id);
        return Store.locJson(l);
    }

    private static Map<String, Object> create(Store s, Req r) {
        String name = r.q("name");
        if (name == null || name.isBlank()) throw new HttpError(400, "invalid_parameter", "name is required");
        double lat = coord(r.q("lat"), 90), lng = coord(r.q("lng"), 180);
        return Store.locJson(s.createPersonal(r.userName(), name.trim(), lat, lng, r.q("homeProjId")));
    }

    /** Locations around a point: project locations (of the given projects), hotspots and the user's own. */
    private static Map<String, Object> nearPoint(Store s, Req r) {
        String user = r.userName();
        double lat = coord(r.q("lat"), 90), lng = coord(r.q("lng"), 180), km = radius(r);
        List<String> projects = r.q("projectIds") == null ? List.of() : List.of(r.q("projectIds").split(","));
        List<Object> projectLocs = new ArrayList<>(), hotspotLocs = new ArrayList<>(), personalLocs = new ArrayList<>();
        synchronized (s) {
            List<Map<String, Object>> all = new ArrayList<>(s.hotspots.values());
            for (Map<String, Object> l : s.personal.values()) if (user.equalsIgnoreCase((String) l.get("owner"))) all.add(l);
            all.sort(Comparator.comparingDouble(l -> Store.km(lat, lng, Store.num(l.get("lat")), Store.num(l.get("lng")))));
            for (Map<String, Object> l : all) {
                boolean near = Store.km(lat, lng, Store.num(l.get("lat")), Store.num(l.get("lng"))) <= km;
                boolean inProject = false;
                for (Object p : Json.arr(l.get("projectIds"))) inProject |= projects.contains(String.valueOf(p));
                if (inProject) projectLocs.add(Store.locJson(l));
                else if (near && Boolean.TRUE.equals(l.get("isHotspot"))) hotspotLocs.add(Store.locJson(l));
                else if (near) personalLocs.add(Store.locJson(l));
            }
        }
        return Json.map("projectLocs", projectLocs, "hotspotLocs", hotspotLocs, "personalLocs", personalLocs);
    }

    private static Map<String, Object> license(Req r) {
        Map<String, Object> l = Json.obj(r.user().get("mediaLicense"));
        return Json.map("userId", r.userName(), "currentLicense", l.get("currentLicense"), "hasSignedLatest", l.get("hasSignedLatest"));
    }

    /**
     * The taxonomy versions on offer: the app's own list or, when the system property
     * stub.taxonomy.latest names a version (say 2026), that one too, as the only latest.
     */
    private static List<Object> versions(Store s) throws IOException {
        List<Object> listed = Json.arr(Store.read(s.raw.resolve("taxonomy_versions.json")));
        String newer = System.getProperty("stub.taxonomy.latest");
        if (newer == null) return listed;
        List<Object> out = new ArrayList<>();
        for (Object v : listed) {
            Map<String, Object> version = new LinkedHashMap<>(Json.obj(v));
            version.put("latest", false);
            out.add(version);
        }
        out.add(Json.map("authorityVer", Double.parseDouble(newer), "latest", true));
        return out;
    }

    /** The taxonomy of the requested version, with common names in the requested locale, optionally only some categories. */
    private static List<Object> taxonomy(Store s, Req r) throws IOException {
        String version = r.q("version");
        boolean known = false;
        for (Object v : versions(s)) {
            double ver = Store.num(Json.obj(v).get("authorityVer"));
            known |= version == null || version.equals(String.valueOf(ver)) || version.equals(String.valueOf((long) ver));
        }
        if (!known) throw new HttpError(400, "invalid_version", "Unknown taxonomy version " + version);
        List<String> cats = r.q("cat") == null ? null : List.of(r.q("cat").toLowerCase(Locale.ROOT).split(","));
        String locale = r.q("locale");
        List<Object> out = new ArrayList<>();
        for (Object o : s.taxonomy) {
            Map<String, Object> t = new LinkedHashMap<>(Json.obj(o));
            if (cats != null && !cats.contains(t.get("category"))) continue;
            t.put("comName", s.comName((String) t.get("speciesCode"), locale));
            out.add(t);
        }
        return out;
    }

    /** The projects, with whether this user has joined each and a picture on this server. */
    private static List<Object> projects(Store s, Req r) {
        String user = r.userName();
        List<Object> out = new ArrayList<>();
        for (Object o : s.projects) {
            Map<String, Object> p = new LinkedHashMap<>(Json.obj(o));
            boolean joined = false;
            for (Object m : Json.arr(p.remove("members"))) joined |= user.equalsIgnoreCase((String) m);
            p.put("userHasJoinedProject", joined);
            p.put("projectImage", StubServer.baseUrl() + "/img/project-" + p.get("id") + ".jpg");
            out.add(p);
        }
        return out;
    }

    /** Regions whose name or code starts with the query (a word of the name may match too). */
    private static List<Object> findRegion(Store s, Req r) {
        String q = r.q("q") == null ? "" : r.q("q").trim().toLowerCase(Locale.ROOT);
        int limit = r.qi("limit", 35);
        List<Object> out = new ArrayList<>();
        for (Object o : s.regions) {
            Map<String, Object> reg = Json.obj(o);
            String name = ((String) reg.get("name")).toLowerCase(Locale.ROOT);
            boolean match = q.isEmpty() || ((String) reg.get("code")).toLowerCase(Locale.ROOT).startsWith(q) || name.startsWith(q) || name.contains(" " + q);
            if (match && out.size() < limit) {
                Map<String, Object> loc = s.regionFields(reg);
                out.add(Json.map("code", reg.get("code"), "name", "true".equals(r.q("includeAncestry")) ? loc.get("hierarchicalName") : reg.get("name"), "location", loc));
            }
        }
        return out;
    }

    static Map<String, Object> regionInfo(Store s, String code) {
        if (code.equalsIgnoreCase("world")) {
            return Json.map("result", "World", "code", "world", "type", "world",
                    "bounds", Json.map("minX", -180.0, "maxX", 180.0, "minY", -90.0, "maxY", 90.0));
        }
        Map<String, Object> reg = s.region(code);
        if (reg == null) throw new HttpError(404, "not_found", "No region " + code);
        Map<String, Object> b = Json.obj(reg.get("bounds"));
        return Json.map("result", s.regionFields(reg).get("hierarchicalName"), "code", code, "type", reg.get("type"),
                "parent", reg.get("parent"), "bounds", b,
                "latitude", (Store.num(b.get("minY")) + Store.num(b.get("maxY"))) / 2, "longitude", (Store.num(b.get("minX")) + Store.num(b.get("maxX"))) / 2);
    }

    private static Map<String, Object> geocode(Store s, Req r) {
        Map<String, Object> g = s.geocode(coord(r.seg(2), 90), coord(r.seg(3), 180));
        if (g.isEmpty()) throw new HttpError(404, "not_found", "No region at " + r.seg(2) + "," + r.seg(3));
        return g;
    }

    private static List<Object> findHotspot(Store s, Req r) {
        String q = r.q("q") == null ? "" : r.q("q").toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> h : s.hotspots.values()) {
            if (((String) h.get("locName")).toLowerCase(Locale.ROOT).contains(q)) {
                out.add(Json.map("code", h.get("locId"), "name", Store.locJson(h).get("hierarchicalName")));
            }
        }
        return out;
    }

    /** Hotspots around a point (geo) or in a region, with the latest date and the species count; back keeps those with sightings in the last days. */
    private static List<Object> hotspots(Store s, Req r, boolean geo) {
        double lat = geo ? coord(r.q("lat"), 90) : 0, lng = geo ? coord(r.q("lng"), 180) : 0, km = radius(r);
        String region = geo ? null : r.seg(2);
        if (!geo && s.region(region) == null && !region.equalsIgnoreCase("world")) throw new HttpError(404, "not_found", "No region " + region);
        Integer back = r.q("back") == null ? null : Math.max(1, Math.min(30, r.qi("back", 30)));
        List<Store.Sighting> all = s.sightings();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> h : s.hotspots.values()) {
            double d = Store.km(lat, lng, Store.num(h.get("lat")), Store.num(h.get("lng")));
            if (geo ? d > km : !Store.inRegion(h, region)) continue;
            String latest = null;
            java.util.Set<String> species = new java.util.HashSet<>();
            for (Store.Sighting x : all) {
                if (!x.loc.get("locId").equals(h.get("locId"))) continue;
                if (latest == null) latest = Store.DT.format(x.when);
                String c = s.countable(x.code);
                if (c != null) species.add(c);
            }
            if (back != null && (latest == null || Store.parseDt(latest).isBefore(java.time.LocalDateTime.now().minusDays(back)))) continue;
            Map<String, Object> out = Json.map("locId", h.get("locId"), "locName", h.get("locName"), "countryCode", h.get("countryCode"),
                    "subnational1Code", h.get("subnational1Code"), "subnational2Code", h.get("subnational2Code"),
                    "lat", h.get("lat"), "lng", h.get("lng"), "latestObsDt", latest, "numSpeciesAllTime", species.size());
            out.put("distanceKm", d);
            found.add(out);
        }
        if (geo) found.sort(Comparator.comparingDouble(h -> (Double) h.get("distanceKm")));
        for (Map<String, Object> h : found) if (!geo) h.remove("distanceKm");
        return new ArrayList<>(found);
    }

    /** The regional checklist nearest to a point inside the known regions (the app's country centroids). */
    /** The regional checklist nearest the point, as one object (the app wraps it in a list). */
    private static Object checklistLookup(Store s, Req r) throws IOException {
        double lat = coord(r.seg(3), 90), lng = coord(r.seg(4), 180);
        if (s.geocode(lat, lng).isEmpty()) throw new HttpError(404, "not_found", "No checklist here");
        Map<String, Object> best = null;
        double bestKm = Double.MAX_VALUE;
        for (Object o : Json.arr(Store.read(s.raw.resolve("country_centroid_filters_2024.json")))) {
            Map<String, Object> c = Json.obj(o);
            double d = Store.km(lat, lng, Store.num(c.get("lat")), Store.num(c.get("lng")));
            if (d < bestKm) { bestKm = d; best = c; }
        }
        if (best == null) throw new HttpError(404, "not_found", "No checklist here");
        Map<String, Object> d = Json.obj(best.get("data"));
        return Json.map("checklistId", d.get("checklistId"), "checklistName", d.get("checklistName"), "lat", best.get("lat"), "lng", best.get("lng"));
    }

    /** The taxa of a regional checklist with their count limits. */
    static List<Object> checklistDetail(Store s, String id) throws IOException {
        for (Object o : Json.arr(Store.read(s.raw.resolve("country_centroid_filters_2024.json")))) {
            Map<String, Object> d = Json.obj(Json.obj(o).get("data"));
            if (id.equals(d.get("checklistId"))) return Json.arr(d.get("limits"));
        }
        throw new HttpError(404, "not_found", "No checklist " + id);
    }
}
