/*
 * Builds Android intents for common system actions: capturing or picking photos, SMS, email,
 * Twitter posts and activity lookup. Each nested class is a group of stateless static helpers. A
 * helper fills an Intent's action, type and extras, then either returns it or starts it through
 * the given Context, sometimes wrapped in Intent.createChooser. Android.getComponentName is the
 * shared lookup: Twitter uses it to pin an intent to a named activity found through
 * PackageManager, and throws ClientNotFoundException when none matches.
 */
package com.midevan.community.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import java.io.File;
import java.util.List;

/**
 * Convenience class for system services.
 */
public class SystemServices
  {
  /**
   * These helpers return intents without starting them; the caller launches them.
   */
  public static class Photo
    {
    public static Intent fromCamera( String aTargetFilename )
      {
      Uri uri = Uri.fromFile( new File( aTargetFilename ) );
      return fromCamera( uri );
      }

    public static Intent fromCamera( Uri aUri )
      {
      Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
      // EXTRA_OUTPUT tells the camera app where to write the captured image.
      intent.putExtra( MediaStore.EXTRA_OUTPUT, aUri );
      return intent;
      }

    /**
     * Always adds crop extras, unlike fromGallery(int), so a crop of 0 here still requests outputX
     * and outputY of 0.
     */
    public static Intent fromCamera( String aTargetFilename, int crop )
      {
      Intent intent = SystemServices.Photo.fromCamera( aTargetFilename );
      return SystemServices.Photo.setCrop( intent, crop );
      }
    
    public static Intent fromGallery( int crop )
      {
      Intent intent = new Intent( Intent.ACTION_GET_CONTENT, null );
      intent.setType( "image/*" );
      
      // A crop of 0 or below leaves a plain picker with no crop extras.
      if(crop > 0) {
    	  intent = SystemServices.Photo.setCrop( intent, crop );
    	  
      }
      
      return intent;
      }
    
    public static Intent fromGallery( )
    {
    // ACTION_PICK on MediaStore's external images limits the choice to the shared image store.
    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    photoPickerIntent.setType("image/*");
    
    return photoPickerIntent;
    }
    
    
    /**
     * Changes and returns the same intent. It asks for a square 1:1 crop with both sides set to
     * crop pixels (e.g. 256 gives 256x256), and return-data asks for the result inside the
     * returned data.
     */
    public static Intent setCrop(Intent intent, int crop) {
        intent.putExtra( "crop", "true" );
        intent.putExtra( "aspectX", 1 );
        intent.putExtra( "aspectY", 1 );
        intent.putExtra( "outputX", crop );
        intent.putExtra( "outputY", crop );
        intent.putExtra( "return-data", true );
        return intent;
      }
    }

  public static class SMS
    {
    /**
     * startActivity throws when no app handles the intent, and that error propagates to the
     * caller.
     */
    public static void send( Context aContext, String aMessage ) throws Exception
      {
      Uri smsUri = Uri.parse( "sms:" );
      Intent intent = new Intent( Intent.ACTION_VIEW, smsUri );
      intent.putExtra( "sms_body", aMessage );
      intent.setType( "vnd.android-dir/mms-sms" );
      aContext.startActivity( intent );
      }
    }

  public static class Email
    {
    /**
     * Queries ACTION_SEND with no type or data, so any app accepting ACTION_SEND counts, not only
     * mail apps; returns true when at least one resolves.
     */
    public static boolean canSendEmail( Context aContext )
      {
      Intent emailIntent = new Intent( Intent.ACTION_SEND );

      final PackageManager pm = aContext.getPackageManager();
      final List<ResolveInfo> resolveInfoList = pm.queryIntentActivities( emailIntent, 0 );

      return ( resolveInfoList != null && resolveInfoList.size() > 0 );
      }

    public static void sendHtmlEmail( Context aContext,
                                      String aEmailSubject,
                                      String aEmailBodyHtml )
      {
      // Fills the missing attachment and recipients with null, which the full overload skips.
      sendHtmlEmail( aContext, aEmailSubject, aEmailBodyHtml, null, null );
      }

    public static void sendHtmlEmail( Context aContext,
                                      String aEmailSubject,
                                      String aEmailBodyHtml,
                                      Uri aAttachUri )
      {
      sendHtmlEmail( aContext, aEmailSubject, aEmailBodyHtml, aAttachUri, null );
      }

    public static void sendHtmlEmail( Context aContext,
                                      String aEmailSubject,
                                      String aEmailBodyHtml,
                                      Uri aAttachUri,
                                      String[] aEmailTo )
      {
      final Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND );

      emailIntent.setType( "text/html" );
      emailIntent.setType( "application/octet-stream" );
      emailIntent.putExtra( Intent.EXTRA_SUBJECT, aEmailSubject );
      // The HTML body is converted to a Spanned so the receiving app gets styled text.
      emailIntent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( aEmailBodyHtml ) );

      // Attachment and recipients are added only when non-null.
      if( aAttachUri != null )
        emailIntent.putExtra( Intent.EXTRA_STREAM, aAttachUri );

      if( aEmailTo != null )
        emailIntent.putExtra( Intent.EXTRA_EMAIL, aEmailTo );

      // The chooser titled "Email:" makes the user pick an app on each send.
      aContext.startActivity( Intent.createChooser( emailIntent, "Email:" ) );
      }

    public static void send( Context aContext,
                             String aEmailSubject,
                             String aEmailBody )
      {
      // The empty recipient array fails the length check below, so no EXTRA_EMAIL is set.
      send( aContext, aEmailSubject, aEmailBody, new String[] { } );
      }

    public static void send( Context aContext,
                             String aEmailSubject,
                             Spanned aEmailBody )
      {
      send( aContext, aEmailSubject, aEmailBody, new String[] { } );
      }

    public static void send( Context aContext,
                             String aEmailSubject,
                             Spanned aEmailBody,
                             String[] aEmailTo )
      {
      final Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND );

      emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, aEmailSubject );

      // Null or empty recipients leave EXTRA_EMAIL unset rather than sending an empty list.
      if( aEmailTo != null && aEmailTo.length > 0 )
        emailIntent.putExtra( Intent.EXTRA_EMAIL, aEmailTo );

      if( aEmailBody != null )
        emailIntent.putExtra( android.content.Intent.EXTRA_TEXT, aEmailBody );

      // message/rfc822 limits the chooser to apps that handle email messages.
      emailIntent.setType( "message/rfc822" );
      aContext.startActivity( Intent.createChooser( emailIntent, "Email:" ) );
      }

    /**
     * Same steps as the Spanned overload, but with a plain String body.
     */
    public static void send( Context aContext,
                             String aEmailSubject,
                             String aEmailBody,
                             String[] aEmailTo )
      {
      final Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND );

      emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, aEmailSubject );

      if( aEmailTo != null && aEmailTo.length > 0 )
        emailIntent.putExtra( Intent.EXTRA_EMAIL, aEmailTo );

      if( aEmailBody != null )
        emailIntent.putExtra( android.content.Intent.EXTRA_TEXT, aEmailBody );

      emailIntent.setType( "message/rfc822" );
      aContext.startActivity( Intent.createChooser( emailIntent, "Email:" ) );
      }

    public static void send( Context aContext,
                             String aEmailSubject,
                             Spanned aEmailBody,
                             Uri aAttachUri )
      {
      // With no attachment it falls back to the overload that uses message/rfc822 and sets no
      // recipients.
      if( aAttachUri == null )
        send( aContext, aEmailSubject, aEmailBody );
      else
        {
        final Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND );
        emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, aEmailSubject );
        emailIntent.putExtra( android.content.Intent.EXTRA_TEXT, aEmailBody );
        // image/jpeg and the read grant let the receiving app open the attached content Uri.
        emailIntent.setType( "image/jpeg" );
        emailIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        emailIntent.putExtra( android.content.Intent.EXTRA_STREAM, aAttachUri );
        aContext.startActivity( Intent.createChooser( emailIntent, "Email:" ) );
        }
      }

    public static void send( Context aContext,
                             String aEmailSubject,
                             String aEmailBody,
                             Uri aAttachUri )
      {
      if( aAttachUri == null )
        send( aContext, aEmailSubject, aEmailBody );
      else
        {
        final Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND );
        emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, aEmailSubject );
        emailIntent.putExtra( android.content.Intent.EXTRA_TEXT, aEmailBody );
        emailIntent.setType( "image/jpeg" );
        emailIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        emailIntent.putExtra( android.content.Intent.EXTRA_STREAM, aAttachUri );
        aContext.startActivity( Intent.createChooser( emailIntent, "Email:" ) );
        }
      }
    }

  public static class Android
    {
    /**
     * Retrieve information from the system and return it as
     * {@link ComponentName} object. If no ActivityInfo names match,
     * then return null.
     *
     * @param aContext the activity context.
     * @param aIntent the intent to use.
     * @param aActivityInfoName the activity info name to match with.
     * @return ComponentName
     */
    public static ComponentName getComponentName( Context aContext,
                                                  Intent aIntent,
                                                  String aActivityInfoName )
      {
      // Stays null when no resolved activity has the requested name.
      ComponentName componentName = null;
      List<ResolveInfo> activityList = aContext.getPackageManager().queryIntentActivities( aIntent, 0 );

      for( ResolveInfo resolveInfo : activityList )
        {
        ActivityInfo activityInfo = resolveInfo.activityInfo;

        // Exact match on the activity class name, and the first match wins. aActivityInfoName must
        // be non-null, since equals is called on it.
        if( aActivityInfoName.equals( activityInfo.name ) )
          {
          // The package is taken from the activity's owning application.
          componentName = new ComponentName( activityInfo.applicationInfo.packageName,
                                             activityInfo.name );
          break;
          }
        }
      return componentName;
      }

    public static void listComponentNames( Context aContext )
      {
      // Lists handlers for three generic actions that have no type or data.
      final Intent emailIntent = new Intent( Intent.ACTION_SEND );
      listComponentNames( aContext, emailIntent );

      final Intent viewIntent = new Intent( Intent.ACTION_VIEW );
      listComponentNames( aContext, viewIntent );

      final Intent sendToIntent = new Intent( Intent.ACTION_SENDTO );
      listComponentNames( aContext, sendToIntent );
      }

    public static void listComponentNames( Context aContext,
                                           Intent aIntent )
      {
      // Logs the intent and then each handler's class name at error level, under the tag
      // "SystemServices".
      Log.e( "SystemServices", "List for " + aIntent );

      final PackageManager pm = aContext.getPackageManager();
      final List<ResolveInfo> resolveInfoList = pm.queryIntentActivities( aIntent, 0 );

      for( ResolveInfo resolveInfo : resolveInfoList )
        {
        ActivityInfo activityInfo = resolveInfo.activityInfo;
        Log.e( "SystemServices", activityInfo.name );
        }
      }
    }

  /**
   * Convenience class for Twitter.
   */
  public static class Twitter
    {
    /**
     * getMessage always returns the same fixed text, whatever the constructor received.
     */
    public static class ClientNotFoundException extends Exception
      {
      private static final long serialVersionUID = 7501443180974397903L;

      @Override
      public String getMessage()
        {
        return "Twitter Client Not Found";
        }
      }

    public static void post( Context aContext, String aMessage )
          throws Twitter.ClientNotFoundException
      {
      // A text/plain ACTION_SEND is the query used to find the named share activity.
      Intent intent = new Intent( android.content.Intent.ACTION_SEND );
      intent.setType( "text/plain" );

      ComponentName name = Android.getComponentName( aContext,
                                                     intent,
                                                     "com.twitter.android.PostActivity" );

      // Thrown when no installed activity has that class name.
      if( name == null )
        throw new ClientNotFoundException();
      else
        {
        intent.setComponent( name );
        }

      intent.putExtra( Intent.EXTRA_TEXT, aMessage );
      intent.addCategory( Intent.CATEGORY_LAUNCHER );
      // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context; setFlags
      // replaces any earlier flags.
      intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                       Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );

      aContext.startActivity( intent );
      }

    /**
     * Same as the three-argument form, with no attachment.
     */
    public static Intent getIntent( Context aContext, String aMessage )
            throws Twitter.ClientNotFoundException
      {
      return getIntent( aContext, aMessage, null );
      }
    
    public static Intent getIntent( Context aContext, String aMessage, Uri aUri )
        throws Twitter.ClientNotFoundException
      {
      Intent intent = new Intent( android.content.Intent.ACTION_SEND );
      intent.setType( "text/plain" );

      ComponentName name = Android.getComponentName( aContext,
                                                     intent,
                                                     "com.twitter.android.PostActivity" );

      // If the first activity name is not found, a second named activity is tried before giving
      // up.
      if( name == null )
        {
        //We can try the Twitter client for Amazon
        name = Android.getComponentName( aContext,
                                         intent,
                                         "com.amazon.unifiedshare.twitter.TwitterShareActivity" );
        }
      
      if( name == null )
        throw new Twitter.ClientNotFoundException();
      else
        {
        intent.setComponent( name );
        }

      intent.putExtra( Intent.EXTRA_TEXT, aMessage );
      
      // The stream is attached only when a Uri is given; the type stays text/plain.
      if(aUri != null) {
    	  intent.putExtra( Intent.EXTRA_STREAM, aUri );
      }
      
      intent.addCategory( Intent.CATEGORY_LAUNCHER );
      // Unlike post, the intent is returned unstarted, so the caller decides how to launch it.
      intent.setFlags( Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                       Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );

      return intent;
      }
    }
  }
