/*
 * Unpacks every AAR from target/aars and target/aars-test, then runs aapt twice. The first run
 * packs src/aapt/framework-ext into framework-ext.apk. The second builds the app's R classes and
 * resources.ap_ against framework-res and that apk, so it has to come after the first. The folders
 * that unpack returns for the main AARs provide the extra -S resource folders and the
 * --extra-packages list. The test AARs only add classes to target/test-classes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by Maven with `java AndroidResources.java <basedir> <framework-res.apk>`):
 * unpacks the AARs that Maven copied to target/aars and target/aars-test, puts their classes on the
 * class path (target/classes, target/test-classes), and runs Debian's aapt to make R and the
 * resource apk that Robolectric reads.
 */
public class AndroidResources {
    /**
     * Matches self-closing <id name="x"/> elements, which unpack rewrites as <item type="id"
     * name="x"/>.
     */
    private static final Pattern SHORT_ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    /**
     * Used with find(), so only the first package attribute in a manifest counts.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        String framework = args[1];
        Path target = base.resolve("target");
        List<Path> main = unpack(target.resolve("aars"), target.resolve("aar"), target.resolve("classes"));
        // The returned folders are discarded, so test AAR resources never reach aapt.
        unpack(target.resolve("aars-test"), target.resolve("aar-test"), target.resolve("test-classes"));

        Path ext = base.resolve("src/aapt/framework-ext");
        Path extApk = target.resolve("framework-ext.apk");
        run(List.of("aapt", "package", "-f", "-x", "-M", ext.resolve("AndroidManifest.xml").toString(),
                "-S", ext.resolve("res").toString(), "-F", extApk.toString()));

        // The app's own res comes first and each AAR's res is added after it as an overlay.
        // --auto-add-overlay lets those overlays add resources the base lacks, and -m makes the
        // package directories under -J.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        for (Path aar : main) {
            if (Files.isDirectory(aar.resolve("res"))) {
                cmd.add("-S");
                cmd.add(aar.resolve("res").toString());
            }
            Path manifest = aar.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = PACKAGE.matcher(Files.readString(manifest));
                // A manifest without a package attribute adds no R package for its AAR.
                if (m.find()) packages.add(m.group(1));
            }
        }
        Path r = target.resolve("generated-sources/r");
        Files.createDirectories(r);
        cmd.addAll(List.of("-I", framework, "-I", extApk.toString(),
                "--extra-packages", String.join(":", packages),
                "-J", r.toString(), "-F", target.resolve("resources.ap_").toString()));
        run(cmd);
    }

    /** Unzips each AAR into its own folder and its jars into the class folder; returns the folders. */
    private static List<Path> unpack(Path from, Path into, Path classes) throws IOException {
        List<Path> result = new ArrayList<>();
        if (!Files.isDirectory(from)) return result;
        List<Path> aars;
        try (Stream<Path> s = Files.list(from)) {
            // Sorting makes the unpack order, and with it the -S order, the same on every run.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString();
            // Drops the ".aar" suffix: "core-1.0.aar" unpacks into the folder "core-1.0".
            Path dir = into.resolve(name.substring(0, name.length() - 4));
            unzip(Files.newInputStream(aar), dir);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            // All jars go into one class folder, so an entry that already exists is replaced by
            // the jar unzipped later.
            for (Path jar : jars) unzip(Files.newInputStream(jar), classes);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                try (Stream<Path> s = Files.walk(res)) {
                    for (Path xml : s.filter(p -> p.toString().endsWith(".xml")).toList()) {
                        String text = Files.readString(xml, StandardCharsets.UTF_8);
                        String fixed = SHORT_ID.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                        if (!fixed.equals(text)) Files.writeString(xml, fixed, StandardCharsets.UTF_8);
                    }
                }
            }
            result.add(dir);
        }
        return result;
    }

    private static void unzip(InputStream in, Path dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                // Jar manifests and signature files are not copied into the class folders.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = dest.resolve(e.getName()).normalize();
                // After normalizing, an entry whose name climbs out of dest, such as "../x", is
                // skipped.
                if (!out.startsWith(dest)) continue;
                Files.createDirectories(out.getParent());
                // Copies only the bytes of the current entry, because the ZipInputStream stops at
                // the end of that entry.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void run(List<String> cmd) throws Exception {
        // Error output is merged into standard output and read in full before waitFor. It is
        // printed only when the exit code is nonzero.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(out);
            throw new IllegalStateException("failed: " + String.join(" ", cmd));
        }
    }
}
