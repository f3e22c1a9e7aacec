/*
 * Stand-in for the tracking server that LocationTrackerService posts its records to; the real one
 * can't be had here. Start it with `java stubs/TrackingServer.java PORT`: it listens on 127.0.0.1,
 * takes POSTs on /LocationTracker/ whose lines are records "userId,locationsKey,time,longitude,latitude",
 * prints and keeps each record and answers 200 with the number of records stored; a body with a
 * malformed line gets 400 and stores nothing.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackingServer {
   public static final List<String> records = Collections.synchronizedList( new ArrayList<String>() );
   public static int posts;

   public static void main( String[] args ) throws IOException {
      start( Integer.parseInt( args[ 0 ] ) );
   }

   public static HttpServer start( int port ) throws IOException {
      HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );

      server.createContext( "/LocationTracker/", TrackingServer::handle );
      server.start();
      System.out.println( "Tracking server stand-in listening on http://127.0.0.1:" + port + "/LocationTracker/" );
      return( server );
   }

   private static void handle( HttpExchange exchange ) throws IOException {
      List<String> lines = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ).lines().toList();
      int status = lines.stream().allMatch( TrackingServer::isRecord ) ? 200 : 400;

      if( status == 200 ) {
         for( String line : lines ) {
            System.out.println( "Record: " + line );
         }
         records.addAll( lines );
         posts++;
      }
      byte[] body = ( ( status == 200 ) ? Integer.toString( lines.size() ) : "Malformed record" ).getBytes( StandardCharsets.UTF_8 );

      exchange.sendResponseHeaders( status, body.length );
      try( OutputStream out = exchange.getResponseBody() ) {
         out.write( body );
      }
   }

   private static boolean isRecord( String line ) {
      String[] fields = line.split( ",", -1 );

      try {
         Long.parseLong( fields[ 0 ] );
         Long.parseLong( fields[ 1 ] );
         Long.parseLong( fields[ 2 ] );
         Double.parseDouble( fields[ 3 ] );
         Double.parseDouble( fields[ 4 ] );
      }
      catch( RuntimeException ex ) {
         return( false );
      }
      return( fields.length == 5 );
   }
}
