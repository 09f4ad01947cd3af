package com.ibm.bim.msg;

/**
 * An empty subclass, found by name for English locales.
 */
public class TimMessages_en extends TimMessages {

   // This is an empty body; this class is only used to pick best locale

}
