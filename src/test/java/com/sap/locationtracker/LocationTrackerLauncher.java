/*
 * The launched activity and service go into static fields that LocationTrackerTest reads through
 * static imports, so launch, or startActivity then bindService in that order, must run before view
 * or screen. bindService uses the intent the activity recorded when it asked for the service and
 * connects the newest registered connection, which lets a second launch in one test reuse these
 * helpers. screen renders the visible state as one labelled line per field.
 */
package com.sap.locationtracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app with Robolectric as its host, doing what Android does and Robolectric doesn't:
 * grants the manifest's permissions (an app for SDK 22 gets them at install), starts the launcher
 * activity, binds LocationTrackerService to it, and prints the screen. Started by
 * `mvn -B test -Dtest=LocationTrackerLauncher`; the tests join the app through it as well.
 */
@RunWith( RobolectricTestRunner.class )
public class LocationTrackerLauncher {
   /**
    * Overwritten by each startActivity and bindService and not cleared between tests, so read them
    * only after launching in the current test.
    */
   public static LocationTrackerActivity activity;
   public static LocationTrackerService  service;

   public static void launch() throws Exception {
      startActivity();
      bindService();
   }

   public static void startActivity() throws Exception {
      Application application = RuntimeEnvironment.getApplication();
      PackageManager packageManager = application.getPackageManager();

      // GET_PERMISSIONS fills requestedPermissions with every permission the manifest asks for,
      // and all of them are granted before the activity is created.
      shadowOf( application ).grantPermissions( packageManager.getPackageInfo( application.getPackageName(), PackageManager.GET_PERMISSIONS ).requestedPermissions );
      Intent launchIntent = packageManager.getLaunchIntentForPackage( application.getPackageName() );
      // The class comes from the manifest's launch intent; asSubclass throws ClassCastException if
      // it is not an Activity, and the cast below fails if it is not LocationTrackerActivity.
      Class<? extends Activity> launcherClass = Class.forName( launchIntent.getComponent().getClassName() ).asSubclass( Activity.class );

      activity = ( LocationTrackerActivity ) Robolectric.buildActivity( launcherClass, launchIntent ).setup().get();
   }

   /**
    * Creates the service with the activity's bind intent, calls onBind with it and hands the binder
    * to the activity's connection.
    */
   public static void bindService() {
      Application application = RuntimeEnvironment.getApplication();
      // With no recorded intent this is null and the binding below cannot complete.
      Intent bindIntent = shadowOf( application ).getNextStartedService();

      service = Robolectric.buildService( LocationTrackerService.class, bindIntent ).create().get();
      IBinder binder = service.onBind( bindIntent );
      // Runs main-looper work posted while the service was created, before the activity is handed
      // the binder.
      idle();
      List<ServiceConnection> connections = shadowOf( application ).getBoundServiceConnections();
      // The newest connection belongs to the current activity; connections from an earlier launch
      // in the same test stay in the list. An empty list makes get(-1) throw
      // IndexOutOfBoundsException.
      connections.get( connections.size() - 1 ).onServiceConnected( bindIntent.getComponent(), binder );
      idle();
   }

   /**
    * Runs every main-looper task due at the current clock time without advancing the clock.
    */
   public static void idle() {
      shadowOf( Looper.getMainLooper() ).idle();
   }

   public static TextView view( int id ) {
      return ( TextView ) activity.findViewById( id );
   }

   public static String screen() {
      StringBuilder screen = new StringBuilder();
      TextView toggle = view( R.id.onOffToggleButton );
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

      screen.append( "Titel:        " ).append( ( ( Toolbar ) activity.findViewById( R.id.toolbar ) ).getTitle() ).append( "\n" );
      screen.append( "Schalter:     " ).append( toggle.getText() ).append( toggle.isEnabled() ? " (aktiv)\n" : " (inaktiv)\n" );
      screen.append( "Benutzer:     " ).append( view( R.id.userIdText ).getText() ).append( "\n" );
      screen.append( "Schlüssel:    " ).append( view( R.id.locationsKeyText ).getText() ).append( "\n" );
      screen.append( "Datum:        " ).append( view( R.id.dateText ).getText() ).append( "\n" );
      screen.append( "Länge:        " ).append( view( R.id.longitudeText ).getText() ).append( "\n" );
      screen.append( "Breite:       " ).append( view( R.id.latitudeText ).getText() ).append( "\n" );
      screen.append( "Netzwerk:     " ).append( view( R.id.networkStateText ).getText() ).append( "\n" );
      screen.append( "GPS:          " ).append( view( R.id.gpsStateText ).getText() ).append( "\n" );
      // The latest dialog stays reachable after dismissal and is null if none was ever shown, so
      // both are checked.
      if( ( dialog != null ) && dialog.isShowing() ) {
         screen.append( "Dialog:       " ).append( shadowOf( dialog ).getTitle() ).append( " [" ).append( dialog.getButton( AlertDialog.BUTTON_POSITIVE ).getText() );
         screen.append( "] [" ).append( dialog.getButton( AlertDialog.BUTTON_NEGATIVE ).getText() ).append( "]\n" );
      }
      return( screen.toString() );
   }

   @Test
   public void start() throws Exception {
      // Sends android.util.Log output to standard output, so the app's log appears beside the
      // printed screen.
      ShadowLog.stream = System.out;
      launch();
      System.out.print( screen() );
   }
}
