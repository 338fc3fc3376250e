/*
 * Stand-in for starting the app on a device: runs the Device driver (a Robolectric "device") in this JVM.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.RunApp -Dexec.classpathScope=test -Dfeeds=feeds
 * then type commands. The build's aapt exec step swallows piped stdin, so for a script add -Dcommands=file (or build
 * first: mvn -q test-compile </dev/null && mvn -q exec:java ... < file).
 */
package stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class RunApp {
    public static void main(String[] args) {
        // Robolectric then instruments the Android jar itself.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = new JUnitCore().run(Device.class);
        for (Failure f : r.getFailures()) {
            System.out.println("FAILED: " + f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
