package com.ibm.bim.servlet.directoryAccess;

/**
 * This class represents exceptions from a LDAP server.
 *
 */
public class DirectoryAccessException extends Exception {

    // Copyright Header
    private final static String copyRight = "(C) Copyright IBM Corp. 2001.";

    // identifiaction
    private final static String sccsId="@(#)18       1.2  src/tim/com/ibm/bim/servlet/directoryAccess/DirectoryAccessException.java, timr1_servlet, tim_1.1, ECS_20011024B 7/18/01 18:43:15";


    public static final int LDAP_EXCEPTION			= 1;
    public static final int LDAP_SERVER_DOWN		= 2;
    public static final int LDAP_UID_NOT_FOUND		= 3;
    public  static final int LDAP_ADD_TIMDATA_FAILED	= 4;

    private int errorCode;
    private String msgText;
    /**
     * Shared by every instance and every thread; it is only changed through setLastMessage and is
     * never set by the constructor.
     */
    private static String lastErrorMsg;

    /**
    * Constructor to create an exception
    *
    */
    public DirectoryAccessException(int errorCode, String msgText){

        this.errorCode = errorCode;
        this.msgText = msgText;

    }

    /**
    * Returns the error code
    *
    */
    public int getErrorCode(){

        return errorCode;

    }

    /**
    * Returns the error message text
    *
    */
    public  String getMessage(){

        // Returns the text given to the constructor rather than any message held by the Exception
        // superclass, so it may be null.
        return msgText;

    }

    // methods to manipulate lastErrorMsg
    public static String getLastMessage() {
        return lastErrorMsg;
    }
    public static void setLastMessage(String msg) {
        lastErrorMsg = msg;
    }



}
