package android.support.v7.app.d;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Bridge: the shrunk name of the support library's alert dialog builder; hands on to the
 * framework's AlertDialog.Builder.
 */
public class a_2 extends AlertDialog.Builder {
  public a_2(Context context, int themeResId) {
    super(context, themeResId);
  }

  public void b(int messageId) {
    setMessage(messageId);
  }

  public void a(boolean cancelable) {
    setCancelable(cancelable);
  }

  public void a(int textId, DialogInterface.OnClickListener listener) {
    setPositiveButton(textId, listener);
  }

  public void b(int textId, DialogInterface.OnClickListener listener) {
    setNegativeButton(textId, listener);
  }

  public AlertDialog b() {
    return create();
  }
}
