/*
 * Uploads one image file in the background as a multipart form POST, authorised by the token
 * stored in AppState.prefs. onPreExecute and onPostExecute tell the listener on the main thread
 * when the upload starts and when it ends. doInBackground writes the request body by hand: one
 * part named img_upload that carries the file bytes, closed by the final boundary. A missing token
 * or any failure gives null.
 */
package raltalix.memeheaven.core;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UploadTask extends AsyncTask<String, Void, String> {
    private final AppState.StateListener callback;
    private final File file;
    /**
     * The timestamp makes each task's boundary unlikely to appear inside the file bytes. It must
     * be the same as the one sent in the Content-Type header.
     */
    private final String boundary;

    public UploadTask(String path, AppState.StateListener callback) {
        this.callback = callback;
        this.file = new File(path);
        this.boundary = "-MEME-" + System.currentTimeMillis() + "-MEME-";
    }

    // Sends the image as a multipart upload; returns the server response, or null on any failure
    @Override
    protected String doInBackground(String... params) {
        try {
            String token = AppState.prefs.getString("t", null);
            // With no token nothing is sent. The null result still reaches onPostExecute, so the
            // listener is told the upload finished.
            if (token == null || "".equals(token) || token.isEmpty()) {
                return null;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL("https://memes.example/memeheaven/uploader.php").openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);
            // The token travels in a request header, not in the form body.
            connection.setRequestProperty("BOBAUTH", token);
            try (DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream())) {
                outputStream.writeBytes("--" + this.boundary + "\r\n" + "Content-Type: image/png\r\n" + "Content-Transfer-Encoding: binary\r\n" + "Content-Disposition: form-data; name=\"img_upload\"; filename=\"" + this.file.getName() + "\"\r\n" + "\r\n");
                try (FileInputStream fileInputStream = new FileInputStream(this.file)) {
                    // Each chunk is at most 1048576 bytes (1 MiB), sized from what the stream
                    // reports as available. For a 3 MiB file, three reads of 1 MiB are copied. The
                    // fourth size is 0, that read returns 0 and the loop ends.
                    int min = Math.min(fileInputStream.available(), 1048576);
                    byte[] buffer = new byte[min];
                    int read = fileInputStream.read(buffer, 0, min);
                    while (read > 0) {
                        outputStream.write(buffer, 0, read);
                        min = Math.min(fileInputStream.available(), 1048576);
                        read = fileInputStream.read(buffer, 0, min);
                    }
                }
                // A CRLF, then the boundary with a trailing "--", marks the end of the last part.
                outputStream.writeBytes("\r\n--" + this.boundary + "--");
                outputStream.flush();
            }
            // Any status other than 200 is thrown, so the catch below returns null.
            if (connection.getResponseCode() != 200) {
                throw new Exception("Non-OK response returned");
            }
            StringBuilder builder = new StringBuilder();
            try (InputStream inputStream = connection.getInputStream()) {
                // Each byte is appended as one char, without decoding any charset.
                int read = inputStream.read();
                while (read != -1) {
                    builder.append((char) read);
                    read = inputStream.read();
                }
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // The result is only logged; onUploadFinished is called the same way on success and on failure.
        Log.d("MEMEHEAVEN_APP", "s: " + response);
        this.callback.onUploadFinished();
    }

    @Override
    protected void onPreExecute() {
        // onUploadStarted runs before the background work and onUploadFinished after it.
        this.callback.onUploadStarted();
    }
}
