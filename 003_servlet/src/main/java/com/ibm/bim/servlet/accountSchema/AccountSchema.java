/*
 * Reads an account-schema file into a list of AccountType objects and answers queries over it. A
 * parse hands the file name and DTD path to an AccountSchemaParser, which reports elements to an
 * AccountSchemaBuilder; the builder's finished list becomes the schema that iterator, getSchema
 * and getPwdTypes read. The file name and DTD path must be set, by the two-argument constructor or
 * the setters, before parseAccountSchema runs, and parseAccountSchema must succeed before any of
 * the readers are called.
 */
package com.ibm.bim.servlet.accountSchema;

import com.ibm.bim.TidLogger;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Parses and holds the account schema.
 * <p>
 * The SCCS ID format is:
 *  @(#) level.release.maintenance  filename, fileType, release, date time
 * <p>
 */
public class AccountSchema {

  private static final String copyRight = "(C) Copyright Example Corp. 2001.";
  private static final String sccsId = "@(#)89       1.5  src/tim/com/ibm/bim/servlet/accountSchema/AccountSchema.java, timr1_servlet, tim_1.1, ECS_20011024B 7/13/01 17:07:57";

    /**
     * Leaves the file name and DTD path null; setFileName and setDtdPath must supply them before
     * parsing.
     */
    public AccountSchema(){
      initTrace();
      createParser();
    }

    public AccountSchema( String theFileName, String dtdFile ){
      initTrace();
      accountSchemaFileName = theFileName;
      this.dtdPath = dtdFile;
      createParser();
    }


    private void initTrace() {
      this.logger = new TidLogger("servlet");
      this.trcLogger = logger.getTrcLogger();
      this.msgLogger = logger.getMsgLogger();
      this.msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
    }


    private void createParser(){
      theParser = new AccountSchemaParser();
      theSchemaBuilder = new AccountSchemaBuilder();
    }

    public void setFileName( String aFileName )
    {
      this.accountSchemaFileName = aFileName;
    }

    public void setDtdPath( String theDtdPath )
    {
      this.dtdPath = theDtdPath;
    }


    /**
     * Replaces schemaInfo with the list from a fresh builder, so repeated calls reflect only the
     * latest file; if the parser throws, schemaInfo keeps its previous value.
     */
    public void parseAccountSchema()
      throws AccountSchemaException
    {
      try
      {
        // A new builder for each parse, so a second parse does not append to the first list.
        theSchemaBuilder = new AccountSchemaBuilder();
        theParser.parse( this.accountSchemaFileName, this.dtdPath,
                         theSchemaBuilder );
        schemaInfo = theSchemaBuilder.getSchema();
      }
      catch ( AccountSchemaException ex )
      {
        throw ex;
      }
    }


    /**
     * schemaInfo stays null until parseAccountSchema succeeds, so calling this first throws
     * NullPointerException.
     */
    public Iterator iterator() { return schemaInfo.iterator(); }

    public ArrayList getSchema() { return schemaInfo; }

    /**
     * Returns one map per password-capable account type, in schema order, keyed defaultText,
     * resourceBundle, resourceKey and name (the TUA name); if there are no such types, the list is
     * empty.
     */
    public ArrayList getPwdTypes()
    {
      ArrayList pwdTypes = new ArrayList();

      for( Iterator actIt = this.iterator(); actIt.hasNext(); )
      {
        AccountType at = (AccountType)actIt.next();
        if ( at.isPwdType() )
        {
          HashMap wMp = new HashMap();

          wMp.put("defaultText", at.getLabelText());
          wMp.put("resourceBundle", at.getLabelBundle());
          wMp.put("resourceKey", at.getLabelKey());
          wMp.put("name", at.getTuaName());

          pwdTypes.add(wMp);

          if ( this.trcLogger.isLoggable(16L) )
            this.trcLogger.trace( 16L,
                             "AccountSchema",
                             "getPwdTypes()",
                             "Adding "+at.getLabelText()+
                             " to the pwdTypes ArrayList" );
        }
      }
      return pwdTypes;
    }

   private String      className = "IdentityDescriptorBuilder";
   private TidLogger logger;
   private RASITraceLogger trcLogger;
   private RASIMessageLogger msgLogger;

   private ArrayList schemaInfo;
   private AccountSchemaParser theParser;
   private AccountSchemaBuilder theSchemaBuilder;
   private String accountSchemaFileName;
   private String dtdPath;

}
