// Stand-in for the places web APIs the place search calls (the maps host's place text search,
// autocomplete, nearby search, details and geocoding; the venue host's search and completion): a
// HostServer.Handler that answers from the places a test adds, in those APIs' JSON shapes. A place
// matches a text when each of its words is in the place's name or address; completion matches the
// start of a word of the name; nearby and geocoding measure the distance from the given point.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlacesApi implements HostServer.Handler {

    public static final class Place {
        public final String name;
        public final String address;
        public final double lat;
        public final double lng;
        public final String reference;

        Place(String name, String address, double lat, double lng, String reference) {
            this.name = name;
            this.address = address;
            this.lat = lat;
            this.lng = lng;
            this.reference = reference;
        }
    }

    private static final double GEOCODE_RADIUS = 1000;

    private final List<Place> places = new ArrayList<Place>();

    public synchronized Place add(String name, String address, double lat, double lng) {
        Place place = new Place(name, address, lat, lng, "ref-" + places.size());
        places.add(place);
        return place;
    }

    @Override
    public synchronized HostServer.Reply handle(HostServer.Request request) {
        Map<String, String> params = request.params();
        try {
            // No path checks an API key or client credentials, and no reply carries a paging
            // token, so every match comes back in one reply; the Google service answers
            // REQUEST_DENIED without a key and pages text search results.
            switch (request.path) {
                case "/maps/api/place/textsearch/json":
                    return google("results", find(params.get("query"), null, 0), true);
                case "/maps/api/place/nearbysearch/json":
                    // Nearby results are always sorted nearest first and rankby is ignored, where
                    // the Google service ranks by prominence by default; a missing or unparsable
                    // location or radius throws here, which HostServer answers as 500 instead of a
                    // 200 reply with status INVALID_REQUEST.
                    return google("results", find(params.get("keyword"), point(params.get("location")),
                            Double.parseDouble(params.get("radius"))), false);
                case "/maps/api/place/autocomplete/json":
                    return predictions(complete(params.get("input")));
                case "/maps/api/place/details/json":
                    return details(params.get("reference"));
                case "/maps/api/geocode/json":
                    // Reverse geocoding here returns the added places within 1000 metres of
                    // latlng, nearest first and without address_components, rather than addresses
                    // worked out from the point.
                    return google("results", find(null, point(params.get("latlng")), GEOCODE_RADIUS), true);
                // Venue search and completion match on text alone and ignore the ll or near
                // location the Foursquare API requires, so results keep the order in which places
                // were added.
                case "/v2/venues/search":
                    return venues("venues", find(params.get("query"), null, 0));
                case "/v2/venues/suggestcompletion":
                    return venues("minivenues", complete(params.get("query")));
                default:
                    return new HostServer.Reply(404, "");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Places matching the text (null: any), and within the radius in metres of the point if one is given, nearest first. */
    private List<Place> find(String text, double[] point, double radius) {
        List<Place> found = new ArrayList<Place>();
        for (Place place : places) {
            if (matches(place, text) && (point == null || distance(place, point) <= radius)) {
                found.add(place);
            }
        }
        if (point != null) {
            found.sort((a, b) -> Double.compare(distance(a, point), distance(b, point)));
        }
        return found;
    }

    private static boolean matches(Place place, String text) {
        if (text == null) {
            return true;
        }
        String haystack = (place.name + " " + place.address).toLowerCase(Locale.ROOT);
        for (String word : text.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private List<Place> complete(String input) {
        List<Place> found = new ArrayList<Place>();
        String prefix = input == null ? "" : input.toLowerCase(Locale.ROOT).trim();
        for (Place place : places) {
            for (String word : place.name.toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!prefix.isEmpty() && word.startsWith(prefix)) {
                    found.add(place);
                    break;
                }
            }
        }
        return found;
    }

    private static double[] point(String latLng) {
        String[] parts = latLng.split(",");
        return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    /** Great-circle distance in metres. */
    private static double distance(Place place, double[] point) {
        double lat1 = Math.toRadians(place.lat), lat2 = Math.toRadians(point[0]);
        double dLat = lat2 - lat1, dLng = Math.toRadians(point[1] - place.lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JSONObject googlePlace(Place place, boolean formatted) throws JSONException {
        return new JSONObject().put("name", place.name).put(formatted ? "formatted_address" : "vicinity", place.address)
                .put("reference", place.reference)
                .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", place.lat).put("lng", place.lng)));
    }

    private static HostServer.Reply google(String key, List<Place> found, boolean formatted) throws JSONException {
        JSONArray results = new JSONArray();
        for (Place place : found) {
            results.put(googlePlace(place, formatted));
        }
        return json(new JSONObject().put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK").put(key, results));
    }

    private static HostServer.Reply predictions(List<Place> found) throws JSONException {
        JSONArray predictions = new JSONArray();
        for (Place place : found) {
            predictions.put(new JSONObject().put("description", place.name + ", " + place.address).put("reference", place.reference));
        }
        return json(new JSONObject().put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK").put("predictions", predictions));
    }

    private HostServer.Reply details(String reference) throws JSONException {
        for (Place place : places) {
            if (place.reference.equals(reference)) {
                return json(new JSONObject().put("status", "OK").put("result", googlePlace(place, true)));
            }
        }
        return json(new JSONObject().put("status", "NOT_FOUND"));
    }

    private static HostServer.Reply venues(String key, List<Place> found) throws JSONException {
        JSONArray venues = new JSONArray();
        for (Place place : found) {
            venues.put(new JSONObject().put("id", place.reference).put("name", place.name)
                    .put("location", new JSONObject().put("address", place.address).put("lat", place.lat).put("lng", place.lng)));
        }
        return json(new JSONObject().put("meta", new JSONObject().put("code", 200))
                .put("response", new JSONObject().put(key, venues)));
    }

    private static HostServer.Reply json(JSONObject body) {
        return new HostServer.Reply(200, body.toString()).header("Content-Type", "application/json; charset=UTF-8");
    }
}
