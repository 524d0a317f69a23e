package raltalix.memeheaven;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import raltalix.memeheaven.core.AppState;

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

  @Before
  public void resetScreens() {
    Main.memes = null;
    Favorites.memes = null;
    UserMemes.memes = null;
    MemeUploader.callback = null;
    Robolectric.setupContentProvider(Media.class, "media.test");
  }

  /**
   * A picked file as a content URI whose _data column is the path of a sample meme. With a query
   * it has no row, and with the query "provider" no _data column either, as a file provider.
   */
  static Uri pick(String name) {
    return Uri.parse("content://media.test/" + name);
  }

  public static class Media extends ContentProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {"provider".equals(uri.getQuery()) ? "_display_name" : "_data"});
      if (uri.getQuery() == null) cursor.addRow(new Object[] {new File("stubs/sample-memes", uri.getLastPathSegment()).getAbsolutePath()});
      return cursor;
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  /** Fills the login form and presses button1 (log in) or button2 (register). */
  static LoginActivity submit(String name, String password, int button) {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    ((EditText) login.findViewById(android.R.id.text1)).setText(name);
    ((EditText) login.findViewById(android.R.id.text2)).setText(password);
    login.findViewById(button).performClick();
    return login;
  }

  /** Registers through the login screen and returns the token it stores. */
  static String register(String name, String password) {
    LoginActivity login = submit(name, password, android.R.id.button2);
    idleUntil(login::isFinishing);
    return AppState.prefs.getString("t", "");
  }

  static Main feed() {
    Main main = Robolectric.buildActivity(Main.class).setup().get();
    idleUntil(() -> Main.memes != null);
    return main;
  }

  /** A request straight to the server stand-in, to see its state. */
  static String serverGet(String url, String token, String fav) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestProperty("BOBAUTH", token);
      connection.setRequestProperty("FAV", fav);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        in.transferTo(out);
      }
      return out.toString("UTF-8");
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static void idleUntil(BooleanSupplier done) {
    long deadline = System.currentTimeMillis() + 15000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
