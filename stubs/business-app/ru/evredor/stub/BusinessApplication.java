// Stand-in for the business application that the launcher forks: it writes its pid file, prints
// what it was started with and exits.
package ru.evredor.stub;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BusinessApplication {
    public static void main(String[] args) throws IOException {
        long pid = ProcessHandle.current().pid();
        // run/<pid>.pid: the pid on the first line, the user on the second, as the launcher reads it
        Path runDir = Files.createDirectories(Paths.get(System.getProperty("workDir"), "run"));
        Files.writeString(runDir.resolve(pid + ".pid"),
                pid + System.lineSeparator() + System.getProperty("user.name") + System.lineSeparator());
        System.out.println("business application " + pid + " started with arguments " + String.join(" ", args));
        for (String property : new String[]{"workDir", "logDir", "installDir"}) {
            System.out.println(property + "=" + System.getProperty(property));
        }
        System.out.println("JVM options " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
    }
}
