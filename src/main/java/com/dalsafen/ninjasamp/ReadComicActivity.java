/*
 * Shows twelve comic pages from the app's assets, one at a time, in a ViewFlipper whose three
 * ImageViews are reused in turn. The saved page index is read in onCreate, used to load the first
 * page, and written back in onPause. Swipes reach MyGestureDetector, which steps currentIndex by
 * one, loads that page into the next view of the cycle and flips to it. Drags pan the page and the
 * zoom buttons scale it through the shared matrix, savedMatrix, start and scale fields, which
 * setDrawableForImageViewAtIndex resets on every page load. A touch inside a screen region on page
 * hotspotPage opens the market link.
 */
package com.dalsafen.ninjasamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;
import android.widget.ZoomControls;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ReadComicActivity extends Activity {
    private ViewFlipper viewFlipper;
    private Animation slideLeftIn;
    private Animation slideLeftOut;
    private Animation slideRightIn;
    private Animation slideRightOut;
    /**
     * Asset file names; a page's position in this list is its page index.
     */
    List<String> imageList;
    /**
     * With twelve pages maxIndex is also 11, so the hotspot sits on the last page.
     */
    int hotspotPage = 11;
 
    private int currentIndex = 0;
    private int maxIndex = 0;
    /**
     * Which ImageView holds the shown page: 0 is R.id.zero, 1 is R.id.one, 2 is R.id.two.
     */
    private int currentView = 0;
    
    /**
     * Zoom factor, kept between 1.0 and 2.0 by the zoom buttons and reset to 1 on each page load.
     */
    float scale = 1f;
    Matrix matrix = new Matrix();
    /**
     * Matrix at the start of the current drag or zoom step; pans and zooms are applied on top of a
     * copy of it.
     */
    Matrix savedMatrix = new Matrix();
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Both the saved index and the file list must exist before the first page is loaded below,
        // because that load indexes imageList with currentIndex.
        getSavedPage();
        
        setupImages();
        
        // Set the view from the xml
        setContentView(R.layout.comic_reader);
        
        // Get the first page view
        ImageView iv = (ImageView) findViewById(R.id.zero);
        
        // Get the container for our comic
        viewFlipper = (ViewFlipper) findViewById(R.id.comic_container);
        
        // animation for moving forward or backward through comic
        slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
        slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        
        // Animations
        viewFlipper.setInAnimation(slideLeftIn);
        // Only the starting pair; each swipe and onGoBack set the pair for their own direction.
        viewFlipper.setOutAnimation(slideRightOut);
        
        // set the current image
        setDrawableForImageViewAtIndex(iv, currentIndex);
        
        System.gc();
        
        // used for scrolling and swiping
        
        gestureDetector = new GestureDetector(new MyGestureDetector());
        // Sends touches to the same detector the activity uses; setDrawableForImageViewAtIndex
        // clears this kind of listener on the two views not showing the page.
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                  return gestureDetector.onTouchEvent(event);
            }
        };
        
        // Zoom controls
        ZoomControls zc = (ZoomControls) findViewById(R.id.zoomControls1);
        zc.setOnZoomInClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Steps by 0.2 up to 2.0, rounded to the step so that five taps from 1.0 reach 2.0.
				// A tap past the cap only clamps scale and redraws nothing.
				scale = Math.round((scale + .2f) * 5) / 5f;
				
				// Example: at 1.2 the sum is about 1.4000001, times 5 rounds to 7, and 7 / 5 gives
				// 1.4.
				if (scale > 2.0f) {
					scale = 2.0f;
				} else {
					Log.d("PBC", "scale: " + scale);
		
					// setScale replaces the whole matrix, so the copy from savedMatrix is
					// overwritten and any pan is dropped; the page is scaled about mid.
					matrix.set(savedMatrix);
					matrix.setScale(scale, scale, (mid.x), (mid.y));
					getCurrentView().setImageMatrix(matrix);
					
					// Keeps savedMatrix equal to what is shown, so the next step or drag starts
					// from this scale.
					savedMatrix.set(matrix);
				}				
			}
		});
        
        zc.setOnZoomOutClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Steps down by 0.2, rounded to the step, never below 1.0. A tap past the floor only clamps scale.
				scale = Math.round((scale - .2f) * 5) / 5f;
				
				// Example: from 1.0, round(0.8 * 5) is 4, giving 0.8, which is clamped back to
				// 1.0.
				if (scale < 1.0f) {
					scale = 1.0f;
				} else {
					Log.d("PBC", "scale: " + scale);
		
					matrix.set(savedMatrix);
					matrix.setScale(scale, scale, (mid.x), (mid.y));
					getCurrentView().setImageMatrix(matrix);
					
					savedMatrix.set(matrix);
				}				
			}
		});
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// Same preferences file and key that getSavedPage reads; commit writes synchronously, so
    	// the index is stored before onPause returns.
    	SharedPreferences indexPrefs = getSharedPreferences("currentIndex", MODE_PRIVATE); 
    	SharedPreferences.Editor indexEditor = indexPrefs.edit(); 
    	indexEditor.putInt("currentIndex", currentIndex);
    	indexEditor.commit(); 
    }

    // fill up the image list
    void setupImages() {   	
    	String prefixString = getString(R.string.filename_prefix);    	
    	imageList = new ArrayList<String>();
    	
    	// Builds prefix0.png through prefix11.png, the prefix coming from the filename_prefix
    	// string resource.
    	for (int i = 0; i < 12; i++) {
    		imageList.add(prefixString + i + ".png");
    	}
    	
    	// Last valid index, 11, used by onFling to stop at the end.
    	maxIndex = imageList.size() - 1;    	
    }
    
    void getSavedPage() {
    	// Get the current index from shared prefs
    	SharedPreferences indexPrefs = getSharedPreferences("currentIndex", MODE_PRIVATE);   	
    	// On first launch the key is absent and currentIndex keeps its default of 0.
    	if (indexPrefs.contains("currentIndex")) {
    		 currentIndex = indexPrefs.getInt("currentIndex", 0);   		 
    	}
    	
    	Log.v("currentIndex", "Index: " + currentIndex);
    }
    
    ImageView getCurrentView() {    	
    	ImageView iv = null;
    	
    	// Any value other than 0, 1 or 2 falls through and returns null.
    	switch (currentView) {
    	case 0:
    		iv = (ImageView) findViewById(R.id.zero);    		
    		break;
    	case 1:
    		iv = (ImageView) findViewById(R.id.one);    		
    		break;
    	case 2:
    		iv = (ImageView) findViewById(R.id.two);    		
    		break;    	
    	}
    	
    	return iv;
    }
    
    /**
     * index must lie in 0..maxIndex; imageList.get throws for anything else, and only IOException
     * is caught here.
     */
    void setDrawableForImageViewAtIndex(ImageView iv, int index) {
    	
    	Drawable d = null;
    	
		try {
			InputStream is = getAssets().open(imageList.get(index));
			// If opening or decoding fails, d stays null and the view is left with no image.
			d = Drawable.createFromStream(is, imageList.get(index));
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		iv.setImageDrawable(d);
		
		// detach touch listeners from the other pages
		switch (currentView) {
		case 0:
			((ImageView) findViewById(R.id.one)).setOnTouchListener(null);
			((ImageView) findViewById(R.id.two)).setOnTouchListener(null);
			break;
		case 1:
			((ImageView) findViewById(R.id.zero)).setOnTouchListener(null);
			((ImageView) findViewById(R.id.two)).setOnTouchListener(null);
			break;
		case 2:
			((ImageView) findViewById(R.id.zero)).setOnTouchListener(null);
			((ImageView) findViewById(R.id.one)).setOnTouchListener(null);
			break;    	
		}
		
		// getWidth and getHeight report the screen size in pixels.
		Display disp = getWindowManager().getDefaultDisplay();
		
		int dispWidth = disp.getWidth();
		int dispHeight = disp.getHeight();
		
		// Reset with the page; each drag's onDown sets it to its touch-down.
		start.set(dispWidth / 2, dispHeight / 2);
		
		// Fresh identity matrices, so each new page shows unpanned and unscaled; the zoom
		// listeners read these fields, so they pick up the new objects.
		matrix = new Matrix();
		savedMatrix = new Matrix();
		
		iv.setScaleType(ImageView.ScaleType.MATRIX);
		
		matrix.set(savedMatrix);
		
        matrix.postTranslate(0, 0);
        
        iv.setImageMatrix(matrix);				
		
		// Zoom steps restart from 1.0 on every new page.
		scale = 1f;		
    }
    
    public void onGoBack(View v) {    	
        // Does nothing when already on the first page.
        if (currentIndex != 0) {
        	
        	viewFlipper.setInAnimation(slideRightIn);
            viewFlipper.setOutAnimation(slideRightOut);
        	
        	currentIndex = 0;
        	        	
        	// Goes one step backwards in the view cycle (0 to 2, 2 to 1, 1 to 0), the reverse of
        	// the order onFling uses before showNext.
        	if (currentView == 0) {
        		currentView = 2;
        		ImageView iv = (ImageView) findViewById(R.id.two);
        		setDrawableForImageViewAtIndex(iv, currentIndex);
        	} else if (currentView == 2) {
        		currentView = 1;
        		ImageView iv = (ImageView) findViewById(R.id.one);
        		setDrawableForImageViewAtIndex(iv, currentIndex);
        	} else {
        		currentView = 0;
        		ImageView iv = (ImageView) findViewById(R.id.zero);
        		setDrawableForImageViewAtIndex(iv, currentIndex);
        	}
        	
        	Log.v("ImageViewFlipper", "Current View: " + currentView);
        	// The page is loaded before the flip, so the incoming view already shows page 0.
        	viewFlipper.showPrevious();
        }
    }
    
    
    /**
     * Distances are in pixels; the velocity limit is in pixels per second, as onFling reports it.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;

    @Override
    public boolean onTouchEvent(MotionEvent event)   
    {
        // Receives the touches that no view in the layout has consumed.
        return gestureDetector.onTouchEvent(event);
    }
    
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
    	    	
    	public boolean onDown(MotionEvent e) {    		
    		float x = e.getX();
    		float y = e.getY();
    		    		   		
    		Display disp = getWindowManager().getDefaultDisplay();
    		
    		int dispWidth = disp.getWidth();
    		int dispHeight = disp.getHeight();
    		
    		// hotspot bounds scaled from a 480x854 reference screen
    		float tX1 = 96f / (480f / dispWidth);
    		// Example on a 720x1280 screen: tX1 = 96 / (480 / 720) = 144 and tY1 = 570 / (854 /
    		// 1280) ≈ 854.3; likewise tX2 = 621 and tY2 ≈ 968.2.
    		float tY1 = 570f / (854f / dispHeight);
    		
    		float tX2 = 414f / (480f / dispWidth);
    		float tY2 = 646f / (854f / dispHeight);
    		
    		Log.d("PB", dispWidth + " , " + dispHeight);
    		Log.d("PB", tX1 + ", " + tY1 + " : " + tX2 + ", " + tY2);
    		    		
    		// The market link opens only when the touch-down falls inside the box on page
    		// hotspotPage; in every case the drag start is still recorded below.
    		if ((currentIndex == hotspotPage)) {
    			if ((x >= tX1) && (x <= tX2)) {
    				if ((y >= tY1) && (y <= tY2)) {
    					Log.d("PB", "Loading market");
    					
    					String urlString = getString(R.string.market_url);
        	    	    	
        	    		Intent webIntent = new Intent(Intent.ACTION_VIEW);
        	    	    
        	    		webIntent.setData(Uri.parse(urlString));
        	    	    
        	    		startActivity(webIntent);
    				}
    			}
    		}
    		Log.d("PB", "onDown x: " + x + " y: " + y);
    		
    		// A drag starts from its touch-down and from the matrix the page has then.
    		start.set(x, y);
    		savedMatrix.set(matrix);
    		
    		// SimpleOnGestureListener's default result, false.
    		return super.onDown(e);
    	}
    	
    	public boolean onScroll(MotionEvent e1, MotionEvent e2, float dX, float dY) { 
    		Log.d("PB", "onScroll in Simple Listener");
    		
    		// Event times are in milliseconds. Example: a touch-down at 1000 and a move at 1200
    		// give 200, so the move is ignored.
    		float elapsed = e2.getEventTime() - e1.getEventTime();
    		
    		if (elapsed < 250f) {
    			return false;
    		}
    		
    		ImageView iv = getCurrentView();
    		
    		iv.setScaleType(ImageView.ScaleType.MATRIX);
    		    		
    		// Starting from the saved matrix each time makes the translation absolute, not
    		// cumulative. Example: down at (100, 300) and now at (160, 280) give an offset of (60,
    		// -20).
    		matrix.set(savedMatrix);
    		
            // Only pans while the view's left edge is at or right of -392 px; otherwise the page
            // is redrawn with the matrix saved at onDown.
            if (iv.getLeft() >= -392) { 
            	matrix.postTranslate(e2.getX() - start.x, e2.getY() - start.y);
            }
            
            iv.setImageMatrix(matrix);	
            
            // Each move applies e2 minus the touch-down point to the matrix saved at onDown.
            start.set(e1.getX(), e1.getY());
    		
    		return super.onScroll(e1, e2, dX, dY);
    	}
    	
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {      
            try {
                // A swipe that drifts more than 250 px vertically is rejected. A page turn then
                // needs over 120 px of horizontal travel and over 200 px/s of horizontal speed.
                // Example: x going from 400 to 250 at -900 px/s turns to the next page.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	viewFlipper.setInAnimation(slideLeftIn);
                    viewFlipper.setOutAnimation(slideLeftOut);
                    
                    // On the last page the swipe changes nothing and no flip happens.
                    if (currentIndex == maxIndex) {
                    	currentIndex = maxIndex;
                    } else {
                    	currentIndex = currentIndex + 1;
                    	// Forward cycle is 0 to 1, 1 to 2, 2 to 0, matching showNext below.
                    	if (currentView == 0) {
                    		currentView = 1;
                    		ImageView iv = (ImageView) findViewById(R.id.one);
                    		setDrawableForImageViewAtIndex(iv, currentIndex);
                    		System.gc();
                    	} else if (currentView == 1) {
                    		currentView = 2;
                    		ImageView iv = (ImageView) findViewById(R.id.two);
                    		setDrawableForImageViewAtIndex(iv, currentIndex);
                    		System.gc();
                    	} else {
                    		currentView = 0;
                    		ImageView iv = (ImageView) findViewById(R.id.zero);
                    		setDrawableForImageViewAtIndex(iv, currentIndex);
                    		System.gc();
                    	}                	
                    	Log.v("ImageViewFlipper", "Current View: " + currentView);
                    	// Flips only after the next page is in place, so it slides in already
                    	// drawn.
                    	viewFlipper.showNext();                	 
                    }

                // left to right swipe
                }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	viewFlipper.setInAnimation(slideRightIn);
                    viewFlipper.setOutAnimation(slideRightOut);
                	
                	// On the first page the swipe changes nothing and no flip happens.
                	if (currentIndex == 0) {
                    	currentIndex = 0;
                    } else {
                    	currentIndex = currentIndex - 1;
                    	
                    	// Backward cycle is 0 to 2, 2 to 1, 1 to 0, matching showPrevious below.
                    	if (currentView == 0) {
                    		currentView = 2;
                    		ImageView iv = (ImageView) findViewById(R.id.two);
                    		setDrawableForImageViewAtIndex(iv, currentIndex);                    		
                    	} else if (currentView == 2) {
                    		currentView = 1;
                    		ImageView iv = (ImageView) findViewById(R.id.one);
                    		setDrawableForImageViewAtIndex(iv, currentIndex);
                    	} else {
                    		currentView = 0;
                    		ImageView iv = (ImageView) findViewById(R.id.zero);
                    		setDrawableForImageViewAtIndex(iv, currentIndex);
                    	}                	
                    	Log.v("ImageViewFlipper", "Current View: " + currentView);
                    	viewFlipper.showPrevious();                	 
                    }                	                	
                }
            } catch (Exception e) {
            }
            // Every path through the method reports false.
            return false;
        }       
    }
    
    public void onShowInfo(View v) {
    	// The OK button has no listener, so pressing it just closes the dialog.
    	new AlertDialog.Builder(this)          
    	 .setMessage(getString(R.string.info_text))         
    	 .setNegativeButton("OK", null)      
    	 .show();
    }
}
