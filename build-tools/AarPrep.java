/*
 * Reads key=value options into the shared opts map, then does three passes in a fixed order. First
 * it orders the listed AARs so each consumer precedes its dependencies and unpacks each one into a
 * numbered folder, skipping any whose stamp still matches. Next it compares the newest input time
 * with the .ap_ and reruns aapt only when an input is newer, an AAR was re-unpacked, or R.java is
 * gone. Last it always rewrites the Robolectric properties file.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper, run by exec-maven-plugin with "java AarPrep.java key=value ...".
 *
 * 1. Unzips every AAR named in the list file (written by dependency:build-classpath)
 *    into out/NNN-name/, and copies the classes of its classes.jar and libs/*.jar into
 *    the classes directory (target/classes), so javac, kotlinc and surefire see them.
 * 2. Runs aapt (v1) once over the app's res and assets and every AAR's res (app first, then the AARs,
 *    each before the AARs it depends on; aapt gives the first -S precedence), producing R.java
 *    with final ids for the app package and, via --extra-packages, for every AAR package that
 *    has resources, and the resources .ap_ (resources.arsc + compiled XML + AndroidManifest).
 * 3. Writes com/android/tools/test_config.properties for Robolectric (binary resources).
 */
public class AarPrep {
    /**
     * Filled once by main and read by opt; every later step depends on the keys it holds.
     */
    static Map<String, String> opts = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int i = a.indexOf('=');
            // Splits at the first '=', so a value may itself contain '='; each argument needs at
            // least one '='.
            opts.put(a.substring(0, i), a.substring(i + 1));
        }
        Path aarList = Paths.get(opt("aars"));
        Path outDir = Paths.get(opt("out"));
        Path classesDir = Paths.get(opt("classes"));
        Path manifest = Paths.get(opt("manifest")).toAbsolutePath();
        Path appRes = Paths.get(opt("res")).toAbsolutePath();
        Path appAssets = Paths.get(opt("assets")).toAbsolutePath();
        Path genDir = Paths.get(opt("gen"));
        Path apk = Paths.get(opt("apk")).toAbsolutePath();
        Path testConfig = Paths.get(opt("testConfig"));
        String aapt = opt("aapt");
        String framework = opt("framework");

        String list = new String(Files.readAllBytes(aarList), StandardCharsets.UTF_8).trim();
        List<Path> aars = new ArrayList<>();
        // The list is one line joined by the platform path separator; jar entries are dropped, so
        // only AARs go on.
        for (String s : list.split(Pattern.quote(File.pathSeparator))) {
            if (s.trim().endsWith(".aar")) aars.add(Paths.get(s.trim()));
        }

        aars = consumersFirst(aars);
        Files.createDirectories(outDir);
        Files.createDirectories(classesDir);
        List<String> resDirs = new ArrayList<>();
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        String appPackage = manifestPackage(manifest);
        // Newest modification time of the manifest, app res, app assets and the AAR list; the .ap_
        // counts as current only if it is at least this new.
        long newestInput = Files.getLastModifiedTime(manifest).toMillis();
        newestInput = Math.max(newestInput, newest(appRes));
        newestInput = Math.max(newestInput, newest(appAssets));
        newestInput = Math.max(newestInput, Files.getLastModifiedTime(aarList).toMillis());

        int n = 0;
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // The folder name carries the AAR's place in consumer-first order, so "foo.aar" at
            // index 0 gives "000-foo"; a change in order renames folders, and their stamps no
            // longer exist.
            Path dir = outDir.resolve(String.format("%03d-%s", n++, name));
            Path stamp = dir.resolve(".unpacked");
            // Identity of this AAR build: absolute path, byte size and modification time; a change
            // in any of them forces a fresh unpack.
            String key = aar.toAbsolutePath() + ":" + Files.size(aar) + ":" + Files.getLastModifiedTime(aar).toMillis();
            // Marker inside the classes directory, so deleting target/classes alone still triggers
            // a re-copy even though the unpack stamp survives.
            Path copied = classesDir.resolve("META-INF/aar-prep/" + dir.getFileName());
            boolean fresh = Files.exists(stamp) && new String(Files.readAllBytes(stamp), StandardCharsets.UTF_8).equals(key)
                    && Files.exists(copied);
            if (!fresh) {
                // Clears stale files from an earlier unpack before extracting again.
                deleteTree(dir);
                unzip(aar, dir);
                Path cj = dir.resolve("classes.jar");
                if (Files.exists(cj)) unzipClasses(cj, classesDir);
                Path libs = dir.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (Stream<Path> s = Files.list(libs)) {
                        for (Path j : s.filter(p -> p.toString().endsWith(".jar")).sorted().collect(Collectors.toList())) {
                            unzipClasses(j, classesDir);
                        }
                    }
                }
                // Stamp and marker are written only after all copies succeed, so an interrupted
                // run is redone next time.
                Files.write(stamp, key.getBytes(StandardCharsets.UTF_8));
                Files.createDirectories(copied.getParent());
                Files.write(copied, key.getBytes(StandardCharsets.UTF_8));
                // No file time can reach this value, so the .ap_ check below fails and aapt runs.
                newestInput = Long.MAX_VALUE; // force aapt
            }
            Path res = dir.resolve("res");
            // newest returns 0 when the tree has no regular files, so empty res folders are not
            // passed to aapt.
            if (Files.isDirectory(res) && newest(res) > 0) resDirs.add(res.toAbsolutePath().toString());
            Path rtxt = dir.resolve("R.txt");
            Path man = dir.resolve("AndroidManifest.xml");
            // A non-empty R.txt is the sign that the AAR declares resources and needs its own R
            // class; the set drops duplicates and keeps order.
            if (Files.exists(man) && Files.exists(rtxt) && Files.size(rtxt) > 0) {
                String p = manifestPackage(man);
                if (p != null && !p.equals(appPackage)) packages.add(p);
            }
        }

        Files.createDirectories(genDir);
        // Skipping aapt needs both outputs: the .ap_ no older than every input and the app's
        // R.java in the gen tree.
        boolean upToDate = Files.exists(apk) && Files.getLastModifiedTime(apk).toMillis() >= newestInput
                && Files.exists(genDir.resolve(appPackage.replace('.', '/') + "/R.java"));
        if (!upToDate) {
            List<String> cmd = new ArrayList<>(Arrays.asList(aapt, "package", "-f", "-m", "--auto-add-overlay",
                    "--no-version-vectors",
                    "-M", manifest.toString(),
                    "-I", framework,
                    "-J", genDir.toAbsolutePath().toString(),
                    "-F", apk.toString()));
            if (opts.containsKey("extraAaptArgs")) {
                // Split on whitespace with no quoting, so a single extra argument cannot contain
                // spaces.
                for (String x : opts.get("extraAaptArgs").trim().split("\\s+")) if (!x.isEmpty()) cmd.add(x);
            }
            if (Files.isDirectory(appAssets)) {
                cmd.add("-A");
                cmd.add(appAssets.toString());
            }
            // The app's -S comes before every AAR's -S, so app resources win over library ones.
            if (Files.isDirectory(appRes)) {
                cmd.add("-S");
                cmd.add(appRes.toString());
            }
            for (String r : resDirs) {
                cmd.add("-S");
                cmd.add(r);
            }
            if (!packages.isEmpty()) {
                cmd.add("--extra-packages");
                // aapt takes the extra packages as one colon-separated list.
                cmd.add(String.join(":", packages));
            }
            Files.createDirectories(apk.getParent());
            System.out.println("[AarPrep] aapt over app res + " + resDirs.size() + " AAR res dirs, R for "
                    + appPackage + " + " + packages.size() + " library packages");
            // inheritIO sends aapt's output and errors straight to the build log.
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            int rc = p.waitFor();
            if (rc != 0) {
                System.err.println("[AarPrep] aapt failed, command was:\n" + String.join(" ", cmd));
                // Exits with aapt's own code so the Maven execution fails too.
                System.exit(rc);
            }
        } else {
            System.out.println("[AarPrep] resources up to date");
        }

        Files.createDirectories(testConfig.getParent());
        // Written on every run, including when resources are up to date; paths are escaped for the
        // properties format.
        String props = "android_merged_manifest=" + esc(manifest.toString()) + "\n"
                + "android_resource_apk=" + esc(apk.toString()) + "\n"
                + "android_custom_package=" + appPackage + "\n";
        Files.write(testConfig, props.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Orders the AARs so that every library comes before the libraries it depends on (read from
     * the .pom beside each .aar in the local repository). aapt gives the first -S precedence, so
     * a library's resources override those of its dependencies, as in a Gradle build.
     */
    static List<Path> consumersFirst(List<Path> aars) throws Exception {
        // Insertion order keeps the walk below deterministic for a given input list.
        Map<String, Path> byKey = new LinkedHashMap<>();
        Map<String, List<String>> deps = new HashMap<>();
        for (Path aar : aars) {
            // The POM is looked for beside the AAR; without one the key stays the file path and
            // the AAR has no known dependencies.
            Path pom = Paths.get(aar.toString().replaceAll("\\.aar$", ".pom"));
            String key = aar.toString();
            List<String> ds = new ArrayList<>();
            if (Files.exists(pom)) {
                org.w3c.dom.Document d = javax.xml.parsers.DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder().parse(pom.toFile());
                org.w3c.dom.Element root = d.getDocumentElement();
                String g = child(root, "groupId");
                // A POM that omits groupId inherits it from its parent element.
                if (g == null) {
                    org.w3c.dom.Element parent = childElement(root, "parent");
                    if (parent != null) g = child(parent, "groupId");
                }
                key = g + ":" + child(root, "artifactId");
                // getElementsByTagName also finds dependencies nested under dependencyManagement
                // or profiles; the check below keeps only root/dependencies/dependency.
                org.w3c.dom.NodeList nl = root.getElementsByTagName("dependency");
                for (int i = 0; i < nl.getLength(); i++) {
                    org.w3c.dom.Element e = (org.w3c.dom.Element) nl.item(i);
                    if (e.getParentNode() != null && "dependencies".equals(e.getParentNode().getNodeName())
                            && e.getParentNode().getParentNode() == root) {
                        // Version and scope are ignored; only groupId:artifactId is matched
                        // against the other AARs' keys.
                        ds.add(child(e, "groupId") + ":" + child(e, "artifactId"));
                    }
                }
            }
            byKey.put(key, aar);
            deps.put(key, ds);
        }
        List<String> post = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String k : byKey.keySet()) visit(k, deps, byKey, seen, post);
        // The walk emits each dependency before its consumer; reversing puts consumers first.
        // Example: A depends on B gives post [B, A], reversed [A, B].
        Collections.reverse(post);
        List<Path> out = new ArrayList<>();
        for (String k : post) out.add(byKey.get(k));
        return out;
    }

    static void visit(String k, Map<String, List<String>> deps, Map<String, Path> byKey, Set<String> seen, List<String> post) {
        // Dependencies not among the listed AARs are ignored, and the seen set stops revisits and
        // keeps cycles finite.
        if (!byKey.containsKey(k) || !seen.add(k)) return;
        for (String d : deps.getOrDefault(k, Collections.emptyList())) visit(d, deps, byKey, seen, post);
        post.add(k);
    }

    /**
     * Looks only at direct children and returns the first match, so same-named elements deeper in
     * the tree are not picked up.
     */
    static org.w3c.dom.Element childElement(org.w3c.dom.Element e, String name) {
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof org.w3c.dom.Element && name.equals(n.getNodeName())) return (org.w3c.dom.Element) n;
        }
        return null;
    }

    static String child(org.w3c.dom.Element e, String name) {
        org.w3c.dom.Element c = childElement(e, name);
        return c == null ? null : c.getTextContent().trim();
    }

    static String opt(String k) {
        String v = opts.get(k);
        // Fails fast with the missing key name rather than failing later on a null path.
        if (v == null) throw new IllegalArgumentException("missing " + k + "=...");
        return v;
    }

    static String esc(String s) {
        // Backslashes are doubled before colons are escaped; "C:\a" becomes "C\:\\a".
        return s.replace("\\", "\\\\").replace(":", "\\:");
    }

    static String manifestPackage(Path manifest) throws IOException {
        String xml = new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8);
        // Reads only a double-quoted package attribute in the manifest start tag; returns null
        // when there is none.
        Matcher m = Pattern.compile("<manifest\\b[^>]*?\\bpackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static long newest(Path dir) throws IOException {
        if (!Files.exists(dir)) return 0;
        try (Stream<Path> s = Files.walk(dir)) {
            // Returns 0 when the path is missing or holds no regular files; directory times are
            // ignored.
            return s.filter(Files::isRegularFile).mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts entries inside a directory before the directory itself, so
            // each is empty when deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static void unzip(Path zip, Path dest) throws IOException {
        dest = dest.toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                Path target = dest.resolve(e.getName()).normalize();
                // Skips entries whose normalized path would land outside dest, such as names
                // containing "..".
                if (!target.startsWith(dest)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Copies class files and META-INF/*.kotlin_module (needed for Kotlin top-level functions). */
    static void unzipClasses(Path jar, Path dest) throws IOException {
        dest = dest.toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // Keeps class files except module-info and multi-release copies under
                // META-INF/versions, plus Kotlin module files and service registrations.
                boolean keep = (n.endsWith(".class") && !n.equals("module-info.class") && !n.startsWith("META-INF/versions/"))
                        || (n.startsWith("META-INF/") && n.endsWith(".kotlin_module"))
                        || n.startsWith("META-INF/services/");
                if (!keep) continue;
                Path target = dest.resolve(n).normalize();
                if (!target.startsWith(dest)) continue;
                Files.createDirectories(target.getParent());
                // A service file from an earlier jar is merged line by line; the set removes
                // repeated providers and keeps first-seen order.
                if (n.startsWith("META-INF/services/") && Files.exists(target)) {
                    // merge service registrations of several AARs instead of overwriting
                    LinkedHashSet<String> lines = new LinkedHashSet<>(Files.readAllLines(target, StandardCharsets.UTF_8));
                    lines.addAll(Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")));
                    Files.write(target, lines, StandardCharsets.UTF_8);
                } else {
                    // Any other file replaces an existing one, so when two jars hold the same
                    // class, the one copied later wins.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
