/*
 * Stand-in server (stubs/): the server's state. Loads its data files (stubs/server/data) and the
 * app's own raw reference files (src/main/res/raw), and keeps in memory what the app sends:
 * checklists, personal locations, prefs, the media-licence choice and media uploads.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Store {
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US);

    final Path raw;
    final Path data;
    final List<Object> taxonomy;
    final Map<String, Map<String, Object>> taxa = new LinkedHashMap<>();
    final Map<String, Object> namesEs;
    final List<Object> regions;
    final Map<String, Map<String, Object>> hotspots = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
    /** Personal locations by locId; each carries "owner" (a username). */
    final Map<String, Map<String, Object>> personal = new LinkedHashMap<>();
    final List<Object> projects;
    final List<Object> packs;
    /** Checklists by subId, in the shape of the checklist view, plus "userName". */
    final Map<String, Map<String, Object>> checklists = new LinkedHashMap<>();
    /** Media uploads by assetId. */
    final Map<Long, Map<String, Object>> assets = new HashMap<>();
    private long nextSub = 3000001, nextLoc = 900101, nextAsset = 600000001, nextObs = 1, nextGroup = 5001;

    Store(Path root) throws IOException {
        raw = root.resolve("src/main/res/raw");
        data = root.resolve("stubs/server/data");
        taxonomy = Json.arr(read(raw.resolve("taxonomy_2025_0.json")));
        for (Object t : taxonomy) taxa.put((String) Json.obj(t).get("speciesCode"), Json.obj(t));
        namesEs = Json.obj(read(data.resolve("common_names_es.json")));
        regions = Json.arr(read(data.resolve("regions.json")));
        projects = Json.arr(read(data.resolve("projects.json")));
        packs = Json.arr(read(data.resolve("packs.json")));
        for (Object o : Json.arr(read(data.resolve("hotspots.json")))) {
            Map<String, Object> h = Json.obj(o);
            h.put("isHotspot", true);
            h.putAll(geocode(num(h.get("lat")), num(h.get("lng"))));
            hotspots.put((String) h.get("locId"), h);
        }
        for (Object o : Json.arr(read(data.resolve("accounts.json")))) {
            Map<String, Object> a = Json.obj(o);
            accounts.put(((String) a.get("username")).toLowerCase(Locale.ROOT), a);
            for (Object l : Json.arr(a.get("personalLocations"))) addPersonal(Json.obj(l), (String) a.get("username"));
        }
        LocalDate today = LocalDate.now();
        for (Object o : Json.arr(read(data.resolve("checklists.json")))) {
            Map<String, Object> c = Json.obj(o);
            if (c.containsKey("daysAgo")) {
                LocalDateTime when = today.minusDays(((Number) c.remove("daysAgo")).longValue())
                        .atTime(LocalTime.parse((String) c.remove("time")));
                c.put("obsDt", DT.format(when));
            }
            List<Object> obs = new ArrayList<>();
            for (Map.Entry<String, Object> e : Json.obj(c.get("obs")).entrySet()) {
                obs.add(Json.map("speciesCode", e.getKey(), "howManyStr", String.valueOf(e.getValue())));
            }
            Map<String, Object> user = accounts.get(((String) c.get("userName")).toLowerCase(Locale.ROOT));
            c.put("userDisplayName", user.get("userDisplayName"));
            c.put("obs", obs);
            c.put("lastEditedDt", c.get("obsDt"));
            saveChecklist(c);
        }
    }

    static Object read(Path p) throws IOException {
        return Json.parse(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
    }

    static double num(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o));
    }

    static LocalDateTime parseDt(String s) {
        if (s == null) return null;
        try {
            return s.length() <= 10 ? LocalDate.parse(s, DAY).atStartOfDay() : LocalDateTime.parse(s, DT);
        } catch (RuntimeException e) {
            return null;
        }
    }

    Map<String, Object> account(String username) {
        return username == null ? null : accounts.get(username.toLowerCase(Locale.ROOT));
    }

    // ---- places

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double r1 = Math.toRadians(lat1), r2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((r2 - r1) / 2), 2)
                + Math.cos(r1) * Math.cos(r2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(a));
    }

    Map<String, Object> region(String code) {
        for (Object o : regions) if (Json.obj(o).get("code").equals(code)) return Json.obj(o);
        return null;
    }

    static boolean contains(Map<String, Object> region, double lat, double lng) {
        Map<String, Object> b = Json.obj(region.get("bounds"));
        return lng >= num(b.get("minX")) && lng <= num(b.get("maxX")) && lat >= num(b.get("minY")) && lat <= num(b.get("maxY"));
    }

    /** The region fields of a point: the smallest regions whose bounds hold it. Empty outside all. */
    Map<String, Object> geocode(double lat, double lng) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String type : new String[] {"country", "subnational1", "subnational2"}) {
            for (Object o : regions) {
                Map<String, Object> r = Json.obj(o);
                if (!type.equals(r.get("type")) || !contains(r, lat, lng)) continue;
                if (!type.equals("country") && !r.get("parent").equals(out.get(type.equals("subnational1") ? "countryCode" : "subnational1Code"))) continue;
                String prefix = type.equals("country") ? "country" : type;
                out.put(prefix + "Code", r.get("code"));
                out.put(prefix + "Name", r.get("name"));
            }
        }
        if (!out.isEmpty()) out.put("hierarchicalName", hierarchy(out));
        return out;
    }

    /** The Geocode fields of a region itself (its own level and the levels above). */
    Map<String, Object> regionFields(Map<String, Object> r) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map<String, Object> x = r; x != null; x = x.get("parent") == null ? null : region((String) x.get("parent"))) {
            String prefix = x.get("type").equals("country") ? "country" : (String) x.get("type");
            out.put(prefix + "Code", x.get("code"));
            out.put(prefix + "Name", x.get("name"));
        }
        out.put("hierarchicalName", hierarchy(out));
        return out;
    }

    static String hierarchy(Map<String, Object> g) {
        List<String> parts = new ArrayList<>();
        if (g.get("subnational2Name") != null) parts.add((String) g.get("subnational2Name"));
        if (g.get("subnational1Name") != null) parts.add((String) g.get("subnational1Name"));
        if (g.get("countryCode") != null) parts.add((String) g.get("countryCode"));
        return String.join(", ", parts);
    }

    Map<String, Object> addPersonal(Map<String, Object> loc, String owner) {
        loc.put("isHotspot", false);
        loc.put("owner", owner);
        if (!loc.containsKey("projectIds")) loc.put("projectIds", new ArrayList<>());
        loc.putAll(geocode(num(loc.get("lat")), num(loc.get("lng"))));
        personal.put((String) loc.get("locId"), loc);
        return loc;
    }

    synchronized Map<String, Object> createPersonal(String owner, String name, double lat, double lng, String homeProject) {
        List<Object> projectIds = new ArrayList<>();
        if (homeProject != null && homeProject.matches("\\d+")) projectIds.add(Long.valueOf(homeProject));
        Map<String, Object> loc = Json.map("locId", "L" + (nextLoc++), "locName", name, "lat", lat, "lng", lng,
                "projectIds", projectIds, "editDt", DT.format(LocalDateTime.now()));
        return addPersonal(loc, owner);
    }

    /** A hotspot, or a personal location (of anyone: checklists at it are shown to all). */
    Map<String, Object> location(String locId) {
        Map<String, Object> h = hotspots.get(locId);
        return h != null ? h : personal.get(locId);
    }

    /** A location as the API gives it: both name keys, region fields, the private flag. */
    static Map<String, Object> locJson(Map<String, Object> l) {
        Map<String, Object> out = new LinkedHashMap<>(l);
        out.remove("owner");
        out.put("name", l.get("locName"));
        out.put("latitude", l.get("lat"));
        out.put("longitude", l.get("lng"));
        out.put("locationPrivate", !Boolean.TRUE.equals(l.get("isHotspot")));
        String h = (String) l.get("hierarchicalName");
        out.put("hierarchicalName", h == null || h.isEmpty() ? l.get("locName") : l.get("locName") + ", " + h);
        return out;
    }

    static boolean inRegion(Map<String, Object> loc, String code) {
        if (code == null || code.isEmpty() || code.equalsIgnoreCase("world")) return true;
        if (code.startsWith("L")) return code.equals(loc.get("locId"));
        return code.equals(loc.get("countryCode")) || code.equals(loc.get("subnational1Code")) || code.equals(loc.get("subnational2Code"));
    }

    // ---- taxa

    String comName(String code, String locale) {
        if (locale != null && locale.toLowerCase(Locale.ROOT).startsWith("es") && namesEs.containsKey(code)) {
            return (String) namesEs.get(code);
        }
        Map<String, Object> t = taxa.get(code);
        return t == null ? code : (String) t.get("comName");
    }

    double taxonOrder(String code) {
        Map<String, Object> t = taxa.get(code);
        return t == null ? Double.MAX_VALUE : num(t.get("taxonOrder"));
    }

    /** The species a taxon counts as (a subspecies group counts as its species), or null. */
    String countable(String code) {
        Map<String, Object> t = taxa.get(code);
        if (t == null) return null;
        if ("species".equals(t.get("category"))) return code;
        return "issf".equals(t.get("category")) ? (String) t.get("reportAs") : null;
    }

    /** The exotic category of a taxon in the country of a location ("N" naturalized), or null. */
    String exotic(String code, Map<String, Object> loc) {
        Map<String, Object> country = region((String) loc.get("countryCode"));
        if (country == null || country.get("exotics") == null) return null;
        return (String) Json.obj(country.get("exotics")).get(code);
    }

    // ---- checklists

    static int speciesCount(Store s, List<Object> obs) {
        java.util.Set<String> sp = new java.util.HashSet<>();
        for (Object o : obs) {
            String c = s.countable((String) Json.obj(o).get("speciesCode"));
            if (c != null) sp.add(c);
        }
        return sp.size();
    }

    synchronized String newSubId() {
        return "S" + (nextSub++);
    }

    synchronized String newGroupId() {
        return "G" + (nextGroup++);
    }

    synchronized long newAssetId() {
        return nextAsset++;
    }

    /** Stores a checklist: gives each observation an obsId and fills the derived fields. */
    synchronized void saveChecklist(Map<String, Object> c) {
        for (Object o : Json.arr(c.get("obs"))) {
            Map<String, Object> ob = Json.obj(o);
            if (!ob.containsKey("obsId")) ob.put("obsId", "OBS" + (nextObs++));
            if (!ob.containsKey("mediaCounts")) ob.put("mediaCounts", new LinkedHashMap<>());
            if (!ob.containsKey("comments")) ob.put("comments", "");
        }
        c.putIfAbsent("projId", "EBIRD");
        c.putIfAbsent("projectIds", new ArrayList<>());
        c.putIfAbsent("comments", "");
        c.putIfAbsent("subAux", new ArrayList<>());
        c.putIfAbsent("subAuxAi", new ArrayList<>());
        c.put("numSpecies", speciesCount(this, Json.arr(c.get("obs"))));
        checklists.put((String) c.get("subId"), c);
    }

    /** One row per observation: the checklist, the observation, its location and time. */
    static final class Sighting {
        Map<String, Object> checklist, obs, loc;
        LocalDateTime when;
        String code;

        Integer howMany() {
            String h = (String) obs.get("howManyStr");
            return h != null && h.matches("\\d+") ? Integer.valueOf(h) : null;
        }
    }

    synchronized List<Sighting> sightings() {
        List<Sighting> out = new ArrayList<>();
        for (Map<String, Object> c : checklists.values()) {
            Map<String, Object> loc = location((String) c.get("locId"));
            LocalDateTime when = parseDt((String) c.get("obsDt"));
            if (loc == null || when == null) continue;
            for (Object o : Json.arr(c.get("obs"))) {
                Sighting s = new Sighting();
                s.checklist = c;
                s.obs = Json.obj(o);
                s.loc = loc;
                s.when = when;
                s.code = (String) s.obs.get("speciesCode");
                out.add(s);
            }
        }
        out.sort(Comparator.comparing((Sighting s) -> s.when).reversed());
        return out;
    }

    synchronized List<Map<String, Object>> checklistsAt(java.util.function.Predicate<Map<String, Object>> where) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : checklists.values()) {
            Map<String, Object> loc = location((String) c.get("locId"));
            if (loc != null && where.test(loc)) out.add(c);
        }
        return out;
    }

    /** Frequency period 1..48: four per month (days 1-7, 8-14, 15-21, 22 to the end). */
    static int period(int month, int day) {
        return (month - 1) * 4 + Math.min(3, (day - 1) / 7) + 1;
    }

    /** The bar-chart bin (0..9) of a frequency given in percent. */
    static int bin(double percent) {
        double[] lower = {0.3, 1, 5, 10, 20, 30, 40, 60};
        if (percent <= 0) return 0;
        int b = 1;
        for (double l : lower) if (percent >= l) b++;
        return b;
    }

    /**
     * Per-period frequencies (0..1) of each taxon over the given checklists, each period taken with
     * the periods beside it (the share of the checklists of those three periods that report the
     * taxon); the key "" holds the number of checklists of each period.
     */
    Map<String, double[]> frequencies(List<Map<String, Object>> lists) {
        double[] n = new double[48];
        Map<String, double[]> hits = new LinkedHashMap<>();
        for (Map<String, Object> c : lists) {
            LocalDateTime when = parseDt((String) c.get("obsDt"));
            if (when == null) continue;
            int p = period(when.getMonthValue(), when.getDayOfMonth()) - 1;
            n[p]++;
            for (Object o : Json.arr(c.get("obs"))) {
                hits.computeIfAbsent((String) Json.obj(o).get("speciesCode"), k -> new double[48])[p]++;
            }
        }
        Map<String, double[]> sorted = new LinkedHashMap<>();
        hits.keySet().stream().sorted(Comparator.comparingDouble(this::taxonOrder)).forEach(k -> {
            double[] h = hits.get(k), f = new double[48];
            for (int p = 0; p < 48; p++) {
                double a = 0, b = 0;
                for (int d = -1; d <= 1; d++) {
                    a += h[(p + d + 48) % 48];
                    b += n[(p + d + 48) % 48];
                }
                f[p] = b == 0 ? 0 : a / b;
            }
            sorted.put(k, f);
        });
        sorted.put("", n);
        return sorted;
    }
}
