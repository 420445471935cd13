package oracle.upgrade.autoupgrade.boot;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * A fresh copy of the database stand-in (stubs/make-host) and the program started on it as a user
 * starts it, in a JVM of its own, with the copy as working directory and its oratab as the
 * oratab setting.
 */
final class StandInRun {
    final Path root;
    final Path config;

    private StandInRun(Path root) {
        this.root = root;
        this.config = root.resolve("config.cfg");
    }

    static StandInRun create(Path dir) throws Exception {
        Process p = new ProcessBuilder("sh", "stubs/make-host", dir.toString()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException(out);
        }
        return new StandInRun(dir);
    }

    /** Appends lines to the user config file. */
    void config(String... lines) throws IOException {
        Files.writeString(config, String.join("\n", lines) + "\n", StandardOpenOption.APPEND);
    }

    private Path dat(String sid) {
        return root.resolve("oradata").resolve(sid).resolve("db.dat");
    }

    /** Sets key=value in the data file of the database sid. */
    void set(String sid, String key, String value) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String l : Files.readAllLines(dat(sid))) {
            if (!l.startsWith(key + "=")) {
                lines.add(l);
            }
        }
        lines.add(key + "=" + value);
        Files.write(dat(sid), lines);
    }

    /** The value of key in the data file of the database sid, or null. */
    String get(String sid, String key) throws IOException {
        for (String l : Files.readAllLines(dat(sid))) {
            if (l.startsWith(key + "=")) {
                return l.substring(key.length() + 1);
            }
        }
        return null;
    }

    /** Starts the program with args; its output and errors go to one stream. */
    Process start(String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dupgrade.oratab=" + root.resolve("oratab"),
                "-cp", System.getProperty("java.class.path"),
                Boot.class.getName()));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).directory(root.toFile()).redirectErrorStream(true).start();
    }

    /** Runs the program to its end with the given standard input; returns exit code and output. */
    Result run(String stdin, String... args) throws Exception {
        Process p = start(args);
        p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        CompletableFuture<String> out = CompletableFuture.supplyAsync(() -> {
            try {
                return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return e.toString();
            }
        });
        if (!p.waitFor(10, TimeUnit.MINUTES)) {
            p.destroyForcibly().waitFor();
        }
        return new Result(p.exitValue(), out.get());
    }

    /** The file below the copy's log folder whose path ends with suffix, or null. */
    File log(String suffix) throws IOException {
        try (var files = Files.walk(root.resolve("logs"))) {
            return files.filter(f -> f.toString().endsWith(suffix)).map(Path::toFile).findFirst().orElse(null);
        }
    }

    record Result(int code, String out) {
    }
}
