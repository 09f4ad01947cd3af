package com.ibm.bim.msg;

/**
 * This class provides the US english schema label text strings.
 */
public class SchemaLabelMsg_en
 extends SchemaLabelMsg
{}
