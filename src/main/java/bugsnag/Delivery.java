/*
 * Uploads one stored report file as a JSON POST carrying the API key header. A status outside 2xx
 * becomes an IOException, which lets the caller keep the file for another try.
 */
package bugsnag;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;

/**
 * Posts a stored report to the configured endpoint.
 */
public final class Delivery extends Observable {

    public void deliver(Configuration2 configuration, File report) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(configuration.endpoint).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Bugsnag-Api-Key", configuration.apiKey);
            try (InputStream in = new FileInputStream(report); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of file, which ends the copy.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            }
            int status = connection.getResponseCode();
            // Integer division keeps only the status class: 204 gives 2 and passes, 301 gives 3
            // and throws.
            if (status / 100 != 2) {
                throw new IOException("Delivery failed with HTTP " + status);
            }
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            connection.disconnect();
        }
    }
}
