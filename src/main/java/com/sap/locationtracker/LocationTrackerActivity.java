/*
 * Shows the tracking service's state and latest position, and lets the user switch collection on
 * and off. onResume binds to LocationTrackerService and passes a Messenger for this activity's
 * MessageHandler in the bind intent. The service keeps that Messenger and sends MESSAGE_DATA
 * bundles back; the handler posts each one to the main looper as a UiPopulationThread runnable,
 * which fills the views through populateUi. The toggle button sends MESSAGE_TURN_ON or
 * MESSAGE_TURN_OFF through serviceMessenger, which exists only between onServiceConnected and
 * onServiceDisconnected. The button stays disabled with a waiting label until the service's first
 * update arrives.
 */
package com.sap.locationtracker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DateFormat;

/**
 * UI but no much logic
 * Wakes up the {@link LocationTrackerService} (which is owned by the Android OS
 * and collects data in background) and is notified
 * by the {@link LocationTrackerService}.
 */
public class LocationTrackerActivity extends AppCompatActivity {
   /**
    * Value the service puts in Message.what for state updates; MessageHandler handles only this
    * value and hands any other to Handler.
    */
   public static final int MESSAGE_DATA = 1;
   /**
    * Formats the "time" value in the default date-time style of the device locale.
    */
   private DateFormat dateFormat = DateFormat.getDateTimeInstance();
   private TextView userIdView, locationsKeyView, dateView, longitudeView, latitudeView, networkStateView, gpsStateView;
   private ToggleButton onOffToggleButtonView;
   /**
    * Wraps the service binder; it is null before the connection and after a disconnect, and
    * isServiceBound and sendToggleMessage test for that.
    */
   private Messenger   serviceMessenger;
   /**
    * Set as soon as bindService has been called, even before a binder arrives, so onDestroy knows
    * there is a binding to release; nothing resets it to false.
    */
   private boolean     hasServiceBinding;

   @Override
   protected void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );
      setContentView( R.layout.activity_location_tracker );

      Toolbar toolbar = ( Toolbar ) findViewById( R.id.toolbar );

      toolbar.setLogo( R.drawable.biketrack );
      toolbar.setTitle( "  BikeTrack für Speyer" );
      this.setSupportActionBar( toolbar );

      onOffToggleButtonView = ( ToggleButton ) findViewById( R.id.onOffToggleButton );
      userIdView = ( TextView ) findViewById( R.id.userIdText );
      locationsKeyView = ( TextView ) findViewById( R.id.locationsKeyText );
      dateView = ( TextView ) findViewById( R.id.dateText );
      longitudeView = ( TextView ) findViewById( R.id.longitudeText );
      latitudeView = ( TextView ) findViewById( R.id.latitudeText );
      networkStateView = ( TextView ) findViewById( R.id.networkStateText );
      gpsStateView = ( TextView ) findViewById( R.id.gpsStateText );

      // The click changes the button at once, without waiting for the service's reply; the next
      // MESSAGE_DATA update then sets the button to the state the service reports.
      onOffToggleButtonView.setOnClickListener( new View.OnClickListener() {
                                                   public void onClick( View v ) {
                                                      boolean isChecked = ( (ToggleButton)v ).isChecked();
                                                      sendToggleMessage( isChecked );
                                                      updateToggleButton( isChecked );
                                                   }
                                                } );
      //
      // Wait for the service ...
      //
      updateToggleButton( false );
      // Order matters here: updateToggleButton enables the button, so it has to be disabled after
      // that call. populateUi later calls updateToggleButton with the service's state, which
      // enables it again.
      onOffToggleButtonView.setEnabled( false );
      onOffToggleButtonView.setText( "Bitte warten ..." );

      SimpleEula eula = new SimpleEula( this );
      eula.show();
   }

   /**
    * Maps the checked state to a service command: checked sends MESSAGE_TURN_ON and unchecked
    * sends MESSAGE_TURN_OFF.
    */
   private void sendToggleMessage( boolean isChecked ) {
      int msgID = isChecked ? LocationTrackerService.MESSAGE_TURN_ON : LocationTrackerService.MESSAGE_TURN_OFF;
      Message msg = Message.obtain( null, msgID );

      // With no binder yet, the command is only logged and dropped, but the click handler still
      // sets the button to the clicked state.
      if( serviceMessenger == null ) {
         Log.e( LocationTrackerActivity.class.getName(), "Service not bound, cannot send toggle message (" + isChecked + ") ..." );
         return;
      }

      try {
         serviceMessenger.send( msg );
      }
      catch( RemoteException rex ) {
         Log.e( LocationTrackerActivity.class.getName(), "Failed to send toggle message (" + isChecked + ") ..." );
      }
   }

   /**
    * Sets the checked state and the German label ("Ein" when on, "Aus" when off), and always
    * enables the button, which ends the waiting state set in onCreate.
    */
   private void updateToggleButton( boolean isChecked ) {
      String btnLabel = isChecked ? "Ein" : "Aus";

      onOffToggleButtonView.setChecked( isChecked );
      onOffToggleButtonView.setText( btnLabel );
      onOffToggleButtonView.setEnabled( true );
   }

   private boolean isServiceBound() {
      return ( serviceMessenger != null );
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Unbinds whenever onResume has bound, whether or not a binder has arrived.
      if( hasServiceBinding ) {
         this.unbindService( serviceConnection );
      }
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onResume() {
      super.onResume();
      // Binds only while no binder is held. onServiceDisconnected clears serviceMessenger, so the
      // next resume binds again.
      if( ! isServiceBound() ) {
         Intent intent = new Intent( this, LocationTrackerService.class );

         // The service reads this "messenger" extra in onBind and uses it for all state updates;
         // the handler is created here on the main thread.
         intent.putExtra( "messenger", new Messenger( new MessageHandler() ) );
         this.bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
         hasServiceBinding = true;
      }
   }

   /**
    * serviceMessenger is the only record of the binding: null until connected and null again after a
    * disconnect.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      // Called on the main thread once the binding is established; from then on toggle clicks
      // reach the service.
      public void onServiceConnected( ComponentName className, IBinder service ) {
         serviceMessenger = new Messenger( service );
      }

      public void onServiceDisconnected( ComponentName className ) {
         serviceMessenger = null;
      }
   };

   /**
    * Receives the service's state bundles. Values are read with Bundle.get as untyped objects, so
    * any key the service left out comes back as null and is shown as "-".
    */
   private class MessageHandler extends Handler {

      public void handleMessage( Message notificationMessage ) {
         switch( notificationMessage.what ) {
            case MESSAGE_DATA:
               // The Thread is used only as a Runnable: post runs its run method on the main
               // looper rather than starting a new thread, so the views are touched on the UI
               // thread.
               Handler uiHandler = new Handler( Looper.getMainLooper() );
               Bundle data = notificationMessage.getData();
               boolean isCollectionActive = data.getBoolean( "isCollectionActive" );

               uiHandler.post( new UiPopulationThread( isCollectionActive, data.get( "userId" ), data.get( "locationsKey" ), data.get( "time" ),
                       data.get( "longitude" ), data.get( "latitude" ), data.get( "networkState" ), data.get( "gpsState" ) ) );
               break;
            default:
               super.handleMessage( notificationMessage );
               break;
         }
      }
   }

   /**
    * Carries the values of one update to the main thread; run chooses which populateUi overload to
    * call.
    */
   private class UiPopulationThread extends Thread {
      boolean isCollectionActive;
      Object userId, locationsKey, time, longitude, latitude, networkState, gpsState;

      public UiPopulationThread( boolean isCollectionActive, Object userId, Object locationsKey, Object time, Object longitude, Object latitude, Object networkState, Object gpsState ) {
         this.isCollectionActive = isCollectionActive;
         this.userId = userId;
         this.locationsKey = locationsKey;
         this.time = time;
         this.longitude = longitude;
         this.latitude = latitude;
         this.networkState = networkState;
         this.gpsState = gpsState;
      }

      public void run() {
         // The service omits all five location keys when it has no fix date. Such updates refresh
         // only the toggle and the network and GPS labels, so the last position stays on screen.
         if( ( userId == null ) && ( locationsKey == null ) && ( time == null ) && ( longitude == null ) && ( latitude == null ) ) {
            populateUi( isCollectionActive, networkState, gpsState );
         }
         else {
            populateUi( isCollectionActive, userId, locationsKey, time, longitude, latitude, networkState, gpsState );
         }
      }
   }

   /**
    * Both colors default to the date view's current text color, so a missing or off state is drawn
    * like normal text. networkState is unboxed as Boolean and gpsState as Integer, matching
    * putBoolean and putInt in the service.
    */
   private void populateUi( boolean isCollectionActive, Object networkState, Object gpsState ) {
      int networkColor = dateView.getCurrentTextColor(), gpsColor = dateView.getCurrentTextColor();
      String networkStateS = "-", gpsStateS = "-";
      
      if( networkState != null ) {
         boolean nwState = ( Boolean ) networkState;

         networkStateS = nwState ? "Verbunden" : "Nicht verbunden";
         networkColor  = nwState ? Color.GREEN : Color.RED;
      }

      if( gpsState != null ) {
         // GPS_OFF keeps the default color; any value outside the four constants shows
         // "Unbekannt".
         switch( ( Integer ) gpsState ) {
            case LocationTrackerService.GPS_OFF:         // Collection is switched off
               gpsStateS = "Aus";
               break;
            case LocationTrackerService.GPS_UNAVAILABLE: // Collection is on but no GPS device
               gpsStateS = "Nicht verfügbar";
               gpsColor  = Color.RED;
               break;
            case LocationTrackerService.GPS_SEARCHING:   // GPS device is searching for my position
               gpsStateS = "Verbindungsaufbau";
               gpsColor  = Color.rgb( 255, 128, 0 );
               break;
            case LocationTrackerService.GPS_AVAILABLE:   // GPS device got position data
               gpsStateS = "Verbunden";
               gpsColor  = Color.GREEN;
               break;
            default:
               gpsStateS = "Unbekannt";
               break;
         }
      }

      updateToggleButton( isCollectionActive );

      networkStateView.setText( networkStateS );
      networkStateView.setTextColor( networkColor );

      gpsStateView.setText( gpsStateS );
      gpsStateView.setTextColor( gpsColor );
   }

   /**
    * Refreshes the toggle and the status labels first, then writes all five data views, using "-"
    * for each null value.
    */
   private void populateUi( boolean isCollectionActive, Object userId, Object locationsKey, Object time, Object longitude, Object latitude, Object networkState, Object gpsState ) {
      String userIdS = "-", locationsKeyS = "-", timeS = "-", longitudeS = "-", latitudeS = "-";

      populateUi( isCollectionActive, networkState, gpsState );

      // The casts unbox the Long and Double values the service puts in the bundle; a value of
      // another boxed type would throw ClassCastException.
      if( userId != null )       { userIdS       = String.format( "%d", ( long ) userId ); }
      if( locationsKey != null ) { locationsKeyS = String.format( "%d", ( long ) locationsKey ); }
      // DateFormat.format accepts the boxed Long and reads it as milliseconds since the epoch.
      if( time != null )         { timeS         = dateFormat.format( time ); }
      // Pads to ten characters with leading zeros and six decimals; for example 8.4 becomes
      // "008.400000" and 49.3 becomes "049.300000".
      if( longitude != null )    { longitudeS    = String.format( "%010.6f", ( double ) longitude ); }
      if( latitude != null )     { latitudeS     = String.format( "%010.6f", ( double ) latitude ); }

      userIdView.setText( userIdS );
      locationsKeyView.setText( locationsKeyS );
      dateView.setText( timeS );
      longitudeView.setText( longitudeS );
      latitudeView.setText( latitudeS );
   }
}
