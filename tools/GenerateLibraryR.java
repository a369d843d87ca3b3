// Writes one R.java per AAR package with the symbols of that AAR's R.txt and the app's ids (what AGP does for libraries).
// java tools/GenerateLibraryR.java APP_R_TXT OUT_DIR AAR_DIR...
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generates, per library package, an R.java whose fields take their values from the app's R.txt.
 * The app table is built first, then AAR symbol keys are gathered by manifest package, then each
 * package's sorted keys are written as nested classes, with a fallback or a placeholder for keys
 * the app lacks.
 */
public class GenerateLibraryR {
	public static void main(String[] args) throws Exception {
		Map<String, String> app = new TreeMap<>();
		for (String line : Files.readAllLines(new File(args[0]).toPath())) {
			String[] p = line.split(" ", 4);
			// An R.txt line such as "int[] styleable Foo { 0x1, 0x2 }" becomes key "styleable Foo"
			// and declaration "int[] Foo = {0x1, 0x2}"; lines with fewer than four parts are
			// ignored.
			if (p.length == 4) app.put(p[1] + " " + p[2], p[0] + " " + p[2] + " = " + p[3].replace("{ ", "{").replace(" }", "}"));
		}
		Pattern pkgRe = Pattern.compile("package=\"([^\"]+)\"");
		Map<String, Map<String, String>> byPkg = new TreeMap<>();
		for (int i = 2; i < args.length; i++) {
			File rtxt = new File(args[i], "R.txt"), man = new File(args[i], "AndroidManifest.xml");
			if (!rtxt.isFile() || !man.isFile()) continue;
			Matcher m = pkgRe.matcher(Files.readString(man.toPath()));
			if (!m.find() || m.group(1).equals("de.torrera")) continue;
			// AARs sharing a package merge into one map, and a repeated key keeps the field type
			// read last.
			Map<String, String> keys = byPkg.computeIfAbsent(m.group(1), k -> new TreeMap<>());
			for (String line : Files.readAllLines(rtxt.toPath())) {
				String[] p = line.split(" ", 4);
				if (p.length == 4) keys.put(p[1] + " " + p[2], p[0]);
			}
		}
		int missing = 0;
		for (var e : byPkg.entrySet()) {
			StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
			String type = null;
			for (var k : e.getValue().entrySet()) {
				String key = k.getKey();
				String t = key.substring(0, key.indexOf(' '));
				// TreeMap order keeps all keys of one type together, because the space after the
				// type sorts before any letter, so each type opens one nested class.
				if (!t.equals(type)) {
					if (type != null) sb.append("\t}\n");
					sb.append("\tpublic static final class ").append(t).append(" {\n");
					type = t;
				}
				String v = app.get(key);
				String fb = app.get(key.replace("_android_", "_"));
				// For "styleable Foo_android_bar" missing from the app, the entry for "styleable
				// Foo_bar" is reused with its field renamed back; substring(10) drops the
				// "styleable " prefix.
				if (v == null && key.startsWith("styleable ") && key.contains("_android_") && fb != null)
					v = fb.replaceFirst(" \\w+ = ", " " + key.substring(10) + " = ");
				if (v == null) {
					missing++;
					if (System.getenv("VERBOSE_R") != null) System.out.println("not in app R: " + e.getKey() + " " + key);
					// The placeholder keeps the class compiling, as "int x = 0" for int fields and
					// "int[] x = {}" otherwise.
					v = k.getValue() + " " + key.substring(key.indexOf(' ') + 1) + (k.getValue().equals("int") ? " = 0" : " = {}");
				}
				sb.append("\t\tpublic static final ").append(v).append(";\n");
			}
			if (type != null) sb.append("\t}\n");
			sb.append("}\n");
			File out = new File(args[1], e.getKey().replace('.', '/') + "/R.java");
			out.getParentFile().mkdirs();
			Files.writeString(out.toPath(), sb.toString());
		}
		System.out.println("library R: " + byPkg.size() + " packages" + (missing > 0 ? ", " + missing + " symbols not in the app's table (0)" : ""));
	}
}
