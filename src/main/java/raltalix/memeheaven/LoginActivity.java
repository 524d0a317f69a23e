/*
 * Collects a username and password, checks them locally, and passes valid input to
 * ApplicationMeme.registerOrLogin with the action "register" or "login". Both buttons share one
 * click listener, which picks the action from the button that was clicked. Tapping the password
 * field's drawable switches the text between hidden and visible.
 */
package raltalix.memeheaven;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import raltalix.memeheaven.core.ApplicationMeme;
import raltalix.memeheaven.core.DrawableTouchListener;

public final class LoginActivity extends AppCompatActivity {
  private EditText username;
  private EditText password;

  private void submitForm(String type) {
    String u = username.getText().toString();
    String p = password.getText().toString();
    // Text made only of whitespace, such as "   ", counts as empty, because the trimmed forms are
    // checked too.
    boolean usernameEmpty = "".equals(u) || u.isEmpty() ||
            "".equals(u.trim()) || u.trim().isEmpty();
    boolean passwordEmpty = "".equals(p) || p.isEmpty() ||
            "".equals(p.trim()) || p.trim().isEmpty();
    // Length is taken on the untrimmed text, so " ab " (four characters) passes the minimum of 4.
    boolean usernameShort = u.length() < 4;
    boolean passwordShort = p.length() < 4;
    // Only the first matching case shows a message, and the request is sent only when no case
    // matches. Empty fields are reported before short ones.
    if (passwordEmpty && usernameEmpty) {
      Toast.makeText(this, "i'm shocked to see you " + type + " without providing username or password.", Toast.LENGTH_SHORT).show();
    } else if (usernameEmpty) {
      Toast.makeText(this, "can you type even a username?", Toast.LENGTH_SHORT).show();
    } else if (passwordEmpty) {
      Toast.makeText(this, "ey b0ss, password insert pls?", Toast.LENGTH_SHORT).show();
    } else if (usernameShort && passwordShort) {
      Toast.makeText(this, "username and password must have 4 or more letters...", Toast.LENGTH_SHORT).show();
    } else if (usernameShort) {
      Toast.makeText(this, "ummm make username a little longer?", Toast.LENGTH_SHORT).show();
    } else if (passwordShort) {
      Toast.makeText(this, "that's one strong password \\s", Toast.LENGTH_SHORT).show();
    } else
      ApplicationMeme.registerOrLogin(this, type, u, p);
  }

  private void onButtonClick(final Button registerButton, final View view) {
    // Any clicked view other than the register button is treated as "login".
    this.submitForm(view == registerButton ? "register" : "login");
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    final Button loginButton = findViewById(android.R.id.button1);
    Button registerButton = findViewById(android.R.id.button2);
    username = findViewById(android.R.id.text1);
    password = findViewById(android.R.id.text2);
    // tapping the field's drawable toggles password visibility
    password.setOnTouchListener(new DrawableTouchListener(password) {
      @Override
      public void onDrawableClick() {
        // Puts the cursor at the end of the text before the input type changes.
        password.setSelection(password.getText().length());
        // Only the exact hidden-password type switches to visible. Any other type, including
        // visible, switches back to hidden.
        if (password.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)) {
          password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        } else {
          password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }
      }
    });

    // The lambda captures registerButton so it can compare it with the clicked view.
    final Button.OnClickListener onClickListener = view -> onButtonClick(registerButton, view);
    loginButton.setOnClickListener(onClickListener);
    registerButton.setOnClickListener(onClickListener);
  }
}
