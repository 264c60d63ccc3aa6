package de.talbelor;

import app.rest.RestService;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * JUnit rule: another instance of the app, the hosting device (HostingDevice), in a child JVM with
 * this JVM's class path and options. Both instances serve HTTPS on port 8080 and a peer answers the
 * other at the address its connection comes from, so each has its own loopback address: the host
 * ADDRESS, this JVM (the joining device) 127.0.0.1, where a connection to ADDRESS comes from.
 */
public final class PeerInstance extends ExternalResource {
    public static final String ADDRESS = "127.0.0.2";

    /** The host's video fingerprints by sharing setting (all, friends, private). */
    public final Map<String, String> fingerprints = new HashMap<>();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private Process process;
    private PrintWriter commands;

    /** Binds a REST service to one address (it binds every address by default). */
    public static void bindTo(RestService rest, String address) throws Exception {
        Field hostname = NanoHTTPD.class.getDeclaredField("hostname");
        hostname.setAccessible(true);
        hostname.set(rest, address);
    }

    @Override
    protected void before() throws Throwable {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-Dhost.commands=stdin");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("org.junit.runner.JUnitCore");
        command.add(HostingDevice.class.getName());
        // Its output comes through this JVM (see await): a child holding this JVM's streams would keep Maven waiting.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        commands = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                for (String line; (line = out.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        try {
            for (String part : await("READY").split(" ")) {
                if (part.contains("=")) {
                    fingerprints.put(part.substring(0, part.indexOf('=')), part.substring(part.indexOf('=') + 1));
                }
            }
        } catch (Exception e) {
            process.destroyForcibly();
            throw e;
        }
    }

    /** Sends a command to the host (see HostingDevice) and waits until it is done. */
    public void send(String command) throws Exception {
        commands.println(command);
        await("OK");
    }

    private String await(String prefix) throws Exception {
        while (true) {
            String line = lines.poll(3, TimeUnit.MINUTES);
            if (line == null) {
                throw new IllegalStateException("the hosting device did not answer " + prefix);
            }
            // JUnitCore's progress dots may come first.
            if (line.replaceFirst("^\\.+", "").startsWith(prefix)) {
                return line;
            }
            System.err.println("host: " + line);
        }
    }

    @Override
    protected void after() {
        commands.close();
        try {
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
        }
    }
}
