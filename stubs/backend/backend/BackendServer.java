/*
 * Stand-in for the app's server (the shop service, the account service and the reminder service),
 * which can't be had. A small HTTP server doing the real work in memory, starting from seed.json
 * beside it: every reply is computed from what is stored and what the request says.
 * The app's URLs stay as written; the JVM proxy settings (pointAppHere) send its HTTP here, and
 * requests are routed by path only (the last path segment), whatever the host.
 * Replies are JSON arrays [status, message, ...]; the SMS gateway is not rebuilt: codes are printed
 * and kept for smsCode().
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

	private static final String HOST = "http://shop-server.example";
	private static final String LOGIN_FIRST = "请先登录";
	private static final int PAGE = 10;

	static class Node { public String key, name, parent; }
	static class Account { public String account, password, nickName = "", orgKey = "", company; public List<String> apps = new ArrayList<>(), favorites = new ArrayList<>(); }
	static class Company { public String key, name, area, industry, logo = "", address = "", intro = "", linkman = "", phone = ""; }
	static class Gift { public String key, company, name, description, logo; public int count; }
	static class Offer { public String key, company, name, intro, date; public List<String> pictures = new ArrayList<>(), likes = new ArrayList<>(); }
	static class Receipt { public String key, account, company, address, intro, consumeTime, recordTime; public List<String> pictures = new ArrayList<>(); public int status; }
	static class Given { public String key, gift, company, account, time; public int count; }
	static class Mail { public String key, account, title, sender, content, status = "0", date; public boolean read; }
	static class Reminder { public String id, clientId, title, content, time; public int status; }
	private static class Check { String phone, code; boolean reset, confirmed; }

	private final Map<String, Node> areas = new LinkedHashMap<>(), industries = new LinkedHashMap<>();
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Company> companies = new LinkedHashMap<>();
	private final List<Gift> gifts = new ArrayList<>();
	private final List<Offer> offers = new ArrayList<>();
	private final List<Receipt> receipts = new ArrayList<>();
	private final List<Given> given = new ArrayList<>();
	private final List<Mail> mails = new ArrayList<>();
	private final List<Reminder> reminders = new ArrayList<>();
	private final Map<String, String> sessions = new HashMap<>(), smsCodes = new HashMap<>();
	private final Map<String, Check> checks = new HashMap<>();
	private final Map<String, byte[]> files = new LinkedHashMap<>();
	private final Random random = new Random();
	private int seq = 1000;
	private HttpServer server;
	private ExecutorService executor;

	public static BackendServer start(int port) throws IOException {
		return start(port, BackendServer.class.getResourceAsStream("/backend/seed.json"));
	}

	public static BackendServer start(int port, InputStream seed) throws IOException {
		BackendServer b = new BackendServer();
		try {
			b.load(new JSONObject(new String(seed.readAllBytes(), StandardCharsets.UTF_8)));
		} catch (org.json.JSONException e) {
			throw new IOException("seed is not a JSON object", e);
		}
		seed.close();
		b.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		b.server.createContext("/", b::handle);
		b.executor = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		});
		b.server.setExecutor(b.executor);
		b.server.start();
		return b;
	}

	/** java backend.BackendServer PORT SEED_FILE */
	public static void main(String[] args) throws IOException {
		BackendServer b = start(Integer.parseInt(args[0]), new FileInputStream(args[1]));
		System.out.println(b.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Sends all of this JVM's HTTP (the app's hosts) to this stand-in. */
	public void pointAppHere() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	// ---- seed ----

	private void load(JSONObject seed) {
		for (Node n : list(seed, "areas", Node.class)) areas.put(n.key, n);
		for (Node n : list(seed, "industries", Node.class)) industries.put(n.key, n);
		for (Account a : list(seed, "accounts", Account.class)) accounts.put(a.account, a);
		for (Company c : list(seed, "companies", Company.class)) companies.put(c.key, c);
		gifts.addAll(list(seed, "gifts", Gift.class));
		offers.addAll(list(seed, "offers", Offer.class));
		receipts.addAll(list(seed, "receipts", Receipt.class));
		given.addAll(list(seed, "given", Given.class));
		mails.addAll(list(seed, "mails", Mail.class));
		reminders.addAll(list(seed, "reminders", Reminder.class));
	}

	/** Fills one record per element of seed[name], field by field from the keys of the same name. */
	private static <T> List<T> list(JSONObject seed, String name, Class<T> type) {
		List<T> out = new ArrayList<>();
		JSONArray a = seed.optJSONArray(name);
		try {
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject j = a.getJSONObject(i);
				T o = type.getDeclaredConstructor().newInstance();
				for (Field f : type.getFields()) {
					if (!j.has(f.getName())) continue;
					Object v = j.get(f.getName());
					if (v instanceof JSONArray) {
						List<String> l = new ArrayList<>();
						for (int k = 0; k < ((JSONArray) v).length(); k++) l.add(((JSONArray) v).getString(k));
						v = l;
					}
					f.set(o, v);
				}
				out.add(o);
			}
		} catch (Exception e) {
			throw new IllegalStateException("bad seed: " + name, e);
		}
		return out;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.contains("/seedimg/")) {
				send(ex, 200, "image/png", seedImage(name));
				return;
			}
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Object reply;
			synchronized (this) {
				if (path.contains("/upload/")) {
					byte[] data = files.get(name);
					send(ex, data == null ? 404 : 200, name.endsWith(".png") ? "image/png" : "image/jpeg", data == null ? new byte[0] : data);
					return;
				}
				Map<String, String> p = form(ex.getRequestURI().getRawQuery());
				if (name.equals("FileUpload")) {
					reply = upload(body, type);
				} else {
					if (!type.startsWith("multipart")) p.putAll(form(new String(body, StandardCharsets.UTF_8)));
					reply = route(name, p);
				}
			}
			if (reply == null) send(ex, 404, "application/json;charset=UTF-8", arr(0, "接口不存在").toString().getBytes(StandardCharsets.UTF_8));
			else send(ex, 200, reply instanceof String ? "text/html;charset=UTF-8" : "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}

	private static Map<String, String> form(String s) {
		Map<String, String> p = new HashMap<>();
		if (s == null || s.isEmpty()) return p;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	private Object route(String name, Map<String, String> p) {
		switch (name) {
		case "checkPhone": return checkPhone(p, false);
		case "checkEditPassPhone": return checkPhone(p, true);
		case "confirmCheckCode": return confirm(p, false);
		case "confirmEditPassCheckCode": return confirm(p, true);
		case "userReg": return userReg(p);
		case "editPass": return editPass(p);
		case "userLogin": return userLogin(p);
		case "openApp": return openApp(p);
		case "userEdit": return userEdit(p);
		case "getBusinessAearList": return tree(areas, p, true);
		case "getIndustryList": return tree(industries, p, false);
		case "companyListForClient": return companyList(p);
		case "getCompanyByKey": return companyByKey(p);
		case "companyEdit": return companyEdit(p);
		case "getProductFgList": return productList(p);
		case "getProductByKey": return productByKey(p);
		case "setProduct": return setProduct(p);
		case "delProduct": return delProduct(p);
		case "setZanForProduct": return like(p, true);
		case "delZanProduct": return like(p, false);
		case "getProductForZanList": return likeList(p);
		case "setFavorites": return setFavorite(p);
		case "getFavoritesList": return favoriteList(p);
		case "delFavorites": return delFavorites(p);
		case "setConsumeLog": return setConsumeLog(p);
		case "getConsumeLog": return consumeList(p);
		case "getConsumeLogByKey": return consumeByKey(p);
		case "denyConsumeLog": return denyConsume(p);
		case "getGiftForCompanyList": return giftList(p);
		case "setGiftForUser": return giveGift(p);
		case "getGifeToUserList": return givenList(p);
		case "getSmail": return mailList(p);
		case "delSmail": return delMail(p);
		case "mv1getremaindlist.txt": return reminderList(p);
		case "mv1remindhtml.txt": return reminderHtml(p);
		case "mv1setremindstate.txt": return reminderState(p);
		default: return null;
		}
	}

	// ---- helpers ----

	private static JSONArray arr(Object... v) {
		JSONArray a = new JSONArray();
		for (Object o : v) a.put(o);
		return a;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private String next(String prefix) {
		return prefix + (++seq);
	}

	private static List<String> split(String s) {
		List<String> out = new ArrayList<>();
		for (String v : String.valueOf(s).split(",")) if (!v.trim().isEmpty() && !v.equals("null")) out.add(v.trim());
		return out;
	}

	/** [1, msg, total, [rows of page pageNo]], PAGE rows a page, empty past the end. */
	private static JSONArray page(List<JSONArray> rows, Map<String, String> p) {
		int no = Math.max(1, Integer.parseInt(p.getOrDefault("pageNo", "1")));
		return arr(1, "查询成功", rows.size(), new JSONArray(rows.subList(Math.min(rows.size(), (no - 1) * PAGE), Math.min(rows.size(), no * PAGE))));
	}

	private static <T> List<T> newestFirst(List<T> items, Predicate<T> keep) {
		List<T> out = new ArrayList<>();
		for (T t : items) if (keep.test(t)) out.add(0, t);
		return out;
	}

	private Account user(Map<String, String> p) {
		String account = sessions.get(p.get("sessionId"));
		return account == null ? null : accounts.get(account);
	}

	private Company merchant(Account a) {
		return a.company == null ? null : companies.get(a.company);
	}

	private String nick(String account) {
		Account a = accounts.get(account);
		return a == null ? account : a.nickName;
	}

	private Offer findOffer(String key) {
		for (Offer o : offers) if (o.key.equals(key)) return o;
		return null;
	}

	private Receipt findReceipt(String key) {
		for (Receipt r : receipts) if (r.key.equals(key)) return r;
		return null;
	}

	// ---- accounts and sign-up ----

	private JSONArray checkPhone(Map<String, String> p, boolean reset) {
		String phone = p.getOrDefault("account", "");
		if (!phone.matches("1\\d{10}")) return arr(0, "手机号格式不正确");
		if (accounts.containsKey(phone) != reset) return arr(0, reset ? "该手机号尚未注册" : "该手机号已注册");
		Check c = new Check();
		c.phone = phone;
		c.reset = reset;
		c.code = String.format("%06d", random.nextInt(1000000));
		String id = UUID.randomUUID().toString().replace("-", "");
		checks.put(id, c);
		smsCodes.put(phone, c.code);
		System.out.println("[backend stand-in] SMS to " + phone + ": " + c.code);
		return arr(1, "验证码已发送", id);
	}

	private JSONArray confirm(Map<String, String> p, boolean reset) {
		Check c = checks.get(p.get("sessionId"));
		if (c == null || c.reset != reset || !c.code.equals(p.get("checkCode"))) return arr(0, "验证码错误");
		c.confirmed = true;
		return arr(1, "验证成功");
	}

	private JSONArray userReg(Map<String, String> p) {
		Check c = checks.get(p.get("sessionId"));
		if (c == null || c.reset || !c.confirmed) return arr(0, "请先验证手机号");
		if (accounts.containsKey(c.phone)) return arr(0, "该手机号已注册");
		String pw = p.getOrDefault("passwd", "");
		if (pw.isEmpty()) return arr(0, "密码不能为空");
		Account a = new Account();
		a.account = c.phone;
		a.password = pw;
		a.apps.add(p.get("appId"));
		accounts.put(a.account, a);
		checks.remove(p.get("sessionId"));
		return arr(1, "注册成功");
	}

	private JSONArray editPass(Map<String, String> p) {
		Check c = checks.get(p.get("sessionId"));
		if (c == null || !c.reset || !c.confirmed || !c.phone.equals(p.get("account"))) return arr(0, "请先验证手机号");
		String pw = p.getOrDefault("newPass", "");
		if (pw.isEmpty()) return arr(0, "密码不能为空");
		accounts.get(c.phone).password = pw;
		checks.remove(p.get("sessionId"));
		return arr(1, "密码修改成功");
	}

	private JSONArray userLogin(Map<String, String> p) {
		Account a = accounts.get(p.get("account"));
		if (a == null || !a.password.equals(p.get("passwd"))) return arr(0, "账号或密码错误");
		if (!a.apps.contains(p.get("appId"))) return arr(3, "该账号尚未开通此应用");
		String id = UUID.randomUUID().toString().replace("-", "");
		sessions.put(id, a.account);
		Company c = merchant(a);
		JSONArray merchant = c == null ? new JSONArray() : arr(c.key, c.name, c.address, c.phone, c.linkman, c.logo);
		return arr(1, "登录成功", id, arr(arr(a.orgKey, a.account, a.nickName), merchant));
	}

	private JSONArray openApp(Map<String, String> p) {
		Account a = accounts.get(p.get("account"));
		if (a == null) return arr(0, "账号不存在");
		if (!a.apps.contains(p.get("appId"))) a.apps.add(p.get("appId"));
		return arr(1, "开通成功");
	}

	private JSONArray userEdit(Map<String, String> p) {
		Account a = user(p);
		if (a == null) return arr(0, LOGIN_FIRST);
		String name = p.getOrDefault("realname", "").trim();
		if (name.isEmpty()) return arr(0, "名字不能为空");
		a.nickName = name;
		return arr(1, "修改成功");
	}

	// ---- areas, industries, merchants ----

	private JSONArray tree(Map<String, Node> nodes, Map<String, String> p, boolean withParent) {
		String parent = p.getOrDefault("parentKey", "-1");
		List<JSONArray> rows = new ArrayList<>();
		for (Node n : nodes.values()) {
			if (!n.parent.equals(parent)) continue;
			Node up = nodes.get(n.parent);
			rows.add(withParent ? arr(n.key, n.name, n.parent, up == null ? "" : up.name) : arr(n.key, n.name));
		}
		return page(rows, p);
	}

	/** [key, name, areaKey, areaName, industryKey, industryName, -, logo, address, intro, linkman, phone] */
	private JSONArray companyRow(Company c) {
		Node area = areas.get(c.area), industry = industries.get(c.industry);
		return arr(c.key, c.name, c.area, area == null ? "" : area.name, c.industry, industry == null ? "" : industry.name, "",
				c.logo, c.address, c.intro, c.linkman, c.phone);
	}

	/** The merchant is in the area itself or in one of its children (the root lists them all). */
	private boolean inArea(Company c, String area) {
		Node n = areas.get(c.area);
		return area == null || area.isEmpty() || c.area.equals(area) || (n != null && n.parent.equals(area));
	}

	private JSONArray companyList(Map<String, String> p) {
		List<JSONArray> rows = new ArrayList<>();
		for (Company c : companies.values()) if (inArea(c, p.get("businessAreaKey"))) rows.add(companyRow(c));
		return page(rows, p);
	}

	private JSONArray companyByKey(Map<String, String> p) {
		Company c = companies.get(p.get("keyCode"));
		return c == null ? arr(0, "商家不存在") : arr(1, "查询成功", companyRow(c));
	}

	private JSONArray companyEdit(Map<String, String> p) {
		Account a = user(p);
		if (a == null) return arr(0, LOGIN_FIRST);
		Company c = merchant(a);
		if (c == null) return arr(0, "只有商家可以修改商家资料");
		if (p.getOrDefault("name", "").trim().isEmpty()) return arr(0, "商家名称不能为空");
		if (!industries.containsKey(p.get("industrykey"))) return arr(0, "请选择行业");
		c.name = p.get("name").trim();
		c.address = p.getOrDefault("address", "");
		c.phone = p.getOrDefault("phone", "");
		c.linkman = p.getOrDefault("linkman", "");
		c.intro = p.getOrDefault("intro", "");
		c.industry = p.get("industrykey");
		if (!p.getOrDefault("logo", "").isEmpty()) c.logo = p.get("logo");
		return arr(1, "修改成功");
	}

	// ---- offers, likes, favourites ----

	private static JSONArray pictures(List<String> urls) {
		JSONArray a = new JSONArray();
		for (String u : urls) a.put(arr(u, u));
		return a;
	}

	/** [key, name, companyKey, companyName, logo, intro, -, date, -, -, [[thumb, url]], likeCount, [{userName, account}]] */
	private JSONArray offerRow(Offer o) {
		Company c = companies.get(o.company);
		JSONArray likes = new JSONArray();
		for (String acc : o.likes) likes.put(new JSONObject(Map.of("userName", nick(acc), "account", acc)));
		return arr(o.key, o.name, c.key, c.name, c.logo, o.intro, "", o.date, "", "", pictures(o.pictures), o.likes.size(), likes);
	}

	private List<Offer> offersNewestFirst(Predicate<Offer> keep) {
		List<Offer> list = newestFirst(offers, keep);
		list.sort(Comparator.comparing((Offer o) -> o.date).reversed());
		return list;
	}

	private JSONArray productList(Map<String, String> p) {
		String company = p.getOrDefault("companyKey", ""), area = p.get("businessAreaKey");
		List<JSONArray> rows = new ArrayList<>();
		for (Offer o : offersNewestFirst(o -> company.isEmpty() ? inArea(companies.get(o.company), area) : o.company.equals(company)))
			rows.add(offerRow(o));
		return page(rows, p);
	}

	private JSONArray productByKey(Map<String, String> p) {
		Offer o = findOffer(p.get("keyCode"));
		return o == null ? arr(0, "该信息不存在") : arr(1, "查询成功", offerRow(o));
	}

	private JSONArray setProduct(Map<String, String> p) {
		Account a = user(p);
		if (a == null) return arr(0, LOGIN_FIRST);
		Company c = merchant(a);
		if (c == null) return arr(0, "只有商家可以发布信息");
		Offer o = new Offer();
		o.key = next("P");
		o.company = c.key;
		o.name = p.getOrDefault("name", "");
		o.intro = p.getOrDefault("intro", "");
		o.pictures = split(p.get("content"));
		if (o.intro.trim().isEmpty() && o.pictures.isEmpty()) return arr(0, "发布内容不能为空");
		o.date = now();
		offers.add(o);
		return arr(1, "发布成功");
	}

	private JSONArray delProduct(Map<String, String> p) {
		Account a = user(p);
		if (a == null) return arr(0, LOGIN_FIRST);
		List<Offer> gone = new ArrayList<>();
		for (String key : split(p.get("keyCodes"))) {
			Offer o = findOffer(key);
			if (o == null || !o.company.equals(a.company)) return arr(0, "只能删除自己发布的信息");
			gone.add(o);
		}
		offers.removeAll(gone);
		for (Offer o : gone) for (Account u : accounts.values()) u.favorites.remove(o.key);
		return arr(1, "删除成功");
	}

	private JSONArray like(Map<String, String> p, boolean add) {
		Account a = user(p);
		if (a == null) return arr(0, LOGIN_FIRST);
		Offer o = findOffer(p.get("productKey"));
		if (o == null) return arr(0, "该信息不存在");
		if (o.likes.contains(a.account) == add) return arr(0, add ? "您已经赞过了" : "您还没有赞过");
		if (add) o.likes.add(a.account);
		else o.likes.remove(a.account);
		return arr(1, add ? "点赞成功" : "已取消赞");
	}

	private JSONArray likeList(Map<String, String> p) {
		Offer o = findOffer(p.get("productKey"));
		if (o == null) return arr(0, "该信息不存在");
		List<JSONArray> rows = new ArrayList<>();
		for (String acc : o.likes) rows.add(arr(acc, nick(acc)));
		return page(rows, p);
	}

	private JSONArray setFavorite(Map<String, String> p) {
		Account a = user(p);
		if (a == null) return arr(0, LOGIN_FIRST);
		Offer o = findOffer(p.get("productKey"));
		if (o == null) return arr(0, "该信息不存在");
		if (a.favorites.contains(o.key)) return arr(0, "您已经收藏过了");
		a.favorites.add(0, o.key);
		return arr(1, "收藏成功");
	}

	/** [productKey, name, companyName, companyKey, intro, -, date, -, -, [[thumb, url]], [companyKey, companyName, logo]] */
	private JSONArray favoriteList(Map<String, String> p) {
		Account a = user(p);
		if (a == null) return arr(0, LOGIN_FIRST);
		List<JSONArray> rows = new ArrayList<>();
		for (String key : a.favorites) {
			Offer o = findOffer(key);
			Company c = companies.get(o.company);
			rows.add(arr(o.key, o.name, c.name, c.key, o.intro, "", o.date, "", "", pictures(o.pictures), arr(c.key, c.name, c.logo)));
		}
		return page(rows, p);
	}

	private JSONArray delFavorites(Map<String, String> p) {
		Account a = user(p);
		if (a == null) return arr(0, LOGIN_FIRST);
		List<String> keys = split(p.get("keyCodes"));
		if (!a.favorites.containsAll(keys) || keys.isEmpty()) return arr(0, "该收藏不存在");
		a.favorites.removeAll(keys);
		return arr(1, "删除成功");
	}

	// ---- receipts and gifts ----

	/** [key, companyName, consumeTime, intro, consumerName, [urls], recordTime, canDispatchGift, status, [companyKey, companyName, logo], consumerAccount] */
	private JSONArray receiptRow(Receipt r) {
		Company c = companies.get(r.company);
		return arr(r.key, c.name, r.consumeTime, r.intro, nick(r.account), new JSONArray(r.pictures), r.recordTime,
				r.status == 0 ? 1 : 0, r.status, arr(c.key, c.name, c.logo), r.account);
	}

	private JSONArray setConsumeLog(Map<String, String> p) {
		Account a = user(p);
		if (a == null) return arr(0, LOGIN_FIRST);
		Company c = companies.get(p.get("companyKey"));
		if (c == null) return arr(0, "商家不存在");
		Receipt r = new Receipt();
		r.key = next("R");
		r.account = a.account;
		r.company = c.key;
		r.address = p.getOrDefault("address", c.address);
		r.intro = p.getOrDefault("intro", "");
		r.pictures = split(p.get("pic"));
		r.recordTime = now();
		r.consumeTime = p.getOrDefault("consumeTime", r.recordTime);
		receipts.add(r);
		return arr(1, "上传成功");
	}

	/** A shopper's own receipts; a merchant's customers' receipts. */
	private JSONArray consumeList(Map<String, String> p) {
		Account a = user(p);
		if (a == null) return arr(0, LOGIN_FIRST);
		List<JSONArray> rows = new ArrayList<>();
		for (Receipt r : newestFirst(receipts, r -> a.company != null ? r.company.equals(a.company) : r.account.equals(a.account)))
			rows.add(receiptRow(r));
		return page(rows, p);
	}

	private JSONArray consumeByKey(Map<String, String> p) {
		Account a = user(p);
		if (a == null) return arr(0, LOGIN_FIRST);
		Receipt r = findReceipt(p.get("keyCode"));
		if (r == null || !(r.account.equals(a.account) || r.company.equals(a.company))) return arr(0, "该记录不存在");
		return arr(1, "查询成功", receiptRow(r));
	}

	/** The merchant's own customer's receipt still waiting for a gift decision, or an error reply. */
	private Object openReceipt(Account a, String key) {
		if (a == null) return arr(0, LOGIN_FIRST);
		Receipt r = findReceipt(key);
		if (r == null || !r.company.equals(a.company)) return arr(0, "该记录不存在");
		if (r.status != 0) return arr(0, "该记录已处理");
		return r;
	}

	private JSONArray denyConsume(Map<String, String> p) {
		Object r = openReceipt(user(p), p.get("keyCodes"));
		if (r instanceof JSONArray) return (JSONArray) r;
		((Receipt) r).status = 2;
		return arr(1, "已拒绝赠送");
	}

	private JSONArray giftList(Map<String, String> p) {
		Account a = user(p);
		if (a == null) return arr(0, LOGIN_FIRST);
		if (merchant(a) == null) return arr(0, "只有商家可以查看赠品");
		List<JSONArray> rows = new ArrayList<>();
		for (Gift g : gifts) if (g.company.equals(a.company)) rows.add(arr(g.key, g.logo, g.description, g.name, g.count));
		return page(rows, p);
	}

	private JSONArray giveGift(Map<String, String> p) {
		Account a = user(p);
		Object o = openReceipt(a, p.get("keyCodes"));
		if (o instanceof JSONArray) return (JSONArray) o;
		Receipt r = (Receipt) o;
		Gift g = null;
		for (Gift x : gifts) if (x.key.equals(p.get("companyGiftKey")) && x.company.equals(a.company)) g = x;
		if (g == null) return arr(0, "赠品不存在");
		int n = Integer.parseInt(p.getOrDefault("num", "1"));
		if (n < 1 || g.count < n) return arr(0, "赠品数量不足");
		g.count -= n;
		r.status = 3;
		Given v = new Given();
		v.key = next("GV");
		v.gift = g.name;
		v.company = g.company;
		v.account = r.account;
		v.count = n;
		v.time = now();
		given.add(v);
		return arr(1, "赠送成功");
	}

	/** [key, giftName, companyName, receiverName, count, time, 2] */
	private JSONArray givenList(Map<String, String> p) {
		Account a = user(p);
		if (a == null) return arr(0, LOGIN_FIRST);
		if (merchant(a) == null) return arr(0, "只有商家可以查看赠品");
		List<JSONArray> rows = new ArrayList<>();
		for (Given v : newestFirst(given, v -> v.company.equals(a.company)))
			rows.add(arr(v.key, v.gift, companies.get(v.company).name, nick(v.account), v.count, v.time, 2));
		return page(rows, p);
	}

	// ---- mail ----

	/** [key, isRead ("1" unread), title, sender, content, status, "yyyy-MM-dd"] */
	private JSONArray mailList(Map<String, String> p) {
		Account a = user(p);
		if (a == null) return arr(0, LOGIN_FIRST);
		List<JSONArray> rows = new ArrayList<>();
		for (Mail m : newestFirst(mails, m -> m.account.equals(a.account)))
			rows.add(arr(m.key, m.read ? "0" : "1", m.title, m.sender, m.content, m.status, m.date.substring(0, 10)));
		return page(rows, p);
	}

	private JSONArray delMail(Map<String, String> p) {
		Account a = user(p);
		if (a == null) return arr(0, LOGIN_FIRST);
		List<String> keys = split(p.get("keyCodes"));
		if (!mails.removeIf(m -> m.account.equals(a.account) && keys.contains(m.key))) return arr(0, "该邮件不存在");
		return arr(1, "删除成功");
	}

	// ---- reminders (the reminder service, GET under Constants.BASE_URL) ----

	private Reminder reminder(Map<String, String> p) {
		for (Reminder r : reminders) if (r.id.equals(p.get("remindid")) && r.clientId.equals(p.get("clientid"))) return r;
		return null;
	}

	/** [1, msg, total, pageSize, pageNo, countOnThisPage, [[id, clientid, time, title, content, status]]] */
	private JSONArray reminderList(Map<String, String> p) {
		int no = Math.max(1, Integer.parseInt(p.getOrDefault("pageid", "1")));
		List<Reminder> all = newestFirst(reminders, r -> r.clientId.equals(p.get("clientid")));
		JSONArray rows = new JSONArray();
		for (Reminder r : all.subList(Math.min(all.size(), (no - 1) * PAGE), Math.min(all.size(), no * PAGE)))
			rows.put(arr(r.id, r.clientId, r.time, r.title, r.content, r.status));
		return arr(1, "查询成功", all.size(), PAGE, no, rows.length(), rows);
	}

	private String reminderHtml(Map<String, String> p) {
		Reminder r = reminder(p);
		String body = r == null ? "<p>该消息不存在</p>" : "<h3>" + r.title + "</h3><p>" + r.time + "</p>" + r.content;
		return "<html><head><meta charset=\"utf-8\"><title>" + (r == null ? "" : r.title) + "</title></head><body>" + body + "</body></html>";
	}

	private JSONArray reminderState(Map<String, String> p) {
		Reminder r = reminder(p);
		if (r == null) return arr(0, "该消息不存在");
		r.status = Integer.parseInt(p.getOrDefault("opera", "1"));
		return arr(1, "设置成功");
	}

	// ---- files ----

	/** The multipart form the app writes by hand: parts orgKey, dir and image (filename=NAME, unquoted). */
	private String upload(byte[] body, String type) {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
		for (String part : s.split(Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("filename=\"?([^\"\\r\\n;]*)").matcher(h < 0 ? "" : part.substring(0, h));
			if (!m.find()) continue;
			String data = part.substring(h + 4);
			if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
			String file = m.group(1);
			String ext = file.lastIndexOf('.') < 0 ? "" : file.substring(file.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "");
			String name = next("f") + ext;
			files.put(name, data.getBytes(StandardCharsets.ISO_8859_1));
			return new JSONObject(Map.of("statusCode", "1", "url", HOST + "/upload/" + name)).toString();
		}
		return new JSONObject(Map.of("statusCode", "0")).toString();
	}

	/** A small PNG in a colour of its own for every seed picture name (no image files are shipped). */
	private static byte[] seedImage(String name) throws IOException {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Color c = new Color(name.hashCode() & 0xffffff);
		for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, c.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- test-facing views (no HTTP) ----

	/** The last code "sent" to that phone. */
	public synchronized String smsCode(String phone) { return smsCodes.get(phone); }

	/** The reminder service pushes a reminder to that client id (status 0, unread); returns its id. */
	public synchronized String pushReminder(String clientId, String title, String htmlContent) {
		Reminder r = new Reminder();
		r.id = next("N");
		r.clientId = clientId;
		r.title = title;
		r.content = htmlContent;
		r.time = now();
		reminders.add(r);
		return r.id;
	}

	public synchronized String password(String account) { Account a = accounts.get(account); return a == null ? null : a.password; }

	public synchronized String nickName(String account) { Account a = accounts.get(account); return a == null ? null : a.nickName; }

	public synchronized boolean isFavorite(String account, String productKey) { return accounts.get(account).favorites.contains(productKey); }

	/** Accounts that like the offer, in the order they liked it. */
	public synchronized List<String> likers(String productKey) { return new ArrayList<>(findOffer(productKey).likes); }

	public synchronized int productCount(String companyKey) { return products(companyKey).size(); }

	/** Offer keys of that merchant, newest first. */
	public synchronized List<String> products(String companyKey) {
		List<String> out = new ArrayList<>();
		for (Offer o : offersNewestFirst(o -> o.company.equals(companyKey))) out.add(o.key);
		return out;
	}

	/** The offer as getProductByKey's row (intro at 5, pictures at 10), null when gone. */
	public synchronized JSONArray product(String key) { Offer o = findOffer(key); return o == null ? null : offerRow(o); }

	/** The merchant as getCompanyByKey's row (name 1, industry 4, logo 7, address 8, intro 9, linkman 10, phone 11). */
	public synchronized JSONArray company(String key) { return companyRow(companies.get(key)); }

	/** Urls of the uploaded files, oldest first. */
	public synchronized List<String> uploads() {
		List<String> out = new ArrayList<>();
		for (String name : files.keySet()) out.add(HOST + "/upload/" + name);
		return out;
	}

	public synchronized byte[] uploaded(String url) { return files.get(url.substring(url.lastIndexOf('/') + 1)); }

	/** Receipt keys of that shopper, newest first. */
	public synchronized List<String> receipts(String account) {
		List<String> out = new ArrayList<>();
		for (Receipt r : newestFirst(receipts, r -> r.account.equals(account))) out.add(r.key);
		return out;
	}

	/** The receipt as getConsumeLogByKey's row (intro 3, pictures 5, status 8). */
	public synchronized JSONArray receipt(String key) { return receiptRow(findReceipt(key)); }

	/** 0 normal (gift allowed), 2 no gift, 3 gift given. */
	public synchronized int consumeStatus(String receiptKey) { return findReceipt(receiptKey).status; }

	public synchronized int giftCount(String giftKey) {
		for (Gift g : gifts) if (g.key.equals(giftKey)) return g.count;
		return -1;
	}

	public synchronized int mailCount(String account) { return (int) mails.stream().filter(m -> m.account.equals(account)).count(); }

	/** 0 unread, 1 read; -1 when that client has no such reminder. */
	public synchronized int reminderStatus(String clientId, String remindId) {
		Map<String, String> p = new HashMap<>();
		p.put("clientid", clientId);
		p.put("remindid", remindId);
		Reminder r = reminder(p);
		return r == null ? -1 : r.status;
	}
}
