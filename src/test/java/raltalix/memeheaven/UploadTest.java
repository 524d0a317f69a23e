/*
 * Covers the upload screen against the local server. A picked gif is previewed in the gif view and
 * uploaded, after which the feed grows. A picked still goes through the crop screen, and the
 * cropped file is what gets uploaded. The private path resolver is checked on gif, still,
 * non-image and provider URIs, with picked files served by the Media provider in AppTest.
 */
package raltalix.memeheaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import raltalix.memeheaven.core.Meme;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends AppTest {
  /**
   * The gif's bytes are hashed later to check the md5 that the server records for the upload.
   */
  private static final File GIF = new File("stubs/sample-memes/3-green.gif").getAbsoluteFile();

  @Test
  public void pickedGifIsPreviewedThenUploadedAndTheFeedRefreshes() throws Exception {
    register("uploader1", "secret1");
    Main main = feed();
    main.onOptionsItemSelected(new RoboMenuItem(R.id.itemUpload));
    MemeUploader uploader = Robolectric.buildActivity(MemeUploader.class).setup().get();
    uploader.findViewById(R.id.uploadMeme).performClick();
    // Pressing upload before anything is picked only shows a toast.
    assertEquals("Select a file bih!!", ShadowToast.getTextOfLatestToast());
    uploader.findViewById(R.id.selectMeme).performClick();
    // Picking starts an activity for result with code 404, the same code used to feed the result
    // back next.
    assertEquals(404, shadowOf(uploader).getNextStartedActivityForResult().requestCode);
    // The picked URI resolves to the gif's path, so the gif preview shows and the still preview is
    // hidden.
    uploader.onActivityResult(404, Activity.RESULT_OK, new Intent().setData(pick("3-green.gif")));
    assertEquals(View.VISIBLE, uploader.findViewById(R.id.selectedMemeGif).getVisibility());
    assertEquals(View.GONE, uploader.findViewById(R.id.selectedMeme).getVisibility());
    uploader.findViewById(R.id.uploadMeme).performClick();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    idleUntil(uploader::isFinishing);
    idleUntil(() -> Main.memes.size() == 4);
    Meme uploaded = Main.memes.get(3);
    assertEquals("uploader1", uploaded.getUploader());
    assertTrue(uploaded.isGif());
    byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(GIF.toPath()));
    // The digest is formatted as 32 zero-padded lowercase hex digits to compare with the md5 of
    // the new feed entry.
    assertEquals(String.format("%032x", new BigInteger(1, md5)), uploaded.getMd5());
  }

  @Test
  public void pickedStillGoesThroughTheCropScreenWhoseFileIsPreviewedAndUploaded() {
    register("cropper", "secret1");
    // MemeUploader.callback is cleared before each test; since no feed is opened here, it is set
    // to a no-op.
    MemeUploader.callback = () -> { };
    MemeUploader uploader = Robolectric.buildActivity(MemeUploader.class).setup().get();
    uploader.onActivityResult(404, Activity.RESULT_OK, new Intent().setData(pick("1-blue.png")));
    ShadowActivity.IntentForResult crop = shadowOf(uploader).getNextStartedActivityForResult();
    // A still image goes to the crop screen with request code 203, and its result is fed back with
    // that code.
    assertEquals(203, crop.requestCode);
    CropImageActivity screen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
    ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    Intent result = shadowOf(screen).getResultIntent();
    uploader.onActivityResult(203, Activity.RESULT_OK, result);
    assertEquals(View.VISIBLE, uploader.findViewById(R.id.selectedMeme).getVisibility());
    assertEquals(View.GONE, uploader.findViewById(R.id.selectedMemeGif).getVisibility());
    File cropped = new File(CropImage.getActivityResult(result).getUri().getPath());
    // The cropped file is written into the uploader's cache directory.
    assertEquals(uploader.getCacheDir(), cropped.getParentFile());
    uploader.findViewById(R.id.uploadMeme).performClick();
    idleUntil(uploader::isFinishing);
    // The server's list gains a record uploaded by cropper with flag 0, a still image.
    assertTrue(serverGet("https://memes.example/memeheaven/?list", "", "").contains(",cropper,0}"));
  }

  @Test
  public void pickedPathIsMarkedGifOrStillOrRefusedWhenNotAnImage() throws Exception {
    MemeUploader uploader = Robolectric.buildActivity(MemeUploader.class).setup().get();
    Method resolve = MemeUploader.class.getDeclaredMethod("resolveMemePath", Uri.class);
    resolve.setAccessible(true);
    // A gif comes back as its absolute path with a gif:: prefix, and a still comes back as the
    // bare path.
    assertEquals("gif::" + GIF, resolve.invoke(uploader, pick("3-green.gif")));
    String still = new File("stubs/sample-memes/1-blue.png").getAbsolutePath();
    assertEquals(still, resolve.invoke(uploader, pick("1-blue.png")));
    // A file: URI resolves to its own path without querying any provider.
    assertEquals(still, resolve.invoke(uploader, Uri.parse("file:" + still)));
    assertNull(resolve.invoke(uploader, pick("notes.txt")));
    assertNull(resolve.invoke(uploader, pick("notes")));
    assertNull(resolve.invoke(uploader, pick("1-blue.png?deleted")));
    assertNull(resolve.invoke(uploader, pick("1-blue.png?provider")));
    // A document from the system picker, served by the external storage documents provider.
    ProviderInfo documents = new ProviderInfo();
    documents.authority = "com.android.externalstorage.documents";
    documents.packageName = "com.android.externalstorage";
    documents.name = "ExternalStorageProvider";
    shadowOf(uploader.getPackageManager()).addOrUpdateProvider(documents);
    shadowOf(uploader.getPackageManager()).addIntentFilterForProvider(new ComponentName(documents.packageName, documents.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    // The document id primary:1-blue.png maps to that file directly under external storage.
    assertEquals(Environment.getExternalStorageDirectory() + "/1-blue.png",
        resolve.invoke(uploader, DocumentsContract.buildDocumentUri(documents.authority, "primary:1-blue.png")));
    Robolectric.setupContentProvider(Media.class, "com.miui.gallery.open");
    // The expected path is the decoded segment after raw/, not the _data path the Media provider
    // would return, so for this authority the path comes from the URI itself.
    assertEquals("/storage/a.jpg", resolve.invoke(uploader, Uri.parse("content://com.miui.gallery.open/raw/%2Fstorage%2Fa.jpg")));
  }
}
