package com.ibm.bim.servlet.directoryAccess;

import com.ibm.ras.RASILogger;
import com.ibm.ras.RASITraceLogger;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.DirContext;

/**
 * This class represents a pool of JNDI connections to a LDAP server.
 *
 */
public class ConnectionPool {

    // Copyright Header
    private final static String S = "(C) Copyright IBM Corp. 2001.";

    // identifiaction
    private final static String sccsId = "@(#)52       1.5  src/tim/com/ibm/bim/servlet/directoryAccess/ConnectionPool.java, timr1_servlet, tim_1.1, ECS_20011024B 7/16/01 15:28:40";

    /**
     * Class name used in trace entries
     */
    private static String className = "ConnectionPool";

    /**
     * Logger for Trace
     */
    private RASITraceLogger  trcLogger = DirectoryAccess.getTrcLogger();

    /**
     * Connections to LDAP server in a Hashtable
     */
    private Hashtable connections;

    /**
     * Increment fot adding entry to the Ldap-Connection Pool
     */
    private int increment;

    /**
     * Initial number of connections
     */
    private int initialConnections;

    /**
     * Creates a new Connection pool with initial connection.
     * @param access Task instance.
     * @param initialConnections Initial number of Directory Context
     * @param increment number for adding entry to the Ldap pool
     */
    ConnectionPool( DirectoryAccess access, int initialConnections, int increment) throws DirectoryAccessException
    {
       String method = "ConnectionPool";
       if (trcLogger.isLoggable(4L)) {
           trcLogger.entry(4L, className, method);
       }

       // One environment is built and shared by every connection opened here; with zero initial
       // connections the pool starts empty and fills on first demand.
       Hashtable h = access.setupEnv();
       this.increment = increment;
       this.initialConnections = initialConnections;
       connections = new Hashtable();
       for (int i = 0; i < initialConnections; i++)
       {
          // Boolean.FALSE marks a context as free and Boolean.TRUE as busy; the context itself is
          // the key, so the map holds one entry per open connection.
          connections.put(access.getConnection(h),Boolean.FALSE);
       }

       if (trcLogger.isLoggable(4L)) {
           trcLogger.exit(4L, className, method,
                                "initialConnections="+initialConnections+"," +
                                "increment="+increment);
       }
    }

   /**
    * Returns a connection if it is available, otherwise creates new
    * connections and returns one of them. Marks the returned connection as busy.
    * @param access Task instance.
    * @return A DirContext which is marked busy.
    */
   DirContext getConnection(DirectoryAccess access) throws DirectoryAccessException
   {
       String method = "getConnection";
       if (trcLogger.isLoggable(4L)) {
           trcLogger.entry(4L, className, method);
       }

       Enumeration e = connections.keys();
       synchronized (connections) {
          while (e.hasMoreElements())
          {
              DirContext dc = (DirContext) e.nextElement();
              // Busy state is tested by identity against the shared Boolean.FALSE constant, so
              // every value stored must be Boolean.FALSE or Boolean.TRUE, never a newly built
              // Boolean.
              if (connections.get(dc) == Boolean.FALSE) // if DirContext is free
              {
                 connections.put(dc,Boolean.TRUE); // Set DirContext busy
                 // return the DirContext
                 return dc;
              }
          }
       }

       // No free Directory Contexts available: add 'increment' free ones.
       Hashtable h = access.setupEnv();
       // Grows the pool by exactly increment contexts; with increment of zero or less nothing is
       // added and the recursive call below never ends.
       for (int i = 0; i < increment; i++)
       {
           connections.put(access.getConnection(h),Boolean.FALSE);
       }

       if (trcLogger.isLoggable(4L)) {
           trcLogger.exit(4L, className, method);
       }

       // Recursive call
       return getConnection(access);
   }

   /**
    * Returns a connection to the pool. Marks the connection as in not busy.
    */
   void returnConnection(DirContext dc)
   {

       String method = "returnConnection";
       if (trcLogger.isLoggable(4L)) {
           trcLogger.entry(4L, className, method);
       }

       Enumeration e = connections.keys();
       while (e.hasMoreElements())
       {
           DirContext dcThis = (DirContext) e.nextElement();
           // Matching is by reference, so a context that did not come from this pool changes
           // nothing.
           if (dcThis == dc)
           {
             // Putting over an existing key only replaces its value, so the pool size stays the
             // same.
             connections.put(dcThis,Boolean.FALSE);
             break;
           }
       }

       if (trcLogger.isLoggable(4L)) {
           trcLogger.exit(4L, className, method);
       }
   }

   /**
    *   Trims size of connections to initialConnections(ldap)
    */
   void trim()
   {
       String method = "trim";
       if (trcLogger.isLoggable(4L)) {
           trcLogger.entry(4L, className, method);
       }

       // releases the connections exceeding initialConnections
       synchronized (connections) {
          int numConnections = connections.size();
          if (numConnections > initialConnections ) {
             Enumeration e = connections.keys();
             // Removes up to the surplus over initialConnections in key order, skipping the busy
             // contexts, which other threads are using; with 7 held, 4 initial and none busy, 3
             // are closed.
             int toTrim = numConnections - initialConnections;
             for (int i = 0; i < toTrim && e.hasMoreElements(); ) {
                 Context ctx = (DirContext)e.nextElement();
                 if (connections.get(ctx) == Boolean.TRUE)
                     continue;
                 connections.remove(ctx);
                 i++;
                 try {
                     // Close failures are ignored, since the context has already left the map
                     // either way.
                     ctx.close(); // releasing it physically
                 } catch (Exception ex) {}

             }
          }
       }

       if (trcLogger.isLoggable(4L)) {
           trcLogger.exit(4L, className, method);
       }
   }

   /**
    * Closes all connections in the pool.
    */
   void closeConnections()
   {
       String method = "closeConnections";
       if (trcLogger.isLoggable(4L)) {
           trcLogger.entry(4L, className, method);
       }


       // closes every ldap connection held by the pool
       synchronized (connections) {
          Enumeration e = connections.keys();
          // Contexts are closed but stay in the map, so a later getConnection can still hand one
          // out.
          while (e.hasMoreElements()) {
             Context ctx = (DirContext)e.nextElement();
             try {
                ctx.close();
             } catch (Exception ex) {}
          }
       }
       if (trcLogger.isLoggable(4L)) {
           trcLogger.exit(4L, className, method);
       }
   }
}
