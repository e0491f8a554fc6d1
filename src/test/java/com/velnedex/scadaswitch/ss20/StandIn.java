package com.velnedex.scadaswitch.ss20;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The device stand-in of stubs/, started as the README says, on a link under target/. */
final class StandIn implements AutoCloseable {
    static final String LINK = new File("target/ttySS20").getAbsolutePath();

    private final Process process;
    private final Writer console;
    private final List<String> lines = new ArrayList<>();

    StandIn() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "stubs/SS20Device.java", LINK).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream());
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null;) {
                    System.out.println("stand-in: " + line);
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (Exception e) {
                // the stand-in has ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        Gui.until("the stand-in", () -> printed("ready on"));
    }

    /** Whether the stand-in's console has shown a line holding the text. */
    boolean printed(String text) {
        synchronized (lines) {
            return lines.stream().anyMatch(l -> l.contains(text));
        }
    }

    /** A line typed on the stand-in's console. */
    void type(String line) throws Exception {
        console.write(line + "\n");
        console.flush();
    }

    /** Sets the USB mode switch on the console, "tap" or "gui", and waits until the stand-in has. */
    void setSwitch(String mode) throws Exception {
        type(mode);
        Gui.until(mode + " mode", () -> printed("USB mode switch: " + mode.toUpperCase()));
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
