package raltalix.memeheaven;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Brings the meme server stand-in up in its own JVM for a test class (outside Robolectric's
 * sandbox and its security providers), and idles the main looper for replies.
 */
public abstract class AppTest {
  static Process server;

  static void startServer(String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
        "-cp", new File("target/classes").getAbsolutePath(), "memeserver.MemeServer"));
    command.addAll(Arrays.asList(args));
    server = new ProcessBuilder(command).inheritIO().start();
    long deadline = System.currentTimeMillis() + 15000;
    while (true) {
      try (Socket socket = new Socket("127.0.0.1", 443)) {
        return;
      } catch (Exception e) {
        if (System.currentTimeMillis() > deadline || !server.isAlive()) throw e;
        Thread.sleep(100);
      }
    }
  }

  @BeforeClass
  public static void startServer() throws Exception {
    startServer("--banned", "banned_user", "--images", "stubs/sample-memes", "--user", "sampler");
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.destroy();
    server.waitFor();
  }

  static void idleUntil(BooleanSupplier done) {
    long deadline = System.currentTimeMillis() + 15000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
