package com.cylanix.misc;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Highlights an image view, a drawable or the compound drawables of a text view
 * while the user touches it, by filtering it with a translucent yellow.
 */
public class ButtonHighlighterOnTouchListener implements OnTouchListener{
	/**
	 * Alpha 0 makes this filter invisible, which clears the highlight.
	 */
	private static final int TRANSPARENT_GREY = Color.argb(0 , 185, 185, 185);
	/**
	 * Yellow at alpha 155 of 255, about 60 percent opaque.
	 */
	private static final int FILTERED_YELLOW = Color.argb(155 , 255, 255, 0);
	
	
	Drawable drawable;
	ImageView imageView;
	TextView textView;
	
	/**
	 * Exactly one constructor is used, so exactly one target field is set.
	 */
	public ButtonHighlighterOnTouchListener(ImageView view){
		imageView = view;
	}
	
	public ButtonHighlighterOnTouchListener(Drawable dwable){
		drawable = dwable;
	}
	
	public ButtonHighlighterOnTouchListener(TextView view){
		textView = view;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Targets are checked in the order image view, drawable, text view. With none set, the
		// text view branch throws a NullPointerException.
		if(imageView != null){
			// DOWN highlights; UP and CANCEL clear the highlight.
			if(event.getAction() == (MotionEvent.ACTION_DOWN)){
				// highlight the button 
				imageView.setColorFilter(FILTERED_YELLOW);
			}else if(event.getAction() == (MotionEvent.ACTION_UP) || event.getAction() == (MotionEvent.ACTION_CANCEL)){
				
				// clear the filter 
				imageView.setColorFilter(TRANSPARENT_GREY);
			}
			
		}else if(drawable != null){
			if(event.getAction() == (MotionEvent.ACTION_DOWN)){
				// highlight the button 
				drawable.setColorFilter(FILTERED_YELLOW, PorterDuff.Mode.SRC_ATOP);
			}else if(event.getAction() == (MotionEvent.ACTION_UP) || event.getAction() == (MotionEvent.ACTION_CANCEL)){
				
				// clear the filter 
				drawable.setColorFilter(TRANSPARENT_GREY, PorterDuff.Mode.SRC_ATOP);
			}
		}else{
			// The returned slots are left, top, right and bottom, and an empty slot is null.
			Drawable[] drawables = textView.getCompoundDrawables();
			for(Drawable d : drawables){
				if(d == null) continue;
				if(event.getAction() == (MotionEvent.ACTION_DOWN)){
					// highlight the button 
					d.setColorFilter(FILTERED_YELLOW, PorterDuff.Mode.SRC_ATOP);
				}else if(event.getAction() == (MotionEvent.ACTION_UP) || event.getAction() == (MotionEvent.ACTION_CANCEL)){
					
					// clear the filter 
					d.setColorFilter(TRANSPARENT_GREY, PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
		// Returning false leaves the event unconsumed, so the view's own click handling still
		// runs.
		return false;
	}

}
