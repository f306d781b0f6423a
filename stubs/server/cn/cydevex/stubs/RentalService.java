// Stand-in for the rental service (wap.rental.example:8080 and its other host names) and for the
// map web service (api.map.baidu.com:80): small HTTP servers on the JDK's com.sun.net.httpserver,
// with data held in memory and seeded from stubs/server/seed.json. The calls and their JSON are the
// ones the app's code makes (query_house.php, publish_house.php, login.php, msg_send.php, ...);
// private calls carry a token from auth.php and are refused with 401 without one.
package cn.cydevex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RentalService {
	public static final int PORT = 8080;
	public static final int MAP_PORT = 80;
	static final String PIC_HOST = "http://wap.rental.example:8080/pics/";
	static final String[] SHARE_TYPES = { "", "主卧", "次卧", "隔断间", "床位" };
	private static RentalService s_instance;

	public final List<JSONObject> houses = new ArrayList<>();
	public final List<JSONObject> places = new ArrayList<>();
	public final List<JSONObject> contacts = new ArrayList<>(), reports = new ArrayList<>();
	public final Map<String, byte[]> pics = new HashMap<>();
	/**
	 * While true, every call of the rental service fails with 500, as a broken server would.
	 */
	public volatile boolean failing;
	final Map<String, JSONObject> accounts = new HashMap<>();
	final Map<Long, String> passwords = new HashMap<>();
	final Map<String, Long> nonces = new HashMap<>();
	public final Map<String, Long> tokens = new HashMap<>();
	public final Map<Long, Map<String, JSONObject>> queues = new HashMap<>();
	private long m_next_id = 1000, m_next_uid = 1;
	private HttpServer m_server, m_map_server;

	/**
	 * Starts both servers once per JVM, seeded from the data file.
	 */
	public static synchronized RentalService start() throws IOException, JSONException {
		if (s_instance == null) {
			RentalService s = new RentalService();
			s.reset();
			s.m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			s.m_server.createContext("/", s::handle);
			s.m_server.start();
			s.m_map_server = HttpServer.create(new InetSocketAddress("127.0.0.1", MAP_PORT), 0);
			s.m_map_server.createContext("/", s::handleMap);
			s.m_map_server.start();
			s_instance = s;
		}
		return s_instance;
	}

	/**
	 * Back to the seeded data.
	 */
	public synchronized void reset() throws IOException, JSONException {
		houses.clear();
		places.clear();
		contacts.clear();
		reports.clear();
		tokens.clear();
		accounts.clear();
		passwords.clear();
		m_next_uid = 1;
		failing = false;
		queues.clear();
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
				StandardCharsets.UTF_8));
		long now = System.currentTimeMillis() / 1000;
		JSONArray h = seed.getJSONArray("houses");
		for (int i = 0; i < h.length(); ++i) {
			JSONObject house = h.getJSONObject(i);
			house.put("ptime", now - house.getLong("ago"));
			house.remove("ago");
			houses.add(house);
		}
		JSONArray p = seed.getJSONArray("places");
		for (int i = 0; i < p.length(); ++i)
			places.add(p.getJSONObject(i));
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (failing) {
			send(ex, 500, new byte[0], "text/plain");
			return;
		}
		try {
			if (path.startsWith("/pics/")) {
				byte[] pic;
				synchronized (this) {
					pic = pics.get(path.substring(6));
				}
				send(ex, pic == null ? 404 : 200, pic == null ? new byte[0] : pic, "image/jpeg");
				return;
			}
			byte[] body = readAll(ex.getRequestBody());
			JSONObject req;
			Map<String, byte[]> files = new LinkedHashMap<>();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				req = new JSONObject(new String(parseMultipart(body, type.replaceAll(".*boundary=([^;]*).*", "$1"), files)
						.get("json"), StandardCharsets.UTF_8));
			else
				req = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
			JSONObject resp;
			synchronized (this) {
				resp = answer(path, req, files);
			}
			if (resp == null)
				send(ex, 401, "{}".getBytes(), "application/json");
			else
				send(ex, 200, resp.toString().getBytes(StandardCharsets.UTF_8), "application/json");
		} catch (Exception e) {
			send(ex, 400, ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8), "application/json");
		}
	}

	/**
	 * The answer to a call, or null for a refused token or key (401).
	 */
	public JSONObject answer(String path, JSONObject req, Map<String, byte[]> files) throws Exception {
		switch (path) {
		case "/query_house.php":
			return queryHouse(req);
		case "/query_district.php":
			return queryDistrict(req);
		case "/contact_house.php":
			contacts.add(req);
			return new JSONObject();
		case "/report_house.php":
			reports.add(req);
			return new JSONObject();
		case "/login.php":
			return login(req);
		case "/nonce.php": {
			String nonce = UUID.randomUUID().toString();
			nonces.put(nonce, req.getLong("uid"));
			return new JSONObject().put("nonce", nonce);
		}
		case "/auth.php": {
			Long uid = nonces.remove(req.optString("nonce"));
			if (uid == null || !md5(passwords.get(uid) + req.optString("nonce") + uid).equals(req.optString("key")))
				return null;
			String token = UUID.randomUUID().toString();
			tokens.put(token, uid);
			return new JSONObject().put("token", token);
		}
		}
		Long uid = tokens.get(req.optString("token"));
		if (uid == null)
			return null;
		switch (path) {
		case "/publish_house.php":
			return publish(uid, req, files);
		case "/query_published_house.php":
			return queryPublished(uid, req);
		case "/delete_house.php":
			houses.removeIf(h -> h.optInt("id") == req.optInt("id") && h.optLong("uid") == uid);
			return new JSONObject();
		case "/msg_send.php": {
			long now = System.currentTimeMillis() / 1000;
			String id = "m" + (++m_next_id);
			JSONObject msg = new JSONObject().put("id", id).put("time", now).put("name", req.optString("name"))
					.put("data", req.optString("data")).put("from", uid);
			queues.computeIfAbsent(req.getLong("to"), k -> new LinkedHashMap<>()).put(id, msg);
			return new JSONObject().put("id", id).put("time", now);
		}
		case "/msg_query.php":
			return new JSONObject().put("msgs", new JSONArray(queues.getOrDefault(uid, new HashMap<>()).values()));
		case "/msg_ack.php": {
			JSONArray acks = req.optJSONArray("acks");
			for (int i = 0; acks != null && i < acks.length(); ++i)
				queues.getOrDefault(uid, new HashMap<>()).remove(acks.getString(i));
			return new JSONObject();
		}
		}
		throw new IllegalArgumentException("unknown call " + path);
	}

	static double distance(double lng1, double lat1, double lng2, double lat2) {
		double r = 6371000, dlat = Math.toRadians(lat2 - lat1), dlng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dlat / 2) * Math.sin(dlat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dlng / 2) * Math.sin(dlng / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}

	private JSONObject queryHouse(JSONObject req) throws JSONException {
		JSONObject f = req.optJSONObject("filter");
		if (f == null)
			f = new JSONObject();
		int type = req.optInt("type");
		String key = req.optString("key", "").toLowerCase();
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject h : houses) {
			if (!h.optString("city").equals(req.optString("city")))
				continue;
			JSONObject out = toJson(h);
			if (type == 0) {
				int d = (int) distance(req.getDouble("lng"), req.getDouble("lat"), h.getDouble("lng"), h.getDouble("lat"));
				if (d > f.optInt("distance_max", Integer.MAX_VALUE))
					continue;
				out.put("d", d);
			} else if (!(h.optString("dn") + "\n" + h.optString("loc") + "\n" + h.optString("desc")).toLowerCase()
					.contains(key)) {
				continue;
			}
			if (f.has("rent_type") && h.optInt("rent_type") != f.getInt("rent_type")
					|| f.has("price_min") && h.optInt("mr") < f.getInt("price_min")
					|| f.has("price_max") && h.optInt("mr") >= f.getInt("price_max")
					|| f.has("share_type") && h.optInt("share_type") != f.getInt("share_type")
					|| f.has("room_count") && h.optInt("bedroom") != f.getInt("room_count")
					|| f.has("room_min") && h.optInt("bedroom") < f.getInt("room_min")
					|| req.has("publish_offset") && h.optLong("ptime") <= req.getLong("publish_offset"))
				continue;
			found.add(out);
		}
		int order = req.optInt("order");
		Comparator<JSONObject> c = order == 1 ? Comparator.comparingInt(h -> h.optInt("d"))
				: order == 2 ? Comparator.comparingInt(h -> h.optInt("mr"))
						: Comparator.comparingLong((JSONObject h) -> h.optLong("ptime")).reversed();
		found.sort(c);
		int offset = req.optInt("offset");
		JSONArray page = new JSONArray();
		for (int i = offset; i < found.size() && i < offset + 10; ++i)
			page.put(found.get(i));
		return new JSONObject().put("total", found.size()).put("houses", page);
	}

	/**
	 * A stored house as the client reads it: house type in words, the phone Base64-encoded as "p".
	 */
	static JSONObject toJson(JSONObject h) throws JSONException {
		JSONObject out = new JSONObject(h.toString());
		out.put("ht", h.optInt("rent_type") == 1
				? h.optInt("bedroom") + "室" + h.optInt("hall") + "厅" + h.optInt("washroom") + "卫"
				: SHARE_TYPES[h.optInt("share_type")]);
		out.remove("phone");
		if (h.optString("phone", null) != null)
			out.put("p", Base64.getEncoder().encodeToString(h.getString("phone").getBytes(StandardCharsets.UTF_8)));
		out.put("pic_host", PIC_HOST);
		if (!out.has("pics"))
			out.put("pics", new JSONArray());
		return out;
	}

	private JSONObject queryDistrict(JSONObject req) throws JSONException {
		Map<String, JSONObject> names = new LinkedHashMap<>();
		String key = req.optString("key", null);
		for (JSONObject h : houses) {
			if (!h.optString("city").equals(req.optString("city")))
				continue;
			List<String> candidates = new ArrayList<>();
			candidates.add(h.optString("dn"));
			if (req.optBoolean("loc"))
				candidates.add(h.optString("loc"));
			for (String name : candidates) {
				boolean match = key != null ? name.contains(key)
						: distance(req.getDouble("lng"), req.getDouble("lat"), h.getDouble("lng"), h.getDouble("lat")) <= 2000;
				if (match && !name.isEmpty() && !names.containsKey(name))
					names.put(name, new JSONObject().put("name", name).put("lng", h.get("lng")).put("lat", h.get("lat")));
			}
		}
		return new JSONObject().put("districts", new JSONArray(names.values()));
	}

	private JSONObject login(JSONObject req) throws JSONException {
		String account = req.getString("type") + ":" + req.getString("openid");
		JSONObject a = accounts.get(account);
		if (a == null) {
			long uid = m_next_uid++;
			String name = req.optString("name", null);
			a = new JSONObject().put("uid", uid).put("password", UUID.randomUUID().toString())
					.put("name", name == null ? "用户" + uid : name);
			accounts.put(account, a);
			passwords.put(uid, a.getString("password"));
		}
		return a;
	}

	private JSONObject publish(long uid, JSONObject req, Map<String, byte[]> files) throws JSONException {
		JSONObject h = new JSONObject(req.toString());
		h.remove("token");
		int id = (int) ++m_next_id;
		h.put("id", id).put("uid", uid).put("ptime", System.currentTimeMillis() / 1000).put("rent_type", req.getInt("rent_type"));
		JSONArray list = new JSONArray();
		int i = 0;
		for (byte[] data : files.values()) {
			String name = id + "_" + i++ + ".jpg";
			pics.put(name, data);
			list.put(new JSONObject().put("s", name).put("l", name));
		}
		h.put("pics", list);
		houses.add(h);
		return toJson(h);
	}

	private JSONObject queryPublished(long uid, JSONObject req) throws JSONException {
		JSONArray local = req.optJSONArray("local");
		List<Integer> mine = new ArrayList<>(), have = new ArrayList<>();
		for (JSONObject h : houses)
			if (h.optLong("uid") == uid)
				mine.add(h.getInt("id"));
		JSONArray deleted = new JSONArray(), missing = new JSONArray();
		for (int i = 0; local != null && i < local.length(); ++i) {
			have.add(local.getInt(i));
			if (!mine.contains(local.getInt(i)))
				deleted.put(local.getInt(i));
		}
		for (JSONObject h : houses)
			if (h.optLong("uid") == uid && !have.contains(h.getInt("id")))
				missing.put(toJson(h));
		return new JSONObject().put("deleted", deleted).put("houses", missing);
	}

	/**
	 * Unlike the Baidu web service, reverse geocoding here returns the seeded place nearest the
	 * given latitude and longitude, with that place's fields passed through as addressComponent;
	 * status 1 comes only when no places are seeded, and every other query parameter is ignored.
	 */
	private void handleMap(HttpExchange ex) throws IOException {
		try {
			// Every static map request gets the same local picture, whatever centre or size it
			// asks for, where the Baidu static map service draws the requested area.
			if (ex.getRequestURI().getPath().startsWith("/staticimage")) {
				send(ex, 200, Files.readAllBytes(Paths.get("src/main/res/drawable/picture_loading_big.png")), "image/png");
				return;
			}
			String query = ex.getRequestURI().getQuery();
			String[] ll = query.substring(query.indexOf("location=") + 9).split("&")[0].split(",");
			double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
			JSONObject nearest = null;
			double best = Double.MAX_VALUE;
			synchronized (this) {
				for (JSONObject p : places) {
					double d = distance(lng, lat, p.getDouble("lng"), p.getDouble("lat"));
					if (d < best) {
						best = d;
						nearest = p;
					}
				}
			}
			JSONObject resp = nearest == null ? new JSONObject().put("status", 1)
					: new JSONObject().put("status", 0).put("result", new JSONObject().put("addressComponent", nearest));
			send(ex, 200, resp.toString().getBytes(StandardCharsets.UTF_8), "application/json");
		} catch (Exception e) {
			send(ex, 400, new byte[0], "text/plain");
		}
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/**
	 * Splits a multipart body into its parts: form fields are returned by name, files go into
	 * files.
	 */
	static Map<String, byte[]> parseMultipart(byte[] body, String boundary, Map<String, byte[]> files) {
		Map<String, byte[]> fields = new HashMap<>();
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, sep, 0);
		while (pos >= 0) {
			int start = pos + sep.length + 2;
			int next = indexOf(body, sep, start);
			if (next < 0)
				break;
			int header_end = indexOf(body, "\r\n\r\n".getBytes(), start);
			String header = new String(body, start, header_end - start, StandardCharsets.UTF_8);
			byte[] data = java.util.Arrays.copyOfRange(body, header_end + 4, next - 2);
			String name = header.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
			if (header.contains("filename="))
				files.put(name + files.size(), data);
			else
				fields.put(name, data);
			pos = next;
		}
		return fields;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; ++i) {
			for (int j = 0; j < pattern.length; ++j)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) > 0;)
			os.write(buf, 0, n);
		return os.toByteArray();
	}

	private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length != 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
		ex.close();
	}
}
