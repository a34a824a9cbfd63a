// Stand-in for the publisher's REST server (the counterpart of rest/ZalneviaServer and the
// download requests). Every answer is computed from stubs/server/data and from the request;
// sessions, new users, entitlements, gifts and nonces live in memory per instance.
package com.zalnevia.server.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PublisherServer {

	static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
	static final DateTimeFormatter TITLE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	/** An issue or a supplement, made from the publication's rules in publications.json. */
	static final class Iss {
		Map<String, Object> pub;
		Iss parent;
		int id;
		LocalDate date;
		boolean free;
		boolean html;
		/** The HTML package's sections and articles: the issue's own record in html/content.json. */
		Map<String, Object> content;
		int pages;
		String title;
		String description;
		String challenge;
		Object toc;
		final List<Iss> supplements = new ArrayList<>();
	}

	/** A user; "data" holds the profile and password hashes as in users.json. */
	static final class User {
		final Map<String, Object> data;
		final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
		final Set<Integer> purchased = ConcurrentHashMap.newKeySet();

		User(Map<String, Object> data) {
			this.data = data;
		}

		String get(String key) {
			Object v = data.get(key);
			return v == null ? "" : v.toString();
		}
	}

	final File data;
	final LocalDate today = LocalDate.now();
	private final HttpServer http;
	private final ExecutorService pool;
	private final Media media;
	private final SecureRandom random = new SecureRandom();
	private final List<Map<String, Object>> countries, categories, publications;
	final List<Map<String, Object>> notices;
	final Map<String, Object> livenews;
	/** Per publication, each HTML issue's content record, keyed by the issue's index (0 is the newest). */
	final Map<String, Object> content;
	final Map<Integer, Iss> issues = new HashMap<>();
	private final Map<String, List<Iss>> byPub = new HashMap<>();
	private final List<User> users = new ArrayList<>();
	private final Map<String, User> sessions = new ConcurrentHashMap<>();
	/** Sessions ended by logout: public answers treat them as a guest's (no "user"), not as bad (error 3). */
	private final Set<String> ended = ConcurrentHashMap.newKeySet();
	private final Map<String, Map<String, Object>> gifts = new LinkedHashMap<>();
	private final Map<String, String> nonces = new HashMap<>();
	final List<String> errorReports = new ArrayList<>();
	private int giftSeq = 1;

	private PublisherServer(File data, int port) throws IOException {
		this.data = data;
		countries = maps(read("countries.json").get("countries"));
		categories = maps(read("categories.json").get("categories"));
		publications = maps(read("publications.json").get("publications"));
		notices = maps(read("notices.json").get("notices"));
		livenews = read("livenews.json");
		content = read("html/content.json");
		for (Map<String, Object> p : publications) {
			makeIssues(p);
		}
		for (Map<String, Object> u : maps(read("users.json").get("users"))) {
			User user = new User(u);
			for (Object s : list(u.get("subscriptions"))) {
				user.subscriptions.add(s.toString());
			}
			for (Map<String, Object> e : maps(u.get("purchased"))) {
				user.purchased.add(byPub.get(e.get("publication")).get(num(e.get("index"))).id);
			}
			users.add(user);
		}
		media = new Media(this);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "publisher-standin");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/REST/", this::handle);
		http.start();
	}

	/** Starts the stand-in on 127.0.0.1; port 0 takes a free port. Data: -Dzalnevia.server.data or stubs/server/data. */
	public static PublisherServer start(int port) throws IOException {
		return new PublisherServer(new File(System.getProperty("zalnevia.server.data", "stubs/server/data")), port);
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/REST";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		PublisherServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Publisher server stand-in at " + s.getBaseUrl());
	}

	private void makeIssues(Map<String, Object> p) {
		String name = (String) p.get("name");
		List<Object> free = list(p.get("free")), supps = list(p.get("supplements"));
		List<Object> pages = list(p.get("pages")), tocs = list(p.get("tocs"));
		Map<String, Object> supp = map(p.get("supplement"));
		List<Iss> all = new ArrayList<>();
		for (int i = 0; i < num(p.get("count")); i++) {
			Iss is = new Iss();
			is.pub = p;
			is.date = today.minusDays(num(p.get("offset")) + (long) i * num(p.get("step")));
			is.id = num(p.get("idBase")) + (int) (is.date.toEpochDay() % 100000);
			is.free = free.contains((long) i);
			is.content = map(map(content.get(name)).get(String.valueOf(i)));
			is.html = !is.content.isEmpty();
			is.pages = num(pages.get(i % pages.size()));
			is.toc = tocs.get(i % tocs.size());
			is.title = is.date.format(TITLE);
			is.description = (String) p.get("description");
			is.challenge = hex("SHA-256", name + "/" + is.id).substring(0, 16);
			if (supps.contains((long) i)) {
				Iss s = new Iss();
				s.pub = p;
				s.parent = is;
				s.date = is.date;
				s.id = num(supp.get("idBase")) + (int) (is.date.toEpochDay() % 100000);
				s.free = is.free;
				s.pages = num(supp.get("pages"));
				s.toc = supp.get("toc");
				s.title = is.title;
				s.description = (String) supp.get("title");
				s.challenge = hex("SHA-256", name + "/" + s.id).substring(0, 16);
				is.supplements.add(s);
				issues.put(s.id, s);
			}
			issues.put(is.id, is);
			all.add(is);
		}
		byPub.put(name, all);
	}

	// ---- entitlement

	int status(Iss is, User u) {
		Iss root = is.parent != null ? is.parent : is;
		if (u != null && u.subscriptions.contains(root.pub.get("name"))) {
			return 2;
		}
		if (u != null && (u.purchased.contains(is.id) || u.purchased.contains(root.id))) {
			return 1;
		}
		return root.free ? 0 : 3;
	}

	boolean entitled(Iss is, User u) {
		return u != null && status(is, u) <= 2;
	}

	// ---- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			ex.getRequestBody().readAllBytes();
			String[] parts = ex.getRequestURI().getPath().substring("/REST/".length()).split("/");
			Map<String, String> q = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String kv : raw.split("&")) {
					int eq = kv.indexOf('=');
					if (eq > 0) {
						q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
								URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
					}
				}
			}
			String token = ex.getRequestHeaders().getFirst("ZALNEVIA_SSID");
			if (token == null) {
				token = q.get("ssid");
			}
			User user = token == null || token.isEmpty() ? null : sessions.get(token);
			if (media.serve(ex, parts, q, user)) {
				return;
			}
			Map<String, Object> answer;
			synchronized (this) {
				answer = answer(parts, q, token, user);
			}
			if (answer == null) {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private Map<String, Object> answer(String[] parts, Map<String, String> q, String token, User user) {
		String method = parts[0];
		boolean badToken = token != null && !token.isEmpty() && user == null && !ended.contains(token);
		switch (method) {
		case "countries":
			return obj("countries", countries);
		case "login":
			return login(q);
		case "logout":
			if (token != null && sessions.remove(token) != null) {
				ended.add(token);
			}
			return obj();
		case "registerUser":
			return register(q);
		case "sendLostPassword": {
			User u = findUser(q.get("username"));
			return u == null ? error(2, "Uporabnik ne obstaja.")
					: obj("message", "Navodila za novo geslo smo poslali na " + u.get("email") + ".");
		}
		case "notifications":
			return notification(user, token);
		case "errorreport":
			errorReports.add(q.getOrDefault("error", ""));
			return obj();
		case "livenews":
			return livenews(q);
		default:
		}
		if (badToken) {
			return error(3, "Seja je potekla. Prijavite se znova.");
		}
		Map<String, Object> r;
		switch (method) {
		case "categories":
			r = obj("categories", categories);
			break;
		case "publications1":
			r = publications(q, user);
			break;
		case "issues":
		case "lastissues":
			r = issueList(method, parts.length > 1 ? parts[1] : "", q, user);
			break;
		case "content": {
			Iss is = parts.length > 2 ? issues.get(parseInt(parts[2])) : null;
			if (is == null || !is.pub.get("name").equals(parts[1])) {
				return error(2, "Izdaja ne obstaja.");
			}
			r = obj("thumbnailUrl", getBaseUrl() + "/thumbnail", "issue", issue(is, user, true, true));
			break;
		}
		default:
			if (!List.of("updateUserData", "getUserData", "checkgift", "sendgift", "processgift",
					"subscribeexistingsubscriber", "getNonce", "validateGPurchase").contains(method)) {
				return null;
			}
			if (user == null) {
				return error(3, "Za to se morate prijaviti.");
			}
			r = account(method, q, token, user);
		}
		if (r.containsKey("error")) {
			return r;
		}
		return withUser(r, user, token);
	}

	private Map<String, Object> account(String method, Map<String, String> q, String token, User user) {
		switch (method) {
		case "updateUserData":
			return updateUser(user, token, q);
		case "getUserData": {
			String name = q.getOrDefault("username", "");
			if (!name.isEmpty() && findUser(name) != user) {
				return error(2, "Napačno uporabniško ime.");
			}
			Map<String, Object> r = obj();
			for (String k : new String[] { "fullname", "username", "nickname", "email", "gender", "date_of_birth",
					"post_name", "post_number", "country", "quickcode" }) {
				r.put(k, user.get(k));
			}
			return r;
		}
		case "checkgift": {
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> g : gifts.values()) {
				if (user.get("email").equalsIgnoreCase((String) g.get("email"))) {
					Iss is = issues.get(g.get("issue"));
					list.add(obj("sender", g.get("sender"), "id", g.get("id"), "created", g.get("created"), "issue",
							obj("title", is.title, "thumbnail", obj("urls", List.of(getBaseUrl() + "/cover/" + is.id)),
									"date", is.date.format(YMD), "publicationTitle", is.pub.get("title"), "id", is.id,
									"publication", is.pub.get("name"))));
				}
			}
			return obj("gifts", list);
		}
		case "sendgift": {
			Iss is = issues.get(parseInt(q.get("issue")));
			String email = q.getOrDefault("email", "").trim();
			if (email.equalsIgnoreCase(user.get("email"))) {
				return error(2, "Darila ne morete poslati sebi.");
			}
			if (is == null || !email.contains("@")) {
				return error(2, "Napačen e-naslov ali izdaja.");
			}
			String id = "g" + giftSeq++;
			gifts.put(id, obj("id", id, "email", email, "issue", is.id, "sender", user.get("fullname").isEmpty()
					? user.get("username") : user.get("fullname"),
					"created", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))));
			return obj();
		}
		case "processgift": {
			Map<String, Object> g = gifts.get(q.getOrDefault("gift", ""));
			if (g == null || !user.get("email").equalsIgnoreCase((String) g.get("email"))) {
				return error(2, "Darilo ne obstaja.");
			}
			gifts.remove(g.get("id"));
			if ("1".equals(q.get("accept"))) {
				user.purchased.add((Integer) g.get("issue"));
			}
			return obj();
		}
		case "subscribeexistingsubscriber": {
			String pub = null, title = null;
			List<Map<String, Object>> subscribers = null;
			for (Map<String, Object> p : publications) {
				Map<String, Object> es = map(p.get("existingSubscribers"));
				if (es.get("identifier") != null && es.get("identifier").equals(q.get("productIdentifier"))) {
					pub = (String) p.get("name");
					title = (String) p.get("title");
					subscribers = maps(es.get("subscribers"));
				}
			}
			if (pub == null) {
				return error(2, "Neznan produkt.");
			}
			if (user.subscriptions.contains(pub)) {
				return error(8, "Naročnina je že aktivna.");
			}
			if (q.getOrDefault("subscriptionNumber", "").trim().isEmpty()) {
				return error(9, "Naročnine ni mogoče aktivirati brez številke naročnine.");
			}
			// Only a print subscriber of this publication, by number and e-mail, is activated.
			boolean subscriber = false;
			for (Map<String, Object> s : subscribers) {
				subscriber |= s.get("number").equals(q.get("subscriptionNumber").trim())
						&& ((String) s.get("email")).equalsIgnoreCase(q.getOrDefault("email", "").trim());
			}
			if (!subscriber) {
				return error(10, "Naročnine s to številko in e-naslovom ni med naročniki tiskane izdaje.");
			}
			user.subscriptions.add(pub);
			return obj("message", "Naročniški dostop do " + title + " je aktiviran.");
		}
		case "getNonce": {
			String nonce = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			nonces.put(nonce, token);
			return obj("nonce", nonce);
		}
		default:
			return validatePurchase(q, token, user);
		}
	}

	private Map<String, Object> validatePurchase(Map<String, String> q, String token, User user) {
		String signature = q.getOrDefault("inapp_signature", "").replace(' ', '+');
		String signed = new String(Base64.getMimeDecoder().decode(q.getOrDefault("inapp_signed_data", "").replace(' ', '+')),
				StandardCharsets.UTF_8);
		// The signature must equal the Base64 SHA-256 digest of the signed data. Google Play
		// instead gives an RSA signature over that data, so a signature made by Play does not pass
		// this check.
		if (!signature.equals(Base64.getEncoder().encodeToString(digest("SHA-256", signed)))) {
			return error(2, "Neveljaven podpis nakupa.");
		}
		Map<String, Object> json = map(Json.parse(signed));
		if (!token.equals(nonces.remove(String.valueOf(json.get("nonce"))))) {
			return error(2, "Neveljaven nonce.");
		}
		for (Map<String, Object> order : maps(json.get("orders"))) {
			if (num(order.get("purchaseState")) != 0) {
				continue;
			}
			String product = String.valueOf(order.get("productId"));
			String last = product.substring(product.lastIndexOf('.') + 1);
			if (last.matches("\\d+") && issues.containsKey(Integer.parseInt(last))) {
				user.purchased.add(Integer.parseInt(last));
				continue;
			}
			String pub = null;
			for (Map<String, Object> p : publications) {
				if (product.equals(p.get("productPrefix") + ".monthly")) {
					pub = (String) p.get("name");
				}
			}
			if (pub == null) {
				return error(2, "Neznan produkt " + product + ".");
			}
			user.subscriptions.add(pub);
		}
		return obj();
	}

	private Map<String, Object> login(Map<String, String> q) {
		User u = findUser(q.get("username"));
		String pw = q.getOrDefault("password", ""), fpw = q.getOrDefault("fpassword", "");
		if (u == null || !((!pw.isEmpty() && pw.equalsIgnoreCase(u.get("sha256")))
				|| (!fpw.isEmpty() && fpw.equalsIgnoreCase(u.get("md5"))))) {
			return error(5, "Napačno uporabniško ime ali geslo.");
		}
		return withUser(obj(), u, newSession(u));
	}

	private Map<String, Object> register(Map<String, String> q) {
		String email = q.getOrDefault("email", "").trim();
		String username = q.getOrDefault("username", "").trim();
		if (username.isEmpty()) {
			username = email;
		}
		if (!email.contains("@") || (q.getOrDefault("password", "").isEmpty() && q.getOrDefault("fpassword", "").isEmpty())) {
			return error(2, "Vpišite e-naslov in geslo.");
		}
		if (findUser(email) != null || findUser(username) != null) {
			return error(6, "Uporabnik s tem e-naslovom že obstaja.");
		}
		User u = new User(obj("username", username, "email", email,
				"fullname", q.getOrDefault("name", q.getOrDefault("fullname", "")), "sha256", q.get("password"),
				"md5", q.get("fpassword"), "country", ""));
		users.add(u);
		return updateUser(u, newSession(u), q);
	}

	private Map<String, Object> updateUser(User u, String token, Map<String, String> q) {
		String email = q.get("email");
		if (email != null && findUser(email) != null && findUser(email) != u) {
			return error(6, "Uporabnik s tem e-naslovom že obstaja.");
		}
		for (String k : new String[] { "fullname", "nickname", "email", "gender", "date_of_birth", "post_number",
				"post_name", "country", "quickcode" }) {
			if (q.containsKey(k)) {
				u.data.put(k, q.get(k));
			}
		}
		if (q.containsKey("fpassword") && !q.containsKey("password")) {
			u.data.put("md5", q.get("fpassword"));
			u.data.remove("sha256");
		}
		return withUser(obj(), u, token);
	}

	private String newSession(User u) {
		String token = hex("SHA-256", random.nextLong() + "/" + u.get("username")).substring(0, 32);
		sessions.put(token, u);
		return token;
	}

	private User findUser(String name) {
		for (User u : users) {
			if (name != null && (name.equalsIgnoreCase(u.get("username")) || name.equalsIgnoreCase(u.get("email")))) {
				return u;
			}
		}
		return null;
	}

	private Map<String, Object> withUser(Map<String, Object> r, User u, String token) {
		if (u != null) {
			r.put("user", obj("username", u.get("username"), "email", u.get("email"), "name", u.get("fullname"),
					"sessionToken", token));
			r.put("sessionToken", token);
		}
		return r;
	}

	private Map<String, Object> notification(User user, String token) {
		for (Map<String, Object> n : notices) {
			if (Boolean.TRUE.equals(n.get("active"))) {
				Map<String, Object> r = obj("id", n.get("id"), "created", n.get("created"), "active", true, "message", n.get("message"));
				// "image": false marks a notice without a banner: it has no url, so the app shows its message.
				if (!Boolean.FALSE.equals(n.get("image"))) {
					r.put("url", getBaseUrl() + "/banner/" + n.get("id"));
				}
				return r;
			}
		}
		return withUser(obj(), user, token);
	}

	private Map<String, Object> livenews(Map<String, String> q) {
		List<Object> articles = new ArrayList<>();
		int limit = q.containsKey("limit") ? parseInt(q.get("limit")) : 10;
		for (Map<String, Object> a : maps(livenews.get(q.getOrDefault("publication", "")))) {
			if (articles.size() >= limit) {
				break;
			}
			Map<String, Object> out = new LinkedHashMap<>(a);
			out.remove("hoursAgo");
			out.put("date", LocalDateTime.now().minusHours(num(a.get("hoursAgo"))).format(YMD));
			List<Object> images = new ArrayList<>();
			for (Map<String, Object> img : maps(a.get("images"))) {
				Map<String, Object> i = new LinkedHashMap<>(img);
				i.put("image_url", getBaseUrl() + "/rssimage/" + img.get("file"));
				images.add(i);
			}
			out.put("images", images);
			articles.add(out);
		}
		return obj("articles", articles, "template_url", getBaseUrl() + "/rsstemplates");
	}

	private Map<String, Object> publications(Map<String, String> q, User user) {
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> p : publications) {
			if (!q.containsKey("country") || list(p.get("countries")).contains((long) parseInt(q.get("country")))) {
				Map<String, Object> pj = publication(p);
				pj.put("lastIssue", issue(byPub.get(p.get("name")).get(0), user, false, false));
				list.add(pj);
			}
		}
		return obj("thumbnailUrl", getBaseUrl() + "/thumbnail", "publications", list);
	}

	/** issues: startDate/endDate inclusive, limit keeps the ones nearest the given date; lastissues: the 10 newest before endDate. */
	private Map<String, Object> issueList(String method, String pubName, Map<String, String> q, User user) {
		List<Iss> all = byPub.get(pubName);
		if (all == null) {
			return error(2, "Publikacija ne obstaja.");
		}
		LocalDate start, end;
		try {
			start = q.containsKey("startDate") ? LocalDate.parse(q.get("startDate").substring(0, 8), YMD) : null;
			end = q.containsKey("endDate") ? LocalDate.parse(q.get("endDate").substring(0, 8), YMD) : null;
		} catch (RuntimeException e) {
			return error(2, "Napačen datum.");
		}
		boolean last = method.equals("lastissues");
		int limit = last ? 10 : q.containsKey("limit") ? parseInt(q.get("limit")) : 0;
		List<Iss> sel = new ArrayList<>();
		for (Iss is : all) {
			if ((start == null || !is.date.isBefore(start)) && (end == null || (last ? is.date.isBefore(end) : !is.date.isAfter(end)))) {
				sel.add(is);
			}
		}
		if (limit > 0 && sel.size() > limit) {
			sel = start != null && end == null ? sel.subList(sel.size() - limit, sel.size()) : sel.subList(0, limit);
		}
		boolean toc = q.containsKey("toc");
		List<Object> list = new ArrayList<>();
		for (Iss is : sel) {
			list.add(issue(is, user, toc, false));
		}
		Map<String, Object> pj = publication(all.get(0).pub);
		pj.put("issues", list);
		pj.put("lastIssue", issue(all.get(0), user, toc, false));
		return obj("thumbnailUrl", getBaseUrl() + "/thumbnail", "publication", pj);
	}

	private Map<String, Object> publication(Map<String, Object> p) {
		Map<String, Object> category = null;
		List<Object> subs = new ArrayList<>();
		for (Map<String, Object> c : categories) {
			if (c.get("identifier").equals(p.get("category"))) {
				category = obj("identifier", c.get("identifier"), "name", c.get("name"), "key", c.get("key"));
				for (Map<String, Object> sc : maps(c.get("subCategories"))) {
					if (list(p.get("subCategories")).contains(sc.get("identifier"))) {
						subs.add(sc);
					}
				}
			}
		}
		return obj("name", p.get("name"), "title", p.get("title"), "description", p.get("description"),
				"locale", p.get("locale"), "consumable", p.get("consumable"), "category", category, "subCategories", subs);
	}

	private Map<String, Object> issue(Iss is, User user, boolean toc, boolean full) {
		String base = getBaseUrl(), prefix = (String) is.pub.get("productPrefix");
		Map<String, Object> m = obj("publication", is.pub.get("name"), "id", is.id, "title", is.title,
				"description", is.description, "author", "", "publicationTitle", is.parent == null ? is.pub.get("title") : is.description,
				"challenge", is.challenge, "date", is.date.format(YMD), "interactive", false, "draft", false,
				"consumable", is.pub.get("consumable"), "hasDigitalContent", is.html, "subscriptionStatus", status(is, user),
				"subscriptionType", 0, "thumbnail", page(is.id, "image/jpeg", "cover.jpg", 0, 0, base + "/cover/" + is.id),
				"productKeys", List.of(obj("productIdentifier", prefix + ".issue." + is.id, "description", "Izdaja " + is.title),
						obj("productIdentifier", prefix + ".monthly", "description", "Mesečna naročnina")));
		Map<String, Object> es = map(is.pub.get("existingSubscribers"));
		if (!es.isEmpty()) {
			m.put("existingSubscribersProductIdentifier", es.get("identifier"));
			m.put("existingSubscribersHelpText", es.get("helpText"));
			m.put("existingSubscribersInstructions", es.get("instructions"));
		}
		if (toc || full) {
			m.put("toc", is.toc);
			if (is.html) {
				m.put("dtoc", dtoc(is.content));
			}
		}
		if (full) {
			List<Object> pages = new ArrayList<>();
			for (int n = 1; n <= is.pages; n++) {
				pages.add(page(is.id * 100 + n, "application/pdf", String.format("p%03d.pdf", n), n,
						media.pdf(is, n).length, base + "/page/" + is.id + "/" + n));
			}
			m.put("pages", pages);
		}
		List<Object> supps = new ArrayList<>();
		for (Iss s : is.supplements) {
			supps.add(issue(s, user, toc, full));
		}
		m.put("supplements", supps);
		return m;
	}

	private static Map<String, Object> page(int id, String mime, String name, int position, int size, String url) {
		return obj("id", id, "mimetype", mime, "name", name, "position", position, "type", 0, "size", size, "urls", List.of(url));
	}

	/** The HTML-mode TOC, from the package's content.json: one group per section, articles in order. */
	private static List<Object> dtoc(Map<String, Object> content) {
		List<Object> groups = new ArrayList<>();
		int n = 1;
		for (Map<String, Object> s : maps(content.get("sections"))) {
			List<Object> articles = new ArrayList<>();
			for (Map<String, Object> a : maps(content.get("articles"))) {
				if (a.get("sectionId").equals(s.get("id"))) {
					articles.add(obj("title", a.get("title"), "subtitle", a.get("subtitle"), "page", n++));
				}
			}
			groups.add(obj("category", s.get("name"), "articles", articles));
		}
		return groups;
	}

	// ---- helpers

	private Map<String, Object> read(String name) throws IOException {
		return map(Json.parse(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8)));
	}

	static Map<String, Object> error(int code, String message) {
		return obj("error", obj("code", code, "message", message));
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> list(Object o) {
		return o == null ? new ArrayList<>() : (List<T>) o;
	}

	static List<Map<String, Object>> maps(Object o) {
		return list(o);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return o == null ? new LinkedHashMap<>() : (Map<String, Object>) o;
	}

	static int num(Object o) {
		return o == null ? 0 : ((Number) o).intValue();
	}

	static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static byte[] digest(String algorithm, String s) {
		try {
			return MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(String algorithm, String s) {
		StringBuilder b = new StringBuilder();
		for (byte x : digest(algorithm, s)) {
			b.append(String.format("%02x", x));
		}
		return b.toString();
	}
}
