package com.ibm.bim.servlet.domainRole;

import com.ibm.bim.Sorter;

import java.text.Collator;
import java.util.Locale;

 /**
  *  <pre>
  *
  * Implementation of the comparer interface. The implementation of this class is used to sort DomainRole lists
  * by domain name.
  *
  * </pre>
  *
  */
public class RoleDescListComparer implements Sorter.Comparer
{
    private static final String sccsId = "@(#)95       1.1  src/tim/com/ibm/bim/servlet/domainRole/RoleDescListComparer.java, timr1_servlet, tim_1.1, ECS_20011024B 8/2/01 17:17:04";
    private static final String S = "(C) Copyright Example Corp. 2001.";

    private Locale locale;
    private Collator collator;

    //----------------------------------------------------------------
    /**
      Creates a comparer using the collator of the given locale

      @param   locale   the locale to sort by, the default locale if null

    */
    //----------------------------------------------------------------
    public RoleDescListComparer( Locale locale )
    {
        // A null locale is replaced by the default locale before the collator is created, so the
        // collator is never built from null.
        this.locale = locale;
        if ( this.locale == null )
        {
            this.locale = Locale.getDefault();
        }
        // One collator is made per comparer and reused for every comparison in a sort.
        collator = Collator.getInstance( this.locale );
    }

//----------------------------------------------------------------
    /**
      Compares two domain roles by their domain name

      @param   row1   first DomainRole
      @param   row2   second DomainRole

      @return  the collation comparison result

    */
//----------------------------------------------------------------
    public int compare( Object row1, Object row2 )
    {
       //get the domain name
      String domainName1 = ((DomainRole) row1).getDomainName();
      // Both rows must be DomainRole instances or the cast throws; a null domain name will fail
      // when its collation key is built.
      String domainName2 = ((DomainRole) row2).getDomainName();
    

        // Domains are ordered by collation rules for the locale, so accented or mixed-case names
        // sort as that locale expects.
        return collator.getCollationKey( domainName1 ).compareTo( collator.getCollationKey( domainName2 ) );

    }

}
