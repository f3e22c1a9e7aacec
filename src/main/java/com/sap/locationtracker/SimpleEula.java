/*
 * show() reads a flag from the default shared preferences and returns at once when it is set;
 * otherwise it opens a dialog whose accept button stores the flag and whose decline button
 * finishes the activity, storing nothing, so the dialog comes back on the next call.
 */
package com.sap.locationtracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Shows the licence agreement until the user accepts it once; declining closes the activity.
 */
public class SimpleEula {
   /**
    * Preference key recording that the user accepted the licence agreement.
    */
   private static final String EULA_ACCEPTED = "eulaAccepted";
   private Activity activity;

   public SimpleEula( Activity activity ) {
      this.activity = activity;
   }

   public void show() {
      final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( activity );

      if( settings.getBoolean( EULA_ACCEPTED, false ) ) {
         return;
      }
      AlertDialog.Builder builder = new AlertDialog.Builder( activity );

      builder.setTitle( R.string.eula_title );
      builder.setMessage( R.string.eula_text );
      // Without this, Back or a touch outside would close the dialog with neither choice made and
      // the flag still unset.
      builder.setCancelable( false );
      builder.setPositiveButton( R.string.eula_accept, new DialogInterface.OnClickListener() {
                                    public void onClick( DialogInterface dialog, int which ) {
                                       // apply() updates the in-memory preferences at once and
                                       // writes to disk in the background, so a later show() in
                                       // this process already returns early.
                                       settings.edit().putBoolean( EULA_ACCEPTED, true ).apply();
                                       dialog.dismiss();
                                    }
                                 } );
      builder.setNegativeButton( R.string.eula_decline, new DialogInterface.OnClickListener() {
                                    public void onClick( DialogInterface dialog, int which ) {
                                       dialog.dismiss();
                                       activity.finish();
                                    }
                                 } );
      builder.show();
   }
}
