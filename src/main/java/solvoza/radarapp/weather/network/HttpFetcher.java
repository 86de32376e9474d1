/*
 * Performs a blocking HTTP GET and returns the body as one string, or null when opening,
 * connecting or reading fails. Exceptions are printed, never thrown. Because the call blocks,
 * Android requires it to be made off the main thread.
 */
package solvoza.radarapp.weather.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFetcher {
  public String fetch(String urlString) {
    HttpURLConnection conn = null;
    InputStream is = null;
    String result = null;
    try {
      URL url = new URL(urlString);
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("GET");
      conn.connect();
      is = conn.getInputStream();
      // Error statuses (400 and above) make getInputStream throw, so they also end in a null
      // result.
      result = readStream(is);
      Log.d("response", result);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (conn != null) {
        try {
          conn.disconnect();
          if (is != null) is.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return result;
  }

  /**
   * Reads line by line and joins the lines without line breaks, so "a\nb" comes back as "ab". A
   * read failure is rethrown to fetch after the reader is closed.
   */
  private String readStream(InputStream is) throws Exception {
    StringBuilder sb = new StringBuilder(is.available());
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(is));
      String line = "";
      while ((line = reader.readLine()) != null) {
        sb.append(line);
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return sb.toString();
  }
}
