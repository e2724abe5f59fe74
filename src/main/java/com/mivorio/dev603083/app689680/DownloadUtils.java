package com.mivorio.dev603083.app689680;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a url into a file.
 */
final class DownloadUtils {

    interface ProgressListener {
        /**
         * Number of bytes to read between two progress reports; a report also comes half a second
         * after the last one, so that a stop is seen soon on a slow or endless download.
         */
        int getBufferSize();

        /**
         * Reports the bytes read so far; returns true to stop the download.
         */
        boolean onProgress(long downloadedBytes);

        /**
         * The size of the download, -1 when the server does not tell it.
         */
        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Downloads fromUri into target, sending acceptHeader as the Accept header. The data goes to
     * "target.part" first and becomes target when complete; a stopped download leaves no file.
     *
     * @throws IOException on a network or file error, an HTTP error status, or a response whose
     *                     MIME type is one of unacceptableMimeTypes
     */
    static void download(String fromUri, File target, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage());
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType);
                }
            }
            listener.setTotalBytes(connection.getContentLength());

            File part = new File(target.getPath() + ".part");
            InputStream in = connection.getInputStream();
            boolean stopped = false;
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    long downloaded = 0;
                    long reported = 0;
                    long reportedAt = System.currentTimeMillis();
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        downloaded += count;
                        if (downloaded - reported >= listener.getBufferSize()
                                || System.currentTimeMillis() - reportedAt >= 500) {
                            reported = downloaded;
                            reportedAt = System.currentTimeMillis();
                            if (listener.onProgress(downloaded)) {
                                stopped = true;
                                break;
                            }
                        }
                    }
                    if (!stopped && downloaded != reported) {
                        stopped = listener.onProgress(downloaded);
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                part.delete();
                throw e;
            } finally {
                in.close();
            }
            if (stopped) {
                part.delete();
            } else if (!part.renameTo(target)) {
                part.delete();
                throw new IOException("Unable to write " + target.getPath());
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
