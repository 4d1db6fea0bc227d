// The build's Android step, run by exec-maven-plugin as a single-file program:
//   java build/AndroidResources.java aars=<list> target=<dir> framework=<framework-res.apk> definition=<app.json>
// It puts each AAR's classes on the class path (target/classes), packs the app definition into the
// app.runtime asset (with stubs/appimage/AppImageWriter.java), links the libraries' and the app's
// resources with aapt2 into one apk, writes R for the library packages and com.norteren.easy,
// checks the hand-written R files against the linked table, and tells Robolectric where the apk is.

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
	static Path target, work;

	public static void main(String[] args) throws Exception {
		Map<String, String> a = new HashMap<>();
		for (String s : args) {
			int i = s.indexOf('=');
			a.put(s.substring(0, i), s.substring(i + 1));
		}
		target = Paths.get(a.get("target")).toAbsolutePath();
		work = target.resolve("android");
		Path classes = target.resolve("classes");
		Files.createDirectories(classes);
		Files.createDirectories(work);

		String list = Files.readString(Paths.get(a.get("aars"))).trim();
		List<String> overlays = new ArrayList<>();
		String material = null;
		Set<String> packages = new TreeSet<>();
		packages.add("com.norteren.easy");
		for (String aar : list.isEmpty() ? new String[0] : list.split(File.pathSeparator)) {
			Path dir = work.resolve("aars").resolve(Paths.get(aar).getFileName().toString());
			if (!Files.exists(dir.resolve(".done"))) {
				unzip(Paths.get(aar), dir);
				extractJar(dir.resolve("classes.jar"), classes);
				if (Files.isDirectory(dir.resolve("libs")))
					try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
						for (Path lib : libs.collect(Collectors.toList()))
							if (lib.toString().endsWith(".jar"))
								extractJar(lib, classes);
					}
				Files.createFile(dir.resolve(".done"));
			}
			Path rtxt = dir.resolve("R.txt");
			if (Files.exists(rtxt) && Files.size(rtxt) > 0)
				packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
			Path res = dir.resolve("res");
			if (!Files.isDirectory(res))
				continue;
			Path flat = work.resolve("flat").resolve(dir.getFileName() + ".zip");
			if (!Files.exists(flat)) {
				fixLibraryResources(res);
				Files.createDirectories(flat.getParent());
				run("aapt2", "compile", "--dir", res.toString(), "-o", flat.toString());
			}
			if (aar.contains("com/google/android/material"))
				material = flat.toString();
			else
				overlays.add(flat.toString());
		}
		if (material != null)
			overlays.add(material);

		Path basedir = Paths.get("").toAbsolutePath();
		Path appRes = basedir.resolve("src/main/res");
		Path appFlat = work.resolve("app-res.zip");
		Files.deleteIfExists(appFlat);
		run("aapt2", "compile", "--dir", appRes.toString(), "-o", appFlat.toString());
		overlays.add(appFlat.toString());

		// The assets: the project's own, and the app definition packed into app.runtime.
		Path assets = work.resolve("assets");
		deleteTree(assets);
		Files.createDirectories(assets);
		Path ownAssets = basedir.resolve("src/main/assets");
		if (Files.isDirectory(ownAssets))
			copyTree(ownAssets, assets);
		Path definition = Paths.get(a.get("definition"));
		if (Files.exists(definition))
			run(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					basedir.resolve("stubs/appimage/AppImageWriter.java").toString(),
					definition.toString(), assets.resolve("app.runtime").toString());

		Path gen = target.resolve("generated-sources/r");
		deleteTree(gen);
		Files.createDirectories(gen);
		Path apk = work.resolve("app.apk");
		Path symbols = work.resolve("R.txt");
		List<String> link = new ArrayList<>(List.of("aapt2", "link", "-o", apk.toString(),
				"-I", a.get("framework"), "-I", lStar().toString(),
				"--manifest", basedir.resolve("src/main/AndroidManifest.xml").toString(),
				"-A", assets.toString(), "--java", gen.toString(),
				"--output-text-symbols", symbols.toString(),
				"--extra-packages", String.join(":", packages), "--auto-add-overlay"));
		for (String o : overlays) {
			link.add("-R");
			link.add(o);
		}
		run(link.toArray(new String[0]));

		checkHandWrittenIds(basedir.resolve("src/main/java"), symbols, gen);

		Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
		Files.createDirectories(config.getParent());
		Files.writeString(config, "android_merged_manifest=" + basedir.resolve("src/main/AndroidManifest.xml") + "\n"
				+ "android_resource_apk=" + apk + "\n"
				+ "android_custom_package=com.dalrivex.easyrecharge\n");
	}

	/** An attr that core's resources name and the API-29 framework lacks, as a package "android" of its own. */
	static Path lStar() throws Exception {
		Path dir = work.resolve("lstar");
		Path apk = dir.resolve("lstar.apk");
		if (Files.exists(apk))
			return apk;
		Files.createDirectories(dir.resolve("res/values"));
		Files.writeString(dir.resolve("AndroidManifest.xml"),
				"<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
		Files.writeString(dir.resolve("res/values/attrs.xml"), "<resources>\n"
				+ "\t<attr name=\"lStar\" format=\"float\"/>\n"
				+ "\t<public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n</resources>\n");
		run("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
				"-S", dir.resolve("res").toString(), "-F", apk.toString());
		return apk;
	}

	/** Material 1.12 has macros, which this aapt2 doesn't know, and -v30+ folders name framework resources API 29 lacks. */
	static void fixLibraryResources(Path res) throws IOException {
		List<Path> dirs;
		try (Stream<Path> s = Files.list(res)) {
			dirs = s.collect(Collectors.toList());
		}
		Pattern version = Pattern.compile("-v(\\d+)(-|$)");
		Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
		Map<String, String> macros = new HashMap<>();
		List<Path> files = new ArrayList<>();
		for (Path d : dirs) {
			Matcher m = version.matcher(d.getFileName().toString());
			if (m.find() && Integer.parseInt(m.group(1)) >= 30) {
				deleteTree(d);
				continue;
			}
			try (Stream<Path> s = Files.list(d)) {
				files.addAll(s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()));
			}
		}
		for (Path f : files) {
			Matcher m = macro.matcher(Files.readString(f));
			while (m.find())
				macros.put(m.group(1), m.group(2).trim());
		}
		if (macros.isEmpty())
			return;
		Pattern use = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
		for (Path f : files) {
			String text = Files.readString(f);
			String out = macro.matcher(text).replaceAll("");
			for (Matcher m = use.matcher(out); m.find(); m = use.matcher(out))
				out = out.substring(0, m.start()) + macros.get(m.group(1)) + out.substring(m.end());
			if (!out.equals(text))
				Files.writeString(f, out);
		}
	}

	/** The R files in the sources keep their values: compare them with the linked table, and drop the generated twin. */
	static void checkHandWrittenIds(Path src, Path symbols, Path gen) throws IOException {
		Map<String, String> table = new HashMap<>();
		for (String line : Files.readAllLines(symbols)) {
			String[] p = line.split(" ", 4);
			if (p.length == 4 && p[0].equals("int") && !p[1].equals("styleable"))
				table.put(p[1] + "/" + p[2], p[3]);
		}
		List<Path> rFiles;
		try (Stream<Path> s = Files.walk(src)) {
			rFiles = s.filter(f -> f.getFileName().toString().equals("R.java")).collect(Collectors.toList());
		}
		Pattern cls = Pattern.compile("class (\\w+) \\{");
		Pattern field = Pattern.compile("public static (?:final )?int (\\w+) = (0x[0-9a-fA-F]+|\\d+);");
		List<String> wrong = new ArrayList<>();
		for (Path r : rFiles) {
			Files.deleteIfExists(gen.resolve(src.relativize(r)));
			String type = null;
			for (String line : Files.readAllLines(r)) {
				Matcher c = cls.matcher(line);
				if (c.find() && !c.group(1).equals("R"))
					type = c.group(1);
				Matcher m = field.matcher(line);
				if (!m.find() || type == null || type.equals("styleable"))
					continue;
				long want = Long.decode(m.group(2));
				String have = table.get(type + "/" + m.group(1));
				if (have == null || Long.decode(have) != want)
					wrong.add(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/> <!-- linked: %s, %s -->",
							type, m.group(1), want, have, src.relativize(r)));
			}
		}
		if (!wrong.isEmpty()) {
			System.err.println("Hand-written resource ids differ from the linked table; pin them in res/values/public.xml:");
			wrong.forEach(System.err::println);
			System.exit(1);
		}
	}

	static String manifestPackage(Path manifest) throws IOException {
		Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
		if (!m.find())
			throw new IOException("no package in " + manifest);
		return m.group(1);
	}

	static void run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IOException("failed (" + p.exitValue() + "): " + String.join(" ", cmd));
	}

	static void unzip(Path zip, Path dir) throws IOException {
		deleteTree(dir);
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				Path out = dir.resolve(e.getName()).normalize();
				if (!out.startsWith(dir))
					continue;
				if (e.isDirectory()) {
					Files.createDirectories(out);
				} else {
					Files.createDirectories(out.getParent());
					Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	static void extractJar(Path jar, Path classes) throws IOException {
		if (!Files.exists(jar))
			return;
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				if (e.isDirectory() || e.getName().startsWith("META-INF/"))
					continue;
				Path out = classes.resolve(e.getName()).normalize();
				if (!out.startsWith(classes))
					continue;
				Files.createDirectories(out.getParent());
				Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> s = Files.walk(from)) {
			for (Path p : s.collect(Collectors.toList())) {
				Path out = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(out);
				else
					Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	static void deleteTree(Path dir) throws IOException {
		if (!Files.exists(dir))
			return;
		try (Stream<Path> s = Files.walk(dir)) {
			for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
				Files.delete(p);
		}
	}
}
