/*
 * Reads the dependency lists that earlier build steps left under target and unpacks each AAR into
 * its own numbered folder under target/aar, merging the jars inside into a class output directory.
 * Runtime AARs also feed aapt: each non-empty res folder becomes one more -S resource folder, and
 * each manifest package joins --extra-packages so that R is generated for that package too. Test
 * AARs only get their classes unpacked. The aapt command grows in that order and runs last, and a
 * non-zero exit fails the build.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by the pom (java build/Android.java): puts the classes of every AAR dependency on
 * the class path (runtime ones into target/classes, test-only ones into target/test-classes) and
 * makes R and target/resources.ap_ with Debian's aapt from the app's res and the AARs' res.
 */
public class Android {
    /**
     * This path is relative, so every output lands under the working directory the step is started
     * from.
     */
    static final Path TARGET = Path.of("target");
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Takes the first package attribute in a manifest by plain text match rather than an XML
     * parse, e.g. package="a.b" gives a.b.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        List<Path> runtime = aars("aars-runtime.txt");
        List<Path> test = aars("aars-test.txt");
        // An AAR on both lists is unpacked once, into classes, so the test loop only handles AARs
        // that the runtime list lacks.
        test.removeAll(runtime);
        // -f overwrites old outputs, -m writes R.java into per-package folders under -J, and
        // --auto-add-overlay lets the extra -S folders add resources that the app's res does not
        // declare.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-I", FRAMEWORK, "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        Set<String> packages = new LinkedHashSet<>();
        int n = 0;
        for (Path aar : runtime) {
            // n keeps counting through both loops, so folders never clash, e.g. two runtime AARs
            // use aar/0 and aar/1 and the first test AAR uses aar/2.
            Path dir = TARGET.resolve("aar").resolve(String.valueOf(n++));
            unpackAar(aar, dir, TARGET.resolve("classes"));
            Path res = dir.resolve("res");
            // A res folder that is missing or empty is left off the command.
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
                command.add("-S");
                command.add(res.toString());
            }
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = PACKAGE.matcher(Files.readString(manifest));
                // The app's own package is skipped because the main manifest already produces its
                // R. The LinkedHashSet keeps first-seen order and drops a package that several
                // AARs share.
                if (m.find() && !m.group(1).equals("com.valrevia.ntv")) packages.add(m.group(1));
            }
        }
        for (Path aar : test) {
            unpackAar(aar, TARGET.resolve("aar").resolve(String.valueOf(n++)), TARGET.resolve("test-classes"));
        }
        Path r = TARGET.resolve("generated-sources/r");
        Files.createDirectories(r);
        // Packages are joined with colons, e.g. a.b:c.d; R sources go under generated-sources/r
        // and the packaged resources go to resources.ap_.
        command.addAll(List.of("--extra-packages", String.join(":", packages),
                "-J", r.toString(), "-F", TARGET.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to the build's console, and waitFor blocks until the tool
        // exits.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + command);
    }

    /**
     * The file holds paths joined by the platform path separator (':' on Unix); trim drops the
     * trailing newline, and entries not ending in .aar, such as plain jars, are skipped.
     */
    static List<Path> aars(String listFile) throws IOException {
        List<Path> list = new ArrayList<>();
        String text = Files.readString(TARGET.resolve(listFile)).trim();
        for (String p : text.split(java.io.File.pathSeparator)) {
            if (p.endsWith(".aar")) list.add(Path.of(p));
        }
        return list;
    }

    /** Unzips the AAR into dir, then its classes.jar and libs/*.jar into classes. */
    static void unpackAar(Path aar, Path dir, Path classes) throws IOException {
        // The AAR is unzipped first so that classes.jar, libs and res exist on disk for the steps
        // below; unzip closes each stream it is given.
        unzip(Files.newInputStream(aar), dir);
        Path jar = dir.resolve("classes.jar");
        if (Files.exists(jar)) unzip(Files.newInputStream(jar), classes);
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            for (Path lib : Files.list(libs).toList()) {
                if (lib.toString().endsWith(".jar")) unzip(Files.newInputStream(lib), classes);
            }
        }
        Path values = dir.resolve("res");
        if (Files.isDirectory(values)) {
            // Only XML files sitting directly in a values* folder are rewritten, e.g.
            // res/values-tr/strings.xml; files in layout or drawable folders are untouched.
            for (Path xml : Files.walk(values).filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).toList()) {
                // aapt v1 rejects <id name="x"/> in values XML.
                String s = Files.readString(xml, StandardCharsets.UTF_8);
                // For example, <id name="foo"/> becomes <item type="id" name="foo"/>.
                String fixed = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // A file is written back only when the rewrite changed it.
                if (!fixed.equals(s)) Files.writeString(xml, fixed, StandardCharsets.UTF_8);
            }
        }
    }

    static void unzip(InputStream in, Path to) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // normalize followed by startsWith keeps every entry inside the target folder; a
                // name such as ../x resolves outside and is skipped.
                Path out = to.resolve(e.getName()).normalize();
                if (!out.startsWith(to)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Files.copy reads the zip stream only to the end of the current entry, and
                    // REPLACE_EXISTING lets a later jar overwrite a class file of the same name.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
