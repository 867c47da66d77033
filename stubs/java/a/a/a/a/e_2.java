package a.a.a.a;

import cz.msebera.android.httpclient.Header;

/** Bridge: the shrunk name of a reply header; holds the httpclient Header that it stands for. */
public class e_2 {
  public final Header header;

  public e_2(Header header) {
    this.header = header;
  }
}
