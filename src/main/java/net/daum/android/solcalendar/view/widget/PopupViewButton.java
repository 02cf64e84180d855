/*
 * Places a button on a circle around a tap point. setDrawable sets the button background, records
 * its width and sets the radius to that width plus 21 dp. setPosition turns an angle in degrees
 * into an x/y offset on that circle, and getPositionX/getPositionY add the offset to the tap
 * point. The offset is computed from mRadius when setPosition is called, so any radius change must
 * come before it.
 */
package net.daum.android.solcalendar.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.daum.android.solcalendar.util.CommonUtils;

public class PopupViewButton extends View {

	private double mCenter_x;
	private double mCenter_y;
	private double mX;
	private double mY = 0;
	private int mBtWidth = 0;
	private float mRadius = 0;

    public PopupViewButton(Context context) {
        super(context);
    }

    public PopupViewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupViewButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setDrawable(int id){
    	this.setBackgroundResource(id);
    	// The drawable's intrinsic width is used as the button size and is the base for every
    	// radius setting below.
    	mBtWidth = getContext().getResources().getDrawable(id).getIntrinsicWidth();
    	float dimen = CommonUtils.convertDipToPixels(getContext(), 21);
    	mRadius = mBtWidth + dimen;
    }
    
    public void setLongRadius(){
    	float dimen = CommonUtils.convertDipToPixels(getContext(), 35);
    	mRadius = mBtWidth + dimen;
    }
    public void setNormalRadius() {
    	float dimen = CommonUtils.convertDipToPixels(getContext(), 21);
    	mRadius = mBtWidth + dimen;
	}
    
    public void setPosition(float delta_x, double click_x, double click_y){
    	// Degrees are turned into radians. For example, with radius 100 px and 90°, mX is about 0
    	// and mY is 100.
    	mX = mRadius * Math.cos(delta_x * (Math.PI / 180));
    	mY = mRadius * Math.sin(delta_x * (Math.PI / 180));
    	
    	mCenter_x = click_x;
    	mCenter_y = click_y;
    }
    
    /**
     * Only the centre moves; the offset from the last angle-based call is kept.
     */
    public void setPosition(double click_x, double click_y){
    	mCenter_x = click_x;
    	mCenter_y = click_y;
    }
    
    public int getDrawableWidth(){
    	return mBtWidth;
    }
    
    public int getDrawableHeight(){
    	return mBtWidth;
    }
    
    public int getPositionX(){
    	return (int) (mCenter_x + mX);
    }
    	
    public int getPositionY(){
    	// The y offset is subtracted because screen y grows downward, so positive angles go above
    	// the tap point. For example, centre (200, 300), 90° and radius 100 give (200, 200).
    	return (int) (mCenter_y - mY);
    	
    }
}
