package com.peltadex.android.horizoncalllibrary;

public class Strings
{
    /**
     * An empty {@code String}.
     */
    public static final String EMPTY = "";
    
    /**
     * Checks if the given string is <code>null</code> or empty.
     * 
     * @param s a string to check for null or empty.
     * @return <code>true</code> if given string is <code>null</code> or empty, <code>false</code> otherwise.
     */
    public static final boolean isNullOrEmpty(String s)
    {
        boolean result = false;
        
        if (s == null)
        {
            result = true;
        }
        else if (s.equals(EMPTY))
        {
            result = true;
        }
        
        return result;
    }

    /**
     * Checks if the given string is neither <code>null</code> nor empty.
     * @param s a string to check for neither null nor empty.
     * @return true if given string is neither <code>null</code> nor empty, false otherwise.
     */
    public static final boolean isNotNullAndNotEmpty(String s)
    {
        boolean result = false;
        if (s !=  null && s.length() > 0)
        {
            result = true;
        }
        
        return result;
    }
    
    /**
     * Checks if the given string is neither all white space, empty ("") nor null.
     * @param s string to check
     * @return true if string is neither whitespace, empty, nor null
     */
    public static final boolean isNotNullAndNotWhitespace(String s)
    {
        boolean result = false;
    
        if (s != null && s.trim().length() > 0)
        {
            result = true;
        }
        return result;
    }
    
    /**
     * Checks if the given string is all white space, empty ("") or null.
     * <pre>
     * Strings.isNullOrWhitespace(null)   = true
     * Strings.isNullOrWhitespace("")     = true
     * Strings.isNullOrWhitespace(" ")    = true
     * Strings.isNullOrWhitespace("\t")   = true
     * Strings.isNullOrWhitespace(" \t ") = true
     * Strings.isNullOrWhitespace("abc")  = false
     * </pre>
     * @param s string to check
     * @return true if string is whitespace, empty, or null
     */
    public static final boolean isNullOrWhitespace(String s)
    {
        boolean result = false;
        
        if (isNullOrEmpty(s))
        {
            result = true;
        }
        else if (s.trim().length() == 0)
        {
            result = true;
        }
       
        return result;
    }
}
