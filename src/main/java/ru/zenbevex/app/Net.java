package ru.zenbevex.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTPS GET helpers that try each known host in turn.
 */
final class Net {

  private Net() {}

  interface Body { void read(InputStream in) throws IOException; }

  static String[] hosts() {
    return new String[]{"https://app-global.example"};
  }

  /** GET path from the first host that answers 200; body streamed into onBody. */
  static String get(String path, int connectTimeout, int readTimeout, Body onBody) throws IOException {
    IOException last = null;
    for (String host : hosts()) {
      HttpURLConnection conn = (HttpURLConnection) new URL(host + path).openConnection();
      conn.setConnectTimeout(connectTimeout);
      conn.setReadTimeout(readTimeout);
      try {
        // Any non-200 becomes an IOException, so the loop moves on to the next host. The last
        // error is rethrown.
        if (conn.getResponseCode() != 200) throw new IOException(host + " http " + conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
          onBody.read(in);
        }
        // Tells the caller which host answered.
        return host;
      } catch (IOException e) {
        last = e;
      } finally {
        conn.disconnect();
      }
    }
    throw last;
  }

  /** Whole body as a string (first host that answers). */
  static String text(String path, int capBytes) throws IOException {
    return textAt(path, capBytes)[1];
  }

  /** {host, body} from the first host that answers. */
  static String[] textAt(String path, int capBytes) throws IOException {
    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    final Body read = in -> {
      // Cleared for each host, so a host that fails mid-body leaves no partial bytes behind.
      buf.reset();
      byte[] b = new byte[16384]; int n;
      while ((n = in.read(b)) > 0 && buf.size() < capBytes) buf.write(b, 0, n);
    };
    String host = get(path, 10000, 15000, read);
    return new String[]{host, buf.toString("UTF-8")};
  }
}
