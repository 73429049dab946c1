package qiniustub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts the cloud stand-in (stubs/server, QiniuStubServer) once per JVM as a separate process on
 * 127.0.0.1:443, serving bucket BUCKET for AK / SK from folders under target/stub/buckets. The JVM
 * reaches it through stubs/hosts and the trust store that the pom's argLine names. Each JVM starts
 * it on empty buckets. Each Robolectric sandbox loads this class anew, so the JVM-wide mark that it
 * runs is a system property.
 */
public final class StubCloud {
    public static final String AK = "stub-access-key";
    public static final String SK = "stub-secret-key";
    public static final String BUCKET = "photos";
    public static final File ROOT = new File(System.getProperty("stub.dir", "target/stub"), "buckets");

    private static final String STARTED = "qiniustub.pid";

    /** Starts the stand-in if it is not serving yet; returns the bucket's folder. */
    public static synchronized File start() throws IOException {
        if (System.getProperty(STARTED) == null) {
            if (ROOT.exists()) {
                try (java.util.stream.Stream<java.nio.file.Path> all = java.nio.file.Files.walk(ROOT.toPath())) {
                    all.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            String tls = ROOT.getParent();
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/server/qiniustub/QiniuStubServer.java", "--port", "443",
                    "--keystore", tls + "/server.p12", "--storepass", "changeit",
                    "--dir", ROOT.getPath(), "--ak", AK, "--sk", SK, "--bucket", BUCKET)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            if (!"ready".equals(line)) throw new IOException("cloud stand-in did not start: " + line);
            System.setProperty(STARTED, Long.toString(process.pid()));
        }
        return new File(ROOT, BUCKET);
    }
}
