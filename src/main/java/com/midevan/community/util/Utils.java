/*
 * Static helpers for picking the app theme and for showing themed alert and progress dialogs. The
 * theme name comes from shared preferences (or SlipConfig's default), gets a ".large" suffix on
 * normal-density tablets or high-res screens, and is mapped to a style id by SlipConfig. Every
 * alert is built from one builder wrapped in slipAlertTheme. ThemeAlertDialog's overloads all end
 * in one of its two show methods, which first close any progress dialog. ThemeProgressDialog keeps
 * at most one progress dialog in a static field, and each new one replaces the last.
 */
package com.midevan.community.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.midevan.community.R;
import com.midevan.community.model.CommunitySharedPreferences;

/**
 * Provides utility methods that assist with other functions.
 */
public class Utils {

/**
 * Used as the log tag by ThemeAlertDialog; it holds the same text as the literal tag
 * ThemeProgressDialog logs with.
 */
private static final String TAG = Utils.class.getSimpleName();

  /**
   * Returns the style resource id of the current theme.
   */
  public static int getCurrentTheme(Activity aActivity) {

    // The default theme name applies when no choice has been stored yet.
    String themeName = CommunitySharedPreferences.getCurrentTheme(aActivity, SlipConfig.getDefaultThemeName());
    // The tablet check comes first, but both branches add the same suffix, so a stored name N
    // becomes "N.large" on either kind of screen.
    if (ViewUtils.isNormalDensityTablet(aActivity)) {
        themeName += ".large";
    }
    else if (ViewUtils.isHighRes(aActivity)) {
        themeName += ".large";
    }

    // The suffixed name needs its own entry in SlipConfig to resolve to a style id.
    return SlipConfig.getThemeResId(themeName);
  }

  /**
   * Stores a new theme selection and returns its style resource id.
   */
  public static int setCurrentTheme(Context aContext, int aThemeResId) {

    // Store how the user would like to see the theme
    String themeName  = SlipConfig.getThemeName(aThemeResId);
    // Only the name is stored, so on large screens getCurrentTheme may later return a different id
    // from the one passed here.
    CommunitySharedPreferences.setCurrentTheme(aContext, themeName);

    // The id is returned unchanged, so callers can apply it straight away.
    return aThemeResId;

  }

  public static Builder getAlertDialogBuilder(Context aContext) {

    // The ContextThemeWrapper styles only the dialog with slipAlertTheme and leaves the caller's
    // context theme alone; every builder in this class is made here.
    Builder mAlertDialog = new AlertDialog.Builder(
            new ContextThemeWrapper(aContext, R.style.slipAlertTheme));

    return mAlertDialog;

  }

  /**
   * Title and message are given as string resource ids.
   */
  public static Builder getAlertDialogBuilder(Context aContext, int aTitleId, int aMessageId) {

    Builder alertDialogBuilder = getAlertDialogBuilder(aContext);
    alertDialogBuilder.setTitle(aTitleId);
    alertDialogBuilder.setMessage(aMessageId);

    return alertDialogBuilder;

  }


  public static Builder getAlertDialogBuilder(Context aContext, String aTitle, String aMessage) {

    Builder alertDialogBuilder = getAlertDialogBuilder(aContext);
    alertDialogBuilder.setTitle(aTitle);
    alertDialogBuilder.setMessage(aMessage);

    return alertDialogBuilder;

  }

  /**
   * A custom view takes the place of a message body.
   */
  public static Builder getAlertDialogBuilder(Context aContext, int aTitleId, View aView) {

    Builder alertDialogBuilder = getAlertDialogBuilder(aContext);
    alertDialogBuilder.setTitle(aTitleId);
    alertDialogBuilder.setView(aView);

    return alertDialogBuilder;

  }

  /**
   * AlertDialog helper class.
   *
   */
  public static class ThemeAlertDialog {

      public static void show(Context aContext, int aTitleResid, int aMessageResid) {
          show(aContext, aContext.getString(aTitleResid), aContext.getString(aMessageResid), null);
      }

      public static void show(Context aContext, int aTitleResid, int aMessageResid, OnClickListener onClickListener) {

          show(aContext, aContext.getString(aTitleResid), aContext.getString(aMessageResid), onClickListener);
      }

      public static void show(Context aContext, String aTitle, String aMessage) {

          show(aContext, aTitle, aMessage, null);
      }

      public static void show(Context aContext, String aTitle, String aMessage, OnClickListener onClickListener) {

          // Any visible progress dialog is closed first, so the alert does not appear alongside
          // it.
          ThemeProgressDialog.dismiss();

          // Failures from create or show are logged rather than thrown, so the caller is not told
          // when the alert fails to appear.
          try {

              final AlertDialog.Builder alertDialogBuilder = Utils.getAlertDialogBuilder(aContext);
              alertDialogBuilder.setTitle(aTitle);
              alertDialogBuilder.setMessage(aMessage);
              // With a null listener, OK just closes the dialog.
              alertDialogBuilder.setPositiveButton(R.string.ok, onClickListener);

              final AlertDialog alert = alertDialogBuilder.create();
              alert.show();

          } catch (Exception e) {
              Log.e(TAG, e.getMessage(), e);
          }
      }

      public static void show(Context aContext, String aTitle, View aView) {

          ThemeProgressDialog.dismiss();

          try {

              final AlertDialog.Builder alertDialogBuilder = Utils.getAlertDialogBuilder(aContext);
              alertDialogBuilder.setTitle(aTitle);
              alertDialogBuilder.setView(aView);
              // There is no listener here, so OK only closes the dialog.
              alertDialogBuilder.setPositiveButton(R.string.ok, null);

              final AlertDialog alert = alertDialogBuilder.create();
              alert.show();

          } catch (Exception e) {
              Log.e(TAG, e.getMessage(), e);
          }
      }

      public static void showErrorOnUiThread(final Activity aActivity, final int resId) {
              // runOnUiThread runs the task at once when called on the UI thread and otherwise
              // posts it, so background threads can report errors.
              aActivity.runOnUiThread(new Runnable() {

                  @Override
                  public void run() {
                      showError(aActivity, resId);
                  }
              });
      }

      public static void showErrorOnUiThread(final Activity aActivity, final String aString) {
              aActivity.runOnUiThread(new Runnable() {

                  @Override
                  public void run() {
                      showError(aActivity, aString);
                  }
              });
      }

      public static void showError(Context aContext, Throwable t) {
          // The trace goes to standard error, and the alert body is the throwable's message, which
          // may be null.
          t.printStackTrace();
          show(aContext, aContext.getString(R.string.alert_header_error), t.getMessage(), null);
      }

      public static void showError(Context aContext, String aMessage) {
          show(aContext, aContext.getString(R.string.alert_header_error), aMessage, null);
      }

      public static void showError(Context aContext, int resourceId) {
          show(aContext, aContext.getString(R.string.alert_header_error), aContext.getString(resourceId), null);
      }

      public static void showInfo(Context aContext, String aMessage) {
          show(aContext, aContext.getString(R.string.alert_header_info), aMessage,null);
      }

      public static void showInfo(Context aContext, int resourceId) {
          show(aContext, aContext.getString(R.string.alert_header_info), aContext.getString(resourceId), null);
      }

      public static void showInfo(Context aContext, int resourceId, OnClickListener onClickListener) {
          show(aContext, aContext.getString(R.string.alert_header_info), aContext.getString(resourceId), onClickListener);
      }

      public static void showWarning(Context aContext, String aMessage) {
          show(aContext, aContext.getString(R.string.alert_header_warning), aMessage, null);
      }

      public static void showWarning(Context aContext, int resourceId) {
          show(aContext, aContext.getString(R.string.alert_header_warning), aContext.getString(resourceId), null);
      }

  }


  /**
   * ThemeProgressDialog helper class - displays the default progress dialog.
   *
   */
  public static class ThemeProgressDialog {

      /**
       * Holds only the most recent dialog and is shared by every caller across the app.
       */
      private static ProgressDialog sProgressDialog = null;

      public static void show(Context aContext, int resId) {
          // The resource id is resolved to text before delegating.
          show(aContext, aContext.getString(resId));
      }


      public static void showOnUiThread(final Activity aActivity, final int resId) {
          aActivity.runOnUiThread(new Runnable() {

              @Override
              public void run() {
                  show(aActivity, resId);
              }
          });
      }

      public static void show(Context aContext, String aString) {

          try {

              // The previous dialog is closed first, so at most one is referenced at a time.
              dismiss();

              // The dialog has no title and is indeterminate and cancelable, with no cancel
              // listener, so a user may close it with Back without notice.
              sProgressDialog = ProgressDialog.show(aContext, null, aString,
                      true,
                      true,
                      null);

          } catch (Exception e) {
              Log.e("Utils", e.getMessage(), e);
          }
      }

      public static void dismiss() {

              // If the user already cancelled the dialog, isShowing is false and the cancel and
              // dismiss calls are skipped.
              if (sProgressDialog != null && sProgressDialog.isShowing()) {

                  try {
                      // Cancel and dismiss each have their own try block, so a failure in one does
                      // not stop the other.
                      sProgressDialog.cancel();
                  } catch (Exception e) { }
                  try {
                      sProgressDialog.dismiss();
                  } catch (Exception e) { }
              }

          // The field is cleared even when nothing was showing, which drops the reference to the
          // dialog and its Context.
          sProgressDialog = null;
      }


  }

}
