package com.ibm.bim.msg;

/**
 * This class provides the US english text strings used for the CLI.
 */
public class TidCliMsg_en
extends TidCliMsg
{}
