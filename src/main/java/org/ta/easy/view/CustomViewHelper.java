/*
 * A ContextWrapper that builds and shows dialogs. They cover the privacy policy in a WebView with
 * agree and deny buttons, a confirmation before the account data is deleted, a confirmation before
 * the pay card is removed, a phone picker that calls or dials, and a welcome message. Server
 * actions go through PrivacyPolicyAgree and HebrewCardRemove with listeners. Local preferences are
 * cleared and the process is ended only from success callbacks. Some dialogs take the passed
 * Activity as their context; others use this wrapper or its base context.
 */
package org.ta.easy.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import es.dmoral.toasty.Toasty;

import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.queries.api.PrivacyPolicyAgree;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.payment.HebrewCardRemove;
import org.ta.easy.utils.UIUtil;

public final class CustomViewHelper extends ContextWrapper {

  public CustomViewHelper(Context base) {
    super(base);
  }

  public void showOurPrivacy(final Activity activity, String linkTo, final SharedPreferences.Editor editor) {
    // A null or empty link shows nothing.
    if (linkTo == null || linkTo.isEmpty()) {
    } else {
      AlertDialog.Builder privacyView = new AlertDialog.Builder(activity);
      privacyView.setTitle(R.string.privacy_policy);
      // The dialog is not cancelable, so it closes only through one of its buttons.
      privacyView.setCancelable(false);

      //validation url
      String urlToLoad;

      if (!UIUtil.isValidURL(linkTo)) {
        urlToLoad = "http://" + linkTo;
      } else
        urlToLoad = linkTo;

      WebView webView = new WebView(this);
      webView.loadUrl(urlToLoad);
      // Returning true after loadUrl keeps followed links inside this WebView instead of handing
      // them to another app.
      webView.setWebViewClient(new WebViewClient() {
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
          view.loadUrl(url);
          return true;
        }
      });
      privacyView.setView(webView);
      privacyView.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
        @Override public void onClick(final DialogInterface dialog, int which) {
          // Agreement is sent with a null listener, and the dialog closes without waiting for the
          // server.
          new PrivacyPolicyAgree(new Options(TaxiService.getInstance(), ClientModel.getInstance()), true, null);
          dialog.dismiss();
        }
      });
      // The deny button appears only when an editor is supplied, so the two-argument overload
      // offers agree alone.
      if (editor != null) {
        privacyView.setNeutralButton(R.string.denied, new DialogInterface.OnClickListener() {
          @Override public void onClick(final DialogInterface dialog, int which) {
            new PrivacyPolicyAgree(new Options(TaxiService.getInstance(), ClientModel.getInstance()), false, new PrivacyPolicyAgree.OnPolicyAgreeListener() {
              @Override public void onComplete() {
                // The preferences are cleared only once the server recorded the denial; the
                // goodbye message follows.
                editor.clear().commit();
                showByeByeMessage(activity);
              }

              @Override public void onError(ServerFails fails) {
                // On a server error the preferences stay untouched and the app keeps running.
                fails.showError(activity.getBaseContext());
              }
            });
            dialog.dismiss();
          }
        });
      }
      privacyView.show();
    }
  }

  public void showOurPrivacy(Activity activity, String url) {
    showOurPrivacy(activity, url, null);
  }

  private void showByeByeMessage(final Activity activity) {
    AlertDialog.Builder byeBye = new AlertDialog.Builder(this);
    byeBye.setTitle(R.string.privacy_policy);
    byeBye.setMessage(R.string.account_deleted);
    byeBye.setCancelable(false);

    byeBye.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.finishAffinity(activity);
        // finishAffinity closes this task's activities, and System.exit then ends the process.
        System.exit(0);
      }
    });
    byeBye.show();
  }

  public void showMessageBeforeDelete(final Activity activity) {
    AlertDialog.Builder deny = new AlertDialog.Builder(this);
    deny.setTitle(R.string.privacy_policy);
    deny.setMessage(R.string.data_will_be_deleted);
    deny.setCancelable(false);

    deny.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        // The cancel button below does nothing, so only this path contacts the server.
        new PrivacyPolicyAgree(new Options(TaxiService.getInstance(), ClientModel.getInstance()), false, new PrivacyPolicyAgree.OnPolicyAgreeListener() {
          @SuppressLint("ApplySharedPref")
          @Override public void onComplete() {
            // Local settings are cleared only after the server confirms; onError leaves both the
            // app and the data as they were, and tells the user.
            CustomViewHelper.this.getSharedPreferences("settingService", MODE_PRIVATE).edit().clear().commit();
            ActivityCompat.finishAffinity(activity);
            System.exit(0);
          }

          @Override public void onError(ServerFails fails) {
            fails.showError(activity.getBaseContext());
          }
        });
      }
    });
    deny.setNegativeButton(android.R.string.cancel, null);
    deny.show();
  }

  /**
   * Only the server is asked to remove the card. Success shows a toast, and no local state changes
   * here.
   */
  public void showMessageBeforeRemoveCard(final Activity activity) {
    AlertDialog.Builder removeCard = new AlertDialog.Builder(this);
    removeCard.setTitle(R.string.pay_card);
    removeCard.setMessage(R.string.remove_card_confirm);
    removeCard.setCancelable(false);
    removeCard.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        new HebrewCardRemove(new HebrewCardRemove.OnCardRemoveListener() {
          @Override public void onSuccess() {
            Toasty.info(activity.getBaseContext(), R.string.card_removed_success).show();
          }

          @Override public void onError(ServerFails fails) {
            fails.showError(activity.getBaseContext());
          }
        });
      }
    });
    removeCard.setNegativeButton(android.R.string.cancel, null);
    removeCard.show();
  }

  public void showCallDialog(List<String> phones) {
    final PhoneNumbersAdapter adapter = new PhoneNumbersAdapter(getBaseContext());
    // This overload fills the adapter from the list alone; the next one also passes the driver's
    // phone.
    adapter.setDataChanged(phones);
    showPhones(adapter).create().show();
  }

  public void showCallDialog(List<String> phones, String driverPhone) {
    final PhoneNumbersAdapter adapter = new PhoneNumbersAdapter(getBaseContext());
    adapter.setDataChanged(phones, driverPhone);
    showPhones(adapter).create().show();
  }

  /**
   * Returns the builder unshown, so each caller creates and shows the dialog.
   */
  private AlertDialog.Builder showPhones(final PhoneNumbersAdapter adapter) {
    return new AlertDialog.Builder(getBaseContext()).setTitle(R.string.call_to_taxi).setCancelable(true).setAdapter(adapter, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        String phoneNumber = adapter.getItem(which).getPhone();
        // A tapped entry with a null or empty number closes the dialog without starting anything.
        if (phoneNumber == null || phoneNumber.isEmpty()) return;

        Uri number = Uri.parse("tel:" + phoneNumber);
        // With the CALL_PHONE permission, ACTION_CALL places the call at once. Without it,
        // ACTION_DIAL opens the dialer prefilled and needs no permission.
        if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
          //Open call function
          Intent intentCall = new Intent(Intent.ACTION_CALL).setData(number);
          startActivity(intentCall);
        } else {
          //Open the dialer with the number
          Intent intentDial = new Intent(Intent.ACTION_DIAL).setData(number);
          startActivity(intentDial);
        }
      }
    });
  }

  public void showWelcomeMessage(TaxiServiceInfo serviceInfo) {
    // The dialog content comes from serviceInfo.getHelloView, and the continue button only closes
    // the dialog.
    new AlertDialog.Builder(getBaseContext()).setTitle(R.string.welcome).setView(serviceInfo.getHelloView(getBaseContext())).setCancelable(true).setPositiveButton(R.string.do_continue, null).create().show();
  }
}
