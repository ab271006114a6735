/*
 * Title screen for the comic. onReadClicked opens ReadComicActivity to read it, and
 * onGetMoreClicked opens the market_url string with ACTION_VIEW, the same link the reader's
 * hotspot opens.
 */
package com.dalsafen.ninjasamp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class TitlePageActivity extends Activity {
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.title_page);        
    }

    public void onReadClicked(View v){    	
    	Intent readComicIntent = new Intent(this, ReadComicActivity.class);    	
    	startActivity(readComicIntent);    	
    }
    
    /**
     * Takes a View so it can serve as a click handler; the argument is not read.
     */
    public void onGetMoreClicked(View v) {
    	String urlString = getString(R.string.market_url);
    	    	
    	Intent webIntent = new Intent(Intent.ACTION_VIEW);
    	    
    	webIntent.setData(Uri.parse(urlString));
    	    
    	startActivity(webIntent);
    }    
}
