/*
 * Empty English subclass, so English lookups return WorkflowMsg's table unchanged.
 */
package com.ibm.bim.msg;

public
class WorkflowMsg_en extends WorkflowMsg
{
}
