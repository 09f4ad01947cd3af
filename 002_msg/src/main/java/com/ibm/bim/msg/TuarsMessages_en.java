package com.ibm.bim.msg;

//
// Class TuarsMessages_en - English message resource bundle
//
public
class TuarsMessages_en extends TuarsMessages
{
}
