package raltalix.memeheaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import raltalix.memeheaven.core.ApplicationMeme;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTest {
  @Test
  public void startsWithFeedAndMenu() {
    Main main = Robolectric.buildActivity(Main.class).setup().get();
    assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationMeme);
    Toolbar toolbar = main.findViewById(androidx.appcompat.R.id.action_bar);
    Menu menu = toolbar.getMenu();
    assertEquals(3, menu.size());
    assertNotNull(menu.findItem(R.id.favItems));
    RecyclerView list = main.findViewById(android.R.id.list);
    idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
  }
}
