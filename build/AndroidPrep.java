// Build step run by exec-maven-plugin in generate-sources (plain `java AndroidPrep.java <basedir> <framework-res.apk>`):
// unpacks the AAR libraries (their classes into target/classes, the test AARs' into target/test-classes),
// links the app's and the AARs' resources with Debian's aapt (R classes for every package that has resources)
// and writes the test_config.properties that Robolectric reads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidPrep {
    public static void main(String[] args) throws Exception {
        // The base is made absolute so that every path passed to aapt and written into the
        // properties file is absolute. The second argument is handed to aapt as the -I include.
        Path base = Paths.get(args[0]).toAbsolutePath();
        String framework = args[1];
        Path target = base.resolve("target");
        List<Path> resDirs = new ArrayList<>();
        // A TreeSet keeps the packages sorted and unique. Two AARs that declare the same manifest
        // package give one --extra-packages entry, and the joined list is the same from run to
        // run.
        Set<String> packages = new TreeSet<>();
        unpack(target.resolve("aars"), target.resolve("aar"), target.resolve("classes"), resDirs, packages);
        // The test AARs pass null lists, so they only add classes to test-classes and add no
        // resources or R packages.
        unpack(target.resolve("aars-test"), target.resolve("aar-test"), target.resolve("test-classes"), null, null);
        // This package is always added, so an R class is generated for it even though no unpacked
        // AAR supplied it.
        packages.add("com.garrobex.serialdevicemanager");

        Path rOut = target.resolve("generated-sources/r");
        Files.createDirectories(rOut);
        Path apk = target.resolve("mobileorder.ap_");
        // -f overwrites the existing .ap_ and -m writes R.java into package directories under -J.
        // With --auto-add-overlay, resources from later -S directories can be added rather than
        // rejected. The app's own res comes first, so it takes precedence over AAR resources of
        // the same name.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // AAR resource directories follow in sorted AAR file-name order, so aapt sees them in the
        // same order on every build.
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // The packages are joined with ':'; for example {a.b, c.d} becomes "a.b:c.d", and aapt
        // writes an R class with the same ids into each of them.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-I", framework,
                "-J", rOut.toString(), "-F", apk.toString()));
        // With inheritIO, aapt's messages appear in the build output. A non-zero exit throws,
        // which stops the build before the properties file is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Robolectric looks this file up on the test classpath at
        // com/android/tools/test_config.properties.
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // The source manifest is given as the merged manifest. The custom package names the
        // package whose R class Robolectric uses.
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=com.garrobex.mobileorder\n");
    }

    /**
     * resDirs and packages are either both null (test AARs, classes only) or both non-null (main
     * AARs, classes plus resources).
     */
    static void unpack(Path aars, Path outRoot, Path classes, List<Path> resDirs, Set<String> packages) throws IOException {
        // A missing directory means there are no AARs of that kind; the method returns before the
        // classes directory is even created.
        if (!Files.isDirectory(aars)) return;
        Files.createDirectories(classes);
        List<Path> list = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars, "*.aar")) { ds.forEach(list::add); }
        // Sorting fixes the order. For example, a.aar is handled before b.aar, so b's classes
        // overwrite a's where entries collide, and a's res is listed before b's.
        Collections.sort(list);
        for (Path aar : list) {
            // For example, foo-1.0.aar unpacks to outRoot/foo-1.0.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = outRoot.resolve(name);
            Path stamp = out.resolve(".unpacked");
            // The stamp is written only after every unzip succeeds, so an interrupted unpack is
            // redone on the next run. Once the stamp exists, the AAR is neither unzipped nor
            // copied into classes again.
            if (!Files.exists(stamp)) {
                unzip(Files.newInputStream(aar), out);
                Path jar = out.resolve("classes.jar");
                // Every AAR's classes.jar is extracted into the one shared classes directory.
                if (Files.exists(jar)) unzip(Files.newInputStream(jar), classes);
                Path libs = out.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) {
                        for (Path l : ds) unzip(Files.newInputStream(l), classes);
                    }
                }
                Files.writeString(stamp, "");
            }
            // Resource collection runs on every build, even for AARs that are already stamped,
            // because resDirs and packages start empty each run.
            if (resDirs == null) continue;
            Path res = out.resolve("res");
            Path rtxt = out.resolve("R.txt");
            // Only AARs with a res directory and a non-empty R.txt take part. An AAR with an empty
            // R.txt adds neither a -S directory nor an R package.
            if (Files.isDirectory(res) && Files.exists(rtxt) && Files.size(rtxt) > 0) {
                resDirs.add(res);
                // Only the first package="..." attribute in the AAR's manifest is taken. If none
                // matches, the res directory is still linked but gets no extra R package.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(out.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
    }

    /**
     * Closing the ZipInputStream closes the stream passed in, so callers can hand over a freshly
     * opened stream.
     */
    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                // Directory entries are skipped because parent directories are created per file
                // anyway. Each jar's MANIFEST.MF is skipped so jars don't overwrite one another's
                // manifest in the shared classes directory.
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path f = dir.resolve(e.getName()).normalize();
                // normalize removes ".." segments, so an entry such as "../x" resolves outside
                // dir, fails startsWith and is skipped.
                if (!f.startsWith(dir)) continue;
                Files.createDirectories(f.getParent());
                // Files.copy reads from zin only up to the end of the current entry, then the loop
                // moves on to the next entry.
                Files.copy(zin, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
