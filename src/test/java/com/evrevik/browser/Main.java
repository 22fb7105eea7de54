package com.evrevik.browser;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs StdinDriver (the app in Robolectric, driven by JSON lines on stdin). Under
 * {@code mvn exec:java} it first re-starts itself in a JVM of its own with the settings in the
 * {@code run.jvm.args} property, the same as the tests get (the host-name file and trust store take
 * effect only at JVM start).
 */
public class Main {
    public static void main(String[] args) throws Exception {
        String jvmArgs = System.getProperty("run.jvm.args");
        if (jvmArgs != null) {
            List<String> cmd = new ArrayList<>();
            cmd.add(System.getProperty("java.home") + "/bin/java");
            cmd.addAll(Arrays.asList(jvmArgs.trim().split("\\s+")));
            cmd.addAll(List.of("-cp", classPath(), Main.class.getName()));
            System.exit(new ProcessBuilder(cmd).inheritIO().start().waitFor());
        }
        Result r = JUnitCore.runClasses(StdinDriver.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private static String classPath() throws Exception {
        List<String> parts = new ArrayList<>();
        for (ClassLoader cl = Main.class.getClassLoader(); cl != null; cl = cl.getParent()) {
            if (!(cl instanceof URLClassLoader)) continue;
            for (URL u : ((URLClassLoader) cl).getURLs()) parts.add(new File(u.toURI()).getPath());
        }
        return String.join(File.pathSeparator, parts);
    }
}
