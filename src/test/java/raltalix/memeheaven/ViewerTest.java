/*
 * Tests the meme viewer and the lists that open it. A grid item opens the viewer at its position,
 * paging the list of the screen named in the class extra. A page shows gifs in a plain view and
 * stills in a zoomable one, and the uploader's name opens that user's memes only when logged in.
 * The favorite button updates both the local store and the server, and save queues a download. The
 * favorites and user memes screens list and refresh their memes.
 */
package raltalix.memeheaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDownloadManager;

import raltalix.memeheaven.core.AppState;
import raltalix.memeheaven.core.Meme;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest extends AppTest {
  private static final Meme STILL = new Meme("1", "m1", "https://memes.example/memeheaven/img/1.png", "d", "sampler", "0");
  private static final Meme GIF = new Meme("3", "m3", "https://memes.example/memeheaven/img/3.gif", "d", "sampler", "1");

  private static MemeViewer viewer(String screen, int position) {
    // The class extra picks which screen's static list the viewer pages, and memePosition picks
    // the page it opens on.
    return Robolectric.buildActivity(MemeViewer.class, new Intent().putExtra("class", screen).putExtra("memePosition", position)).setup().get();
  }

  /** The page of one meme, in a viewer over a list holding only it. */
  private static View page(Meme meme) {
    // Setting Main.memes to this one meme and naming Main makes the viewer's only fragment this
    // meme's page.
    Main.memes = new ArrayList<>(List.of(meme));
    return viewer(Main.class.getName(), 0).getSupportFragmentManager().getFragments().get(0).getView();
  }

  private static Intent clickItem(RecyclerView list, int position) {
    // A holder exists only after the list has laid out that row, so the looper is idled until it
    // does.
    idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
    list.findViewHolderForAdapterPosition(position).itemView.performClick();
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  @Test
  public void gridItemOpensTheViewerAtItsPositionAndUpGoesToMain() {
    Main main = feed();
    Intent intent = clickItem(main.findViewById(android.R.id.list), 1);
    assertEquals(Main.class.getName(), intent.getStringExtra("class"));
    // The clicked meme travels as a parcel, so position 1 brings back the second feed meme, id 2.
    assertEquals("2", ((Meme) intent.getParcelableExtra("memeItem")).getId());
    MemeViewer viewer = Robolectric.buildActivity(MemeViewer.class, intent).setup().get();
    ViewPager pager = viewer.findViewById(android.R.id.list);
    assertEquals(3, pager.getAdapter().getCount());
    assertEquals(1, pager.getCurrentItem());
    assertTrue(viewer.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertEquals(Main.class.getName(), viewer.getParentActivityIntent().getComponent().getClassName());
  }

  @Test
  public void pageShowsGifsPlainAndStillsZoomableAndUploaderOpensTheirMemesOnlyWhenLoggedIn() {
    Robolectric.buildActivity(Main.class).setup();
    View gif = page(GIF);
    assertEquals(View.VISIBLE, gif.findViewById(R.id.touchImageGif).getVisibility());
    assertEquals(View.GONE, gif.findViewById(R.id.touchImage).getVisibility());
    View still = page(STILL);
    assertEquals(View.GONE, still.findViewById(R.id.touchImageGif).getVisibility());
    assertEquals(View.VISIBLE, still.findViewById(R.id.touchImage).getVisibility());
    TextView uploader = still.findViewById(R.id.tvUsername);
    assertEquals("  Uploaded by: sampler", uploader.getText().toString());
    // Without the l flag this opens the login screen; after l and a token are set, it opens
    // UserMemes with the uploader's name.
    uploader.performClick();
    assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    AppState.prefs.edit().putBoolean("l", true).putString("t", "token").apply();
    uploader.performClick();
    Intent userMemes = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(UserMemes.class.getName(), userMemes.getComponent().getClassName());
    assertEquals("sampler", userMemes.getStringExtra("niggerUser"));
  }

  @Test
  public void favoriteButtonTogglesTheStoreAndTellsTheServer() {
    String token = register("faver", "secret1");
    feed();
    // The button acts on STILL, id 1, so the server's favorites list is expected to start with its
    // record.
    Button favorite = page(STILL).findViewById(R.id.favorite);
    String favs = "https://memes.example/memeheaven/?get_user_favs";
    favorite.performClick();
    assertTrue(AppState.favorites.isFavorite(STILL));
    assertEquals("Unfavorite", favorite.getText().toString());
    // Server updates are asynchronous, so the list is polled until it holds id 1, and later until
    // it is empty.
    idleUntil(() -> serverGet(favs, token, "").startsWith("{1,"));
    favorite.performClick();
    assertFalse(AppState.favorites.isFavorite(STILL));
    assertEquals("Favorite", favorite.getText().toString());
    idleUntil(() -> serverGet(favs, token, "").isEmpty());
  }

  @Test
  public void saveQueuesADownloadNamedFromTheTitleWithoutItsSlashes() {
    Robolectric.buildActivity(Main.class).setup();
    // The title a/b\c holds both slash kinds; each becomes an underscore in the file name, while
    // the request title keeps the original.
    page(new Meme("9", "a/b\\c", STILL.getUrl(), "d", "sampler", "0")).findViewById(R.id.save).performClick();
    ShadowDownloadManager downloads = shadowOf(MemeViewer.downloadManager);
    DownloadManager.Request request = downloads.getRequest(0);
    assertEquals(STILL.getUrl(), shadowOf(request).getUri().toString());
    assertEquals("a/b\\c", shadowOf(request).getTitle().toString());
    assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/a_b_c.png"));
  }

  @Test
  public void viewerPagesTheListOfTheScreenNamedInClass() {
    Main.memes = new ArrayList<>(List.of(STILL, GIF, STILL));
    Favorites.memes = new ArrayList<>(List.of(GIF));
    UserMemes.memes = new ArrayList<>(List.of(STILL, GIF));
    Robolectric.buildActivity(Main.class).setup();
    String[] screens = {Favorites.class.getName(), UserMemes.class.getName(), "elsewhere"};
    for (int i = 0; i < screens.length; i++) {
      // Favorites, UserMemes and an unknown name give one, two and three pages, so an unknown name
      // falls back to Main.memes.
      assertEquals(i + 1, ((ViewPager) viewer(screens[i], 0).findViewById(android.R.id.list)).getAdapter().getCount());
    }
  }

  @Test
  public void favoritesScreenShowsTheStoredMemesOnceAndOpensTheViewerOverThem() {
    feed();
    AppState.favorites.addFavorite(Main.memes.get(2));
    // Adding the same meme twice still gives one row below, so the store keeps no duplicates.
    AppState.favorites.addFavorite(Main.memes.get(2));
    Favorites favorites = Robolectric.buildActivity(Favorites.class).setup().get();
    assertEquals("Favorites", favorites.getTitle().toString());
    RecyclerView list = favorites.findViewById(android.R.id.list);
    assertEquals(1, list.getAdapter().getItemCount());
    AppState.favorites.addFavorite(Main.memes.get(0));
    // onRefresh reloads from the store and picks up the meme added after the screen opened.
    favorites.onRefresh();
    assertEquals(2, list.getAdapter().getItemCount());
    Intent intent = clickItem(list, 0);
    assertEquals(Favorites.class.getName(), intent.getStringExtra("class"));
    MemeViewer viewer = Robolectric.buildActivity(MemeViewer.class, intent).setup().get();
    // A viewer opened from Favorites pages its two memes, not the three from the feed.
    assertEquals(2, ((ViewPager) viewer.findViewById(android.R.id.list)).getAdapter().getCount());
  }

  @Test
  public void userMemesListsThatUsersMemesAndRefreshes() {
    register("looker", "secret1");
    UserMemes screen = Robolectric.buildActivity(UserMemes.class, new Intent().putExtra("niggerUser", "sampler")).setup().get();
    assertEquals("Memes by sampler", screen.getTitle().toString());
    RecyclerView list = screen.findViewById(android.R.id.list);
    idleUntil(() -> list.getAdapter().getItemCount() == 3);
    // Clearing the static list first shows that onRefresh fetches the user's three memes again
    // rather than keeping the old list.
    UserMemes.memes = null;
    screen.onRefresh();
    idleUntil(() -> UserMemes.memes != null && UserMemes.memes.size() == 3);
  }
}
