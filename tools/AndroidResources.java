/*
 * Turns the library archives listed by the build, plus the app's own resources, into classes, a
 * linked resource package and generated R sources. main reads the two archive lists and unpacks
 * each archive and its jars only when a stamp changes. It rewrites every res folder into a form
 * the aapt tool accepts, runs aapt once over all folders, reads the resulting R.txt into a Table
 * and has writeR emit one R class per package. The static fields base, target, maxApi and dropped
 * are set or filled by main and read by rewriteRes, frameworkAttrs and the closing report, so main
 * must set them first. Every failure ends the process through fail with exit code 1.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (run by exec-maven-plugin in generate-sources, JDK only):
 * unpacks the AARs that Maven lists (classes into target/classes or target/test-classes), rewrites their res and a
 * copy of src/main/res into what Debian's aapt (v1) accepts, runs aapt once for the app and every library, writes an
 * R class for the app and for each library package from the one symbol table, and writes the
 * test_config.properties through which Robolectric finds the manifest and the resource apk.
 *
 * Usage: java tools/AndroidResources.java BASEDIR FRAMEWORK_APK MAX_API
 */
public class AndroidResources {
    /**
     * base is the absolute project directory and target is its target folder; archive unpacking,
     * caches and outputs all live under target.
     */
    static Path base, target;
    /**
     * Highest API level a resource folder may carry in a vN qualifier; rewriteRes deletes folders
     * above it.
     */
    static int maxApi;
    /**
     * Collects, across all rewriteRes calls, the paths of deleted folders relative to base, for
     * the closing report.
     */
    static final List<String> dropped = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        Path framework = Paths.get(args[1]);
        maxApi = Integer.parseInt(args[2]);
        target = base.resolve("target");
        if (!Files.isRegularFile(framework)) fail("framework not found: " + framework + " (apt-get install android-framework-res)");

        List<Path> mainAars = list(target.resolve("aar-main.txt"));
        List<Path> allAars = list(target.resolve("aar-test.txt"));
        Set<Path> mainSet = new HashSet<>(mainAars);
        // Main archives come first in their listed order, then test-only ones not already in the
        // main list; membership in mainSet later picks target/classes or target/test-classes.
        List<Path> ordered = new ArrayList<>(mainAars);
        for (Path p : allAars) if (!mainSet.contains(p)) ordered.add(p);

        // the tool itself is part of the stamp: a change in how it unpacks redoes the unpacking
        String stamp = ordered + " " + Arrays.hashCode(Files.readAllBytes(base.resolve("tools/AndroidResources.java")));
        // The stamp depends only on the archive paths and this tool's source bytes, so replacing
        // an archive at the same path leaves it unchanged.
        Path stampFile = target.resolve("aar/.stamp");
        boolean fresh = !Files.exists(stampFile) || !Files.readString(stampFile).equals(stamp);
        Path classesStamp = target.resolve("classes/.aar-stamp");
        // A separate stamp inside target/classes means a cleaned classes folder, which loses the
        // stamp, gets its classes extracted again without redoing the unpacking.
        boolean classesFresh = !Files.exists(classesStamp) || !Files.readString(classesStamp).equals(stamp);

        Set<String> frameworkAttrs = frameworkAttrs(framework);
        // One macro map is shared by all archives and the app's res; a later definition of the
        // same name replaces an earlier one.
        Map<String, String> macros = new HashMap<>();
        List<Path> aarDirs = new ArrayList<>();
        for (Path aar : ordered) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = target.resolve("aar").resolve(name);
            if (fresh) {
                // The folder is deleted before unzipping so files dropped from an archive don't
                // linger.
                deleteTree(dir);
                unzip(aar, dir);
            }
            aarDirs.add(dir);
            if (classesFresh) {
                Path out = target.resolve(mainSet.contains(aar) ? "classes" : "test-classes");
                Path cj = dir.resolve("classes.jar");
                if (Files.exists(cj)) unzipClasses(cj, out);
                Path libs = dir.resolve("libs");
                if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                    // Jars under an archive's libs folder go into the same output folder as its
                    // classes.jar.
                    for (Path j : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) unzipClasses(j, out);
                }
            }
        }
        if (fresh) {
            // Every archive's macros are collected before any rewriting, because rewriteRes strips
            // the definitions and a reference in one archive may name a macro from another.
            for (Path dir : aarDirs) collectMacros(dir.resolve("res"), macros);
            for (Path dir : aarDirs) if (Files.isDirectory(dir.resolve("res"))) rewriteRes(dir.resolve("res"), macros, frameworkAttrs);
            Files.createDirectories(stampFile.getParent());
            // The map is saved to aar/.macros because on a later non-fresh run the rewritten
            // folders no longer hold any definitions; the else branch reloads it so the app's
            // references still resolve.
            Properties saved = new Properties();
            saved.putAll(macros);
            try (Writer w = Files.newBufferedWriter(target.resolve("aar/.macros"), StandardCharsets.UTF_8)) { saved.store(w, null); }
            Files.writeString(stampFile, stamp);
        } else if (Files.exists(target.resolve("aar/.macros"))) {
            Properties saved = new Properties();
            try (Reader r = Files.newBufferedReader(target.resolve("aar/.macros"), StandardCharsets.UTF_8)) { saved.load(r); }
            for (String k : saved.stringPropertyNames()) macros.put(k, saved.getProperty(k));
        }
        if (classesFresh) {
            // The classes stamp is written only after every archive's classes were extracted.
            Files.createDirectories(classesStamp.getParent());
            Files.writeString(classesStamp, stamp);
        }

        Path appRes = target.resolve("app-res");
        // The app's res is copied into target/app-res and rewritten there on every run, so
        // src/main/res itself is never changed; its macros are added after the archives' ones and
        // replace any of the same name.
        deleteTree(appRes);
        if (Files.isDirectory(base.resolve("src/main/res"))) copyTree(base.resolve("src/main/res"), appRes);
        else Files.createDirectories(appRes);
        collectMacros(appRes, macros);
        rewriteRes(appRes, macros, frameworkAttrs);

        // -m creates package folders under the -J output, and --auto-add-overlay lets resource
        // folders given after the first add resources of their own; app-res is passed first, then
        // each archive's res in list order.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework.toString(),
                "-S", appRes.toString()));
        // Counts archive res folders only, not app-res.
        int resFolders = 0;
        for (Path dir : aarDirs) {
            if (Files.isDirectory(dir.resolve("res"))) { cmd.add("-S"); cmd.add(dir.resolve("res").toString()); resFolders++; }
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Path aaptJava = target.resolve("aapt-java");
        Files.createDirectories(aaptJava);
        // -F writes the resource package Robolectric loads, and --output-text-symbols puts the
        // merged R.txt into target, which is read below.
        cmd.addAll(List.of("-F", target.resolve("resources.ap_").toString(), "-J", aaptJava.toString(),
                "--output-text-symbols", target.toString()));
        Process p;
        try {
            // inheritIO passes aapt's messages straight into the build output.
            p = new ProcessBuilder(cmd).inheritIO().start();
        } catch (IOException e) {
            fail("aapt not found on PATH (apt-get install aapt)");
            // fail never returns, but the compiler can't know that, so the return lets p count as
            // assigned.
            return;
        }
        if (p.waitFor() != 0) fail("aapt failed");

        // The merged table holds the value of every resource from the app and all archives.
        Table table = Table.read(target.resolve("R.txt"));
        Path rDir = target.resolve("generated-sources/r");
        // The generated folder is cleared so R classes of packages no longer present don't remain.
        deleteTree(rDir);
        String appPackage = manifestPackage(base.resolve("src/main/AndroidManifest.xml"));
        writeR(rDir, appPackage, table, null);
        int rClasses = 1;
        // A package gets one R class only: archives sharing the app's package, or a package an
        // earlier archive already wrote, are skipped.
        Set<String> done = new HashSet<>(Set.of(appPackage));
        for (Path dir : aarDirs) {
            Path rtxt = dir.resolve("R.txt");
            Path man = dir.resolve("AndroidManifest.xml");
            // Archives without a manifest or with a missing or empty R.txt declare no symbols of
            // their own and get no R class.
            if (!Files.exists(rtxt) || !Files.exists(man) || Files.size(rtxt) == 0) continue;
            String pkg = manifestPackage(man);
            if (!done.add(pkg)) continue;
            writeR(rDir, pkg, table, Table.read(rtxt));
            rClasses++;
        }

        // Written into test-classes as absolute paths so Robolectric finds the manifest, the
        // resource package and the app package on the test classpath.
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + appPackage + "\n");
        if (!dropped.isEmpty()) System.out.println("[android] dropped " + dropped.size() + " res folders for API > " + maxApi + ": " + dropped);
        System.out.println("[android] " + ordered.size() + " AARs, " + resFolders + " res folders, " + rClasses + " R classes, " + target.resolve("resources.ap_"));
    }

    static void fail(String msg) {
        System.err.println("[android] " + msg);
        // Exits right away, so callers rely on code after fail not running.
        System.exit(1);
    }

    /**
     * A missing or blank list file yields an empty list; entries are split on the platform path
     * separator, for example ':' on Linux.
     */
    static List<Path> list(Path file) throws IOException {
        if (!Files.exists(file)) return List.of();
        String s = Files.readString(file).trim();
        if (s.isEmpty()) return List.of();
        return Arrays.stream(s.split(Pattern.quote(File.pathSeparator))).map(Paths::get).collect(Collectors.toList());
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path would leave dir, such as names with "../", are
                // skipped.
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzipClasses(Path jar, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            // Directories are always skipped, and since && binds tighter than ||, META-INF entries
            // are skipped unless they end in .kotlin_module.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // the .kotlin_module files stay: without them kotlinc finds no top-level function of a -ktx library
                if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().endsWith(".kotlin_module")) continue;
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts each child before its parent, so every folder is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            // Files.walk yields a folder before its contents, so each target folder exists before
            // files are copied into it; relativize(...).toString() lets the two paths come from
            // different file systems.
            for (Path p : s.collect(Collectors.toList())) {
                Path out = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(out);
                else Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The android:attr names that the framework apk defines (aapt can't link a styleable to one it lacks). */
    static Set<String> frameworkAttrs(Path framework) throws Exception {
        // The name list is cached in target and reused for as long as that file exists, even if
        // another framework apk is passed later.
        Path cache = target.resolve("framework-attrs.txt");
        if (!Files.exists(cache)) {
            Process p = new ProcessBuilder("aapt", "dump", "resources", framework.toString()).redirectErrorStream(true).start();
            Set<String> names = new TreeSet<>();
            // Matches dump lines of the form "spec resource 0x... android:attr/NAME:"; the lazy
            // group stops at the first colon after the name.
            Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\S+?):").matcher("");
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) if (m.reset(line).find()) names.add(m.group(1));
            }
            // An empty name set counts as failure, as a nonzero exit code does.
            if (p.waitFor() != 0 || names.isEmpty()) fail("aapt dump resources failed for " + framework);
            Files.createDirectories(cache.getParent());
            Files.write(cache, names);
        }
        return new HashSet<>(Files.readAllLines(cache));
    }

    /**
     * DOTALL lets a macro body span lines, and the lazy body stops at the first closing tag.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        if (!Files.isDirectory(res)) return;
        for (Path f : xmlFiles(res)) {
            // Only files in folders whose name starts with values can define macros; files without
            // "<macro" are skipped before the regex runs.
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            String s = Files.readString(f);
            if (!s.contains("<macro")) continue;
            Matcher m = MACRO.matcher(s);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    static List<Path> xmlFiles(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            return s.filter(p -> p.toString().endsWith(".xml") && Files.isRegularFile(p)).collect(Collectors.toList());
        }
    }

    /**
     * "values-v31" gives 31 and "drawable-night-v28" gives 28; a folder with no vN qualifier gives
     * 0 and is never dropped.
     */
    static int apiOf(String folder) {
        for (String q : folder.split("-")) if (q.matches("v\\d+")) return Integer.parseInt(q.substring(1));
        return 0;
    }

    /** Rewrites a res folder in place into what aapt v1 accepts. */
    static void rewriteRes(Path res, Map<String, String> macros, Set<String> frameworkAttrs) throws IOException {
        try (Stream<Path> s = Files.list(res)) {
            for (Path folder : s.collect(Collectors.toList())) {
                // With maxApi 30, values-v31 is deleted and its path recorded, while values-v30
                // stays.
                if (Files.isDirectory(folder) && apiOf(folder.getFileName().toString()) > maxApi) {
                    dropped.add(base.relativize(folder).toString());
                    deleteTree(folder);
                }
            }
        }
        Pattern macroRef = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        for (Path f : xmlFiles(res)) {
            String s = Files.readString(f);
            String o = s;
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            if (values) {
                // Both the self-closing form and an empty open/close pair of an id element become
                // an item of type id.
                s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                s = MACRO.matcher(s).replaceAll("");
                // A dimen whose text ends in '%' is rewritten as an item of type dimen.
                s = s.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
                // Removes these declarations whether self-closing or with a body closed by the
                // same tag, matched through the backreference; the lookahead keeps longer tag
                // names that merely start with one of these words.
                s = s.replaceAll("(?s)<(public|java-symbol|staging-public-group|public-group|overlayable)(?=[\\s/>])(?:[^>]*/>|.*?</\\1>)", "");
                if (s.contains("<declare-styleable")) s = fixStyleables(s, frameworkAttrs);
            } else {
                // Outside values folders each "@id/ becomes "@+id/", so an id that is only
                // referenced also gets declared.
                s = s.replace("\"@id/", "\"@+id/");
            }
            if (s.contains("@macro/")) {
                Matcher m = macroRef.matcher(s);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                s = sb.toString();
            }
            // A file is written only when its text changed, so untouched files keep their
            // timestamps.
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    static final Pattern STYLEABLE = Pattern.compile("(?s)(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)");
    static final Pattern ATTR = Pattern.compile("(?s)<attr\\b[^>]*?name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)");

    /**
     * Within each styleable the first attr of a name is kept and later ones are removed, android:
     * attrs missing from the framework set are removed, and kept android: attrs lose their format
     * attribute. For example, android:textSize listed twice keeps only its first entry;
     * substring(8) strips the 8-character "android:" prefix before the lookup.
     */
    static String fixStyleables(String s, Set<String> frameworkAttrs) {
        Matcher m = STYLEABLE.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Matcher a = ATTR.matcher(m.group(2));
            StringBuilder body = new StringBuilder();
            Set<String> seen = new HashSet<>();
            while (a.find()) {
                String name = a.group(1);
                String attr = a.group();
                if (!seen.add(name)) { a.appendReplacement(body, ""); continue; }
                if (name.startsWith("android:")) {
                    if (!frameworkAttrs.contains(name.substring(8))) { a.appendReplacement(body, ""); continue; }
                    attr = attr.replaceAll("\\s+format=\"[^\"]*\"", "");
                }
                a.appendReplacement(body, Matcher.quoteReplacement(attr));
            }
            a.appendTail(body);
            // Each styleable is rebuilt from its opening tag, the filtered body and its closing
            // tag; text outside styleables is copied by appendTail.
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package="..." in the manifest's text; having none ends the run.
        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) fail("no package in " + manifest);
        return m.group(1);
    }

    /** The symbols of an R.txt: "type name" to value ("0x7f..." or "{ 0x.., 0x.. }"). */
    static class Table {
        /**
         * Types are kept sorted by the TreeMap, while names within a type keep their order in the
         * file.
         */
        final Map<String, Map<String, String>> byType = new TreeMap<>();
        /**
         * Maps "type name" to the declared kind, int or int[], which decides how writeR declares
         * the field.
         */
        final Map<String, String> kinds = new HashMap<>();

        static Table read(Path file) throws IOException {
            Table t = new Table();
            for (String line : Files.readAllLines(file)) {
                // A line such as "int[] styleable Foo { 0x.., 0x.. }" splits into at most 4 parts,
                // so an array value keeps its spaces; lines with fewer parts are skipped.
                String[] parts = line.trim().split("\\s+", 4);
                if (parts.length < 4) continue;
                t.byType.computeIfAbsent(parts[1], k -> new LinkedHashMap<>()).put(parts[2], parts[3]);
                t.kinds.put(parts[1] + " " + parts[2], parts[0]);
            }
            return t;
        }

        String get(String type, String name) {
            Map<String, String> m = byType.get(type);
            return m == null ? null : m.get(name);
        }
    }

    /** Writes PKG.R; with a library's own table, only its symbols, valued from the merged table. */
    static void writeR(Path rDir, String pkg, Table merged, Table own) throws IOException {
        // Names come from the library's own table when given, but values always come from the
        // merged table, since only aapt's merged run assigned the final ids.
        Table names = own == null ? merged : own;
        StringBuilder sb = new StringBuilder();
        sb.append("/* Generated by tools/AndroidResources.java from aapt's symbol table. */\n");
        sb.append("package ").append(pkg).append(";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> type : names.byType.entrySet()) {
            sb.append("  public static final class ").append(type.getKey()).append(" {\n");
            for (Map.Entry<String, String> e : type.getValue().entrySet()) {
                String name = e.getKey();
                boolean array = "int[]".equals(names.kinds.get(type.getKey() + " " + name));
                String value = merged.get(type.getKey(), name);
                // A styleable name missing from the merged table is retried without "_android_":
                // Foo_android_textSize becomes Foo_textSize. A value still missing becomes an
                // empty array or 0.
                if (value == null && type.getKey().equals("styleable") && name.contains("_android_")) {
                    value = merged.get("styleable", name.replace("_android_", "_"));
                }
                if (array) {
                    if (value == null) value = "{ }";
                    sb.append("    public static final int[] ").append(name).append(" = new int[] ").append(value).append(";\n");
                } else {
                    if (value == null) value = "0";
                    sb.append("    public static final int ").append(name).append(" = ").append(value).append(";\n");
                }
            }
            sb.append("  }\n");
        }
        sb.append("}\n");
        // Dots in the package become folders, so com.example.lib gives com/example/lib/R.java.
        Path out = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.toString());
    }
}
