package com.belnovia.util;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Vector;

/**
 * This class provides split() and replace() for when the exact pattern is
 * known and you don't necessarily want to parse a regular expression
 * (RegEx not being easy in some places, like JSP).
 */
public class u
{
    /* STATIC FUNCTIONS */
    /**
     * Split_A has the same function as split, only it returns a string array
     */
    @SuppressWarnings("unchecked")
    public static String[] split_A(String InString, String Separator)
    {
        Vector results = split(InString, Separator);
        String results_A[] = new String[results.size()];

        for (int i = 0; i < results.size(); i++) {
        	results_A[i] = (String)results.elementAt(i);
        }

        return results_A;
    }

    /**
     * Split will return a vector of strings. It accepts a string and splits 
     * it to multiple strings at points where it finds instances of the 
     * Separator. The separator string itself will be missing in the parts 
     * that it generated.
     * 
     * In the next example, it will return a vector containing the strings 
     * "Hello" and "World"
     * 
     * <PRE>
     * String Sample = "Hello<br>World";    // &lt;br&gt; is the separator
     * Vector v;
     * 
     * v = split(Sample, "&lt;br&gt;");
     * System.out.println(" there are " + v.size() + " elements in V");
     * </PRE>
     */
    public static Vector split(String InString, String Separator)
    {
        return split(InString, Separator, false);
    }

    /**
     * Has the same operation as split(String, String) but allows you
     * to case-insensitive comparisons as well.
     * @param InString
     * @param Separator
     * @param ignoreCase
     * @return the parts of InString between the separators
     */
    @SuppressWarnings("unchecked")
    public static Vector split(String InString, String Separator, boolean ignoreCase)
    {
        int index, oldindex;
        Vector Result;
        boolean done;

        Result = new Vector();
        done = false;

        if (ignoreCase)
            index = InString.toUpperCase().indexOf(Separator.toUpperCase(), 0);
        else
            index = InString.indexOf(Separator, 0);

        // Without a separator the result is one element holding the whole string, so empty input
        // gives [""].
        if (index == -1)
        {
            index = InString.length();
            done = true;
        }

        Result.addElement(InString.substring(0, index));
        oldindex = index;

        while (!done)
        {
            if (ignoreCase)
                index = InString.toUpperCase().indexOf(Separator.toUpperCase(), oldindex + 1);
            else
                index = InString.indexOf(Separator, oldindex + 1);

            if (index == -1)
            {
                index = InString.length();
                done = true;
            }

            // This adds the text between two separators. Adjacent separators give empty parts:
            // "a,,b" split on "," gives "a", "", "b", and "a," gives "a", "".
            Result.addElement(InString.substring(oldindex + Separator.length(), index));
            oldindex = index;
        }

        return Result;
    }

    /**
     * Replaces every instance of str1 in inString with str2, by splitting
     * on str1 and joining the parts with str2.
     */
    public static String replace(String inString, String str1, String str2)
    {
        Vector parts = split(inString, str1);
        // split always returns at least one part, so element 0 exists even when str1 is absent.
        String outString = (String)parts.elementAt(0);

        for (int i = 1; i < parts.size(); i++) {
            outString = outString + str2 + (String)parts.elementAt(i);
        }

        return outString;
    }
    
    
    /**
     * Generates a single mostly-unique string
     * @return a random base-32 string
     */
    public static String randomString()
    {
    	SecureRandom random = new SecureRandom();
    	  // 130 random bits in base 32 give at most 26 characters (130 / 5 = 26) drawn from 0-9
    	  // and a-v. The result is shorter when the high bits are zero.
    	  return new BigInteger(130, random).toString(32);
    }
    
}
