// Part of the stand-in platform server (stubs/server): reads the products and issue folders under data/ and computes issue trees, manifests and documents.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Catalog {
	static final String[] SIZES = {"small", "small_highres", "medium", "medium_highres", "large", "large_highres"};
	private static final String NAME = "[A-Za-z0-9_][A-Za-z0-9_.-]*";

	final Path data;
	final String root;
	final Map<String, Integer> published = new java.util.concurrent.ConcurrentHashMap<>();

	Catalog(Path data, String root) {
		this.data = data;
		this.root = root;
	}

	String text(String rel) throws IOException {
		return new String(Files.readAllBytes(data.resolve(rel)), StandardCharsets.UTF_8).replace("@SERVER@", root);
	}

	Map<String, Object> json(String rel) throws IOException {
		return Json.obj(text(rel));
	}

	List<String> products() throws IOException {
		return list(data.resolve("products"));
	}

	Map<String, Object> product(String p) throws IOException {
		return json("products/" + p + "/product.json");
	}

	String structure(String p) throws IOException {
		return (String) product(p).get("structure");
	}

	/** Issue ids of a product, newest first; folders without a version holding manifest.xml are left out. */
	List<String> issues(String p) throws IOException {
		List<String> l = list(data.resolve("products").resolve(p).resolve("issues"));
		l.removeIf(id -> !Files.exists(dir(p, id).resolve("1/manifest.xml")) || published.getOrDefault(p + "/" + id, 1) == 0);
		Collections.reverse(l);
		return l;
	}

	boolean exists(String p, String issueId) {
		return p.matches(NAME) && issueId.matches(NAME) && Files.isDirectory(dir(p, issueId)) && published.getOrDefault(p + "/" + issueId, 1) != 0;
	}

	private Path dir(String p, String issueId) {
		Path pd = data.resolve("products").resolve(p);
		return issueId.equals("demo_" + p) ? pd.resolve("demo") : pd.resolve("issues").resolve(issueId);
	}

	int latestVersion(String p, String issueId) throws IOException {
		int v = 0;
		for (String s : list(dir(p, issueId))) if (s.matches("\\d+")) v = Math.max(v, Integer.parseInt(s));
		Integer max = published.get(p + "/" + issueId);
		return max != null && max > 0 ? Math.min(v, max) : v;
	}

	/** All files of an issue at a version: common files, the version folders 1..v laid over each other, minus todelete, plus generated page HTML and article texts. */
	Map<String, byte[]> tree(String p, String issueId, int v) throws Exception {
		Map<String, byte[]> t = new TreeMap<>();
		addAll(t, data.resolve("common"));
		for (int k = 1; k <= v; k++) addAll(t, dir(p, issueId).resolve(Integer.toString(k)));
		Document m = parse(t.get("manifest.xml"));
		for (Element e : elements(m, "file")) if (e.getParentNode().getNodeName().equals("todelete")) t.remove(e.getAttribute("path"));
		Set<String> images = new TreeSet<>();
		for (Map.Entry<String, byte[]> e : t.entrySet()) {
			if (!e.getKey().matches(".*\\.(html|xml|json)")) continue;
			Matcher im = Pattern.compile("img/[A-Za-z0-9_-]+\\.png").matcher(new String(e.getValue(), StandardCharsets.UTF_8));
			while (im.find()) images.add(im.group());
		}
		for (String img : images) if (!t.containsKey(img)) t.put(img, Media.png(160, 120, 0x808080 ^ (img.hashCode() & 0x7f7f7f)));
		for (Element page : elements(m, "page")) {
			if (!t.containsKey(page.getAttribute("path"))) t.put(page.getAttribute("path"), pageHtml(page));
		}
		for (Element a : elements(m, "article")) {
			String path = a.getAttribute("path");
			int slash = path.lastIndexOf('/');
			if (!t.containsKey(path) || slash < 0) continue;
			String folder = path.substring(0, slash + 1);
			if (!t.containsKey(folder + "artikel.txt") && !t.containsKey(folder + "article.txt")) {
				t.put(folder + "artikel.txt", plainText(new String(t.get(path), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
			}
		}
		for (Map.Entry<String, byte[]> e : t.entrySet()) {
			if (e.getKey().matches(".*\\.(html|xml|json|js|css|txt)")) {
				e.setValue(new String(e.getValue(), StandardCharsets.UTF_8).replace("@SERVER@", root).getBytes(StandardCharsets.UTF_8));
			}
		}
		return t;
	}

	/** The manifest as served: SZ sections marked region="X" stay only when X is among the chosen regions. */
	byte[] manifest(Map<String, byte[]> tree, Collection<String> regions) throws Exception {
		Document m = parse(tree.get("manifest.xml"));
		for (Element e : elements(m, "section")) {
			if (e.hasAttribute("region") && !regions.contains(e.getAttribute("region"))) e.getParentNode().removeChild(e);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		var tf = TransformerFactory.newInstance().newTransformer();
		tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		tf.transform(new DOMSource(m), new StreamResult(out));
		return out.toByteArray();
	}

	/** The manifest root of the latest version (title, date, dateText, recommended). */
	Element info(String p, String issueId) throws Exception {
		for (int k = latestVersion(p, issueId); k > 0; k--) {
			Path f = dir(p, issueId).resolve(k + "/manifest.xml");
			if (Files.exists(f)) return parse(Files.readAllBytes(f)).getDocumentElement();
		}
		throw new IOException("no manifest.xml in " + p + "/" + issueId);
	}

	/** The document JSON the app's PdfDocument.fromJSON reads. */
	Map<String, Object> doc(String p, String issueId) throws Exception {
		int v = latestVersion(p, issueId);
		Map<String, Object> prod = product(p);
		Element info = info(p, issueId);
		List<Object> images = new ArrayList<>();
		for (String s : SIZES) {
			images.add(Json.map("size", s, "href", root + "/api/public/issue/" + p + "/" + issueId + "/" + v + "/previewimage?size=" + s));
		}
		String title = info.getAttribute("title");
		return Json.map("issueId", issueId, "product", p, "structure", prod.get("structure"),
				"title", title.isEmpty() ? prod.get("title") : title, "version", v, "previewImages", images,
				"googleProductId", prod.get("skuPrefix") + issueId.replace('-', '_'));
	}

	/** Publication date as the app reads it from the issue id (yyyy-MM-dd, or yyyy-ww for weekly issues). */
	static Date date(String issueId) {
		try {
			if (issueId.matches("\\d{4}-\\d{2}")) return new SimpleDateFormat("yyyy-ww", Locale.GERMAN).parse(issueId);
			if (issueId.matches("\\d{4}-\\d{2}-\\d{2}")) return new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN).parse(issueId);
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/** Fills an article's empty title, subtitle, teaser and image from the issue's index.json (weekly issues), as the app does. */
	@SuppressWarnings("unchecked")
	static void fillFromIndex(Map<String, byte[]> tree, Element article) {
		if (!tree.containsKey("index.json")) return;
		Object list = Json.obj(new String(tree.get("index.json"), StandardCharsets.UTF_8)).get("article");
		for (Object o : list instanceof List ? (List<Object>) list : List.of()) {
			Map<String, Object> e = (Map<String, Object>) o;
			if (!article.getAttribute("path").equals(e.get("link"))) continue;
			for (String k : new String[] {"title", "subtitle", "teaser", "image"}) {
				if (article.getAttribute(k).isEmpty() && e.get(k) instanceof String) article.setAttribute(k, (String) e.get(k));
			}
		}
	}

	static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setExpandEntityReferences(false);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	static List<Element> elements(Document d, String tag) {
		NodeList nl = d.getElementsByTagName(tag);
		List<Element> l = new ArrayList<>();
		for (int k = 0; k < nl.getLength(); k++) l.add((Element) nl.item(k));
		return l;
	}

	private static byte[] pageHtml(Element page) {
		String up = "../".repeat(page.getAttribute("path").split("/").length - 1);
		StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<link rel=\"stylesheet\" href=\"" + up + "css/reader.css\"><script src=\"" + up + "js/reader.js\"></script><title>")
				.append(esc(page.getAttribute("title"))).append("</title></head><body><main class=\"page\"><h1>")
				.append(esc(page.getAttribute("title"))).append("</h1>\n");
		NodeList arts = page.getElementsByTagName("article");
		for (int k = 0; k < arts.getLength(); k++) {
			Element a = (Element) arts.item(k);
			if (a.getAttribute("path").isEmpty()) continue;
			b.append("<a class=\"teaser\" href=\"" + up).append(esc(a.getAttribute("path"))).append("\">");
			if (!a.getAttribute("image").isEmpty()) b.append("<img src=\"" + up).append(esc(a.getAttribute("image"))).append("\" alt=\"\">");
			b.append("<span class=\"overline\">").append(esc(a.getAttribute("overline"))).append("</span><h2>")
					.append(esc(a.getAttribute("title"))).append("</h2><p>").append(esc(a.getAttribute("teaser"))).append("</p></a>\n");
		}
		return b.append("</main></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	static String plainText(String html) {
		int body = html.indexOf("<body");
		String s = body >= 0 ? html.substring(body) : html;
		s = s.replaceAll("(?s)<script.*?</script>", " ").replaceAll("(?i)</(p|h1|h2|h3|div|li)>", "\n").replaceAll("<[^>]*>", " ");
		s = s.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ");
		return s.replaceAll("[ \\t]+", " ").replaceAll("\\s*\n\\s*", "\n").trim() + "\n";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void addAll(Map<String, byte[]> t, Path dir) throws IOException {
		if (!Files.isDirectory(dir)) return;
		try (Stream<Path> s = Files.walk(dir)) {
			for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
				t.put(dir.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
			}
		}
	}

	private static List<String> list(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) return new ArrayList<>();
		try (Stream<Path> s = Files.list(dir)) {
			return s.filter(Files::isDirectory).map(f -> f.getFileName().toString()).filter(n -> !n.startsWith(".")).sorted().collect(Collectors.toList());
		}
	}
}
