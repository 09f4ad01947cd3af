package com.ibm.bim.msg;

/**
 * This class provides the US english label text strings.
 */
public class LabelMsg_en
 extends LabelMsg
{}
