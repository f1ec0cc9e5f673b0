/*
 * Fetches and parses a stream server's status page on an AsyncTask. doInBackground builds the
 * status URL, reads the whole body, strips its HTML, splits the fields and records a failure code
 * when a step fails. onPostExecute then reports to the listener on the main thread.
 */
package com.pelvitix.henriqueejulianooffline;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream's Shoutcast (v1) server: the page /7.html on the stream's
 * scheme, host and port holds "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE" (the song title
 * may contain commas). The listener hears, on the main thread and never after a cancel, a failure
 * first (the stream URL with -1 when the server cannot be reached, -3 when the page cannot be read)
 * and then the result, DownloadResult.empty() on failure.
 */
class Downloader extends AsyncTask<String, Void, DownloadResult> {

  interface DownloadListener {
    void onComplete(DownloadResult result);
    void onStatus(String url, int code);
  }

  static final int CANNOT_CONNECT = -1;
  static final int UNREADABLE = -3;

  private final DownloadListener listener;
  private String url;
  /**
   * 0 means success. It is set on the worker thread and read in onPostExecute after the task ends.
   */
  private int failure;

  Downloader(DownloadListener listener) {
    this.listener = listener;
  }

  @Override
  protected DownloadResult doInBackground(String... urls) {
    url = urls[0];
    String page;
    try {
      URL stream = new URL(url);
      // The port is copied as is; it is -1 when the stream URL has none, which means the scheme's
      // default port.
      HttpURLConnection connection = (HttpURLConnection)
          new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
      // Shoutcast v1 sends its pages only to browsers; other clients get the audio stream.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      try {
        // A server that answers with anything other than 200 counts as unreadable, not
        // unreachable.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          failure = UNREADABLE;
          return DownloadResult.empty();
        }
        page = read(connection.getInputStream());
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      // Also catches a malformed stream URL, because MalformedURLException is an IOException.
      failure = CANNOT_CONNECT;
      return DownloadResult.empty();
    }

    // The limit of 7 keeps commas inside the title: "5,1,10,100,7,128,A, B" gives "A, B" as the
    // seventh field.
    String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
    try {
      DownloadResult result = new DownloadResult(fields[6].trim());
      result.currentListeners = Integer.parseInt(fields[0].trim());
      // The first field is the listener count and the second is the status, following the page's
      // order.
      result.serverStatus = Integer.parseInt(fields[1].trim());
      result.peakListeners = Integer.parseInt(fields[2].trim());
      result.maxListeners = Integer.parseInt(fields[3].trim());
      result.uniqueListeners = Integer.parseInt(fields[4].trim());
      result.bitrate = Integer.parseInt(fields[5].trim());
      return result;
    } catch (RuntimeException e) {
      // Too few fields or a number that is not one
      failure = UNREADABLE;
      return DownloadResult.empty();
    }
  }

  private static String read(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) != -1) {
        bytes.write(buffer, 0, n);
      }
      // The body is decoded as UTF-8.
      return bytes.toString("UTF-8");
    } finally {
      in.close();
    }
  }

  @Override
  protected void onPostExecute(DownloadResult result) {
    // AsyncTask calls onCancelled instead of this after a cancel, so a cancelled task reports
    // nothing.
    if (failure != 0) {
      listener.onStatus(url, failure);
    }
    listener.onComplete(result);
  }
}
