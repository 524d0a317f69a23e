/*
 * Drives the login screen against the local meme server. Registering and logging in store the
 * token and close the screen. Each server refusal and each local form check shows its own toast
 * and leaves the screen open. Touching the end drawable of the password field toggles between
 * hidden and visible input.
 */
package raltalix.memeheaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import raltalix.memeheaven.core.AppState;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {
  @Test
  public void registerThenLogInStoresTheTokenAndCloses() {
    String token = register("loginuser", "secret1");
    assertEquals("alrighty, u are registered. keep those memes coming now.", ShadowToast.getTextOfLatestToast());
    // Clearing prefs wipes the stored token and login flag, so the checks below pass only if the
    // login writes them back.
    AppState.prefs.edit().clear().apply();
    // Logging in as LoginUser after registering loginuser succeeds and returns the same token, so
    // names match regardless of case.
    LoginActivity login = submit("LoginUser", "secret1", android.R.id.button1);
    idleUntil(login::isFinishing);
    assertEquals("oh it's you again, good to C you.", ShadowToast.getTextOfLatestToast());
    assertTrue(AppState.prefs.getBoolean("l", false));
    assertEquals(token, AppState.prefs.getString("t", null));
  }

  @Test
  public void eachServerRefusalShowsItsToastAndKeepsTheScreen() {
    // Both accounts must exist first: the taken name for the duplicate and wrong-password cases,
    // and banned_user because the server was started with that name banned.
    register("taken", "secret1");
    register("banned_user", "secret1");
    String[][] cases = {
        {"taken", "secret1", "register", "u must be a retard to select unavailable username, change it bud."},
        {"bad name", "secret1", "register", "u added some specials chars, remove them bitch >:["},
        {"taken", "wrong12", "login", "ok listen here u lil shit, u messed something up."},
        {"banned_user", "secret1", "login", "bitch i told u not to upload inappropriate shit."}};
    for (String[] c : cases) {
      LoginActivity login = submit(c[0], c[1], c[2].equals("login") ? android.R.id.button1 : android.R.id.button2);
      // This waits for the expected toast rather than for the screen to finish, since a refusal
      // keeps the activity open.
      idleUntil(() -> c[3].equals(ShadowToast.getTextOfLatestToast()));
      assertFalse(login.isFinishing());
    }
  }

  @Test
  public void formChecksRunInOrderBeforeAnyRequest() {
    String[][] cases = {
        {"", " ", "i'm shocked to see you register without providing username or password."},
        {"   ", "abcd", "can you type even a username?"},
        {"abcd", "", "ey b0ss, password insert pls?"},
        {"abc", "ab", "username and password must have 4 or more letters..."},
        {"abc", "abcd", "ummm make username a little longer?"},
        {" ab ", "abc", "that's one strong password \\s"}};
    for (String[] c : cases) {
      // No check here reaches the server, so the toast is asserted at once with no idling, and the
      // screen stays open.
      assertFalse(submit(c[0], c[1], android.R.id.button2).isFinishing());
      assertEquals(c[2], ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void passwordDrawableTogglesVisibilityOnlyWithinItsHitArea() {
    EditText password = Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(android.R.id.text2);
    int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    assertEquals(hidden, password.getInputType());
    // The field sits inside its parent's padding; touches are in the field's own coordinates.
    int drawableLeft = password.getWidth() - password.getPaddingRight() - password.getCompoundDrawables()[2].getBounds().width();
    // Fourteen pixels left of the drawable's left edge is outside its hit area, so the input type
    // stays hidden.
    touch(password, drawableLeft - 14);
    assertEquals(hidden, password.getInputType());
    // Two pixels inside the drawable switches to a visible password, and a second touch at the
    // same spot switches back.
    touch(password, drawableLeft + 2);
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
    touch(password, drawableLeft + 2);
    assertEquals(hidden, password.getInputType());
  }

  private static void touch(EditText view, int x) {
    long now = SystemClock.uptimeMillis();
    // Only ACTION_DOWN is sent, at the field's vertical middle, so the toggle must react on touch
    // down alone.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
  }
}
