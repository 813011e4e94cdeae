/*
 * Streams the body of an HTTP GET into a file, creating its parent directories, and throws an
 * IOException when the status is not 200.
 */
package py.com.mambo.analiza;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL into a file. A reply other than 200 leaves the file as it was.
 */
public class FileDownloader {

    public static void downloadFile(String fileUrl, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
        try {
            // Checked before the output file is opened, so a failed request never truncates an
            // existing file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Respuesta " + connection.getResponseCode() + " de " + fileUrl);
            }
            file.getParentFile().mkdirs();
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            output.close();
            input.close();
        } finally {
            // Runs on every path, including the non-200 throw, so the connection is always
            // released.
            connection.disconnect();
        }
    }
}
