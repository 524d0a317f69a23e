/*
 * Exercises the main feed screen against the local server. It covers the storage permission
 * requests at start, loading and caching the meme list, and falling back to the cached reply on
 * error. It also covers the menu's destinations, the login check that logs out on error or ban,
 * two-way favorites sync, parsing of the server's record format, and the about screen's credits.
 * Private handlers are reached by reflection, and the tests idle the main looper until the
 * asynchronous work they wait for has finished.
 */
package raltalix.memeheaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import raltalix.memeheaven.core.AppState;
import raltalix.memeheaven.core.ApplicationMeme;
import raltalix.memeheaven.core.FavoritesDb;
import raltalix.memeheaven.core.Info;
import raltalix.memeheaven.core.Meme;
import raltalix.memeheaven.core.MemeParseTask;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTest {
  @Test
  public void startOpensPrefsAndAsksForStorageAgainWhileBothAreDeniedButNotForGood() {
    Main main = Robolectric.buildActivity(Main.class).setup().get();
    assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationMeme);
    // Writing through AppState.prefs and reading the activity's "bobs" preferences shows that the
    // two share one file.
    AppState.prefs.edit().putString("t", "x").commit();
    assertEquals("x", main.getSharedPreferences("bobs", 0).getString("t", null));
    ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
    assertEquals(404, first.requestCode);
    // As the system answers: the request in flight ends before the result is delivered.
    ReflectionHelpers.setField(android.app.Activity.class, main, "mHasCurrentPermissionsRequest", false);
    // Results of -1 and 0 mean one permission denied and one granted, which does not trigger a
    // second request.
    main.onRequestPermissionsResult(404, first.requestedPermissions, new int[] {-1, 0});
    assertSame(first, shadowOf(main).getLastRequestedPermission());
    // Denied with "don't ask again", or a request cut short with no results: no new request.
    main.onRequestPermissionsResult(404, first.requestedPermissions, new int[] {-1, -1});
    main.onRequestPermissionsResult(404, first.requestedPermissions, new int[0]);
    assertSame(first, shadowOf(main).getLastRequestedPermission());
    // With the rationale flag set, the denial is not permanent, so denying both now makes the
    // screen request the permissions again.
    shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(first.requestedPermissions[0], true);
    main.onRequestPermissionsResult(404, first.requestedPermissions, new int[] {-1, -1});
    assertNotSame(first, shadowOf(main).getLastRequestedPermission());
  }

  @Test
  public void feedShowsTheServerListAndCachesTheReply() {
    Main main = feed();
    RecyclerView list = main.findViewById(android.R.id.list);
    assertEquals(3, list.getAdapter().getItemCount());
    assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    assertEquals("sampler", Main.memes.get(2).getUploader());
    assertTrue(Main.memes.get(2).isGif());
    // The raw reply is kept under deezMemes in the server's brace-delimited record format, so a
    // later failure can parse it again.
    assertTrue(AppState.prefs.getString("deezMemes", "").startsWith("{1,https://memes.example/memeheaven/img/1.png,"));
  }

  @Test
  public void failedFeedFallsBackToTheCachedReplyOrSaysSo() throws Exception {
    Main main = feed();
    // Clearing the list lets the wait below see the cached reply being parsed back into three
    // memes.
    Main.memes = null;
    Method onError = Main.class.getDeclaredMethod("onMemesError", VolleyError.class);
    onError.setAccessible(true);
    onError.invoke(main, new VolleyError());
    assertEquals("server error ig, so trying to load saved memes...", ShadowToast.getTextOfLatestToast());
    idleUntil(() -> Main.memes != null && Main.memes.size() == 3);
    // With the cache removed, the same error has nothing to fall back on and reports failure
    // instead.
    AppState.prefs.edit().remove("deezMemes").apply();
    onError.invoke(main, new VolleyError());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("something went wrong!"));
  }

  @Test
  public void menuOpensEachScreenAndUploadOnlyWhenLoggedIn() {
    Main main = Robolectric.buildActivity(Main.class).setup().get();
    Menu menu = ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    assertEquals(3, menu.size());
    int[] items = {R.id.favItems, R.id.about, R.id.itemUpload};
    Class<?>[] screens = {Favorites.class, Info.class, LoginActivity.class};
    for (int i = 0; i < items.length; i++) {
      main.onOptionsItemSelected(menu.findItem(items[i]));
      assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
    // The l preference is the logged-in flag; once it is set, the same upload item opens the
    // uploader instead of the login screen.
    AppState.prefs.edit().putBoolean("l", true).apply();
    main.onOptionsItemSelected(menu.findItem(R.id.itemUpload));
    assertEquals(MemeUploader.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void loginCheckLogsOutOnlyOnErrorLoginOrBanned() throws Exception {
    // The server treats banned_user's token as banned, so starting Main logs out, leaves an empty
    // token and toasts the reason.
    String token = register("banned_user", "secret1");
    Robolectric.buildActivity(Main.class).setup();
    idleUntil(() -> !AppState.prefs.getBoolean("l", true));
    assertEquals("u were banned, so we logged u out", ShadowToast.getTextOfLatestToast());
    assertEquals("", AppState.prefs.getString("t", null));
    // A token with an extra character fails the check as an error. That logout also clears fs, the
    // flag the sync test below waits on.
    AppState.prefs.edit().putBoolean("l", true).putBoolean("fs", true).putString("t", token + "0").apply();
    Main main = Robolectric.buildActivity(Main.class).setup().get();
    idleUntil(() -> !AppState.prefs.getBoolean("l", true));
    assertEquals("there was an error, so we logged u out", ShadowToast.getTextOfLatestToast());
    assertFalse(AppState.prefs.getBoolean("fs", true));
    AppState.prefs.edit().putBoolean("l", true).putString("t", token).apply();
    Method handle = Main.class.getDeclaredMethod("handleLoginResponse", String.class);
    handle.setAccessible(true);
    // A reply with success false and a status other than error, login or banned leaves the login
    // flag and token untouched.
    handle.invoke(main, "{\"success\":false,\"status\":\"maintenance\"}");
    assertTrue(AppState.prefs.getBoolean("l", false));
    assertEquals(token, AppState.prefs.getString("t", null));
  }

  @Test
  public void favoritesSyncPushesLocalOnesAndMergesTheServersWithoutDuplicates() {
    String token = register("syncer", "secret1");
    String favs = "https://memes.example/memeheaven/?update_user_fav=1";
    // Favorites 1 and 2 are set on the server directly through the FAV header, before any local
    // state exists.
    serverGet(favs, token, "1");
    serverGet(favs, token, "2");
    // Locally 1 and 3 are favorites, so 1 is on both sides, 3 is only on the device and 2 is only
    // on the server.
    new FavoritesDb(RuntimeEnvironment.getApplication(), (meme, action) -> { })
        .addFavorite(new Meme("1", "m1", "https://memes.example/memeheaven/img/1.png", "d", "sampler", "0"));
    new FavoritesDb(RuntimeEnvironment.getApplication(), (meme, action) -> { })
        .addFavorite(new Meme("3", "m3", "https://memes.example/memeheaven/img/3.gif", "d", "sampler", "1"));
    Robolectric.buildActivity(Main.class).setup();
    idleUntil(() -> AppState.prefs.getBoolean("fs", false));
    List<String> ids = new ArrayList<>();
    for (Meme meme : AppState.favorites.getFavorites()) ids.add(meme.getId());
    // Local order is kept and the server-only 2 is appended after it, with 1 appearing once.
    assertEquals(List.of("1", "3", "2"), ids);
    // The push of local favorites is asynchronous, so the server list is polled until 1 leads it,
    // then checked for 3.
    idleUntil(() -> serverGet("https://memes.example/memeheaven/?get_user_favs", token, "").startsWith("{1,"));
    assertTrue(serverGet("https://memes.example/memeheaven/?get_user_favs", token, "").contains("{3,"));
  }

  @Test
  public void parseReadsSixFieldRecordsBackToBack() {
    List<ArrayList<Meme>> out = new ArrayList<>();
    // Two records sit back to back with no separator. Each holds id, url, md5, date, user and the
    // anim flag, so url comes before md5 here, unlike in the Meme constructor.
    new MemeParseTask(out::add, "{7,https://x/7.gif,abc,2026-01-01 10:00:00,bob,1}{8,https://x/8.png,def,2026-01-02,ann,0}").execute();
    // The parse runs asynchronously, so the test idles until the callback has added the list.
    idleUntil(() -> !out.isEmpty());
    Meme gif = out.get(0).get(0);
    Meme still = out.get(0).get(1);
    assertEquals(List.of("7", "https://x/7.gif", "abc", "2026-01-01 10:00:00", "bob"),
        List.of(gif.getId(), gif.getUrl(), gif.getMd5(), gif.getDate(), gif.getUploader()));
    assertTrue(gif.isGif());
    assertEquals("ann", still.getUploader());
    assertFalse(still.isGif());
  }

  @Test
  public void aboutShowsTheCreditsWithTheirLinks() {
    TextView credits = Robolectric.buildActivity(Info.class).setup().get().findViewById(R.id.textViewCredits);
    assertTrue(credits.getText().toString().startsWith("THANKS TO\nBumpTech (Glide library)\nGoogle "));
    Spanned text = (Spanned) credits.getText();
    // The credits carry five clickable URL spans, not just their plain text.
    assertEquals(5, text.getSpans(0, text.length(), URLSpan.class).length);
  }
}
