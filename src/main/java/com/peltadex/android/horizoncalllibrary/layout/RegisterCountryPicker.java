/*
 * Shows a scrollable list of countries with their dialling codes, reports the tapped row's
 * position back to RegisterOneFragment, then closes. CountryCodeHelper fills three parallel lists
 * of codes, names and ISO codes when the adapter is built. onCreate builds the adapter before
 * attaching it and scrolling to the helper's default position.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.ListActivity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;

import java.util.ArrayList;
import java.util.List;

public class RegisterCountryPicker extends ListActivity  {
	
	protected static int selectedIndex = -1;
	protected static int defaultIndex = 0;

	protected final CountryCodeHelper cch = new CountryCodeHelper();
	
	/**
	 * These are parallel lists: index n in each describes the same country. getView reads names
	 * and codes by the same position, so the lists must stay equal in length.
	 */
	protected List<String> countryCodes = new ArrayList<String>();
	protected List<String> countryList = new ArrayList<String>();
	protected List<String> countryIsoList = new ArrayList<String>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        CountryCodeAdapter countryCodeAdapter = new CountryCodeAdapter(this);
        
    	setContentView(R.layout.register_country_chooser);
    	
        setListAdapter(countryCodeAdapter);
        
    	// Only scrolls the helper's default country into view; it records no selection.
    	getListView().setSelection(cch.GetDefaultIndex());
    }
    
    public class CountryCodeAdapter implements ListAdapter {
    	
    	protected Activity activity;
    	
    	public CountryCodeAdapter(Activity activity) {
    		this.activity = activity;
    		
    		// Reads the country lists here, so they are filled before setListAdapter calls into
    		// the adapter.
    		GetCountryCodes(this.activity);
    	}
    	
    	public void GetCountryCodes(Activity activity) {
    		cch.ReadCountryCodes(activity, countryCodes, countryList, countryIsoList);
    		defaultIndex = cch.GetDefaultIndex();
    	}
    	
		@Override
		public int getCount() {
			return countryList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the dialling code, not the country name shown in the row.
			return countryCodes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View result = convertView;

			// Inflates a row only when the list offers no recycled view; recycled rows are
			// refilled below.
			if (result == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				result = inflater.inflate(R.layout.spinner_country_code, null);
			}
			
			RelativeLayout relativeLayout = (RelativeLayout) result.findViewById(R.id.relativeLayoutCountryCode);
			
				// Rebound on every call because a recycled row may now show a different position.
				relativeLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ReturnResult(position);
					}
				});    
			
            TextView textViewName = (TextView)result.findViewById(R.id.textViewCountryName);

            TextView textViewCode = (TextView)result.findViewById(R.id.textViewCountryCode);
            
            String country = countryList.get(position);
            String countryCode = countryCodes.get(position);
            
            textViewName.setText(country);
            textViewCode.setText("+" + countryCode);
            
			return result;
		}

        public void ReturnResult(int position) {
        	
        	RegisterOneFragment.SetSelectedIndex(position);
            
            RegisterCountryPicker.this.finish();
                        
        }
		
		/**
		 * Observers are dropped, so the list never hears of changes; the lists are filled only
		 * once, when the adapter is built.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {}

		@Override
		public boolean areAllItemsEnabled() { return false; }

		/**
		 * Rows report as disabled, so the list's own item click never fires; taps reach
		 * ReturnResult only through the row layout's listener.
		 */
		@Override
		public boolean isEnabled(int position) { return false; }

		@Override
		public boolean hasStableIds() { return false; }

		@Override
		public int getItemViewType(int position) { return 0; }

		@Override
		public int getViewTypeCount() { return 1; }

		/**
		 * Reports non-empty even when no countries were read.
		 */
		@Override
		public boolean isEmpty() { return false; }
    }
}
