/*
 * Runs as a foreground service that records GPS fixes inside a fixed longitude and latitude box
 * and uploads them in batches over HTTP POST. A bound activity supplies its Messenger in the bind
 * intent and sends MESSAGE_TURN_ON or MESSAGE_TURN_OFF to ServiceMessageHandler, which calls
 * startDataCollection or stopDataCollection. Each state change and each stored fix is reported
 * back through updateActivity. Fixes fill blocks of BLOCK_SIZE records and full blocks go into a
 * bounded queue; flushLocationRecords drains both every 600 seconds and on stop, turning them into
 * comma-separated lines that a SendThread posts. The isRunning preference, together with
 * START_STICKY, lets a recreated service resume collection in onCreate.
 */
package com.sap.locationtracker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Listens for and collects location data,
 * and notifies the {@link LocationTrackerActivity} about data updates.
 */
public class LocationTrackerService extends Service {
   /**
    * At most MAX_BLOCK_COUNT full blocks wait in the queue next to one open block, so up to 25 ×
    * 360 + 360 = 9360 records are buffered. The GPS_ values are the codes the activity's
    * populateUi switches on.
    */
   public  static final int    BLOCK_SIZE = 360, MAX_BLOCK_COUNT = 25, GPS_OFF = 0, GPS_UNAVAILABLE = 1, GPS_SEARCHING = 2, GPS_AVAILABLE = 3;
   /**
    * Command IDs that the activity's sendToggleMessage puts in Message.what.
    */
   public  static final int    MESSAGE_TURN_ON = 1, MESSAGE_TURN_OFF = 2;
   private static final long   MIN_DISTANCE = 10;                   // In meters
   private static final long   MIN_TIME = 10000;                    // In Millisekunden
   /**
    * Read once when the class loads; the "tracking.url" system property overrides the built-in
    * default.
    */
   private static final String TRACKING_URL = System.getProperty( "tracking.url", "https://tracking.example/LocationTracker/" );
   private static final String IS_RUNNING = "isRunning";
   /**
    * Its binder is what onBind returns to every client. The handler is created together with the
    * service object on the main thread, so commands run there.
    */
   private final Messenger     serviceResponseMessenger = new Messenger( new ServiceMessageHandler() );
   private boolean             isCollectionActive = false;
   private int                 gpsState;
   private Random              random = new Random();
   /**
    * Time of the last stored fix; it is null until storeLocation accepts one, and updateActivity
    * sends location fields only when it is given a date.
    */
   private Date                date;
   /**
    * lastTime stays 0 until the first start, which then seeds locationsKey and userId;
    * storeLocation replaces both after a gap of more than 15 minutes.
    */
   private long                userId, locationsKey, lastTime;
   private double              longitude, latitude;
   /**
    * The queue of full blocks and the open block are shared between the main thread, which fills
    * them, and the executor thread, which flushes them. Both are guarded by
    * locationsRecordsSynchronizer and both are null while collection is off.
    */
   private ArrayDeque<LocationsRecords> locationRecordsQueue;
   private LocationsRecords            locationRecords;
   private final Object                locationsRecordsSynchronizer = new Object();
   private LocationListener    locationListener;
   /**
    * Set in onBind from the bind intent and cleared in onUnbind; while it is null, sendMessage
    * only logs.
    */
   private Messenger           activityMessenger;
   private ScheduledExecutorService locationsPostExecutor;
   private ScheduledFuture     locationsPostScheduler;
   /**
    * Reads the fields at each run, under the lock that stopDataCollection holds to null them, so it
    * flushes whatever block and queue are current at that moment, or nothing once collection is off.
    */
   private TimerTask           locationsPoster = new TimerTask() { public void run() { synchronized( locationsRecordsSynchronizer ) { if( locationRecords != null ) { flushLocationRecords( locationRecordsQueue, locationRecords ); } } } };

   private void logDebug( String methodName, String message ) {
      Log.d( LocationTrackerService.class.getName(), "*** Method '" + methodName + "': " + message );
   }

   private void logError( String methodName,  String message ) {
      Log.e( LocationTrackerService.class.getName(), "*** Method '" + methodName + "': " + message );
   }

   /**
    * Wraps the bundle in a MESSAGE_DATA message; if the send fails, the error is logged and that
    * update is lost.
    */
   private void sendMessage( Messenger receiver, Bundle data ) {
      if( receiver == null ) {
         logError( "sendMessage", "Missing receiver for sending message ..." );
      }
      else {
         Message msg = Message.obtain( null, LocationTrackerActivity.MESSAGE_DATA );

         msg.setData( data );

         try {
            receiver.send( msg );
         }
         catch( RemoteException rex ) {
            logError( "sendMessage", "Failed to send message!" );
         }
      }
   }

   //region Public Methods -----------------------------------------------------------------------------------------------------------------------------------------------------------------

   @Override
   public IBinder onBind( Intent intent ) {
      // The binder is returned even without an activity messenger, so commands still work but no
      // state updates go out.
      IBinder iBinder = serviceResponseMessenger.getBinder();
      Bundle extras = intent.getExtras();

      if( ( extras != null ) && ( extras.get( "messenger" ) != null ) ) {
         activityMessenger = ( Messenger ) extras.get( "messenger" );
         updateActivity( activityMessenger, date ); // Might be null the first bind cycle
      }
      else {
         logError( "onBind", "*** Missing activity messenger!" );
      }
      return( iBinder );
   }

   @Override
   public void onCreate() {
      super.onCreate();
      gpsState = GPS_OFF;

      Intent notificationIntent = new Intent( this, LocationTrackerActivity.class );
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( this );
      notificationBuilder.setTicker( "BikeTrack" );                                                                 // Kurzeinblendung
      notificationBuilder.setContentTitle( "BikeTrack" );                                                           // Lange Einblendung (er nutzt das Icon im Notification-Thunk)
      notificationBuilder.setContentText( "BikeTrack" );                                                            // Zweite lange Einblendung
      notificationBuilder.setSmallIcon( R.mipmap.ic_launcher );
      notificationBuilder.setLargeIcon( BitmapFactory.decodeResource( getResources(), R.drawable.biketrack) );
      notificationBuilder.setContentIntent( PendingIntent.getActivity( this, 0, notificationIntent, 0 ) );          // If the user touches the notification, this activity is launched
      Notification notification = notificationBuilder.build();

      notification.flags = Notification.FLAG_ONGOING_EVENT;                                                         // Makes notification un-dismissable

      // Hide the small icon shown next to the large icon
      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
         // Looks up the framework's internal "right_icon" view ID by name; getIdentifier returns 0
         // when no such ID exists, and then the notification is left as built.
         int smallIconViewId = this.getResources().getIdentifier( "right_icon", "id", android.R.class.getPackage().getName() );

         if( smallIconViewId != 0 ) {
            if( notification.contentView != null ) { notification.contentView.setViewVisibility( smallIconViewId, View.INVISIBLE ); }
            if( notification.headsUpContentView != null ) { notification.headsUpContentView.setViewVisibility( smallIconViewId, View.INVISIBLE ); }
            if( notification.bigContentView != null ) { notification.bigContentView.setViewVisibility( smallIconViewId, View.INVISIBLE ); }
         }
      }
      // Runs before any collection starts, so the service is already in the foreground while GPS
      // listening runs.
      startForeground( 4242, notification );
      //
      // When we got restarted, then pick up data collection:
      //
      boolean isRestartedService = PreferenceManager.getDefaultSharedPreferences( this ).getBoolean( IS_RUNNING, false );

      // isRunning is true only if collection was on when the previous service instance ended, as
      // written by startDataCollection and onDestroy.
      if( isRestartedService ) {
         startDataCollection();
      }
   }

   @Override
   public void onDestroy() {
      // Releases GPS, uploads the buffered records and ends the executor, but keeps isRunning, so
      // the next service picks collection up again.
      if( isCollectionActive ) {
         stopDataCollection();
         // Has to follow stopDataCollection, because that method writes false; this call
         // overwrites it with true.
         rememberServiceRunning( true );
      }
      if( locationsPostScheduler != null ) {
         locationsPostScheduler.cancel( false );
      }
   }

   @Override
   public boolean onUnbind( Intent intent ) {
      // Until a new messenger is set, later state updates find no receiver and are only logged.
      activityMessenger = null;
      return( true );
   }

   @Override
   public int onStartCommand( Intent intent, int flags, int startId ) {
      // START_STICKY asks the system to recreate the service after it is killed; onCreate then
      // resumes collection from the stored flag.
      return( Service.START_STICKY );
   }

   /**
    * Configures the location manager to receive location updates,
    * initializes the data structures to upload the data.
    */
   private void startDataCollection() {
      if( isCollectionActive ) {
         logError( "startDataCollection", "collection already active" );
      }
      else {
         // Each start gets a fresh block and queue, so records from an earlier run are never mixed
         // in; that run's records were flushed when it stopped.
         locationRecords = new LocationsRecords( BLOCK_SIZE );
         locationRecordsQueue = new ArrayDeque<>( MAX_BLOCK_COUNT );

         if( lastTime == 0 ) {
            lastTime = new Date().getTime();
            // Whole hours since the epoch, times four. For example, lastTime 7,200,000 ms gives
            // 7200 s, which is 2 h, so the key is 8; storeLocation later adds one for each new
            // session.
            locationsKey = lastTime / 1000 / 3600 * 4;
            userId = Math.abs( random.nextLong() );
         }

         //
         // Configure Location Manager:
         //
         LocationManager locationManager = ( LocationManager ) getSystemService( LOCATION_SERVICE );

         // Receives data from location manager ...
         locationListener = new LocationListener() {
            // Runs on the main thread, because requestLocationUpdates is called without a Looper
            // from the main thread, either in the command handler or in onCreate.
            public void onLocationChanged( Location location ) {
               storeLocation( location );
            }

            public void onStatusChanged( String provider, int status, Bundle extras ) {
               // Maps the provider status: temporarily unavailable becomes searching, available
               // stays available, and anything else becomes unavailable. Only state is sent, no
               // location.
               if( status == LocationProvider.TEMPORARILY_UNAVAILABLE ) { gpsState = GPS_SEARCHING; }
               else if( status == LocationProvider.AVAILABLE )          { gpsState = GPS_AVAILABLE; }
               else                                                     { gpsState = GPS_UNAVAILABLE; }

               updateActivity( activityMessenger );
            }

            public void onProviderEnabled( String provider ) { }

            public void onProviderDisabled( String provider ) { }
         };

         try {
            // Fixes arrive at most every MIN_TIME ms and MIN_DISTANCE metres. Without location
            // permission, the SecurityException leaves collection off: the flag is not set, no
            // scheduler is started and isRunning is not stored.
            locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, locationListener );
         }
         catch( SecurityException sex ) {
            logError( "startDataCollection", "Missing permissions to register GPS listener" );
            return;
         }
         isCollectionActive = true;
         gpsState = GPS_SEARCHING;
         updateActivity( activityMessenger );

         //
         // Start the scheduler for regularly sending location data to the cloud:
         //
         locationsPostExecutor = Executors.newScheduledThreadPool( 1 );
         // The first flush comes 600 s after the start, then one every 600 s at a fixed rate on
         // the single executor thread.
         locationsPostScheduler = locationsPostExecutor.scheduleAtFixedRate( locationsPoster, 600, 600, TimeUnit.SECONDS );
         rememberServiceRunning( true );
      }
   }

   private void stopDataCollection() {
      if( ! isCollectionActive ) {
         logError( "stopDataCollection", "collection not active" );
      }
      else {
         LocationManager locationManager = ( LocationManager ) getSystemService( LOCATION_SERVICE );

         try {
            // Unregistering first keeps new fixes from reaching storeLocation before the buffers
            // are flushed and released.
            locationManager.removeUpdates( locationListener );
         }
         catch( SecurityException sex ) {
            logError( "stopDataCollection", "Missing permissions to unregister GPS listener" );
            return;
         }
         locationListener = null;
         //
         // Remove all queued up data and send it to the cloud:
         //
         flushLocationRecords( locationRecordsQueue, locationRecords );
         // cancel(false) does not interrupt a poster run already in progress; shutdown stops the
         // executor from taking further tasks.
         if( locationsPostScheduler != null ) { locationsPostScheduler.cancel( false ); }
         locationsPostExecutor.shutdown();
         //
         // These resets could be useful or not ...
         //
         locationsPostExecutor  = null;
         locationsPostScheduler = null;
         synchronized( locationsRecordsSynchronizer ) {
            locationRecordsQueue   = null;
            locationRecords        = null;    // Releases the memory
         }

         isCollectionActive     = false;
         gpsState               = GPS_OFF;
         updateActivity( activityMessenger );
         rememberServiceRunning( false );  // Ensures, that we do not pick up the data collection on restart after deregistering ...
      }
   }

   private void rememberServiceRunning( boolean isRunning ) {
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( this );
      SharedPreferences.Editor editor = settings.edit();

      editor.putBoolean( IS_RUNNING, isRunning );
      // apply writes to disk asynchronously, but the new value is visible at once to the next
      // getDefaultSharedPreferences read.
      editor.apply();
   }

   /**
    * Drains the queued full blocks, oldest first, and then the open block into one request body;
    * the drained deques stay allocated and empty. When both are empty, nothing is sent.
    */
   private void flushLocationRecords( ArrayDeque<LocationsRecords> locationRecordsQueue, ArrayDeque<LocationRecord> locationRecords ) {
      if( ( locationRecordsQueue.size() == 0 ) && ( locationRecords.size() == 0 ) ) {
         return;
      }
      // This is only an initial capacity, and the builder grows as needed. For example, 2 queued
      // blocks give 2 × 25 × 60 = 3000 chars; with no full blocks it starts at 0.
      StringBuilder postRequest = new StringBuilder( locationRecordsQueue.size() * MAX_BLOCK_COUNT * 60 ); // Must very roughly estimate size...

      synchronized( locationsRecordsSynchronizer ) {
         while( locationRecordsQueue.size() > 0 ) {
            appendLocations( locationRecordsQueue.peekFirst(), postRequest );
            locationRecordsQueue.pop();
         }
         appendLocations( locationRecords, postRequest );
      }
      // The POST runs on its own thread, so neither the main thread nor the executor waits on the
      // network. The buffers are already empty at this point, so nothing here puts the records
      // back if the post fails.
      new SendThread( postRequest.toString() ).start();
   }

   /**
    * Pops from the head, so records leave in the order they were added. Each becomes one line
    * "userId,locationsKey,time,longitude,latitude", with time in epoch milliseconds; the deque is
    * empty afterwards.
    */
   private void appendLocations( ArrayDeque<LocationRecord> locationsRecords, StringBuilder postRequest ) {
      while( locationsRecords.size() > 0 ) {
         LocationRecord locationsRecord = locationsRecords.pop();

         postRequest.append( locationsRecord.userId );     postRequest.append( "," );
         postRequest.append( locationsRecord.locationsKey );      postRequest.append( "," );
         postRequest.append( locationsRecord.time );       postRequest.append( "," );
         postRequest.append( locationsRecord.longitude );  postRequest.append( "," );
         postRequest.append( locationsRecord.latitude );   postRequest.append( "\n" );
      }
   }

   /**
    * Add the data to the queue and updates the activity state
    * @param location
    */
   private void storeLocation( Location location ) {
      // A null location or a fix outside this box is dropped before any state changes: no date is
      // set, the activity gets no update and no record is stored.
      final double MAX_LON = 8.4918, MIN_LON = 8.3769, MAX_LAT = 49.38, MIN_LAT = 49.28; // Don't expect data outside the Speyer area

      if( ( location == null ) || ( location.getLongitude() > MAX_LON ) || ( location.getLongitude() < MIN_LON ) || ( location.getLatitude() > MAX_LAT ) || ( location.getLatitude() < MIN_LAT ) ) {
         return;
      }
      date = new Date();

      long now = date.getTime();

      // A gap of more than 15 minutes (900,000 ms) since the last stored fix starts a new session
      // with the next key and a new random userId. For example, fixes at 10:00:00 and 10:16:00 are
      // 960,000 ms apart and get split; fixes exactly 15 minutes apart stay in one session.
      if( ( now - lastTime ) > ( 15 * 60 * 1000 ) ) { // 15 Minuten
         locationsKey++;
         userId = Math.abs( random.nextLong() );
      }
      lastTime = now;
      latitude = location.getLatitude();
      longitude = location.getLongitude();
      // Passing the fresh date makes the activity receive full location data.
      if( activityMessenger != null ) {
         updateActivity( activityMessenger, date );
      }
      synchronized( locationsRecordsSynchronizer ) {
         // A full open block is rotated: the oldest queued blocks are dropped until at most 24
         // remain, the full block is appended and a new empty block opens. The queue therefore
         // never exceeds MAX_BLOCK_COUNT, and the oldest data is lost first.
         if( locationRecords.size() >= BLOCK_SIZE ) {
            while( locationRecordsQueue.size() > MAX_BLOCK_COUNT-1 ) {
               locationRecordsQueue.pop();
            }
            locationRecordsQueue.addLast( locationRecords );
            locationRecords = new LocationsRecords( BLOCK_SIZE );
         }
         // Each record copies the current session values, so a later change of key or user does
         // not alter it.
         locationRecords.addLast( new LocationRecord( userId, locationsKey, date.getTime(), longitude, latitude ) );
      }
   }

   /**
    * Sends a state-only update with no location keys, so the activity keeps its last shown
    * position.
    */
   private void updateActivity( Messenger activityMessenger ) {
      updateActivity( activityMessenger, null );
   }

   /**
    * Sends the current state to the activity; location data is only included when a date is given.
    */
   private void updateActivity( Messenger activityMessenger, Date date ) {
      // Network state is read again for each update, so it is current as of this message, not as
      // of the last fix.
      boolean networkState = getNetworkState();
      Bundle data = new Bundle();

      data.putBoolean( "isCollectionActive", isCollectionActive );
      data.putBoolean( "networkState", networkState );
      data.putInt( "gpsState", gpsState );

      // These keys must match the ones the activity's MessageHandler reads; without a date all
      // five are absent, and the activity treats the bundle as state-only.
      if( date != null ) {
         data.putLong   ( "userId",        userId );
         data.putLong   ( "time",          date.getTime() );
         data.putLong   ( "locationsKey",  locationsKey );
         data.putDouble ( "latitude",      latitude );
         data.putDouble ( "longitude",     longitude );
      }
      sendMessage( activityMessenger, data );
   }

   /**
    * Check network status.
    */
   private boolean getNetworkState() {
      ConnectivityManager connMgr = ( ConnectivityManager ) getSystemService( CONNECTIVITY_SERVICE );
      NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

      // False when there is no active network or the active network is not connected.
      return ( ( networkInfo != null ) && ( networkInfo.isConnected() ) );
   }

   private class SendThread extends Thread {
      private String message;

      public SendThread( String message ) {
         this.message = message;
      }

      public void run() {
         // Connect and read timeouts in milliseconds, 10 s each.
         final int  TIMEOUT = 10000;
         URL url;

         try {
            url = new URL( TRACKING_URL );
         }
         catch( MalformedURLException e ) {
            logError( "SendThread.run", "Invalid URL: " + TRACKING_URL );
            return;
         }
         HttpURLConnection urlConnection;

         try {
            urlConnection = ( HttpURLConnection ) url.openConnection();
         }
         catch( IOException ex ) {
            logError( "SendThread.run", "Failed to create connection: " + ex.getMessage() );
            return;
         }

         urlConnection.setConnectTimeout( TIMEOUT );
         urlConnection.setReadTimeout( TIMEOUT  );
         urlConnection.setDoOutput( true );  // Must make it explicit that we like to use output streams
         try {
            urlConnection.setRequestMethod( "POST" );
         }
         catch( ProtocolException ex ) {
            logError( "SendThread.run", "Failed to set request method: " + ex.getMessage() );
            return;
         }
         urlConnection.setDoInput( true );

         try {
            // Each setup failure logs and returns before anything is written; failures after the
            // connect fall through to the general catch below.
            urlConnection.connect();   // The call which really opens the connection ...
         }
         catch( final IOException x ) {
            logError( "SendThread.run", "Failed to connect (IOException): " + x.getMessage() );
            return;
         }
         catch( final RuntimeException x ) {
            logError( "SendThread.run", "Failed to connect (RuntimeException): " + x.getMessage() );
            return;
         }
         try {
            String result = "";
            OutputStream out = urlConnection.getOutputStream();

            BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( out, "UTF-8" ) );

            writer.write( message );
            writer.flush();
            writer.close();
            out.close();
            // The response body is read only for HTTP 200 and is only logged; for any other code
            // the log shows an empty response.
            if( urlConnection.getResponseCode() ==  HttpURLConnection.HTTP_OK ) {
               String line;
               BufferedReader br = new BufferedReader( new InputStreamReader( urlConnection.getInputStream() ) );

               while( ( line = br.readLine() ) != null ) { result += line; }
               br.close();
            }
            logDebug( "SendThread.run", "Response: " + result );
         }
         catch( Exception ex ) {
            logError( "SendThread.run", "General error: " + ex.getMessage() );
         }
         // Reached after the write and read block both on success and after a caught error in it.
         urlConnection.disconnect();
      }
   }

   private class ServiceMessageHandler extends Handler {

      public void handleMessage( Message notificationMessage ) {
         // Runs on the main thread; each command goes straight to start or stop, and those methods
         // log and ignore a repeated request.
         if( notificationMessage.what == MESSAGE_TURN_OFF ) {
            stopDataCollection();
         }
         else if( notificationMessage.what == MESSAGE_TURN_ON ) {
            startDataCollection();
         }
         else {
            logError( "ServiceMessageHandler.handleMessage", "Unexpected message received ..." );
            super.handleMessage( notificationMessage );
         }
      }
   }

   /**
    * One stored fix, with the session key and user ID that were in effect when it was taken.
    */
   private class LocationRecord {
      public long   userId, locationsKey, time;
      public double longitude, latitude;

      public LocationRecord( long userId, long locationsKey, long time, double longitude, double latitude ) {
         this.latitude = latitude;
         this.longitude = longitude;
         this.locationsKey = locationsKey;
         this.time = time;
         this.userId = userId;
      }
   }

   /**
    * A block of records; the capacity is only the initial size, and BLOCK_SIZE is enforced by
    * storeLocation, not by the deque.
    */
   private class LocationsRecords extends ArrayDeque<LocationRecord> {
      public LocationsRecords( int initialCapacity ) {
         super( initialCapacity );
      }
   }
}
