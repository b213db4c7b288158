// Stand-in: local replacement of the taxi-list server, the taxi service API (get_taxi_light.php) and the card provider, used by tests and the start.
package org.ta.easy.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import static org.ta.easy.server.LocalServer.RANDOM;
import static org.ta.easy.server.LocalServer.all;
import static org.ta.easy.server.LocalServer.dist;
import static org.ta.easy.server.LocalServer.integer;
import static org.ta.easy.server.LocalServer.list;
import static org.ta.easy.server.LocalServer.num;
import static org.ta.easy.server.LocalServer.obj;
import static org.ta.easy.server.LocalServer.p;

/**
 * The taxi service: services, cars and tariffs come from data.json; clients, codes, orders,
 * ratings, bonuses and cards are kept here. An order moves one step along its lifecycle at each
 * status poll: searching, assigned, confirmed (car on the way), on place, passenger in car, then
 * complete (cash) or unpaid (cashless), unless it is cancelled. Billing answers unpaid unless
 * {@link #sPaid} is set by test code.
 */
public class TaxiApi {

    /** A phone signed up (or asking for a code) at one service. */
    public static class Client {
        public int mIdTaxi;
        public String mPhone;
        /** The code that check_code accepted: the app's credential for every later command. */
        public String mCode;
        /** The code sent last and not yet checked. */
        public String mPendingCode;
        public String mName = "", mLastName = "", mMiddleName = "", mEmail = "", mImg = "", mPushToken = "";
        public boolean mPrivacyAgreed, mCard;
        public int mVerification;
        public double mBonus;
        public final List<Map<String, Object>> mBonusHistory = new ArrayList<>();
        public final Set<String> mPromos = new HashSet<>();
        public byte[] mPhoto;
    }

    /** One stop of an order's route. */
    public static class Stop {
        public String mCity, mStreet, mHome, mBuild, mEntrance, mRoom;
        public double mLat, mLng;

        String label() {
            return mHome.isEmpty() ? mStreet : mStreet + " " + mHome;
        }
    }

    public static class Order {
        public int mId, mIdTaxi, mStatus, mPayType, mIdCar, mRate = -1;
        public String mClient, mCarType, mMessage, mAdvanced, mComment = "";
        public boolean mUseBonus;
        public List<String> mAddTariffs;
        public final List<Stop> mRoute = new ArrayList<>();
        public double mPrice, mDistance, mBonusUsed;
        public long mCreated;
        public Car mCar;
    }

    public static class Car {
        public JsonObject mData;
        public int mId;
        public double mLat, mLng, mRateSum;
        public int mRateCount, mVector;
        /** Whether the car and its driver have pictures; without, the server names none. */
        public boolean mPhotos = true;
        public Order mOrder;
        public long mLastJob;
    }

    static final Map<String, Client> CLIENTS = new LinkedHashMap<>();
    static final Map<Integer, Order> ORDERS = new LinkedHashMap<>();
    private static final Set<String> PROVIDER_TOKENS = new HashSet<>();
    private static final List<Car> CARS = new ArrayList<>();
    static JsonObject sData;
    static boolean sPaid, sAdvance = true;
    static int sServiceCount, sLastOrder;
    static String sLastCode;

    static {
        reset();
    }

    static void reset() {
        sData = LocalServer.readJson("data.json");
        CLIENTS.clear();
        ORDERS.clear();
        PROVIDER_TOKENS.clear();
        CARS.clear();
        for (JsonElement e : sData.getAsJsonArray("cars")) {
            Car c = new Car();
            c.mData = e.getAsJsonObject();
            c.mId = c.mData.get("id").getAsInt();
            c.mLat = c.mData.get("lat").getAsDouble();
            c.mLng = c.mData.get("lng").getAsDouble();
            CARS.add(c);
        }
        sPaid = false;
        sAdvance = true;
        sServiceCount = 0;
        sLastOrder = 0;
        sLastCode = null;
    }

    // ---------------------------------------------------------------- services and clients

    static JsonObject service(int id) {
        for (JsonElement e : sData.getAsJsonArray("services"))
            if (e.getAsJsonObject().get("id_taxi").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject service(String host, Map<String, List<String>> q) {
        if (!p(q, "id_taxi").isEmpty()) return service(integer(p(q, "id_taxi")));
        for (JsonElement e : sData.getAsJsonArray("services"))
            if (host.equals(e.getAsJsonObject().get("ip").getAsString().replaceAll(":\\d+$", ""))) return e.getAsJsonObject();
        return null;
    }

    private static int id(JsonObject s) {
        return s.get("id_taxi").getAsInt();
    }

    private static JsonObject sub(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    private static boolean flag(JsonObject o, String key, boolean def) {
        return o.has(key) ? o.get(key).getAsBoolean() : def;
    }

    private static double number(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsDouble() : 0;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    static String key(int idTaxi, String phone) {
        return idTaxi + ":" + String.valueOf(phone).replaceAll("\\D", "");
    }

    static Client client(int idTaxi, String phone) {
        Client c = CLIENTS.get(key(idTaxi, phone));
        if (c == null) {
            c = new Client();
            c.mIdTaxi = idTaxi;
            c.mPhone = phone;
            CLIENTS.put(key(idTaxi, phone), c);
        }
        return c;
    }

    /** The signed-up client whose phone and code the request carries, or null. */
    private static Client auth(JsonObject s, Map<String, List<String>> q) {
        Client c = CLIENTS.get(key(id(s), p(q, "phone")));
        return c != null && c.mCode != null && c.mCode.equals(p(q, "code")) ? c : null;
    }

    private static List<Order> orders(Client c) {
        List<Order> list = new ArrayList<>();
        for (Order o : ORDERS.values())
            if (o.mClient.equals(key(c.mIdTaxi, c.mPhone))) list.add(0, o);
        return list;
    }

    // ---------------------------------------------------------------- taxi list

    private static final String[] LIST_KEYS = {"ip", "id_taxi", "name", "city", "country", "lat", "lng", "currency",
            "user_info", "phone_format", "ip_http"};

    static Object taxiList(Map<String, List<String>> q) {
        List<JsonObject> services = new ArrayList<>();
        for (JsonElement e : sData.getAsJsonArray("services"))
            if (sServiceCount <= 0 || services.size() < sServiceCount) services.add(e.getAsJsonObject());
        if (!p(q, "lat").isEmpty() && !p(q, "lng").isEmpty()) {
            double lat = num(p(q, "lat")), lng = num(p(q, "lng"));
            services.sort((a, b) -> Double.compare(dist(lat, lng, number(a, "lat"), number(a, "lng")),
                    dist(lat, lng, number(b, "lat"), number(b, "lng"))));
        }
        List<Object> out = new ArrayList<>();
        for (JsonObject s : services) {
            JsonObject item = new JsonObject();
            for (String k : LIST_KEYS) if (s.has(k)) item.add(k, s.get(k));
            out.add(item);
        }
        return obj("taxi_list", out);
    }

    // ---------------------------------------------------------------- requests to a service host

    static Object handle(String host, String path, Map<String, List<String>> q, byte[] body, String contentType) {
        if (path.endsWith("/drivers.json")) {
            List<Object> drivers = new ArrayList<>();
            for (Car c : CARS) if (c.mLastJob > 0) drivers.add(car(c, null));
            return obj("get_drivers_list", drivers);
        }
        if (path.startsWith("/taxi/client_app/photo/")) {
            for (Client c : CLIENTS.values()) if (path.equals(c.mImg) && c.mPhoto != null) return c.mPhoto;
        }
        if (path.matches(".*\\.(png|jpg)")) return image(path);
        if (path.startsWith("/taxi/bank/")) return bankPage(integer(p(q, "id_order")));
        String cmd = p(q, "command");
        JsonObject s = service(host, q);
        if (s == null) return obj("error", "unknown service");
        Client c = auth(s, q);
        switch (cmd) {
            case "info":
                return obj("info", s.get("info"));
            case "register_phone":
            case "call_code":
                return sendCode(s, cmd, p(q, "phone"));
            case "check_code":
                return checkCode(s, p(q, "phone"), p(q, "code"));
            case "login":
                return c == null ? obj("login", obj("status", -1, "error", 2)) : login(s, c, q);
            case "get_user_info": {
                if (c == null) return obj("get_user_info", null);
                Map<String, Object> profile = profile(c);
                profile.put("requirements", sub(sub(s, "info"), "requirements"));
                return obj("get_user_info", profile);
            }
            case "set_user_info":
                return obj(cmd, setUserInfo(s, c, q));
            case "load_photo":
                return obj(cmd, c == null ? obj("status", -1, "error", 5) : loadPhoto(c, body, contentType));
            case "privacy_policy":
            case "clear_privacy":
                if (c != null) c.mPrivacyAgreed = cmd.equals("privacy_policy");
                return obj(cmd, c == null ? obj("status", 0, "error", 5) : obj("status", 1));
            case "set_push_token":
                if (c != null) c.mPushToken = p(q, "a_push_token");
                return obj(cmd, c == null ? obj("status", 0, "error", 5) : obj("status", 1));
            case "autocomplete":
                return obj(cmd, autocomplete(s, p(q, "input")));
            case "nearest": {
                double lat = num(p(q, "lat")), lng = num(p(q, "lng"));
                List<Object> points = new ArrayList<>();
                for (Geo.Place g : Geo.around(lat, lng, 1500, text(s, "city")))
                    if (points.size() < 10)
                        points.add(obj("id", g.mId, "name", g.mName, "lat", g.mLat, "lng", g.mLng,
                                "dist", (int) dist(lat, lng, g.mLat, g.mLng)));
                return obj(cmd, points);
            }
            case "get_car_position":
                return obj(cmd, cars(s, q, false));
            case "get_select_cars":
                return obj(cmd, cars(s, q, true));
            case "pre_calculation":
                return obj(cmd, preCalculation(s, c, q));
            case "new_order":
                return obj(cmd, newOrder(s, c, q));
            case "check_order_status":
                return obj(cmd, checkStatus(c, integer(p(q, "id_order"))));
            case "cancel_order": {
                Order o = mine(c, p(q, "id_order"));
                if (o == null || o.mStatus > 4) return obj(cmd, obj("status", 0, "error", 4));
                setStatus(o, 11);
                return obj(cmd, obj("status", 1, "error", 0));
            }
            case "rate":
                return obj(cmd, rate(c, mine(c, p(q, "id_order")), integer(p(q, "rate")), p(q, "comment")));
            case "get_history_list":
                return obj(cmd, history(c, p(q, "id_order")));
            case "get_bonuses_list":
                if (c == null) return obj("bonus_summ_fail", "client unknown");
                List<Object> history = new ArrayList<>();
                for (Map<String, Object> h : c.mBonusHistory) history.add(0, h);
                return obj("summ", money(c.mBonus), "limits", s.get("bonus_limits"), "history", history);
            case "register_promo":
                return promo(s, c, p(q, "promo").trim().toUpperCase(Locale.ROOT));
            case "get_payment_token":
                return obj("payment_token", c == null ? obj("status", -1, "error", 5)
                        : obj("status", 1, "token", "client-token-" + Long.toHexString(RANDOM.nextLong())));
            case "pay_order":
                return obj(cmd, payOrder(s, c, mine(c, p(q, "id_order")), p(q, "nonce"), host));
            case "get_rivhit_card":
                if (c == null) return obj(cmd, obj("status", -1, "error", 5));
                if (c.mCard) return obj(cmd, obj("status", 1));
                c.mVerification = 1 + RANDOM.nextInt(999999);
                return obj(cmd, obj("status", 2, "credit_box_token", text(s, "credit_box_token"), "is_test", true,
                        "verification_id", c.mVerification));
            case "add_rivhit_card": {
                boolean ok = c != null && c.mVerification != 0 && c.mVerification == integer(p(q, "verification_id"))
                        && PROVIDER_TOKENS.remove(p(q, "Token"));
                if (ok) c.mCard = true;
                return obj(cmd, ok ? obj("status", 1) : obj("status", -1, "error", 10));
            }
            case "clear_rivhit_card": {
                boolean had = c != null && c.mCard;
                if (had) c.mCard = false;
                return obj(cmd, had ? obj("status", 1) : obj("status", 0, "error", c == null ? 5 : 10));
            }
        }
        return obj("unknown_command", cmd);
    }

    // ---------------------------------------------------------------- sign-in and profile

    private static Object sendCode(JsonObject s, String cmd, String phone) {
        int digits = phone.replaceAll("\\D", "").length();
        if (digits < 9 || digits > 15)
            return obj(cmd, obj("status", 0, "error", 1, "error_data", "Wrong phone number: " + phone));
        Client c = client(id(s), phone);
        c.mPendingCode = String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
        sLastCode = c.mPendingCode;
        System.out.println("[local server] " + (cmd.equals("call_code") ? "call" : "SMS") + " to " + phone
                + ": Code: " + c.mPendingCode);
        return obj(cmd, obj("status", 1, "error", 0));
    }

    private static Object checkCode(JsonObject s, String phone, String code) {
        Client c = CLIENTS.get(key(id(s), phone));
        if (c == null || c.mPendingCode == null) return obj("check_code", obj("status", 0, "error", 2));
        if (!c.mPendingCode.equals(code.trim())) return obj("check_code", obj("status", 0, "error", 27));
        c.mCode = c.mPendingCode;
        c.mPendingCode = null;
        return obj("check_code", obj("status", 1, "error", 0, "user_info", profile(c)));
    }

    private static Map<String, Object> profile(Client c) {
        int done = 0, cancelled = 0;
        for (Order o : orders(c)) {
            if (o.mStatus == 6) done++;
            if (o.mStatus == 11) cancelled++;
        }
        return obj("name", c.mName, "fam", c.mLastName, "otch", c.mMiddleName, "email", c.mEmail, "corporate", false,
                "order_true", done, "order_false", cancelled, "img", c.mImg);
    }

    private static Object login(JsonObject s, Client c, Map<String, List<String>> q) {
        if (!p(q, "a_push_token").isEmpty() && !p(q, "a_push_token").equals("null")) c.mPushToken = p(q, "a_push_token");
        JsonObject setup = sub(s, "setup").deepCopy();
        setup.addProperty("privacy_policy_agree", c.mPrivacyAgreed);
        Map<String, Object> m = obj("status", 1, "x", s.get("lat"), "y", s.get("lng"), "currency", s.get("currency"),
                "distance_unit", s.get("distance_unit"), "account", c.mBonus,
                "invite_code", "INV" + id(s) + key(id(s), c.mPhone).replaceAll(".*:", ""),
                "tarif", s.get("tarif"), "add_tariffs", s.get("add_tariffs"), "country_code", s.get("country_code"),
                "top_orders", top(c, true), "top_orders_to", top(c, false), "info", s.get("info"),
                "require_profile_info", s.get("require_profile_info"), "profile", profile(c),
                "setup", setup, "card_pay_enable", flag(setup, "card_pay_enable", false));
        for (Order o : orders(c)) {
            if (o.mStatus <= 5 && !m.containsKey("order")) {
                List<Object> route = new ArrayList<>();
                for (Stop st : o.mRoute) route.add(obj("city_route", st.mCity, "street", st.label(), "x", st.mLat, "y", st.mLng));
                m.put("order", obj("id_order", o.mId, "order_status", o.mStatus, "order_route", route));
            }
            if ((o.mStatus == 12 || o.mStatus == 13) && !m.containsKey("unpaid")) m.put("unpaid", unpaid(o));
            if (o.mStatus == 6 && o.mRate < 0 && o.mCar != null && flag(setup, "use_driver_rate", true)
                    && !m.containsKey("unrated")) m.put("unrated", o.mId);
        }
        return obj("login", m);
    }

    /** The client's most used pick-up (or drop-off) addresses. */
    private static List<Object> top(Client c, boolean from) {
        Map<String, Stop> stops = new LinkedHashMap<>();
        Map<String, Integer> count = new HashMap<>();
        for (Order o : orders(c)) {
            if (o.mRoute.isEmpty() || (!from && o.mRoute.size() < 2)) continue;
            Stop st = o.mRoute.get(from ? 0 : o.mRoute.size() - 1);
            stops.putIfAbsent(st.label(), st);
            count.merge(st.label(), 1, Integer::sum);
        }
        List<String> labels = new ArrayList<>(stops.keySet());
        labels.sort((a, b) -> count.get(b) - count.get(a));
        List<Object> out = new ArrayList<>();
        for (String l : labels.subList(0, Math.min(5, labels.size())))
            out.add(obj("address", l, "x", stops.get(l).mLat, "y", stops.get(l).mLng));
        return out;
    }

    private static Object setUserInfo(JsonObject s, Client c, Map<String, List<String>> q) {
        if (c == null) return obj("status", -1, "error", 2);
        JsonObject req = sub(sub(s, "info"), "requirements");
        String[][] fields = {{"name", "first_name"}, {"fam", "last_name"}, {"otch", "middle_name"}, {"email", "email"}};
        for (String[] f : fields) {
            String v = p(q, f[0]);
            boolean required = req.size() == 0 || flag(sub(req, f[1]), "require", true);
            if ((required && (v.isEmpty() || v.equals("null"))) || (f[0].equals("email") && !v.isEmpty()
                    && !v.equals("null") && !v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")))
                return obj("status", -1, "error", 1);
        }
        c.mName = clean(p(q, "name"));
        c.mLastName = clean(p(q, "fam"));
        c.mMiddleName = clean(p(q, "otch"));
        c.mEmail = clean(p(q, "email"));
        return obj("status", 1);
    }

    private static String clean(String v) {
        return v.equals("null") ? "" : v.trim();
    }

    /** Keeps the "photo" part of a multipart upload as the client's picture. */
    private static Object loadPhoto(Client c, byte[] body, String contentType) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"photo\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start + 4);
        if (end < 0 || end == start + 4) return obj("status", -1, "error", 16);
        c.mPhoto = text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
        c.mImg = "/taxi/client_app/photo/" + key(c.mIdTaxi, c.mPhone).replace(':', '_') + "_" + System.currentTimeMillis() + ".png";
        return obj("status", 1, "img", c.mImg);
    }

    // ---------------------------------------------------------------- places and cars

    private static List<Object> autocomplete(JsonObject s, String input) {
        List<Object> items = new ArrayList<>();
        List<String> streets = new ArrayList<>();
        for (Geo.Place g : Geo.search(input, text(s, "city"))) {
            if (!input.matches(".*\\d.*") && !streets.contains(g.mStreet)) {
                streets.add(g.mStreet);
                items.add(obj("kind", 0, "name", g.mStreet));
            }
            items.add(obj("kind", g.isPoi() ? 1 : 2, "name", g.label(), "lat", g.mLat, "lng", g.mLng));
        }
        return items;
    }

    private static Map<String, Object> car(Car c, double[] from) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : c.mData.entrySet()) m.put(e.getKey(), e.getValue());
        m.remove("lat");
        m.remove("lng");
        m.put("status", c.mOrder == null ? 1 : 2);
        m.put("transfer", false);
        m.put("x", c.mLat);
        m.put("y", c.mLng);
        m.put("vector", c.mVector);
        m.put("dist", from == null ? 0 : (int) dist(from[0], from[1], c.mLat, c.mLng));
        m.put("car_image_url", c.mPhotos ? "/img/car" + c.mId + ".png" : "");
        m.put("driver_image_url", c.mPhotos ? "/img/driver" + c.mId + ".png" : "");
        m.put("car_rate", Math.round((number(c.mData, "car_rate") + c.mRateSum) / (1 + c.mRateCount) * 10) / 10.0);
        m.put("car_lock", false);
        m.put("job_timestamp", c.mLastJob / 1000);
        return m;
    }

    /** The service's cars nearest first: all within 5 km (positions), or the free ones of a car type (choice). */
    private static List<Object> cars(JsonObject s, Map<String, List<String>> q, boolean free) {
        double[] at = p(q, "lat").isEmpty() ? null : new double[]{num(p(q, "lat")), num(p(q, "lng"))};
        String type = p(q, "car_type");
        List<Car> found = new ArrayList<>();
        for (Car c : CARS)
            if (c.mData.get("id_taxi").getAsInt() == id(s)
                    && (free ? c.mOrder == null && (type.isEmpty() || type.equals(text(c.mData, "car_type")))
                    : at == null || dist(at[0], at[1], c.mLat, c.mLng) < 5000)) found.add(c);
        if (at != null)
            found.sort((a, b) -> Double.compare(dist(at[0], at[1], a.mLat, a.mLng), dist(at[0], at[1], b.mLat, b.mLng)));
        List<Object> out = new ArrayList<>();
        for (Car c : found) out.add(car(c, at));
        return out;
    }

    static byte[] image(String path) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x303030 | (path.hashCode() & 0xC0C0C0)));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- orders

    private static JsonObject tariff(JsonObject s, String carType) {
        JsonObject first = null;
        for (JsonElement e : s.getAsJsonArray("tarif")) {
            if (first == null) first = e.getAsJsonObject();
            if (carType.equals(text(e.getAsJsonObject(), "car_type"))) return e.getAsJsonObject();
        }
        return first;
    }

    /** Road kilometres along the points (straight lines times 1.3). */
    private static double km(List<double[]> points) {
        double m = 0;
        for (int i = 1; i < points.size(); i++)
            m += dist(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
        return Math.round(m * 1.3 / 100) / 10.0;
    }

    private static double price(JsonObject s, String carType, double km, List<String> addTariffs) {
        JsonObject t = tariff(s, carType);
        double sum = number(t, "base") + number(t, "per_km") * km;
        if (s.has("add_tariffs"))
            for (JsonElement e : s.getAsJsonArray("add_tariffs"))
                if (addTariffs.contains(text(e.getAsJsonObject(), "id"))) sum += number(e.getAsJsonObject(), "sum");
        return Math.round(sum);
    }

    /** The route as the map draws it: the points with four steps between each two. */
    private static List<double[]> line(List<double[]> points) {
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            if (i > 0)
                for (int k = 1; k < 5; k++) {
                    double[] a = points.get(i - 1), b = points.get(i);
                    out.add(new double[]{Math.round((a[0] + (b[0] - a[0]) * k / 5) * 1e6) / 1e6,
                            Math.round((a[1] + (b[1] - a[1]) * k / 5) * 1e6) / 1e6});
                }
            out.add(points.get(i));
        }
        return out;
    }

    private static List<double[]> points(Order o) {
        List<double[]> points = new ArrayList<>();
        for (Stop st : o.mRoute) points.add(new double[]{st.mLat, st.mLng});
        return points;
    }

    /** The most bonus an order of this price may use: the limit, as a percent of the price for type 1. */
    private static double bonusMax(JsonObject s, Client c, double price) {
        JsonObject limits = sub(s, "bonus_limits");
        double max = number(limits, "bonus_use_max_summ");
        if (number(limits, "bonus_use_max_summ_type") == 1) max = price * max / 100;
        return Math.floor(Math.min(max, c.mBonus));
    }

    private static Object preCalculation(JsonObject s, Client c, Map<String, List<String>> q) {
        List<double[]> points = new ArrayList<>();
        for (String v : all(q, "point")) {
            String[] f = v.split(",");
            if (f.length == 2) points.add(new double[]{num(f[0]), num(f[1])});
        }
        double km = km(points);
        double sum = price(s, p(q, "car_type"), km, all(q, "add_tariff"));
        List<Object> route = new ArrayList<>();
        for (double[] pt : line(points)) route.add(pt[0] + "," + pt[1]);
        Map<String, Object> m = obj("sum", sum, "distance", String.valueOf(km), "route", route);
        if (c != null && flag(sub(s, "setup"), "use_bonus_system", false)) {
            m.put("bonus_all", c.mBonus);
            m.put("bonus_sum", bonusMax(s, c, sum));
            m.put("bonus_limits", obj("min_sum", (int) number(sub(s, "bonus_limits"), "bonus_use_min_summ"),
                    "max_sum", (int) bonusMax(s, c, sum)));
        }
        JsonObject propose = sub(s, "propose_price");
        if (flag(propose, "enabled", false))
            m.put("propose_price", obj("enabled", true, "step", number(propose, "step"),
                    "min_limit", Math.round(sum * 0.8), "max_limit", Math.round(sum * 2)));
        return m;
    }

    private static Object newOrder(JsonObject s, Client c, Map<String, List<String>> q) {
        if (c == null) return obj("status", 0, "error", 5);
        List<String> xs = all(q, "x"), ys = all(q, "y");
        if (xs.isEmpty() || xs.size() != ys.size()) return obj("status", 0, "error", 1);
        Order o = new Order();
        o.mId = 100 + ORDERS.size() + 1;
        o.mIdTaxi = id(s);
        o.mClient = key(id(s), c.mPhone);
        o.mCarType = p(q, "car_type");
        o.mMessage = p(q, "message");
        o.mAdvanced = p(q, "advanced");
        o.mUseBonus = p(q, "use_bonuses").equals("1");
        o.mPayType = integer(p(q, "pay_type"));
        o.mIdCar = integer(p(q, "id_car"));
        o.mAddTariffs = all(q, "add_tariff");
        String[] keys = {"city", "street", "home", "build", "entrance", "room"};
        for (int i = 0; i < xs.size(); i++) {
            Stop st = new Stop();
            String[] v = new String[keys.length];
            for (int k = 0; k < keys.length; k++) v[k] = i < all(q, keys[k]).size() ? all(q, keys[k]).get(i) : "";
            st.mCity = v[0];
            st.mStreet = v[1];
            st.mHome = v[2];
            st.mBuild = v[3];
            st.mEntrance = v[4];
            st.mRoom = v[5];
            st.mLat = num(xs.get(i));
            st.mLng = num(ys.get(i));
            o.mRoute.add(st);
        }
        o.mDistance = km(points(o));
        o.mPrice = num(p(q, "propose_price")) > 0 ? num(p(q, "propose_price")) : price(s, o.mCarType, o.mDistance, o.mAddTariffs);
        o.mCreated = System.currentTimeMillis();
        ORDERS.put(o.mId, o);
        sLastOrder = o.mId;
        return obj("status", 1, "error", 0, "id_order", String.valueOf(o.mId));
    }

    private static Order mine(Client c, String id) {
        Order o = ORDERS.get(integer(id));
        return c != null && o != null && o.mClient.equals(key(c.mIdTaxi, c.mPhone)) ? o : null;
    }

    private static Object checkStatus(Client c, int id) {
        Order o = mine(c, String.valueOf(id));
        if (o == null) return obj("id_order", "", "time_onpos", 0);
        Map<String, Object> m = obj("id_order", String.valueOf(o.mId), "order_status", String.valueOf(o.mStatus),
                "time_onpos", timeOnPos(o));
        if (o.mStatus != 11) {
            List<Object> route = new ArrayList<>();
            for (Stop st : o.mRoute)
                route.add(obj("lat", String.valueOf(st.mLat), "lng", String.valueOf(st.mLng), "city", st.mCity, "street", st.label()));
            m.put("route", route);
            if (o.mCar != null && o.mStatus >= 2 && o.mStatus <= 5) m.put("car_info", car(o.mCar, null));
            if (o.mCar != null) m.put("id_car", o.mCar.mId);
            m.put("pay_type", o.mPayType);
            m.put("date", date(o, "yyyy-MM-dd"));
            m.put("time", date(o, "HH:mm:ss"));
            m.put("time_wait_fact", 60);
            m.put("price_fact", o.mPrice);
            m.put("distance_fact", o.mDistance);
            if (o.mStatus == 12 || o.mStatus == 13) m.put("unpaid_detail", unpaid(o));
        }
        if (sAdvance) advance(o);
        return m;
    }

    private static int timeOnPos(Order o) {
        if (o.mCar == null || o.mStatus > 2 || o.mRoute.isEmpty()) return 0;
        return Math.max(1, (int) Math.round(dist(o.mCar.mLat, o.mCar.mLng, o.mRoute.get(0).mLat, o.mRoute.get(0).mLng) / 500));
    }

    private static String date(Order o, String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date(o.mCreated));
    }

    private static Map<String, Object> unpaid(Order o) {
        return obj("id", o.mId, "date", date(o, "yyyy-MM-dd"), "time", date(o, "HH:mm:ss"),
                "general_time", generalTime(o), "waiting_time", 60, "distance", o.mDistance, "price", o.mPrice,
                "address_from", o.mRoute.get(0).label(), "address_to", o.mRoute.get(o.mRoute.size() - 1).label());
    }

    private static long generalTime(Order o) {
        return Math.max(60, Math.round(o.mDistance * 120));
    }

    /** One step along the lifecycle; searching waits while no car is free. */
    private static void advance(Order o) {
        switch (o.mStatus) {
            case 0:
                if (assign(o)) setStatus(o, 1);
                break;
            case 1:
                setStatus(o, 2);
                break;
            case 2:
                setStatus(o, 3);
                break;
            case 3:
            case 4:
                setStatus(o, 5);
                break;
            case 5:
                setStatus(o, o.mPayType == 0 ? 6 : 12);
                break;
        }
    }

    static void setPhotos(int idCar, boolean photos) {
        for (Car c : CARS) if (c.mId == idCar) c.mPhotos = photos;
    }

    /** Gives the order a free car of its service: the one asked for, else of its car type, nearest first. */
    static boolean assign(Order o) {
        if (o.mCar != null) return true;
        Car best = null;
        for (Car c : CARS)
            if (c.mOrder == null && c.mData.get("id_taxi").getAsInt() == o.mIdTaxi
                    && (best == null || rank(c, o) < rank(best, o) || (rank(c, o) == rank(best, o) && distTo(c, o) < distTo(best, o))))
                best = c;
        if (best == null) return false;
        best.mOrder = o;
        o.mCar = best;
        return true;
    }

    private static int rank(Car c, Order o) {
        return c.mId == o.mIdCar ? 0 : text(c.mData, "car_type").equals(o.mCarType) ? 1 : 2;
    }

    private static double distTo(Car c, Order o) {
        return o.mRoute.isEmpty() ? 0 : dist(c.mLat, c.mLng, o.mRoute.get(0).mLat, o.mRoute.get(0).mLng);
    }

    private static void moveCar(Car c, double lat, double lng) {
        if (lat != c.mLat || lng != c.mLng)
            c.mVector = (int) ((Math.toDegrees(Math.atan2(lng - c.mLng, lat - c.mLat)) + 360) % 360);
        c.mLat = lat;
        c.mLng = lng;
    }

    /** Sets a status with what comes with it: the car's position, its release, bonuses of a completed ride. */
    static void setStatus(Order o, int status) {
        if (o == null) return;
        int before = o.mStatus;
        o.mStatus = status;
        Car c = o.mCar;
        if (c == null || o.mRoute.isEmpty()) return;
        Stop first = o.mRoute.get(0), last = o.mRoute.get(o.mRoute.size() - 1);
        if (status == 2) moveCar(c, (c.mLat + first.mLat) / 2, (c.mLng + first.mLng) / 2);
        if (status == 3) moveCar(c, first.mLat, first.mLng);
        if (status == 5) moveCar(c, (first.mLat + last.mLat) / 2, (first.mLng + last.mLng) / 2);
        if (status >= 6 && c.mOrder == o) {
            if (status != 11) moveCar(c, last.mLat, last.mLng);
            c.mOrder = null;
            if (status != 11) c.mLastJob = System.currentTimeMillis();
        }
        if (status == 6 && before != 6) complete(o);
    }

    /** Bonuses of a completed ride: the used ones are spent, a percent of the rest is earned. */
    private static void complete(Order o) {
        JsonObject s = service(o.mIdTaxi);
        Client c = CLIENTS.get(o.mClient);
        if (c == null || s == null || !flag(sub(s, "setup"), "use_bonus_system", false)) return;
        if (o.mUseBonus) {
            double spend = bonusMax(s, c, o.mPrice);
            if (spend > 0 && spend >= number(sub(s, "bonus_limits"), "bonus_use_min_summ")) {
                o.mBonusUsed = spend;
                c.mBonus -= spend;
                bonus(c, 0, spend);
            }
        }
        double earned = Math.round((o.mPrice - o.mBonusUsed) * number(s, "bonus_percent")) / 100.0;
        if (earned > 0) {
            c.mBonus += earned;
            bonus(c, 1, earned);
        }
    }

    private static void bonus(Client c, int operation, double count) {
        c.mBonusHistory.add(obj("operation_type", operation, "count", money(count),
                "date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())));
    }

    private static String money(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.2f", v);
    }

    private static Object rate(Client c, Order o, int rate, String comment) {
        int error = o == null || o.mStatus != 6 || o.mCar == null ? 4 : o.mRate >= 0 ? 7 : rate < 1 || rate > 5 ? 6 : 0;
        if (error == 0) {
            o.mRate = rate;
            o.mComment = comment;
            o.mCar.mRateSum += rate;
            o.mCar.mRateCount++;
        }
        return obj("status", error == 0 ? 1 : 0, "error", error, "comment", comment, "rate", rate);
    }

    private static List<Object> history(Client c, String idOrder) {
        List<Object> out = new ArrayList<>();
        if (c == null) return out;
        for (Order o : orders(c)) {
            if (o.mStatus != 6 || (!idOrder.isEmpty() && o.mId != integer(idOrder))) continue;
            List<Object> route = new ArrayList<>(), track = new ArrayList<>();
            for (Stop st : o.mRoute)
                route.add(obj("city", st.mCity, "street", st.mStreet, "home", st.mHome, "entrance", st.mEntrance,
                        "lat", String.valueOf(st.mLat), "lng", String.valueOf(st.mLng)));
            for (double[] pt : line(points(o))) track.add(obj("lat", String.valueOf(pt[0]), "lon", String.valueOf(pt[1])));
            Map<String, Object> item = o.mCar == null ? new LinkedHashMap<String, Object>() : car(o.mCar, null);
            item.putAll(obj("id", o.mId, "id_car", o.mCar == null ? 0 : o.mCar.mId, "date", date(o, "yyyy-MM-dd"),
                    "time", date(o, "HH:mm:ss"), "general_time", generalTime(o), "waiting_time", 60, "route", route,
                    "distance", o.mDistance, "time_driver_wait", 3, "price", money(o.mPrice),
                    "gos_number", o.mCar == null ? "" : text(o.mCar.mData, "gos_number"),
                    "auto", o.mCar == null ? "" : text(o.mCar.mData, "auto"),
                    "color", o.mCar == null ? "" : text(o.mCar.mData, "color"),
                    "name", o.mCar == null ? "" : text(o.mCar.mData, "fio"),
                    "img_car", o.mCar == null || !o.mCar.mPhotos ? "" : "/img/car" + o.mCar.mId + ".png",
                    "img_driver", o.mCar == null || !o.mCar.mPhotos ? "" : "/img/driver" + o.mCar.mId + ".png",
                    "track", obj("coords", track)));
            out.add(item);
        }
        return out;
    }

    private static Object promo(JsonObject s, Client c, String code) {
        JsonObject promos = sub(s, "promo");
        if (c == null) return obj("promo_fail", "-3");
        if (!promos.has(code)) return obj("promo_fail", "-1");
        if (!c.mPromos.add(code)) return obj("promo_fail", "-2");
        double amount = promos.get(code).getAsDouble();
        c.mBonus += amount;
        bonus(c, 1, amount);
        return obj("promo_succsess", money(amount));
    }

    // ---------------------------------------------------------------- billing (unpaid unless a test sets paid)

    private static Object payOrder(JsonObject s, Client c, Order o, String nonce, String host) {
        if (o == null || (o.mStatus != 12 && o.mStatus != 13)) return obj("status", 0, "error", 4);
        int system = (int) number(sub(s, "setup"), "payment_system");
        if (system == 100)
            return obj("status", 0, "error", 0, "url", "https://" + host + "/taxi/bank/?id_order=" + o.mId);
        int error = system == 1 && nonce.isEmpty() ? 9 : system == 2 && !c.mCard ? 10 : !sPaid ? 12 : 0;
        if (error != 0) {
            setStatus(o, 13);
            return obj("status", 0, "error", error);
        }
        setStatus(o, 6);
        return obj("status", 1, "error", 0, "evaluate", flag(sub(s, "setup"), "use_driver_rate", true) && o.mRate < 0);
    }

    private static Object bankPage(int idOrder) {
        Order o = ORDERS.get(idOrder);
        if (o == null || (o.mStatus != 12 && o.mStatus != 13)) return "<html><body><h1>Order not found</h1></body></html>";
        setStatus(o, sPaid ? 6 : 13);
        return "<html><body><h1>" + (sPaid ? "Payment accepted" : "Payment declined") + "</h1><p>Order " + idOrder
                + ", " + money(o.mPrice) + "</p></body></html>";
    }

    /** The card provider's charge call: declined, or with test code's paid switch a card token. */
    static Object chargeSimple() {
        if (!sPaid) return obj("Status", -1, "DebugMessage", "Card declined");
        String token = Long.toHexString(RANDOM.nextLong());
        PROVIDER_TOKENS.add(token);
        return obj("Status", 0, "CustomerTransactionId", Long.toHexString(RANDOM.nextLong()), "Token", token);
    }
}
