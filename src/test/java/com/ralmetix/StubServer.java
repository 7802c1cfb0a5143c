package com.ralmetix;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs stubs/LicenseServer.java, the stand-in for the license and update backend, as a process of
 * its own for as long as a test needs it.
 */
final class StubServer implements AutoCloseable {
    private final Process process;

    /** args: nothing, or an APK path, its versionCode and its versionName for the update feed. */
    StubServer(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/LicenseServer.java", System.getProperty("stub.dir", "target/stub")));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = out.readLine()) != null; ) {
            if (line.equals("listening")) return;
        }
        throw new IllegalStateException("the stand-in server did not start");
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
