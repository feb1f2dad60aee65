/*
 * Stub content server: a small working replacement for the content server that Program browses,
 * which can't be had. It answers the pages the MIDlet asks for from the catalog file beside it
 * and the params of each request, as XML: one root element with one child element per value.
 * Mail goes into an outbox file. Each request is printed on standard output.
 *
 * Run: java stubs/ContentServer.java [port] [catalog] [outbox]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Loads the pipe-separated catalog once in the constructor into four maps (node, record and fail
 * lines by their first field, any other first field as a setting, and a node joins its parent's
 * children only if the parent was read earlier), then serves every request through handle on a
 * cached thread pool. Paths under /images/ get a PNG drawn from the node's name; any other request
 * has its body split into params, and a params value found in the fail table then sleeps 95
 * seconds for "slow", returns a numeric entry as that HTTP status with an empty body, or turns any
 * other text into an errorMessage. answer picks the page by the last path segment and fills an
 * insertion-ordered map, which xml writes as one escaped element per value, repeating the tag for
 * each entry of a List. Any exception becomes an empty 500 response.
 */
public class ContentServer {

	static class Node {
		String id, parent, name;
		List<Node> children = new ArrayList<>();
	}

	static class Record {
		String id, next, image, links, text;
	}

	final Map<String, String> settings = new HashMap<>();
	final Map<String, Node> nodes = new LinkedHashMap<>();
	final Map<String, Record> records = new HashMap<>();
	final Map<String, String> failures = new HashMap<>();
	final String outbox;

	ContentServer(String catalog, String outbox) throws IOException {
		this.outbox = outbox;
		for (String line : Files.readAllLines(Paths.get(catalog), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
				case "node":
					Node n = new Node();
					n.id = f[1];
					n.parent = f[2];
					n.name = f[3];
					nodes.put(n.id, n);
					if (nodes.containsKey(n.parent)) {
						nodes.get(n.parent).children.add(n);
					}
					break;
				case "record":
					Record r = new Record();
					r.id = f[1];
					r.next = f[2];
					r.image = f[3];
					r.links = f[4];
					r.text = f[5].replace("\\n", "\n");
					records.put(r.id, r);
					break;
				case "fail":
					failures.put(f[1], f[2]);
					break;
				default:
					settings.put(f[0], f[1].replace("\\n", "\n"));
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		String catalog = args.length > 1 ? args[1] : "stubs/catalog.txt";
		String outbox = args.length > 2 ? args[2] : "stubs/outbox.txt";
		ContentServer content = new ContentServer(catalog, outbox);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", content::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("content server on http://127.0.0.1:" + port);
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println(exchange.getRequestMethod() + " " + path + " " + body);
		System.out.flush();
		Map<String, String> params = parse(body);
		try {
			if (path.startsWith("/images/")) {
				send(exchange, 200, "image/png", image(path.substring(8).replace(".png", "")));
				return;
			}
			for (String key : new String[] {"recordId", "nameId", "subCategoryId", "categoryId", "subjectId", "itemId"}) {
				String failure = failures.get(params.get(key));
				if ("slow".equals(failure)) {
					Thread.sleep(95000);
				} else if (failure != null && failure.matches("\\d+")) {
					send(exchange, Integer.parseInt(failure), "text/plain", new byte[0]);
					return;
				} else if (failure != null) {
					params.put("fail", failure);
				}
			}
			Map<String, Object> answer = answer(path.substring(path.lastIndexOf('/') + 1), params);
			send(exchange, 200, "text/xml; charset=UTF-8", xml(answer).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", new byte[0]);
		}
	}

	/** The values of a page's answer; a List value gives one element per entry. */
	Map<String, Object> answer(String page, Map<String, String> params) throws IOException {
		Map<String, Object> a = new LinkedHashMap<>();
		if (params.containsKey("fail")) {
			a.put("errorMessage", params.get("fail"));
		} else if (page.startsWith("mainPage")) {
			String main = "main" + page.charAt(8);
			list(a, "page", children(main), "subjectsMain.mobi");
			if (!children("main" + (page.charAt(8) - '0' + 1)).isEmpty()) {
				a.put("nextList", "true");
			}
			if (!settings.get("titleId").equals(params.get("titleId"))) {
				a.put("update", "true");
				a.put("updateurl", settings.get("updateurl"));
			}
		} else if (page.equals("subjectsMain.mobi")) {
			Node item = nodes.get(params.get("itemId"));
			if (item == null || !item.parent.equals("main" + params.get("mainPage"))) {
				a.put("errorMessage", "No such item on main page " + params.get("mainPage"));
			} else {
				list(a, "subjects", item.children, "categories.mobi");
			}
		} else if (page.equals("categories.mobi")) {
			list(a, "categories", children(params.get("subjectId")), "names.mobi");
		} else if (page.equals("names.mobi")) {
			String parent = params.getOrDefault("subCategoryId", params.get("categoryId"));
			List<Node> rows = children(parent);
			boolean subs = !rows.isEmpty() && !rows.get(0).children.isEmpty();
			list(a, subs ? "subs" : "names", rows, subs ? "names.mobi" : "record.mobi");
		} else if (page.equals("search.mobi")) {
			String text = params.getOrDefault("search", "").trim().toLowerCase();
			List<Node> found = new ArrayList<>();
			for (Node n : nodes.values()) {
				if (records.containsKey(n.id) && n.name.toLowerCase().contains(text)) {
					found.add(n);
				}
			}
			list(a, "names", found, "record.mobi");
		} else if (page.equals("record.mobi")) {
			Record r = records.get(params.getOrDefault("recordId", params.get("nameId")));
			if (r == null) {
				a.put("errorMessage", "No such record");
			} else {
				record(a, nodes.get(r.id).name, r);
			}
		} else if (page.equals("mail.mobi")) {
			mail(a, params);
		} else if (page.startsWith("help")) {
			record(a, "Help", settings.get("help"));
		} else if (page.startsWith("about")) {
			record(a, "About", settings.get("about") + "\n" + params.get("midletname"));
		} else {
			a.put("errorMessage", "No such page " + page);
		}
		return a;
	}

	List<Node> children(String id) {
		List<Node> rows = new ArrayList<>();
		for (Node n : nodes.values()) {
			if (n.parent.equals(id)) {
				rows.add(n);
			}
		}
		return rows;
	}

	static void list(Map<String, Object> a, String tag, List<Node> rows, String next) {
		List<String> names = new ArrayList<>();
		List<String> ids = new ArrayList<>();
		for (Node n : rows) {
			names.add(n.name);
			ids.add(n.id);
		}
		if (!rows.isEmpty()) {
			a.put(tag, names);
			a.put("ids", ids);
		}
		a.put("next", next);
	}

	void record(Map<String, Object> a, String title, Record r) {
		record(a, title, r.text);
		a.put("recordId", r.id);
		if (!r.next.equals("-")) {
			a.put("nextRecordId", r.next);
		}
		if (!r.image.equals("-")) {
			a.put("image", r.image);
		}
		if (!r.links.equals("-")) {
			List<String> names = new ArrayList<>();
			for (String id : r.links.split(",")) {
				names.add(nodes.get(id).name.replace(",", ""));
			}
			a.put("links", r.links);
			a.put("linkNames", String.join(",", names));
		}
	}

	/**
	 * Puts the title and the text, its marks taken out: *emphasis* (code 3), _alt_ (2) and
	 * ~highlight~ (4) become styled spans, a line "- " a bullet and a line "# " a numbered item,
	 * whose number is drawn over a code 5 span of three spaces.
	 */
	static void record(Map<String, Object> a, String title, String marked) {
		StringBuilder text = new StringBuilder();
		List<String> starts = new ArrayList<>(), ends = new ArrayList<>(), codes = new ArrayList<>(), bullets = new ArrayList<>();
		Map<Character, Integer> open = new HashMap<>();
		String styles = "_*~";
		for (String line : marked.split("\n", -1)) {
			if (text.length() > 0) {
				text.append('\n');
			}
			if (line.startsWith("- ")) {
				bullets.add(Integer.toString(text.length()));
				text.append("  ");
				line = line.substring(2);
			} else if (line.startsWith("# ")) {
				starts.add(Integer.toString(text.length()));
				ends.add(Integer.toString(text.length() + 3));
				codes.add("5");
				text.append("   ");
				line = line.substring(2);
			}
			for (char c : line.toCharArray()) {
				if (styles.indexOf(c) == -1) {
					text.append(c);
				} else if (open.containsKey(c)) {
					starts.add(Integer.toString(open.remove(c)));
					ends.add(Integer.toString(text.length()));
					codes.add(Integer.toString(styles.indexOf(c) + 2));
				} else {
					open.put(c, text.length());
				}
			}
		}
		a.put("pageTitle", title);
		a.put("data", text.toString());
		a.put("markStarts", String.join(",", starts));
		a.put("markEnds", String.join(",", ends));
		a.put("markCodes", String.join(",", codes));
		a.put("bullets", String.join(",", bullets));
	}

	/** Writes the mail with the record it names into the outbox. */
	void mail(Map<String, Object> a, Map<String, String> params) throws IOException {
		String address = params.getOrDefault("address", "").trim();
		if (!address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			a.put("errorMessage", "Not a mail address: " + address);
			return;
		}
		Map<String, Object> record = new HashMap<>();
		record.put("data", "");
		for (Node n : nodes.values()) {
			if (n.name.equals(params.get("subject")) && records.containsKey(n.id)) {
				record(record, n.name, records.get(n.id).text);
			}
		}
		try (PrintWriter out = new PrintWriter(new FileWriter(outbox, StandardCharsets.UTF_8, true))) {
			out.println("To: " + address);
			out.println("Subject: " + params.get("subject"));
			out.println();
			out.println(params.get("pageTitle"));
			out.println(record.get("data"));
			out.println();
		}
		a.put("result", "sent");
	}

	/** A picture of the named record: its title on a plain ground. */
	byte[] image(String id) throws IOException {
		Node n = nodes.get(id);
		BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x336699));
		g.fillRect(0, 0, 120, 80);
		g.setColor(Color.WHITE);
		g.drawString(n == null ? id : n.name, 8, 44);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	static Map<String, String> parse(String body) {
		Map<String, String> params = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
			}
		}
		return params;
	}

	/** Decodes the %XX escapes the MIDlet writes; every other character stands as it is. */
	static String decode(String s) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
				out.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.append(s.charAt(i));
			}
		}
		return out.toString();
	}

	static String xml(Map<String, Object> answer) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<answer>\n");
		for (Map.Entry<String, Object> e : answer.entrySet()) {
			List<?> values = e.getValue() instanceof List ? (List<?>) e.getValue() : List.of(e.getValue());
			for (Object v : values) {
				String text = v.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				x.append("  <").append(e.getKey()).append('>').append(text).append("</").append(e.getKey()).append(">\n");
			}
		}
		return x.append("</answer>\n").toString();
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
