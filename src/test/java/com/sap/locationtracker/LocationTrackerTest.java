/*
 * Drives the app end to end through LocationTrackerLauncher's static activity and service. Tests
 * click the licence and on/off buttons, feed GPS fixes and status changes through Robolectric's
 * location manager, and read back labels, colours, preferences and registered listeners. Upload
 * tests start TrackingServer on the port of the tracking.url system property and poll its static
 * record list.
 */
package com.sap.locationtracker;

import static com.sap.locationtracker.LocationTrackerLauncher.activity;
import static com.sap.locationtracker.LocationTrackerLauncher.idle;
import static com.sap.locationtracker.LocationTrackerLauncher.launch;
import static com.sap.locationtracker.LocationTrackerLauncher.service;
import static com.sap.locationtracker.LocationTrackerLauncher.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.TrackingServer;

/**
 * Robolectric gives each test a fresh application with empty preferences, but the launcher's
 * static fields and TrackingServer's static state carry over, so each test launches anew and
 * trackingServer() resets the server.
 */
@RunWith( RobolectricTestRunner.class )
public class LocationTrackerTest {
   /**
    * Colour of the GPS state while it is connecting: red 255, green 128, blue 0.
    */
   private static final int ORANGE = Color.rgb( 255, 128, 0 );

   /**
    * The latest alert dialog is the licence; idling lets work posted by the click handler run
    * before the test looks.
    */
   private static void clickLicence( int button ) {
      ShadowAlertDialog.getLatestAlertDialog().getButton( button ).performClick();
      idle();
   }

   private static void launchAccepted() throws Exception {
      launch();
      clickLicence( AlertDialog.BUTTON_POSITIVE );
   }

   /**
    * Each click flips the state, so two calls go on then off.
    */
   private static void toggle() {
      view( R.id.onOffToggleButton ).performClick();
      idle();
   }

   private static ShadowLocationManager locationManager() {
      return( shadowOf( ( LocationManager ) RuntimeEnvironment.getApplication().getSystemService( Context.LOCATION_SERVICE ) ) );
   }

   /**
    * One listener means updates are requested; an empty list means they were removed.
    */
   private static List<LocationListener> gpsListeners() {
      return( locationManager().getLocationUpdateListeners( LocationManager.GPS_PROVIDER ) );
   }

   /**
    * Delivers a GPS fix MIN_TIME and more after the one before, as the location manager would.
    */
   private static void fix( double longitude, double latitude ) {
      Location location = new Location( LocationManager.GPS_PROVIDER );

      // Advancing the clock 11 seconds keeps consecutive fixes at least that far apart and runs
      // delayed tasks that fall due meanwhile.
      shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 11 ) );
      location.setLongitude( longitude );
      location.setLatitude( latitude );
      location.setTime( System.currentTimeMillis() );
      location.setElapsedRealtimeNanos( SystemClock.elapsedRealtimeNanos() );
      locationManager().simulateLocation( location );
      idle();
   }

   /**
    * A missing tracking.url makes new URL(null) throw MalformedURLException; a URL without an
    * explicit port gives -1, which the socket address rejects.
    */
   private static HttpServer trackingServer() throws Exception {
      TrackingServer.records.clear();
      TrackingServer.posts = 0;
      return( TrackingServer.start( new URL( System.getProperty( "tracking.url" ) ).getPort() ) );
   }

   /**
    * Polls at most 100 times 100 ms, about 10 s, and returns quietly on timeout, so the asserts
    * that follow report any shortfall.
    */
   private static void awaitRecords( int count ) throws InterruptedException {
      for( int i = 0; ( i < 100 ) && ( TrackingServer.records.size() < count ); i++ ) {
         Thread.sleep( 100 );
      }
   }

   private static SharedPreferences preferences() {
      return( PreferenceManager.getDefaultSharedPreferences( RuntimeEnvironment.getApplication() ) );
   }

   private static void assertShows( int id, String text, int color ) {
      assertEquals( text, text( id ) );
      assertEquals( color, view( id ).getCurrentTextColor() );
   }

   private static String text( int id ) {
      return( view( id ).getText().toString() );
   }

   @Test
   public void launchWaitsForTheServiceThenShowsItsState() throws Exception {
      // Starts without binding, so the toggle shows its waiting state until the service answers;
      // the licence dialog is left open because the service binds regardless.
      LocationTrackerLauncher.startActivity();

      assertEquals( "  BikeTrack für Speyer", ( ( Toolbar ) activity.findViewById( R.id.toolbar ) ).getTitle() );
      assertEquals( "Bitte warten ...", text( R.id.onOffToggleButton ) );
      assertFalse( view( R.id.onOffToggleButton ).isEnabled() );

      LocationTrackerLauncher.bindService();
      assertEquals( "Aus", text( R.id.onOffToggleButton ) );
      assertTrue( view( R.id.onOffToggleButton ).isEnabled() );
      assertShows( R.id.networkStateText, "Verbunden", Color.GREEN );
      assertEquals( "Aus", text( R.id.gpsStateText ) );
   }

   @Test
   public void networkStateWithoutActiveNetwork() throws Exception {
      ConnectivityManager connectivityManager = ( ConnectivityManager ) RuntimeEnvironment.getApplication().getSystemService( Context.CONNECTIVITY_SERVICE );

      // Set before launch, so the first network report already sees no network.
      shadowOf( connectivityManager ).setActiveNetworkInfo( null );
      launchAccepted();
      assertShows( R.id.networkStateText, "Nicht verbunden", Color.RED );
   }

   @Test
   public void licenceIsShownUntilAcceptedAndDeclineClosesTheApp() throws Exception {
      launch();
      assertEquals( "Nutzungsbedingungen", shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getTitle() );
      clickLicence( AlertDialog.BUTTON_NEGATIVE );
      // Declining stores no flag, so the next launch shows the licence again.
      assertTrue( activity.isFinishing() );

      LocationTrackerLauncher.startActivity();
      assertTrue( ShadowAlertDialog.getLatestAlertDialog().isShowing() );
      clickLicence( AlertDialog.BUTTON_POSITIVE );
      assertFalse( activity.isFinishing() );

      // Counting shown dialogs works even though the latest alert dialog is still the dismissed
      // one from before.
      int shownDialogs = ShadowDialog.getShownDialogs().size();
      LocationTrackerLauncher.startActivity();
      assertEquals( shownDialogs, ShadowDialog.getShownDialogs().size() );
   }

   @Test
   public void switchOnRequestsGpsUpdates() throws Exception {
      launchAccepted();
      toggle();

      assertEquals( 1, gpsListeners().size() );
      assertTrue( preferences().getBoolean( "isRunning", false ) );
      assertEquals( "Ein", text( R.id.onOffToggleButton ) );
      assertShows( R.id.gpsStateText, "Verbindungsaufbau", ORANGE );
   }

   @Test
   public void fixInsideSpeyerIsShownAndOneOutsideIsDropped() throws Exception {
      launchAccepted();
      toggle();
      // The later fix at 8.50 is not shown, so the longitude stays at the first fix.
      fix( 8.43, 49.30 );

      assertTrue( Long.parseLong( text( R.id.userIdText ) ) >= 0 );
      // Integer division runs left to right, giving whole hours since the epoch times 4; at 3 600
      // 000 000 ms that is 1000 hours, key 4000.
      assertEquals( ( System.currentTimeMillis() / 1000 / 3600 * 4 ), Long.parseLong( text( R.id.locationsKeyText ) ) );
      assertFalse( text( R.id.dateText ).isEmpty() );
      // Longitude is padded to three integer digits and six decimals: 8.43 becomes "008.430000".
      assertEquals( "008.430000", text( R.id.longitudeText ) );
      assertEquals( "049.300000", text( R.id.latitudeText ) );

      fix( 8.50, 49.30 );
      assertEquals( "008.430000", text( R.id.longitudeText ) );
   }

   @Test
   public void gpsStatusIsShown() throws Exception {
      launchAccepted();
      toggle();
      LocationListener listener = gpsListeners().get( 0 );

      listener.onStatusChanged( LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null );
      idle();
      assertShows( R.id.gpsStateText, "Verbunden", Color.GREEN );
      listener.onStatusChanged( LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null );
      idle();
      assertShows( R.id.gpsStateText, "Verbindungsaufbau", ORANGE );
      listener.onStatusChanged( LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null );
      idle();
      assertShows( R.id.gpsStateText, "Nicht verfügbar", Color.RED );
   }

   @Test
   public void switchOffUploadsTheRecordedFixes() throws Exception {
      HttpServer server = trackingServer();

      try {
         launchAccepted();
         toggle();
         // Switching off with no fixes recorded sends no POST; the single post counted below comes
         // from the second switch-off.
         toggle();    // Nothing recorded: nothing posted.
         toggle();
         fix( 8.43, 49.30 );
         // A fix at 8.60 is dropped, so only the first and third fixes are uploaded.
         fix( 8.60, 49.30 );
         fix( 8.44, 49.31 );
         toggle();
         awaitRecords( 2 );
      }
      finally {
         // Stopped in finally so the port is freed even if launching or awaiting throws.
         server.stop( 0 );
      }
      String user = text( R.id.userIdText ) + "," + text( R.id.locationsKeyText ) + ",";
      List<String> records = TrackingServer.records;

      assertEquals( 1, TrackingServer.posts );
      assertEquals( 2, records.size() );
      // The uploaded record prints the double without trailing zeros: 49.30 arrives as "49.3".
      assertTrue( records.get( 0 ), records.get( 0 ).startsWith( user ) && records.get( 0 ).endsWith( ",8.43,49.3" ) );
      assertTrue( records.get( 1 ), records.get( 1 ).startsWith( user ) && records.get( 1 ).endsWith( ",8.44,49.31" ) );
   }

   @Test
   public void switchOffRemovesGpsUpdates() throws Exception {
      launchAccepted();
      toggle();
      toggle();

      assertTrue( gpsListeners().isEmpty() );
      assertFalse( preferences().getBoolean( "isRunning", true ) );
      assertEquals( "Aus", text( R.id.onOffToggleButton ) );
      assertEquals( "Aus", text( R.id.gpsStateText ) );
   }

   @Test
   public void restartedServiceResumesCollection() throws Exception {
      HttpServer server = trackingServer();

      try {
         launchAccepted();
         toggle();
         fix( 8.43, 49.30 );
         // Destroying the service uploads the one recorded fix and removes the GPS listener while
         // the stored on state stays set.
         service.onDestroy();    // As Android does once the activity unbinds.
         awaitRecords( 1 );
      }
      finally {
         server.stop( 0 );
      }
      assertEquals( 1, TrackingServer.records.size() );
      assertTrue( gpsListeners().isEmpty() );

      // launch suffices without clicking, because the licence was accepted earlier in this test
      // and the flag persists.
      launch();
      assertEquals( "Ein", text( R.id.onOffToggleButton ) );
      assertEquals( 1, gpsListeners().size() );
   }

   @Test
   public void serviceRunsInTheForegroundWithItsNotification() throws Exception {
      launchAccepted();
      Notification notification = shadowOf( service ).getLastForegroundNotification();
      Intent contentIntent = shadowOf( notification.contentIntent ).getSavedIntent();

      assertEquals( 4242, shadowOf( service ).getLastForegroundNotificationId() );
      assertEquals( "BikeTrack", notification.extras.getString( Notification.EXTRA_TITLE ) );
      assertTrue( ( notification.flags & Notification.FLAG_ONGOING_EVENT ) != 0 );
      assertTrue( shadowOf( notification.contentIntent ).isActivityIntent() );
      assertEquals( LocationTrackerActivity.class.getName(), contentIntent.getComponent().getClassName() );
   }

   @Test
   public void switchingOnTwiceOrOffWhileOffChangesNothing() throws Exception {
      launchAccepted();
      // A second binder from onBind lets the test send the service commands directly, bypassing
      // the toggle.
      Messenger serviceMessenger = new Messenger( service.onBind( new Intent() ) );

      serviceMessenger.send( Message.obtain( null, LocationTrackerService.MESSAGE_TURN_OFF ) );
      idle();
      // Turning off while already off never writes the preference.
      assertFalse( preferences().contains( "isRunning" ) );

      toggle();
      fix( 8.43, 49.30 );
      String userId = text( R.id.userIdText );
      serviceMessenger.send( Message.obtain( null, LocationTrackerService.MESSAGE_TURN_ON ) );
      idle();
      fix( 8.44, 49.31 );
      assertEquals( 1, gpsListeners().size() );
      // A repeated turn-on keeps a single GPS listener and the same user id across a later fix.
      assertEquals( userId, text( R.id.userIdText ) );
   }
}
