// Merges the app manifest with the AARs' manifests (permissions, application components by name, their meta-data).
// java tools/MergeManifests.java APP_MANIFEST OUT LIB_MANIFEST...
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Merges library manifests into the app manifest and writes the result. Direct children of the
 * manifest and application elements are indexed by tag and android:name in one map shared across
 * all libraries, so the first element with a key wins and later matches only add child elements
 * whose key is new. Tools attributes and tools:node="remove" elements are then stripped, and
 * ${applicationId} becomes the app package.
 */
public class MergeManifests {
	static final String A = "http://schemas.android.com/apk/res/android", T = "http://schemas.android.com/tools";

	public static void main(String[] args) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getAttributeNS and hasAttributeNS lookups below.
		f.setNamespaceAware(true);
		Document app = f.newDocumentBuilder().parse(new File(args[0]));
		Element root = app.getDocumentElement(), appl = child(root, "application");
		String pkg = root.getAttribute("package");
		Map<String, Element> byName = new HashMap<>();
		index(root, byName);
		index(appl, byName);
		for (int i = 2; i < args.length; i++) {
			Element lib = f.newDocumentBuilder().parse(new File(args[i])).getDocumentElement();
			String libPkg = lib.getAttribute("package");
			merge(app, lib, root, byName, libPkg, "uses-permission", "permission");
			Element la = child(lib, "application");
			// A library without an application element contributes only permissions.
			if (la != null)
				merge(app, la, appl, byName, libPkg, "activity", "activity-alias", "service", "receiver", "provider", "meta-data", "uses-library");
		}
		strip(root);
		String xml = toString(app).replace("${applicationId}", pkg);
		new File(args[1]).getParentFile().mkdirs();
		Files.writeString(new File(args[1]).toPath(), xml);
	}

	static Element child(Element e, String tag) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && tag.equals(n.getNodeName())) return (Element) n;
		return null;
	}

	/**
	 * Keys look like "service:com.x.Sync"; elements without android:name are not indexed, and a
	 * repeated key keeps the later element.
	 */
	static void index(Element parent, Map<String, Element> byName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element e && e.hasAttributeNS(A, "name")) byName.put(e.getTagName() + ":" + e.getAttributeNS(A, "name"), e);
	}

	static void merge(Document app, Element from, Element into, Map<String, Element> byName, String libPkg, String... tags) {
		for (Node n = from.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Library elements marked tools:node="remove" are never copied.
			if (!(n instanceof Element e) || !java.util.List.of(tags).contains(e.getTagName()) || "remove".equals(e.getAttributeNS(T, "node"))) continue;
			String name = e.getAttributeNS(A, "name");
			// With library package "com.x", ".Sync" becomes "com.x.Sync".
			if (name.startsWith(".")) name = libPkg + name;
			String key = e.getTagName() + ":" + name;
			Element have = byName.get(key);
			if (have == null) {
				Element imp = (Element) app.importNode(e, true);
				// Writes the qualified name back, so the copied element no longer depends on its
				// library's package.
				if (!name.isEmpty()) imp.setAttributeNS(A, "android:name", name);
				into.appendChild(imp);
				byName.put(key, imp);
			} else {
				// For a component already present, only children with a new tag and android:name
				// key are appended; nameless children such as intent-filters are never indexed, so
				// they are always appended.
				Map<String, Element> inner = new HashMap<>();
				index(have, inner);
				for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
					if (c instanceof Element ce && !inner.containsKey(ce.getTagName() + ":" + ce.getAttributeNS(A, "name")))
						have.appendChild(app.importNode(ce, true));
			}
		}
	}

	/**
	 * Walks attributes and children from the end because removing a node shifts the live indexes;
	 * the xmlns:tools declaration is removed along with every tools: attribute.
	 */
	static void strip(Element e) {
		for (int i = e.getAttributes().getLength() - 1; i >= 0; i--) {
			Node a = e.getAttributes().item(i);
			if (T.equals(a.getNamespaceURI()) || (T.equals(a.getNodeValue()) && "xmlns".equals(a.getPrefix()))) e.removeAttributeNode((org.w3c.dom.Attr) a);
		}
		NodeList l = e.getChildNodes();
		for (int i = l.getLength() - 1; i >= 0; i--)
			if (l.item(i) instanceof Element c) {
				// App elements marked tools:node="remove" are dropped together with their subtree.
				if ("remove".equals(c.getAttributeNS(T, "node"))) e.removeChild(c);
				else strip(c);
			}
	}

	static String toString(Document d) throws Exception {
		var t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		var w = new java.io.StringWriter();
		t.transform(new DOMSource(d), new StreamResult(w));
		return w.toString();
	}
}
