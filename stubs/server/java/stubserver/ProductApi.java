/*
 * Stand-in server (stubs/): the data and product part of the API, all computed from the stored
 * checklists: recent observations (around a point, in a region or at a location, of all species
 * or one), bar charts, species lists and likely species of a location, the user's life lists,
 * summary and trends, and the offline packs (list and zip).
 */
package stubserver;

import stubserver.StubServer.HttpError;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ProductApi {
    private ProductApi() {
    }

    static Res route(Req r) throws IOException {
        Store s = StubServer.store;
        if (r.method.equals("GET") && r.seg.size() >= 3 && r.seg(0).equals("data") && r.seg(1).equals("obs")) return Res.json(recent(s, r));
        if (r.is("GET", "product", "barchart")) return Res.json(barchart(s, r));
        if (r.is("GET", "product", "sppinfolist", "*")) return Res.json(speciesAt(s, r.seg(2)));
        if (r.is("GET", "product", "geo", "bucket-list")) return Res.json(likely(s, r));
        if (r.is("GET", "product", "lifelist", "*", "*")) return Res.json(lifeList(s, r, r.seg(2), r.seg(3)));
        if (r.is("GET", "product", "summary", "*")) return Res.json(summary(s, r, r.seg(2)));
        if (r.is("GET", "product", "trends", "species", "*", "*", "*")) return Res.json(trends(s, r));
        if (r.is("GET", "product", "packs", "nearby", "*", "*")) return Res.json(packList(s, r));
        return null;
    }

    /** Which locations a region code, a location id or "world" stands for; 404 when unknown. */
    private static Predicate<Map<String, Object>> where(Store s, String code) {
        if (code.startsWith("L")) {
            if (s.location(code) == null) throw new HttpError(404, "not_found", "No location " + code);
        } else if (!code.equalsIgnoreCase("world") && s.region(code) == null) {
            throw new HttpError(404, "not_found", "No region " + code);
        }
        return loc -> Store.inRegion(loc, code);
    }

    // ---- recent observations

    /**
     * data/obs/geo/recent[/{species}] (lat, lng, dist) and data/obs/{region or locId}/recent[/{species}]:
     * the latest sighting of each species (or, for one species, at each location) in the last "back" days.
     */
    private static List<Object> recent(Store s, Req r) {
        List<String> seg = r.seg;
        if (seg.size() < 4 || !seg.get(3).equals("recent") || seg.size() > 5) throw new HttpError(404, "not_found", "No such endpoint: " + r.path);
        boolean geo = seg.get(2).equals("geo");
        String species = seg.size() == 5 ? seg.get(4) : null;
        if (species != null && !s.taxa.containsKey(species)) throw new HttpError(400, "invalid_species", "Unknown species " + species);
        Predicate<Map<String, Object>> place;
        if (geo) {
            double lat = RefApi.coord(r.q("lat"), 90), lng = RefApi.coord(r.q("lng"), 180), km = RefApi.radius(r);
            place = loc -> Store.km(lat, lng, Store.num(loc.get("lat")), Store.num(loc.get("lng"))) <= km;
        } else {
            place = where(s, seg.get(2));
        }
        int back = Math.max(1, Math.min(30, r.qi("back", 14)));
        LocalDateTime since = LocalDate.now().minusDays(back - 1).atStartOfDay();
        List<String> cats = r.q("cat") == null ? null : List.of(r.q("cat").toLowerCase(Locale.ROOT).split(","));
        boolean full = "full".equals(r.q("detail"));
        String locale = r.q("sppLocale");
        Map<String, Object> seen = new LinkedHashMap<>();
        for (Store.Sighting x : s.sightings()) {
            if (x.when.isBefore(since) || !place.test(x.loc)) continue;
            if (species != null ? !species.equals(x.code) : cats != null && !cats.contains(s.taxa.get(x.code).get("category"))) continue;
            String key = species != null ? (String) x.loc.get("locId") : x.code;
            if (seen.containsKey(key)) continue;
            // Every record here reports obsValid as true and obsReviewed as false, fixed values in
            // this stub, where the public API gives each observation's own review flags.
            Map<String, Object> o = Json.map("speciesCode", x.code, "comName", s.comName(x.code, locale), "sciName", s.taxa.get(x.code).get("sciName"),
                    "locId", x.loc.get("locId"), "locName", x.loc.get("locName"), "obsDt", Store.DT.format(x.when), "howMany", x.howMany(),
                    "lat", x.loc.get("lat"), "lng", x.loc.get("lng"), "obsValid", true, "obsReviewed", false,
                    "locationPrivate", !Boolean.TRUE.equals(x.loc.get("isHotspot")), "subId", x.checklist.get("subId"),
                    "exoticCategory", s.exotic(x.code, x.loc));
            if (full) {
                o.put("userDisplayName", x.checklist.get("userDisplayName"));
                o.put("obsId", x.obs.get("obsId"));
                o.put("checklistId", x.checklist.get("subId"));
                o.put("countryCode", x.loc.get("countryCode"));
                o.put("subnational1Code", x.loc.get("subnational1Code"));
                o.put("subnational2Code", x.loc.get("subnational2Code"));
                o.put("hasRichMedia", !Json.obj(x.obs.get("mediaCounts")).isEmpty());
            }
            seen.put(key, o);
        }
        List<Object> out = new ArrayList<>(seen.values());
        if (species == null) out.sort(Comparator.comparingDouble(o -> s.taxonOrder((String) Json.obj(o).get("speciesCode"))));
        return out;
    }

    // ---- frequencies

    /** Bar chart of a region or location: per taxon 48 period frequencies (0..1) and their bins (0..9). */
    private static Map<String, Object> barchart(Store s, Req r) {
        String code = r.q("r");
        if (code == null) throw new HttpError(400, "invalid_parameter", "r is required");
        Map<String, double[]> f = s.frequencies(s.checklistsAt(where(s, code)));
        double[] n = f.remove("");
        List<Object> rows = new ArrayList<>();
        for (Map.Entry<String, double[]> e : f.entrySet()) {
            List<Object> values = new ArrayList<>(), buckets = new ArrayList<>();
            for (double v : e.getValue()) {
                values.add(v);
                buckets.add(Store.bin(v * 100));
            }
            rows.add(Json.map("speciesCode", e.getKey(), "comName", s.comName(e.getKey(), r.q("sppLocale")), "values", values, "buckets", buckets));
        }
        List<Object> samples = new ArrayList<>();
        for (double v : n) samples.add((long) v);
        return Json.map("region", code, "numSamples", samples, "dataRows", rows);
    }

    /** All taxa ever seen at a location: "s" code, "e" exotic category. */
    private static List<Object> speciesAt(Store s, String locId) {
        Predicate<Map<String, Object>> place = where(s, locId);
        Map<String, Object> seen = new LinkedHashMap<>();
        for (Store.Sighting x : s.sightings()) {
            if (place.test(x.loc) && !seen.containsKey(x.code)) seen.put(x.code, Json.map("s", x.code, "e", s.exotic(x.code, x.loc)));
        }
        List<Object> out = new ArrayList<>(seen.values());
        out.sort(Comparator.comparingDouble(o -> s.taxonOrder((String) Json.obj(o).get("s"))));
        return out;
    }

    /** Likely taxa at a location for the period of month m, day d: "s" code, "b" bin (above 0). */
    private static List<Object> likely(Store s, Req r) {
        String locId = r.q("locId");
        if (locId == null) throw new HttpError(400, "invalid_parameter", "locId is required");
        LocalDate today = LocalDate.now();
        int p = Store.period(r.qi("m", today.getMonthValue()), r.qi("d", today.getDayOfMonth())) - 1;
        Map<String, double[]> f = s.frequencies(s.checklistsAt(where(s, locId)));
        f.remove("");
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, double[]> e : f.entrySet()) {
            int b = Store.bin(100 * e.getValue()[p]);
            if (b > 0) out.add(Json.map("s", e.getKey(), "b", b));
        }
        return out;
    }

    // ---- the user's lists

    private static Predicate<LocalDateTime> period(Req r, String period) {
        LocalDate today = LocalDate.now();
        int year = r.qi("t", today.getYear()) > 0 ? r.qi("t", today.getYear()) : today.getYear();
        int month = r.qi("m", today.getMonthValue());
        switch (period) {
            case "life": return w -> true;
            case "year": return w -> w.getYear() == year;
            case "month": return w -> w.getYear() == year && w.getMonthValue() == month;
            case "day": return w -> w.toLocalDate().equals(today);
            default: throw new HttpError(400, "invalid_parameter", "Unknown period " + period);
        }
    }

    private static Map<String, Object> loc(Map<String, Object> l) {
        Map<String, Object> j = Store.locJson(l);
        return Json.map("locId", l.get("locId"), "locID", l.get("locId"), "name", l.get("locName"), "locName", l.get("locName"),
                "lat", l.get("lat"), "lng", l.get("lng"), "countryCode", l.get("countryCode"), "countryName", l.get("countryName"),
                "subnational1Code", l.get("subnational1Code"), "subnational1Name", l.get("subnational1Name"),
                "subnational2Code", l.get("subnational2Code"), "subnational2Name", l.get("subnational2Name"),
                "hierarchicalName", j.get("hierarchicalName"), "isHotspot", l.get("isHotspot"));
    }

    /**
     * The user's sightings in a region for life, year (t), month (t, m) or day: the first sighting of
     * each taxon, or with spp every sighting of that taxon. A subspecies group counts as its species,
     * as in the summary. Without showAllTaxa only species (and their groups).
     */
    private static Map<String, Object> lifeList(Store s, Req r, String region, String periodName) {
        String user = r.userName();
        Predicate<Map<String, Object>> place = where(s, region);
        Predicate<LocalDateTime> inPeriod = period(r, periodName);
        String spp = r.q("spp");
        boolean all = "true".equals(r.q("showAllTaxa"));
        List<Store.Sighting> mine = s.sightings();
        mine.sort(Comparator.comparing(x -> x.when));
        Map<String, Object> rows = new LinkedHashMap<>();
        for (Store.Sighting x : mine) {
            if (!user.equals(x.checklist.get("userName")) || !place.test(x.loc) || !inPeriod.test(x.when)) continue;
            String species = s.countable(x.code), code = species != null ? species : x.code;
            if (spp != null ? !spp.equals(code) : !all && species == null) continue;
            String key = spp != null ? (String) x.checklist.get("subId") : code;
            if (rows.containsKey(key)) continue;
            Map<String, Object> t = s.taxa.get(code);
            rows.put(key, Json.map("speciesCode", code, "comName", s.comName(code, r.q("sppLocale")), "sciName", t.get("sciName"),
                    "category", t.get("category"), "taxonOrder", t.get("taxonOrder"), "reportAs", t.get("reportAs"),
                    "obsDt", Store.DT.format(x.when), "subId", x.checklist.get("subId"), "howMany", x.howMany(),
                    "exoticCategory", s.exotic(code, x.loc), "locId", x.loc.get("locId"), "loc", loc(x.loc)));
        }
        List<Object> sightings = new ArrayList<>(rows.values());
        if (spp != null) java.util.Collections.reverse(sightings);
        else sightings.sort(Comparator.comparingDouble(o -> Store.num(Json.obj(o).get("taxonOrder"))));
        return Json.map("region", region, "period", periodName, "sightings", sightings);
    }

    private static Map<String, Object> totals(Store s, List<Store.Sighting> mine, Predicate<LocalDateTime> when) {
        Set<String> species = new HashSet<>(), lists = new HashSet<>();
        for (Store.Sighting x : mine) {
            if (!when.test(x.when)) continue;
            lists.add((String) x.checklist.get("subId"));
            String c = s.countable(x.code);
            if (c != null) species.add(c);
        }
        return Json.map("numSpecies", species.size(), "numChecklists", lists.size());
    }

    private static List<Store.Sighting> mine(Store s, Req r, String region) {
        String user = r.userName();
        Predicate<Map<String, Object>> place = where(s, region);
        List<Store.Sighting> out = new ArrayList<>();
        for (Store.Sighting x : s.sightings()) if (user.equals(x.checklist.get("userName")) && place.test(x.loc)) out.add(x);
        return out;
    }

    /** The user's species and checklist totals in a region: life, this year, this month, today. */
    private static Map<String, Object> summary(Store s, Req r, String region) {
        List<Store.Sighting> mine = mine(s, r, region);
        LocalDate today = LocalDate.now();
        return Json.map("region", region, "totals", Json.map(
                "life", totals(s, mine, w -> true),
                "year", totals(s, mine, w -> w.getYear() == today.getYear()),
                "month", totals(s, mine, w -> w.getYear() == today.getYear() && w.getMonth() == today.getMonth()),
                "day", totals(s, mine, w -> w.toLocalDate().equals(today))));
    }

    /** Per year with sightings, the user's species in a region: to month m / day d of the year and of the month, and in the whole year and month. */
    private static List<Object> trends(Store s, Req r) {
        List<Store.Sighting> mine = mine(s, r, r.seg(3));
        int m, d;
        try {
            m = Integer.parseInt(r.seg(4));
            d = Integer.parseInt(r.seg(5));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "invalid_parameter", "Bad month or day");
        }
        if (m < 1 || m > 12 || d < 1 || d > 31) throw new HttpError(400, "invalid_parameter", "Bad month or day");
        Set<Integer> years = new java.util.TreeSet<>(Comparator.reverseOrder());
        for (Store.Sighting x : mine) years.add(x.when.getYear());
        List<Object> out = new ArrayList<>();
        for (int y : years) {
            Predicate<LocalDateTime> year = w -> w.getYear() == y, month = w -> w.getYear() == y && w.getMonthValue() == m;
            Predicate<LocalDateTime> toDate = w -> w.getMonthValue() < m || (w.getMonthValue() == m && w.getDayOfMonth() <= d);
            out.add(Json.map("year", y, "yearToDate", totals(s, mine, year.and(toDate)).get("numSpecies"),
                    "monthToDate", totals(s, mine, month.and(toDate)).get("numSpecies"),
                    "endOfYear", totals(s, mine, year).get("numSpecies"), "endOfMonth", totals(s, mine, month).get("numSpecies")));
        }
        return out;
    }

    // ---- packs

    private static Map<String, Object> pack(Store s, String regionCode) {
        for (Object o : s.packs) if (Json.obj(o).get("regionCode").equals(regionCode)) return Json.obj(o);
        return null;
    }

    /**
     * The zip of a pack: one JSON entry per centroid, with the frequencies of the checklists within
     * its radius and, for the taxa on the centroid's regional checklist, that checklist's limits.
     */
    private static byte[] zip(Store s, Map<String, Object> pack) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Object o : Json.arr(pack.get("centroids"))) {
                Map<String, Object> c = Json.obj(o);
                double lat = Store.num(c.get("lat")), lng = Store.num(c.get("lng")), km = Store.num(c.get("radiusKm"));
                Map<String, double[]> f = s.frequencies(s.checklistsAt(loc -> Store.km(lat, lng, Store.num(loc.get("lat")), Store.num(loc.get("lng"))) <= km));
                double[] n = f.remove("");
                Map<String, Object> limits = new LinkedHashMap<>();
                for (Object t : RefApi.checklistDetail(s, (String) c.get("checklistId"))) limits.put((String) Json.obj(t).get("speciesCode"), Json.obj(t).get("limits"));
                List<Object> buckets = new ArrayList<>(), precision = new ArrayList<>(), complete = new ArrayList<>();
                for (Map.Entry<String, double[]> e : f.entrySet()) {
                    List<Object> b = new ArrayList<>();
                    for (double v : e.getValue()) b.add(Store.bin(v * 100));
                    buckets.add(Json.map("s", e.getKey(), "b", b, "l", limits.get(e.getKey())));
                }
                for (double v : n) {
                    precision.add(Math.round(km) + "km");
                    complete.add((long) v);
                }
                Map<String, Object> centroid = Json.map("lat", lat, "lng", lng, "name", c.get("name"), "data", Json.map(
                        "checklistId", c.get("checklistId"), "checklistName", c.get("checklistName"), "freqCacheKey", c.get("freqCacheKey"),
                        "precision", precision, "numCompleteChecklists", complete, "buckets", buckets));
                zip.putNextEntry(new ZipEntry("centroid-" + c.get("freqCacheKey") + ".json"));
                zip.write(Json.write(List.of(centroid)).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** All packs, those within 250 km of the point marked nearby and listed first by distance. */
    private static List<Object> packList(Store s, Req r) throws IOException {
        r.user();
        double lat = RefApi.coord(r.seg(3), 90), lng = RefApi.coord(r.seg(4), 180);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : s.packs) {
            Map<String, Object> p = Json.obj(o);
            double d = Store.km(lat, lng, Store.num(p.get("lat")), Store.num(p.get("lng")));
            int centroids = Json.arr(p.get("centroids")).size();
            out.add(Json.map("packName", p.get("packName"), "regionCode", p.get("regionCode"),
                    "url", StubServer.baseUrl() + "/packs/" + p.get("regionCode") + ".zip", "packSizeBytes", (long) zip(s, p).length,
                    "numCentroids", centroids, "numZipEntries", centroids, "lastEditedDt", p.get("lastEditedDt"),
                    "nearby", d <= 250, "distanceKm", d));
        }
        out.sort(Comparator.comparing((Map<String, Object> p) -> !(Boolean) p.get("nearby")).thenComparingDouble(p -> (Double) p.get("distanceKm")));
        return new ArrayList<>(out);
    }

    static Res packZip(Req r) throws IOException {
        String name = r.seg(1);
        Map<String, Object> p = name.endsWith(".zip") ? pack(StubServer.store, name.substring(0, name.length() - 4)) : null;
        if (p == null) throw new HttpError(404, "not_found", "No pack " + name);
        return new Res(200, "application/zip", zip(StubServer.store, p));
    }
}
