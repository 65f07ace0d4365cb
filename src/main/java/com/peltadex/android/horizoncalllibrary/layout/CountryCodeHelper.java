/*
 * Loads the bundled country list into three parallel lists and records which row should be
 * selected by default. Each line gives a dialing code, a country name and an ISO code, added at
 * the same index in each list. GetDefaultIndex returns the row computed by the last
 * ReadCountryCodes call that reached the search.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public final class CountryCodeHelper {
	
	private static final String logTag = CountryCodeHelper.class.getName();
	
	/**
	 * Index of the session's default country, or of "US" as a fallback. It is -1 if neither is
	 * present. It keeps its earlier value, initially 0, if reading fails before the search.
	 */
	protected int defaultIndex; 

    /**
     * The caller owns the lists and entries are appended to them, so items already present stay in
     * front and the default index counts them.
     */
    public void ReadCountryCodes(Activity activity,
            final List<String> countryCodesList,
            final List<String> country,
            final List<String> countryIso) {
        try {
            InputStream inputStream =
                activity.getResources().openRawResource(R.raw.country_list);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader buffreader = new BufferedReader(inputStreamReader);
            try {
                String line;
                while (( line = buffreader.readLine()) != null) {
                    // A line "44,United Kingdom,GB" yields "44", "United Kingdom" and "GB"; fields
                    // past the third are ignored.
                    String[] RowData = line.split(",");                 
                    // A line with fewer than three fields throws ArrayIndexOutOfBoundsException.
                    // The outer handler catches it, leaving the lists partly filled and the
                    // default index unchanged.
                    String sCountryCode = RowData[0];
                    String sCountry = RowData[1];
                    String sCountrIso = RowData[2];
                    countryCodesList.add (sCountryCode);
                    country.add(sCountry);
                    countryIso.add(sCountrIso);
                }
                
                //Attempt to set the default selected item to the session's default country.
                defaultIndex = countryIso.indexOf(Session.DefaultCountryLocale);
                
                //If the default index wasn't found in the list, then we default to the USA.
                if (defaultIndex == -1) {
                    defaultIndex = countryIso.indexOf("US"); //US country code.
                }
               
            } catch (IOException ex) {
                // Read errors are ignored; the lists keep what was read so far.
            } finally {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Session.logMessage(logTag, "Exception reading country codes", ex);
                }   
            }
        } catch (Exception ex) {
            // The outer catch logs failures opening the resource or parsing a line; the lists keep
            // whatever was added before the failure.
            Session.logMessage(logTag, "Exception reading country codes", ex);
        }
    }
    
    public int GetDefaultIndex()
    {
        return defaultIndex;
    }
}
