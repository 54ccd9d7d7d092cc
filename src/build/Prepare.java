/*
 * Prepares resources and class folders for an Android build in two calls: one before javac and one
 * with --after-compile after it. The first call writes trimmed Context classes, unpacks every
 * AAR's jars, and copies and rewrites the main AARs' resources. It then builds a small "android"
 * stub apk, compiles and links all resources with aapt2, derives per-package R classes from the
 * app's R, and writes the test config. The second call only deletes the trimmed classes. Every
 * output path resolves against T, while src/... paths are read from the working directory, so the
 * tool must run from the project root.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Build step run by Maven (exec, generate-sources): puts the AARs' classes on the class paths, links the app's and the
 * AARs' resources with Debian's aapt2 into target/resources.ap_, and writes the R classes. Robolectric reads the apk
 * through com/android/tools/test_config.properties.
 * Usage: java -cp asm.jar src/build/Prepare.java path/to/android-all.jar
 *        java src/build/Prepare.java --after-compile
 */
public class Prepare {
    static final String APP_R = "com.garrolix.imagetools";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final Path T = Paths.get(System.getProperty("build.dir", "target"));

    /** Compile-time copies of android-all classes without the members that the public SDK hides. */
    static final String[] HIDDEN = {"android/content/Context.class", "android/content/ContextWrapper.class"};

    public static void main(String[] args) throws Exception {
        // With no argument args[0] throws; --after-compile removes only the HIDDEN copies and
        // leaves the rest of classes in place.
        if (args[0].equals("--after-compile")) {
            for (String c : HIDDEN) Files.deleteIfExists(T.resolve("classes").resolve(c));
            return;
        }
        Path androidAll = Paths.get(args[0]);
        // Runs before the AAR jars are unpacked into the same folder; stripHidden creates its own
        // parent directories.
        stripHidden(androidAll, T.resolve("classes"));
        // An AAR in aars/all counts as main when aars/main holds a file of the same name. Main
        // AARs feed classes and resources; the others add only classes, to test-classes.
        Set<String> mainAars = names(T.resolve("aars/main"));
        List<Path> aars = list(T.resolve("aars/all"), ".aar");
        Files.createDirectories(T.resolve("classes"));
        Files.createDirectories(T.resolve("test-classes/com/android/tools"));
        Path resRoot = T.resolve("aar-res");
        // aar-res is rebuilt on every run because Files.copy below has no REPLACE_EXISTING and
        // would fail on a leftover file.
        deleteTree(resRoot);
        List<Path> resDirs = new ArrayList<>();
        // Shared by all AARs, so a macro name defined twice keeps the value from the later AAR in
        // sorted order.
        Map<String, String> macros = new HashMap<>();
        Set<String> packages = new TreeSet<>();
        for (Path aar : aars) {
            boolean main = mainAars.contains(aar.getFileName().toString());
            Path out = T.resolve(main ? "classes" : "test-classes");
            Path dir = resRoot.resolve(aar.getFileName().toString().replace(".aar", ""));
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // Only classes.jar and jars under libs/ are unpacked; other entries are
                    // skipped unless they are main resources.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            unjar(in, out);
                        }
                    } else if (main && !e.isDirectory() && (n.startsWith("res/") || n.equals("AndroidManifest.xml"))) {
                        Path p = dir.resolve(n);
                        Files.createDirectories(p.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, p);
                        }
                    }
                }
            }
            if (!main) continue;
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                // Takes the first package="..." in the manifest text; its R class is generated
                // further down.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) packages.add(m.group(1));
            }
            if (Files.isDirectory(dir.resolve("res"))) {
                resDirs.add(dir.resolve("res"));
                collectMacros(dir.resolve("res"), macros);
            }
        }
        // Rewriting waits until every AAR's macros are collected, so a file can use a macro
        // defined in another AAR.
        for (Path res : resDirs) rewrite(res, macros);

        // android attributes and colours newer than the framework-res that aapt links against
        Path stub = T.resolve("android-stub.apk");
        // buildStub scans the already rewritten files.
        buildStub(androidAll, resDirs, stub);

        // aapt2: each resource folder compiled, then linked with the AARs' as overlays and the app's last
        Path gen = T.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        Path flat = T.resolve("aapt2");
        Files.createDirectories(flat);
        List<String> cmd = new ArrayList<>(List.of("aapt2", "link", "--auto-add-overlay", "--no-version-vectors",
                "--custom-package", APP_R, "--java", gen.toString(), "--manifest", "src/main/AndroidManifest.xml",
                "-I", FRAMEWORK, "-I", stub.toString(), "-o", T.resolve("resources.ap_").toString()));
        if (Files.isDirectory(Paths.get("src/main/assets"))) cmd.addAll(List.of("-A", "src/main/assets"));
        List<Path> all = new ArrayList<>(resDirs);
        if (Files.isDirectory(Paths.get("src/main/res"))) all.add(Paths.get("src/main/res"));
        for (Path res : all) {
            // The zip is named after the folder above res: aar-res/foo/res gives foo.zip, and
            // src/main/res gives main.zip.
            Path zip = flat.resolve(res.getParent().getFileName() + ".zip");
            // A compiled AAR zip is reused across runs once it exists, but the app's resources are
            // always recompiled. Compiling to .part and then moving it keeps an interrupted
            // compile from leaving a zip that a later run would reuse.
            if (res.startsWith("src") || !Files.exists(zip)) {
                Path part = flat.resolve(zip.getFileName() + ".part");
                run(List.of("aapt2", "compile", "--dir", res.toString(), "-o", part.toString()));
                Files.move(part, zip, StandardCopyOption.REPLACE_EXISTING);
            }
            // -R units use overlay semantics, where the last conflicting resource wins, so the
            // app's folder added last overrides the AARs'.
            cmd.addAll(List.of("-R", zip.toString()));
        }
        run(cmd);

        // The app's R with non-final nested classes, and for every other package an R whose classes extend them.
        Path appR = gen.resolve(APP_R.replace('.', '/')).resolve("R.java");
        // Dropping final lets the generated R classes of other packages extend these nested
        // classes.
        String r = Files.readString(appR).replace("public static final class", "public static class");
        Files.writeString(appR, r);
        List<String> nested = new ArrayList<>();
        // Collects each nested class name; for example, "public static class id" adds "id".
        Matcher m = Pattern.compile("public static class (\\w+)").matcher(r);
        while (m.find()) nested.add(m.group(1));
        // Besides the main AARs' manifest packages, any package imported as x.y.R in the sources
        // or stubs gets an R.
        packages.addAll(importedRPackages(Paths.get("src/main/java")));
        packages.addAll(importedRPackages(Paths.get("stubs")));
        packages.remove(APP_R);
        packages.remove("com.garrolix.image.compressor.android"); // its R classes are in src/main/java
        for (String pkg : packages) {
            StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            // For package a.b and nested class string, this writes "public static class string
            // extends <APP_R>.R.string {}", so a.b.R.string.x reaches the app's inherited static
            // field.
            for (String n : nested) sb.append("    public static class ").append(n).append(" extends ")
                    .append(APP_R).append(".R.").append(n).append(" {}\n");
            sb.append("}\n");
            Path p = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(p.getParent());
            Files.writeString(p, sb.toString());
        }

        Files.writeString(T.resolve("test-classes/com/android/tools/test_config.properties"),
                "android_resource_apk=" + T.resolve("resources.ap_") + "\n"
                        + "android_merged_manifest=src/main/AndroidManifest.xml\n"
                        + "android_custom_package=" + APP_R + "\n");
    }

    /**
     * android-all holds the platform's hidden Context.getUser() (returning UserHandle), which the SDK that apps compile
     * against leaves out; PluginApplication declares its own getUser(). javac reads these stripped copies first (the
     * output folder leads the class path); the after-compile step removes them, so the run uses android-all whole.
     */
    static void stripHidden(Path androidAll, Path out) throws IOException {
        try (ZipFile z = new ZipFile(androidAll.toFile())) {
            for (String cls : HIDDEN) {
                // Each HIDDEN entry must exist in the jar; getEntry would otherwise give null and
                // reading would fail.
                ClassReader r = new ClassReader(z.getInputStream(z.getEntry(cls)).readAllBytes());
                // No frames or maxs are recomputed, because whole methods are dropped and the
                // others are copied unchanged.
                ClassWriter w = new ClassWriter(0);
                r.accept(new ClassVisitor(Opcodes.ASM9, w) {
                    @Override
                    public MethodVisitor visitMethod(int acc, String n, String d, String sig, String[] ex) {
                        // Returning null drops the method from the output; only this exact
                        // descriptor is removed, so any other getUser overload stays.
                        return n.equals("getUser") && d.equals("()Landroid/os/UserHandle;") ? null
                                : super.visitMethod(acc, n, d, sig, ex);
                    }
                }, 0);
                Path p = out.resolve(cls);
                Files.createDirectories(p.getParent());
                Files.write(p, w.toByteArray());
            }
        }
    }

    static Set<String> importedRPackages(Path src) throws IOException {
        Set<String> out = new TreeSet<>();
        if (!Files.isDirectory(src)) return out;
        // Matches only single-type imports at the start of a line, e.g. "import x.y.R;" gives x.y.
        // Static or wildcard imports are not matched.
        Pattern p = Pattern.compile("^import\\s+([\\w.]+)\\.R\\s*;", Pattern.MULTILINE);
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(x -> x.toString().endsWith(".java")).collect(Collectors.toList())) {
                Matcher m = p.matcher(Files.readString(f));
                while (m.find()) out.add(m.group(1));
            }
        }
        return out;
    }

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        // Only macros whose body has no nested tag match; the value is trimmed before it is
        // stored.
        Pattern p = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path f : xmlFiles(res)) {
            Matcher m = p.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    /** aapt v1 does not know some aapt2 syntax; these rewrites give the same resources in its terms. */
    static void rewrite(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            String s = Files.readString(f);
            String o = s;
            // Any folder whose name starts with values counts, e.g. values-v21.
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            if (values) {
                // Macro definitions are removed here, and their uses are inlined below.
                s = s.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
                // <id name="x"/> becomes an id item with the same name.
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // A redeclared android: attr loses its format, whether format comes after the name
                // (this line) or before it (next line).
                s = s.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                s = s.replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1");
                // A percentage dimen becomes a fraction: <dimen name="w">50%</dimen> turns into an
                // item of type dimen, format fraction, with 50%.
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([-\\d.]+%)</dimen>",
                        "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            } else {
                // Outside values folders every "@id/ becomes "@+id/, so an id first referenced in
                // a layout is also declared there.
                s = s.replace("\"@id/", "\"@+id/");
            }
            if (s.contains("@macro/")) {
                Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(s);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                s = sb.toString();
            }
            // Only changed files are written back.
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    /**
     * A tiny package "android" with the framework symbols that the AARs use and that the framework-res on this machine
     * (API 29) lacks, with their real ids read from android-all.
     */
    static void buildStub(Path androidAll, List<Path> resDirs, Path out) throws Exception {
        Set<String> attrs = new TreeSet<>(), colors = new TreeSet<>();
        // The first alternative already covers most names and may over-collect; add skips any name
        // without a field in android.R$attr.
        Pattern pa = Pattern.compile("(?:android:|\\?android:attr/|\"android:)(\\w+)");
        Pattern pc = Pattern.compile("@android:color/(\\w+)");
        List<Path> files = new ArrayList<>(List.of(Paths.get("src/main/AndroidManifest.xml")));
        for (Path res : resDirs) files.addAll(xmlFiles(res));
        if (Files.isDirectory(Paths.get("src/main/res"))) files.addAll(xmlFiles(Paths.get("src/main/res")));
        for (Path f : files) {
            String s = Files.readString(f);
            Matcher m = pa.matcher(s);
            while (m.find()) attrs.add(m.group(1));
            m = pc.matcher(s);
            while (m.find()) colors.add(m.group(1));
        }
        // Names that framework-res already holds are skipped, so the stub declares only the
        // missing ones.
        Set<String> known = frameworkSymbols();
        Path dir = T.resolve("android-stub");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        StringBuilder values = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        // With a null parent, android.R classes come only from android-all, not from the running
        // JVM's class path.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            add(cl, "attr", attrs, known, values, pub);
            add(cl, "color", colors, known, values, pub);
        }
        Files.writeString(dir.resolve("res/values/values.xml"), values.append("</resources>\n").toString());
        Files.writeString(dir.resolve("res/values/public.xml"), pub.append("</resources>\n").toString());
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", out.toString()));
    }

    static void add(ClassLoader cl, String type, Set<String> names, Set<String> known, StringBuilder values,
                    StringBuilder pub) throws Exception {
        Class<?> c = Class.forName("android.R$" + type, false, cl);
        for (String n : names) {
            // Keys have the form type/name, the same form frameworkSymbols stores.
            if (known.contains(type + "/" + n)) continue;
            Field f;
            try {
                f = c.getField(n);
            } catch (NoSuchFieldException e) {
                continue;
            }
            if (!Modifier.isStatic(f.getModifiers())) continue;
            // Attrs get a broad format and colors get #ff000000 whatever their platform value; the
            // public id on the next line carries the platform's number.
            values.append(type.equals("attr") ? "  <attr name=\"" + n + "\" format=\"reference|color|dimension|float|integer|boolean|string|enum|flags\"/>\n"
                    : "  <color name=\"" + n + "\">#ff000000</color>\n");
            // The static field's int is printed as eight hex digits, e.g. 16842752 becomes
            // 0x01010000.
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, n, f.getInt(null)));
        }
    }

    /** The attr and color names that framework-res.apk holds, from `aapt dump resources`. */
    static Set<String> frameworkSymbols() throws Exception {
        // The dump is cached in T; deleting the file makes the next run query aapt again.
        Path cache = T.resolve("framework-symbols.txt");
        if (!Files.exists(cache)) {
            Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
            Set<String> out = new TreeSet<>();
            // Only spec lines for attr and color count, each stored as e.g. attr/name.
            Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:(attr|color)/(\\w+)");
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    Matcher m = spec.matcher(line);
                    if (m.find()) out.add(m.group(1) + "/" + m.group(2));
                }
            }
            p.waitFor();
            Files.write(cache, out);
        }
        return new TreeSet<>(Files.readAllLines(cache));
    }

    static List<Path> xmlFiles(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            return s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList());
        }
    }

    static void unjar(InputStream in, Path out) throws IOException {
        // Left unclosed, because closing it would also close the caller's stream.
        ZipInputStream zin = new ZipInputStream(in);
        ZipEntry e;
        while ((e = zin.getNextEntry()) != null) {
            // Directories are created from the file paths, and META-INF entries are not copied.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path p = out.resolve(e.getName());
            Files.createDirectories(p.getParent());
            // When two jars hold the same path, the one unpacked later wins.
            Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void run(List<String> cmd) throws Exception {
        // stderr is merged into stdout, and the output is read to its end before waitFor, so a
        // full pipe cannot stall the tool.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // the stub package's ids lie past framework-res's entry counts: aapt warns, and links them
                if (!line.contains("ResourceType W") && !line.contains("Package not found for resource")) {
                    System.out.println(line);
                }
            }
        }
        // The message names only the first two words of the command, e.g. "aapt2 link".
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }

    static Set<String> names(Path dir) throws IOException {
        return list(dir, ".aar").stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
    }

    static List<Path> list(Path dir, String ext) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting fixes the AAR order, and that order in turn decides macro overwrites and the
            // -R link order.
            return s.filter(x -> x.toString().endsWith(ext)).sorted().collect(Collectors.toList());
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order visits children before their parent directories, so each directory is
            // empty when it is deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
