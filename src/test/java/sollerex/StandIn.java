/*
 * Shared helpers for the tests. start launches the server process once per JVM and blocks until it
 * reports readiness. output captures what a job prints. main and convert run the command line and
 * assert its exit code. le caches one LE conversion so tests that need a converted file share it.
 */
package sollerex;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import sollerex.konverze.Main;

/**
 * Spustí náhradní server ze stubs/ jednou za běh testů, jako README, a volá
 * Main jako příkazová řádka. Testy běží ve složce serveru (target/stub).
 */
public class StandIn {
    /**
     * The basedir system property roots all paths, so the tests depend on it being set.
     */
    static final String BASE = System.getProperty("basedir");
    static final String SKEN = BASE + "/src/test/resources/sken.pdf";
    static final String LE_PDF = BASE + "/target/le.pdf";

    interface Job {
        void run() throws Exception;
    }

    private static Process server;
    private static String le;

    /**
     * synchronized together with the server check means a single process per JVM. A shutdown hook
     * ends it when the JVM exits.
     */
    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", "target/lib/*", "stubs/KzMUServer.java", "target/stub")
            .directory(new File(BASE)).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader lines = new BufferedReader(new InputStreamReader(
            server.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // The server prints its CRL URL as part of its ready line. Earlier lines are echoed, and
        // reaching end of stream first means the process exited, which throws.
        while ((line = lines.readLine()) != null && !line.contains("CRL http")) {
            System.out.println(line);
        }
        if (line == null) {
            throw new IllegalStateException("Náhradní server se nespustil");
        }
        // After start-up a daemon thread keeps draining the server output so the process does not
        // block on a full pipe, and it does not keep the JVM alive.
        Thread log = new Thread(() -> lines.lines().forEach(System.out::println));
        log.setDaemon(true);
        log.start();
    }

    /* co job vypíše na standardní výstup */
    static String output(Job job) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped for a UTF-8 buffer and restored in finally, even when the job
        // throws.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            job.run();
        } finally {
            System.setOut(stdout);
        }
        return buffer.toString("UTF-8");
    }

    static String main(int status, String... args) throws Exception {
        start();
        int[] rc = new int[1];
        String output = output(() -> rc[0] = Main.run(args));
        // The output serves as the assertion message, so a wrong exit code shows what was printed.
        assertEquals(output, status, rc[0]);
        return output;
    }

    /* konverze s přístupovým certifikátem vca.p12 ze složky serveru */
    static String convert(String kind, String user, String password, String qca,
                          String input, String output, String... more)
    throws Exception {
        // The access keystore is always vca.p12, and both keystores use the password "heslo". more
        // can add "separate".
        List<String> args = new ArrayList<>(List.of("convert", kind, user,
            password, "vca.p12", "heslo", qca, "heslo", input, output));
        args.addAll(List.of(more));
        return main(0, args.toArray(new String[0]));
    }

    /* výstup konverze LE skenu do LE_PDF, jednou za běh */
    static synchronized String le() throws Exception {
        // The first call converts SKEN into LE_PDF. Later calls return the saved output without
        // converting again.
        if (le == null) {
            le = convert("LE", "referent", "heslo", "qca.p12", SKEN, LE_PDF);
        }
        return le;
    }
}
