// Stand-in for the tracker's web service (tests and local runs only, not the real server): an HTTP
// server on 127.0.0.1 that answers the app's web methods from its own store, loaded from data.json.
package com.fw.stub.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebServiceServer {

	public static final String DEFAULT_KEY = "DEFAULT_KEY_PLACEHOLDER";
	public static final String SERVICE_PATH = "/openapiv3.asmx";
	private static final String TIME = "yyyy/MM/dd HH:mm:ss";
	/** Command type -> the GetDeviceSetInfo key that its parameter sets when the watch answers. */
	private static final Map<String, String> SETTING_OF = new HashMap<String, String>();
	private static final List<String> COMMANDS = new ArrayList<String>(Arrays.asList("UPLOAD5", "SOS", "S8",
			"S81", "MONITOR", "FIND", "POWEROFF", "rcapture", "CLOCK", "RESET", "FACTORY", "PHBX", "RECORD", "CR"));
	/** Reply to a wrong Key for the methods that answer plain text instead of JSON. */
	private static final Map<String, String> PLAIN_REFUSAL = new HashMap<String, String>();

	static {
		String[] pairs = { "UPLOAD", "uploadTime", "D1", "uploadTime", "CENTER", "centerPhone", "S2",
				"centerPhone", "WHITELIST1", "bmd", "SILENCETIME", "silencetime", "LZ", "lz", "REMOVE", "remove",
				"HRTSTART", "hrtstart", "AUTOHSW", "AUTOHSW", "PROFILE", "profile", "timeformat", "timeformat",
				"dateformat", "dateformat", "bl", "bl", "SLEEPMODE", "SLEEPMODE", "SENALM", "SENALM", "FALLDOWN",
				"falldown", "LSSET", "LSSET", "ANS", "ans", "SOSSMS", "SOSSMS", "LOWBAT", "LOWBAT",
				"DEVREFUSEPHONESWITCH", "DEVREFUSEPHONESWITCH", "SMSONOFF", "SMSONOFF", "DEVMSGSWITCH",
				"DEVMSGSWITCH", "PHB", "dhb", "PHB2", "PHB2", "PHB3", "PHB3", "REMIND", "remind", "DRINKREMIND",
				"drinkremind", "FLOWER", "flower", "PEDO", "pedo", "WALKTIME", "jbqTime" };
		for (int i = 0; i < pairs.length; i += 2) {
			SETTING_OF.put(pairs[i], pairs[i + 1]);
			COMMANDS.add(pairs[i]);
		}
		for (String m : new String[] { "UpdateUserPass", "UpdateDevicePass", "SaveGeofence", "DelDevicePhoto",
				"UpdateStep" })
			PLAIN_REFUSAL.put(m, "0");
		PLAIN_REFUSAL.put("SendCommandByAPP", "-3");
		PLAIN_REFUSAL.put("GetAddressByLatlng", "");
	}

	private String root;
	private JSONObject store;
	private long loadTime;
	private final Set<String> sessions = new HashSet<String>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private JSONObject lastCommand;

	/** Starts on a free port of 127.0.0.1 and returns the service address (…/openapiv3.asmx). */
	public synchronized String start() throws IOException {
		return start(0);
	}

	public synchronized String start(int port) throws IOException {
		reset();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(SERVICE_PATH + "/", this::service);
		server.createContext("/files/", this::file);
		server.createContext("/stub/", this::control);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "webservice-stub");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		String host = server.getAddress().getAddress().getHostAddress();
		root = "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + server.getAddress().getPort();
		return root + SERVICE_PATH;
	}

	/** Puts the store back to the data file and forgets keys and uploads. */
	public synchronized void reset() {
		try (InputStream in = WebServiceServer.class.getResourceAsStream("data.json")) {
			store = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
			loadTime = System.currentTimeMillis();
			relative(store);
		} catch (Exception e) {
			throw new IllegalStateException("data.json", e);
		}
		sessions.clear();
		uploads.clear();
		lastCommand = null;
	}

	/** The last command sent with SendCommandByAPP as JSON text (empty if none). */
	public synchronized String lastCommand() {
		return lastCommand == null ? "" : lastCommand.toString();
	}

	/** Sets the app version that Login3 offers (until the next reset). */
	public synchronized void setAppVersion(String version) {
		try {
			store.getJSONObject("app").put("version", version);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Ends every session: each issued key2018 is then refused with state 3001. */
	public synchronized void endSessions() {
		sessions.clear();
	}

	/** Test hook: a new warning ("warnings") or voice message ("chat") from the device, as a watch sends them. */
	private synchronized void add(String table, int device) {
		try {
			if (table.equals("chat"))
				chat(find("devices", "id", device), 1, 1, 5);
			else
				store.getJSONArray("warnings").put(new JSONObject().put("id", nextId("warnings")).put("device", device)
						.put("t", System.currentTimeMillis()).put("delay", 0).put("text", "SOS alarm"));
		} catch (Exception e) {
			throw new IllegalArgumentException(table, e);
		}
	}

	public static void main(String[] args) throws IOException {
		System.out.println(new WebServiceServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}

	// ---- HTTP ----

	private void service(HttpExchange ex) throws IOException {
		String method = ex.getRequestURI().getPath().substring(SERVICE_PATH.length() + 1);
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		Object answer;
		int code = 404;
		try {
			synchronized (this) {
				answer = call(method, p);
			}
		} catch (Exception e) {
			// a missing or malformed parameter, as a server fault
			e.printStackTrace();
			answer = null;
			code = 500;
		}
		if (answer == null) {
			ex.sendResponseHeaders(code, -1);
			ex.close();
			return;
		}
		String text = answer.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<string xmlns=\"http://tempuri.org/\">" + text
				+ "</string>").getBytes("UTF-8");
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
				gz.write(body);
			}
			body = out.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		send(ex, body);
	}

	private void file(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		byte[] body;
		synchronized (this) {
			try {
				body = fileBytes(name);
			} catch (Exception e) {
				body = null;
			}
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
				: name.endsWith(".amr") ? "audio/amr" : name.endsWith(".html") ? "text/html; charset=utf-8"
						: "application/vnd.android.package-archive");
		send(ex, body);
	}

	/** Test controls, for tests whose class loader did not start this instance. */
	private void control(HttpExchange ex) throws IOException {
		String op = ex.getRequestURI().getPath().substring("/stub/".length());
		String answer = "";
		if (op.equals("reset"))
			reset();
		else if (op.equals("endSessions"))
			endSessions();
		else if (op.equals("lastCommand"))
			answer = lastCommand();
		else if (op.startsWith("appVersion/"))
			setAppVersion(op.substring("appVersion/".length()));
		else if (op.startsWith("add/"))
			add(op.split("/")[1], Integer.parseInt(op.split("/")[2]));
		send(ex, answer.getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	// ---- the web methods ----

	private Object call(String method, Map<String, String> p) throws Exception {
		String key = p.get("Key");
		boolean open = method.equals("Login3") || method.equals("InitUserPass") || method.equals("InitDevicePass");
		if (!sessions.contains(key) && !(open && DEFAULT_KEY.equals(key)))
			return PLAIN_REFUSAL.containsKey(method) ? PLAIN_REFUSAL.get(method) : state(3001);
		int zone = zone(p.containsKey("TimeZones") ? p.get("TimeZones") : p.get("TimeZone"));
		JSONObject dev = find("devices", "id", p.get("DeviceID"));
		JSONObject user = find("users", "id", p.get("UserID"));
		switch (method) {
		case "Login3":
			return login(p);
		case "InitUserPass":
		case "InitDevicePass": {
			JSONObject acc = method.equals("InitUserPass") ? find("users", "loginName", p.get("Name"))
					: deviceByName(p.get("Name"));
			if (acc == null)
				return "0";
			acc.put("pass", "123456");
			return "1";
		}
		case "GetDeviceList": {
			List<JSONObject> list = devicesOf("0", p.get("ID"));
			if (list.isEmpty())
				return state(2002);
			JSONArray arr = new JSONArray();
			for (JSONObject d : page(list, p))
				arr.put(new JSONObject().put("id", d.getInt("id")).put("name", d.getString("name"))
						.put("model", d.getInt("model")).put("modelName", d.getString("modelName"))
						.put("sendCommand", d.getString("sendCommand")).put("showDw", d.getString("showDw"))
						.put("pingbi", d.getString("pingbi")).put("status", statusList(d)).put("sn", d.getString("sn")));
			return ok().put("arr", arr);
		}
		case "GetUserInfo":
			if (user == null)
				return state(2002);
			return ok().put("name", user.getString("name")).put("loginName", user.getString("loginName"))
					.put("contact", user.getString("contact")).put("phone", user.getString("phone"))
					.put("email", user.getString("email")).put("address", user.getString("address"));
		case "UpdateUserPass":
		case "UpdateDevicePass": {
			JSONObject acc = method.equals("UpdateUserPass") ? user : dev;
			if (acc == null || !acc.getString("pass").equals(p.get("OldPass")) || p.get("NewPass").isEmpty())
				return "0";
			acc.put("pass", p.get("NewPass"));
			return "1";
		}
		case "GetDeviceDetail":
			if (dev == null)
				return state(2002);
			return ok().put("name", dev.getString("name")).put("sn", dev.getString("sn"))
					.put("hireExpireTime", format("yyyy/MM/dd", zone).format(new Date(dev.getLong("expire"))))
					.put("type", dev.getString("modelName")).put("phone", dev.getString("phone"))
					.put("userName", dev.getString("userName")).put("cellPhone", dev.getString("cellPhone"))
					.put("carNum", dev.getString("carNum")).put("isLBS", dev.getString("isLBS"))
					.put("isWifi", dev.getString("isWifi"));
		case "UpdateDevice":
			if (dev == null)
				return state(2003);
			dev.put("name", p.get("DeviceName")).put("carNum", p.get("CarNum")).put("phone", p.get("PhoneNumbe"))
					.put("userName", p.get("CarUserName")).put("cellPhone", p.get("CellPhone"))
					.put("isLBS", p.get("IsLBS")).put("isWifi", p.get("IsWifi"));
			return state(2005);
		case "GetTracking": {
			JSONObject pt = dev == null ? null : last(dev);
			if (pt == null)
				return state(2002);
			return position(ok(), pt, p.get("MapType"), zone).put("olat", num(pt.getDouble("lat")))
					.put("olng", num(pt.getDouble("lng"))).put("status", statusMain(dev));
		}
		case "GetAddressByLatlng":
			return address(Double.parseDouble(p.get("Lat")), Double.parseDouble(p.get("Lng")), p.get("MapType"),
					p.get("Language"));
		case "GetDeviceStatus": {
			if (dev == null)
				return state(2002);
			JSONObject warn = null;
			for (JSONObject w : newestFirst(records("warnings", "device", dev.getInt("id"))))
				if (!filtered(w, p.get("FilterWarn"))) {
					warn = w;
					break;
				}
			return ok().put("status", statusMain(dev)).put("url", root + "/files/manual/" + dev.getInt("model") + ".html")
					.put("warnTxt", warn == null ? "" : warn.getString("text"))
					.put("warnTime", warn == null ? "" : time(warn.getLong("t"), zone));
		}
		case "GetMonitorByUserID": {
			JSONArray arr = new JSONArray();
			for (JSONObject d : devicesOf("0", p.get("UserID"))) {
				JSONObject pt = last(d);
				if (pt != null)
					arr.put(position(new JSONObject(), pt, p.get("MapType"), zone).put("id", d.getInt("id")).put("name", d.getString("name"))
							.put("status", statusHome(d)));
			}
			return ok().put("devices", arr);
		}
		case "GetDevicesHistory": {
			if (dev == null)
				return state(2002);
			long from = parse(p.get("StartTime"), zone), to = parse(p.get("EndTime"), zone);
			int max = Integer.parseInt(p.get("SelectCount"));
			JSONArray track = track(dev), arr = new JSONArray();
			for (int i = 0; i < track.length() && arr.length() < max; i++) {
				JSONObject pt = track.getJSONObject(i);
				if (pt.getLong("t") < from || pt.getLong("t") > to || ("0".equals(p.get("ShowLBS")) && pt.getInt("g") == 0))
					continue;
				double[] m = mapped(pt, p.get("MapType"));
				arr.put(new JSONObject().put("pt", time(pt.getLong("t"), zone)).put("lat", num(m[0])).put("lng", num(m[1]))
						.put("c", String.valueOf(pt.getInt("c"))).put("s", String.format(Locale.US, "%.1f", pt.getDouble("s")))
						.put("stop", pt.getInt("stop")).put("g", pt.getInt("g")).put("stm", String.valueOf(pt.getLong("stm"))));
			}
			return ok().put("devices", arr);
		}
		case "SaveGeofence": {
			if (dev == null)
				return "0";
			JSONObject fence = new JSONObject();
			if (!"0".equals(p.get("GeofenceID"))) {
				fence = find("geofences", "id", p.get("GeofenceID"));
				if (fence == null || fence.getInt("device") != dev.getInt("id"))
					return "0";
			} else {
				fence.put("id", nextId("geofences")).put("device", dev.getInt("id"));
				store.getJSONArray("geofences").put(fence);
			}
			fence.put("user", Integer.parseInt(p.get("UserID"))).put("name", p.get("GeofenceName")).put("lat", p.get("Lat"))
					.put("lng", p.get("Lng")).put("radius", p.get("Radius")).put("mapType", p.get("MapType"));
			return String.valueOf(fence.getInt("id"));
		}
		case "GetGeofence": {
			if (dev == null)
				return state(2002);
			JSONArray arr = new JSONArray();
			for (JSONObject f : records("geofences", "device", dev.getInt("id")))
				arr.put(new JSONObject().put("id", f.getInt("id")).put("name", f.getString("name"))
						.put("lat", f.getString("lat")).put("lng", f.getString("lng")).put("radius", f.getString("radius")));
			return ok().put("arr", arr);
		}
		case "GetWarnList": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject d : devicesOf(p.get("TypeID"), p.get("ID")))
				list.addAll(records("warnings", "device", d.getInt("id")));
			JSONArray arr = new JSONArray();
			for (JSONObject w : page(newestFirst(list), p))
				arr.put(new JSONObject().put("id", w.getInt("id")).put("createDate", time(w.getLong("t"), zone))
						.put("deviceDate", time(w.getLong("t") - w.getLong("delay") * 1000, zone))
						.put("name", find("devices", "id", w.get("device")).getString("name")).put("warn", w.getString("text")));
			return ok().put("resSize", list.size()).put("arr", arr);
		}
		case "ClearExceptionMessageByID":
			return state(remove("warnings", find("warnings", "id", p.get("ExceptionID"))) ? 0 : 2002);
		case "SetWarn": {
			JSONObject acc = "1".equals(p.get("TypeID")) ? find("devices", "id", p.get("ID")) : find("users", "id", p.get("ID"));
			if (acc == null)
				return state(2002);
			acc.put("warnStr", p.get("WarnStr"));
			return ok();
		}
		case "GetNewWarn": {
			JSONObject acc = "1".equals(p.get("TypeID")) ? find("devices", "id", p.get("ID")) : find("users", "id", p.get("ID"));
			if (acc == null)
				return state(2002);
			int lastId = Integer.parseInt(p.get("LastID"));
			JSONObject newest = null;
			for (JSONObject d : devicesOf(p.get("TypeID"), p.get("ID")))
				for (JSONObject w : records("warnings", "device", d.getInt("id")))
					if (w.getInt("id") > lastId && !filtered(w, filterOf(acc.getString("warnStr")))
							&& (newest == null || w.getInt("id") > newest.getInt("id")))
						newest = w;
			if (newest == null)
				return state(2002);
			return ok().put("id", newest.getInt("id")).put("deviceID", newest.getInt("device"))
					.put("warnTxt", newest.getString("text")).put("warnTime", time(newest.getLong("t"), zone));
		}
		case "GetVoiceNewAlter": {
			int lastId = Integer.parseInt(p.get("LastID"));
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject d : devicesOf(p.get("TypeID"), p.get("ID")))
				for (JSONObject c : records("chat", "device", d.getInt("id")))
					if (c.getInt("id") > lastId && c.getInt("type") == 1 && c.getInt("source") == 1)
						list.add(c);
			if (list.isEmpty())
				return state(2002);
			Collections.reverse(newestFirst(list));
			JSONArray arr = new JSONArray();
			for (JSONObject c : list)
				arr.put(new JSONObject().put("VoiceId", c.getInt("id")).put("DeviceId", c.getInt("device")));
			return ok().put("arr", arr);
		}
		case "SendCommandByAPP": {
			if (dev == null)
				return "-1";
			if (!COMMANDS.contains(p.get("CommandType")))
				return "-4";
			lastCommand = new JSONObject().put("id", nextId("commands")).put("device", dev.getInt("id"))
					.put("type", p.get("CommandType")).put("param", p.get("Paramter")).put("t", System.currentTimeMillis())
					.put("sent", dev.getBoolean("online"));
			store.getJSONArray("commands").put(lastCommand);
			return String.valueOf(lastCommand.getInt("id"));
		}
		case "GetResponse": {
			JSONObject cmd = find("commands", "id", p.get("CommandID"));
			if (cmd == null)
				return state(2002);
			if (!cmd.has("at") && cmd.getBoolean("sent"))
				answer(cmd);
			return ok().put("isResponse", cmd.has("at") ? 1 : 0);
		}
		case "GetDeviceSetInfo": {
			if (dev == null)
				return state(2002);
			JSONObject reply = ok();
			for (JSONObject s : new JSONObject[] { store.getJSONObject("settings"), dev.getJSONObject("settings") })
				for (String k : keys(s))
					reply.put(k, s.get(k));
			return reply.put("PHBXURL", root + "/files/avatar/");
		}
		case "GetCommandList": {
			if (dev == null)
				return state(2002);
			List<JSONObject> list = newestFirst(records("commands", "device", dev.getInt("id")));
			JSONArray arr = new JSONArray();
			for (JSONObject c : page(list, p)) {
				String param = c.getString("param");
				arr.put(new JSONObject().put("commandName", c.getString("type") + (param.isEmpty() ? "" : ":"
						+ (param.length() > 40 ? param.substring(0, 40) + "…" : param)))
						.put("sendDate", time(c.getLong("t"), zone)).put("responseDate", c.has("at") ? time(c.getLong("at"), zone) : "")
						.put("responseText", c.optString("text")).put("isResponse", c.has("at") ? 1 : 0)
						.put("isSend", c.getBoolean("sent") ? 1 : 0));
			}
			return ok().put("resSize", list.size()).put("commandArr", arr);
		}
		case "UpdateStep":
			if (dev == null)
				return "0";
			dev.getJSONObject("settings").put("tizhong", p.get("Tizhong")).put("buju", p.get("Buju"));
			return "1";
		case "GetVoiceImgList": {
			if (dev == null)
				return state(2002);
			List<JSONObject> list = newestFirst(records("chat", "device", dev.getInt("id")));
			if (list.isEmpty())
				return state(2002);
			int maxVoice = 0, maxImg = 0;
			for (JSONObject c : list)
				if (c.getInt("type") == 1)
					maxVoice = Math.max(maxVoice, c.getInt("id"));
				else
					maxImg = Math.max(maxImg, c.getInt("id"));
			JSONArray arr = new JSONArray();
			for (JSONObject c : page(list, p))
				arr.put(chatItem(c, zone));
			return ok().put("arr", arr).put("maxVoiceID", maxVoice).put("maxImgID", maxImg);
		}
		case "GetVoiceImgNew": {
			if (dev == null)
				return state(2002);
			int voiceId = Integer.parseInt(p.get("VoiceId")), imgId = Integer.parseInt(p.get("ImgID"));
			JSONArray arr = new JSONArray();
			// only what the watch sent: the app has already shown its own messages
			for (JSONObject c : records("chat", "device", dev.getInt("id")))
				if (c.getInt("source") == 1 && c.getInt("id") > (c.getInt("type") == 1 ? voiceId : imgId))
					arr.put(chatItem(c, zone));
			return ok().put("arr", arr);
		}
		case "SendVoice":
		case "SendImg":
		case "SendTxt": {
			if (dev == null)
				return state(2002);
			int type = method.equals("SendVoice") ? 1 : method.equals("SendImg") ? 2 : 3;
			JSONObject c = chat(dev, type, 2, method.equals("SendVoice") ? Integer.parseInt(p.get("Length")) : 0);
			if (type == 3)
				c.put("text", p.get("Msg"));
			else
				uploads.put(chatFile(c), hex(p.get(type == 1 ? "Voice" : "ImgHex")));
			return ok().put(type == 2 ? "imgID" : "id", String.valueOf(c.getInt("id"))).put("Path", chatPath(c));
		}
		case "GetDevicePhoto": {
			if (dev == null)
				return state(2002);
			JSONArray arr = new JSONArray();
			for (JSONObject ph : newestFirst(records("photos", "device", dev.getInt("id"))))
				arr.put(new JSONObject().put("photoName", "photo" + ph.getInt("id") + ".png")
						.put("createTime", time(ph.getLong("t"), zone)).put("id", String.valueOf(ph.getInt("id"))));
			return ok().put("imgUrl", root + "/files/photo/").put("smallUrl", root + "/files/photo/small/").put("photos", arr);
		}
		case "DelDevicePhoto":
			return remove("photos", find("photos", "id", p.get("PhotoID"))) ? "1" : "0";
		case "GetDeviceSMSList": {
			if (dev == null)
				return state(2002);
			JSONArray arr = new JSONArray();
			for (JSONObject s : newestFirst(records("sms", "device", dev.getInt("id"))))
				arr.put(new JSONObject().put("time", time(s.getLong("t"), zone)).put("phone", s.getString("phone"))
						.put("content", s.getString("content")).put("ID", String.valueOf(s.getInt("id"))));
			return ok().put("arr", arr);
		}
		case "DelDeviceSMS": {
			JSONObject sms = find("sms", "id", p.get("SMSID"));
			boolean mine = sms != null && String.valueOf(sms.getInt("device")).equals(p.get("DeviceID"));
			return state(mine && remove("sms", sms) ? 0 : 2002);
		}
		case "GetJiankang": {
			if (dev == null)
				return state(2002);
			long from = parse(p.get("StartTime"), zone), to = parse(p.get("EndTime"), zone);
			List<JSONObject> list = newestFirst(records("health", "device", dev.getInt("id")));
			Collections.reverse(list);
			JSONArray arr = new JSONArray();
			for (JSONObject h : list)
				if (h.getLong("t") >= from && h.getLong("t") <= to)
					arr.put(new JSONObject().put("time", format("HH:mm", zone).format(new Date(h.getLong("t"))))
							.put("gaoya", h.getInt("gaoya")).put("diya", h.getInt("diya")).put("maibo", h.getInt("maibo")));
			return ok().put("arr", arr);
		}
		default:
			return null;
		}
	}

	private JSONObject login(Map<String, String> p) throws Exception {
		boolean device = "1".equals(p.get("LoginType"));
		JSONObject acc = device ? deviceByName(p.get("Name")) : find("users", "loginName", p.get("Name"));
		if (acc == null || !acc.getString("pass").equals(p.get("Pass")))
			return state(1);
		if (p.containsKey("GMT"))
			acc.put("timeZone", p.get("GMT"));
		String key = UUID.randomUUID().toString().replace("-", "");
		sessions.add(key);
		JSONObject app = store.getJSONObject("app");
		JSONObject info = new JSONObject().put("version", app.getString("version"))
				.put("url", root + "/files/app/" + app.getString("apk")).put("warnStr", acc.getString("warnStr"))
				.put("key2018", key).put("timeZone", acc.getString("timeZone"));
		if (!device)
			return ok().put("userInfo", info.put("userID", acc.getInt("id")).toString());
		long expire = acc.getLong("expire");
		info.put("deviceID", acc.getInt("id")).put("deviceName", acc.getString("name")).put("model", acc.getInt("model"))
				.put("modelName", acc.getString("modelName")).put("sn", acc.getString("sn"))
				.put("showDw", acc.getString("showDw")).put("pingbi", acc.getString("pingbi"))
				.put("expireState", expire > System.currentTimeMillis() ? 0 : acc.optBoolean("free") ? 2 : 1);
		return ok().put("deviceInfo", info.toString());
	}

	/** The stand-in watch answers a command: it takes the setting, or does what was asked. */
	private void answer(JSONObject cmd) throws Exception {
		long now = System.currentTimeMillis();
		cmd.put("at", now).put("text", "OK");
		JSONObject dev = find("devices", "id", cmd.get("device"));
		JSONObject settings = dev.getJSONObject("settings");
		String type = cmd.getString("type"), param = cmd.getString("param");
		int model = dev.getInt("model");
		if (type.equals("DRINKREMIND") && (model == 166 || model == 174)) {
			String[] pills = param.split(",", -1);
			for (int i = 0; i < 3; i++)
				settings.put("TAKEPILLS" + (i + 1), i < pills.length ? pills[i].replace('-', ',') : "");
		} else if (SETTING_OF.containsKey(type)) {
			settings.put(SETTING_OF.get(type), param);
		} else if (type.equals("SOS") || type.equals("S8")) {
			String[] sos = param.split(",", -1);
			for (int i = 0; i < 3; i++)
				settings.put("sos" + (i + 1), i < sos.length ? sos[i] : "");
		} else if (type.equals("PHBX")) {
			String[] f = param.split(",", -1);
			String slot = f[0], avatar = "";
			String old = settings.optString("PHBX" + slot);
			if (f.length > 3 && !f[3].isEmpty()) {
				avatar = "a" + dev.getInt("id") + "_" + slot + "_" + cmd.getInt("id") + ".png";
				uploads.put("avatar/" + avatar, hex(f[3]));
			} else if (old.split(",", -1).length > 3) {
				avatar = old.split(",", -1)[3];
			}
			settings.put("PHBX" + slot, slot + "," + (f.length > 1 ? f[1] : "") + "," + (f.length > 2 ? f[2] : "") + "," + avatar);
		} else if (type.equals("rcapture")) {
			store.getJSONArray("photos").put(new JSONObject().put("id", nextId("photos")).put("device", dev.getInt("id")).put("t", now));
		} else if (type.equals("RECORD")) {
			chat(dev, 1, 1, 10);
		} else if (type.equals("CR")) {
			JSONObject pt = last(dev);
			if (pt != null)
				dev.getJSONArray("track").put(new JSONObject().put("t", now).put("lat", pt.getDouble("lat"))
						.put("lng", pt.getDouble("lng")).put("g", pt.getInt("g")));
		}
	}

	// ---- store helpers ----

	/** Turns the data file's "min" (minutes before now) into "t" and "expireDays" into "expire", in ms. */
	private void relative(Object o) throws Exception {
		if (o instanceof JSONArray)
			for (int i = 0; i < ((JSONArray) o).length(); i++)
				relative(((JSONArray) o).get(i));
		if (!(o instanceof JSONObject))
			return;
		JSONObject j = (JSONObject) o;
		if (j.has("min"))
			j.put("t", loadTime - j.getLong("min") * 60000);
		if (j.has("answeredMin"))
			j.put("at", loadTime - j.getLong("answeredMin") * 60000);
		if (j.has("expireDays"))
			j.put("expire", loadTime + j.getLong("expireDays") * 86400000L);
		for (String k : keys(j))
			relative(j.get(k));
	}

	private static List<String> keys(JSONObject j) {
		List<String> list = new ArrayList<String>();
		for (Iterator<String> it = j.keys(); it.hasNext();)
			list.add(it.next());
		return list;
	}

	private JSONObject find(String table, String field, Object value) throws Exception {
		for (JSONObject o : records(table, field, value))
			return o;
		return null;
	}

	private List<JSONObject> records(String table, String field, Object value) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray arr = store.getJSONArray(table);
		for (int i = 0; i < arr.length(); i++)
			if (arr.getJSONObject(i).has(field) && arr.getJSONObject(i).getString(field).equals(String.valueOf(value)))
				list.add(arr.getJSONObject(i));
		return list;
	}

	private boolean remove(String table, JSONObject o) throws Exception {
		JSONArray arr = store.getJSONArray(table);
		for (int i = 0; i < arr.length(); i++)
			if (arr.get(i) == o) {
				arr.remove(i);
				return true;
			}
		return false;
	}

	private int nextId(String table) throws Exception {
		int max = 0;
		JSONArray arr = store.getJSONArray(table);
		for (int i = 0; i < arr.length(); i++)
			max = Math.max(max, arr.getJSONObject(i).getInt("id"));
		return max + 1;
	}

	private JSONObject deviceByName(String name) throws Exception {
		JSONObject d = find("devices", "sn", name);
		return d != null ? d : find("devices", "phone", name);
	}

	/** The devices of a user (TypeID 0) or the one device (TypeID 1). */
	private List<JSONObject> devicesOf(String typeId, String id) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		if ("1".equals(typeId)) {
			if (find("devices", "id", id) != null)
				list.add(find("devices", "id", id));
			return list;
		}
		JSONObject user = find("users", "id", id);
		for (int i = 0; user != null && i < user.getJSONArray("devices").length(); i++)
			list.add(find("devices", "id", user.getJSONArray("devices").get(i)));
		return list;
	}

	private static List<JSONObject> newestFirst(List<JSONObject> list) {
		list.sort((a, b) -> Long.compare(b.optLong("t"), a.optLong("t")));
		return list;
	}

	private static List<JSONObject> page(List<JSONObject> list, Map<String, String> p) {
		int no = Integer.parseInt(p.get("PageNo")), count = Integer.parseInt(p.get("PageCount"));
		int from = Math.min(list.size(), Math.max(0, (no - 1) * count));
		return list.subList(from, Math.min(list.size(), from + count));
	}

	private JSONObject chat(JSONObject dev, int type, int source, int length) throws Exception {
		JSONObject c = new JSONObject().put("id", nextId("chat")).put("device", dev.getInt("id")).put("type", type)
				.put("source", source).put("length", length).put("t", System.currentTimeMillis());
		store.getJSONArray("chat").put(c);
		return c;
	}

	private static String chatFile(JSONObject c) throws Exception {
		return c.getInt("type") == 1 ? "voice/" + c.getInt("id") + ".amr" : "img/" + c.getInt("id") + ".png";
	}

	/** A voice or image item points at its file; a text item carries its text. */
	private String chatPath(JSONObject c) throws Exception {
		return c.getInt("type") == 3 ? c.getString("text") : root + "/files/" + chatFile(c);
	}

	private JSONObject chatItem(JSONObject c, int zone) throws Exception {
		return new JSONObject().put("ID", String.valueOf(c.getInt("id"))).put("Path", chatPath(c))
				.put("CreateTime", time(c.getLong("t"), zone)).put("Length", String.valueOf(c.getInt("length")))
				.put("Source", String.valueOf(c.getInt("source"))).put("Type", String.valueOf(c.getInt("type")));
	}

	// ---- positions and status ----

	/** The device's points, oldest first, with speed, course, stop flag and stop minutes worked out. */
	private JSONArray track(JSONObject dev) throws Exception {
		JSONArray tr = dev.getJSONArray("track");
		int course = 0;
		long arrived = 0;
		for (int i = 0; i < tr.length(); i++) {
			JSONObject pt = tr.getJSONObject(i);
			double speed = 0;
			if (i > 0) {
				JSONObject prev = tr.getJSONObject(i - 1);
				double hours = (pt.getLong("t") - prev.getLong("t")) / 3600000.0;
				speed = hours > 0 ? distance(prev, pt) / 1000 / hours : 0;
				if (speed >= 1)
					course = (int) Math.round((Math.toDegrees(Math.atan2(
							(pt.getDouble("lng") - prev.getDouble("lng")) * Math.cos(Math.toRadians(pt.getDouble("lat"))),
							pt.getDouble("lat") - prev.getDouble("lat"))) + 360) % 360);
			}
			if (i == 0 || speed >= 1)
				arrived = pt.getLong("t");
			pt.put("s", speed).put("c", course).put("stop", speed < 1 ? 1 : 0).put("stm", (pt.getLong("t") - arrived) / 60000);
		}
		return tr;
	}

	private JSONObject last(JSONObject dev) throws Exception {
		JSONArray tr = track(dev);
		return tr.length() == 0 ? null : tr.getJSONObject(tr.length() - 1);
	}

	private JSONObject position(JSONObject o, JSONObject pt, String mapType, int zone) throws Exception {
		double[] m = mapped(pt, mapType);
		return o.put("positionTime", time(pt.getLong("t"), zone)).put("lat", num(m[0])).put("lng", num(m[1]))
				.put("course", String.valueOf(pt.getInt("c"))).put("speed", String.format(Locale.US, "%.1f", pt.getDouble("s")))
				.put("isStop", pt.getInt("stop")).put("isGPS", pt.getInt("g")).put("stm", String.valueOf(pt.getLong("stm")));
	}

	private static boolean expired(JSONObject dev) throws Exception {
		return dev.getLong("expire") <= System.currentTimeMillis();
	}

	/** WMain's codes: 0 online, 1 offline, 4 expired. */
	private static int statusMain(JSONObject dev) throws Exception {
		return expired(dev) ? 4 : dev.getBoolean("online") ? 0 : 1;
	}

	/** DeviceList's codes: 0 offline, 1 online (moving), 2 stopped. */
	private int statusList(JSONObject dev) throws Exception {
		JSONObject pt = last(dev);
		return !dev.getBoolean("online") ? 0 : pt != null && pt.getInt("stop") == 1 ? 2 : 1;
	}

	/** Home's and MonitoringG's codes: 0 not enabled, 1 moving, 2 stationary, 3 offline, 4 arrears. */
	private int statusHome(JSONObject dev) throws Exception {
		JSONObject pt = last(dev);
		return pt == null ? 0 : expired(dev) ? 4 : !dev.getBoolean("online") ? 3 : pt.getInt("stop") == 1 ? 2 : 1;
	}

	/** The app's 4-character alarm filter from a 13-flag warnStr (a disabled kind gives "1"). */
	private static String filterOf(String warnStr) {
		String[] f = warnStr.isEmpty() ? "0-0-0-1-1-1-1-1-1-1-1-1-1".split("-") : warnStr.split("-");
		return (f[10].equals("1") ? "0" : "1") + (f[4].equals("1") ? "0" : "1") + (f[11].equals("1") ? "0" : "1")
				+ (f[12].equals("1") ? "0" : "1");
	}

	private static boolean filtered(JSONObject warn, String filter) throws Exception {
		int kind = warn.optInt("f", -1);
		return filter != null && kind >= 0 && kind < filter.length() && filter.charAt(kind) == '1';
	}

	private String address(double lat, double lng, String mapType, String language) throws Exception {
		double[] w = lat == 0 && lng == 0 ? new double[] { 0, 0 } : toWgs(lat, lng, mapType);
		JSONObject here = new JSONObject().put("lat", w[0]).put("lng", w[1]), best = null;
		JSONArray places = store.getJSONArray("places");
		for (int i = 0; i < places.length(); i++)
			if (best == null || distance(here, places.getJSONObject(i)) < distance(here, best))
				best = places.getJSONObject(i);
		long m = Math.round(distance(here, best));
		if (m < 50)
			return best.getString("address");
		return language != null && language.startsWith("zh") ? best.getString("address") + "附近" + m + "米"
				: m + " m from " + best.getString("address");
	}

	private static double distance(JSONObject a, JSONObject b) throws Exception {
		double la1 = Math.toRadians(a.getDouble("lat")), la2 = Math.toRadians(b.getDouble("lat"));
		double dLa = la2 - la1, dLn = Math.toRadians(b.getDouble("lng") - a.getDouble("lng"));
		double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLn / 2) * Math.sin(dLn / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	// ---- map datums: the store keeps WGS84; Baidu maps take BD-09, Google maps in China GCJ-02 ----

	private static double[] mapped(JSONObject pt, String mapType) throws Exception {
		double[] w = { pt.getDouble("lat"), pt.getDouble("lng") };
		if ("Google".equalsIgnoreCase(mapType))
			return toGcj(w[0], w[1]);
		if ("Baidu".equalsIgnoreCase(mapType)) {
			double[] g = toGcj(w[0], w[1]);
			double x = g[1], y = g[0];
			double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI * 3000 / 180);
			double a = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI * 3000 / 180);
			return new double[] { z * Math.sin(a) + 0.006, z * Math.cos(a) + 0.0065 };
		}
		return w;
	}

	private static double[] toWgs(double lat, double lng, String mapType) {
		if ("Baidu".equalsIgnoreCase(mapType)) {
			double x = lng - 0.0065, y = lat - 0.006;
			double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * Math.PI * 3000 / 180);
			double a = Math.atan2(y, x) - 0.000003 * Math.cos(x * Math.PI * 3000 / 180);
			lat = z * Math.sin(a);
			lng = z * Math.cos(a);
			mapType = "Google";
		}
		if ("Google".equalsIgnoreCase(mapType)) {
			double[] g = toGcj(lat, lng);
			return new double[] { 2 * lat - g[0], 2 * lng - g[1] };
		}
		return new double[] { lat, lng };
	}

	private static double[] toGcj(double lat, double lng) {
		double x = lng - 105, y = lat - 35, a = 6378245.0, ee = 0.00669342162296594323;
		double common = (20 * Math.sin(6 * x * Math.PI) + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3;
		double dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + common
				+ (20 * Math.sin(y * Math.PI) + 40 * Math.sin(y / 3 * Math.PI)) * 2 / 3
				+ (160 * Math.sin(y / 12 * Math.PI) + 320 * Math.sin(y * Math.PI / 30)) * 2 / 3;
		double dLng = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + common
				+ (20 * Math.sin(x * Math.PI) + 40 * Math.sin(x / 3 * Math.PI)) * 2 / 3
				+ (150 * Math.sin(x / 12 * Math.PI) + 300 * Math.sin(x / 30 * Math.PI)) * 2 / 3;
		double rad = Math.toRadians(lat), magic = 1 - ee * Math.sin(rad) * Math.sin(rad), sq = Math.sqrt(magic);
		dLat = dLat * 180 / ((a * (1 - ee)) / (magic * sq) * Math.PI);
		dLng = dLng * 180 / (a / sq * Math.cos(rad) * Math.PI);
		return new double[] { lat + dLat, lng + dLng };
	}

	// ---- values ----

	private static JSONObject ok() throws Exception {
		return state(0);
	}

	private static JSONObject state(int state) throws Exception {
		return new JSONObject().put("state", state);
	}

	private static String num(double d) {
		return String.format(Locale.US, "%.6f", d);
	}

	/** Minutes east of UTC from the app's "h:mm" time zone (e.g. 8:00, -5:00); else this machine's. */
	private static int zone(String tz) {
		try {
			String[] hm = tz.trim().split(":");
			int h = Integer.parseInt(hm[0]), m = Math.abs(Integer.parseInt(hm[1]));
			return h * 60 + (hm[0].startsWith("-") ? -m : m);
		} catch (Exception e) {
			return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
		}
	}

	private static SimpleDateFormat format(String pattern, int zone) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(new SimpleTimeZone(zone * 60000, "app"));
		return f;
	}

	private static String time(long t, int zone) {
		return format(TIME, zone).format(new Date(t));
	}

	/** Reads yyyy/MM/dd HH:mm:ss, also unpadded or with "-". */
	private static long parse(String s, int zone) throws Exception {
		return format("yyyy/M/d H:m:s", zone).parse(s.trim().replace('-', '/')).getTime();
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	// ---- files: uploads as sent, the rest made from the store ----

	private byte[] fileBytes(String name) throws Exception {
		if (uploads.containsKey(name))
			return uploads.get(name);
		String id = name.replaceAll("\\D", "");
		if (name.startsWith("photo/") && find("photos", "id", id) != null)
			return name.startsWith("photo/small/") ? png(80, 60, Long.parseLong(id)) : png(320, 240, Long.parseLong(id));
		JSONObject c = find("chat", "id", id);
		if (c != null && name.equals(chatFile(c)))
			return c.getInt("type") == 1 ? amr(c.getInt("length")) : png(240, 320, 1000 + c.getInt("id"));
		if (name.startsWith("manual/") && find("devices", "model", id) != null) {
			JSONObject d = find("devices", "model", id);
			return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + d.getString("modelName")
					+ "</title></head><body><h1>" + d.getString("modelName") + "</h1><p>Model " + id
					+ ": instructions.</p></body></html>").getBytes("UTF-8");
		}
		JSONObject app = store.getJSONObject("app");
		if (name.equals("app/" + app.getString("apk"))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				zip.putNextEntry(new ZipEntry("version.txt"));
				zip.write(app.getString("version").getBytes("UTF-8"));
			}
			return out.toByteArray();
		}
		return null;
	}

	/** A picture of one solid colour, the same for the same seed at any size. */
	private static byte[] png(int w, int h, long seed) throws IOException {
		int colour = new Random(seed).nextInt(0x1000000);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** AMR-NB of the given length: the header, then one 4.75 kbit/s frame per 20 ms. */
	private static byte[] amr(int seconds) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("#!AMR\n".getBytes());
		for (int i = 0; i < seconds * 50; i++) {
			out.write(0x04);
			out.writeBytes(new byte[12]);
		}
		return out.toByteArray();
	}
}
