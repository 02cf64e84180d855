/*
 * Draws a circle outline with short centred text inside it, both in a single colour. setImage must
 * be called before the view is drawn. It configures both paints, takes the circle's diameter from
 * a drawable's intrinsic width, and builds the text layout with the vertical offset that onDraw
 * then uses.
 */
package net.daum.android.solcalendar.appwidget.agenda.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import net.daum.android.solcalendar.R;

public class TimeImgView extends View{

    private Paint circlePaint;
    private TextPaint textPaint;
    private int mWidth;
    private Layout mTextLayout;
    private int mTexttop;

    public TimeImgView(Context context) {
        super(context);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setImage(int icon, int color, String changeTxt){
        circlePaint.setColor(color);
        circlePaint.setStrokeWidth(2);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
        circlePaint.setFilterBitmap(true);


        textPaint.setColor(color);
        textPaint.setTextSize(getResources().getDimension(R.dimen.appwidget_timeline_icon_text_size));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setFilterBitmap(true);


        // Only the drawable's width is used, as both the circle diameter and the text wrap width;
        // the drawable itself is never drawn. mWidth must be set before createWorkingLayout runs,
        // because that method reads it.
        mWidth = getResources().getDrawable(icon).getIntrinsicWidth();
        mTextLayout = createWorkingLayout(changeTxt,textPaint);
        // This offset centres the text block vertically. Example: with a 40px-wide icon and a
        // 14px-high layout, the top is 20 - 7 = 13.
        mTexttop = (mWidth/2) - mTextLayout.getHeight()/2;


    }


    private Layout createWorkingLayout(String workingText, TextPaint textPaint) {

        return new StaticLayout(workingText.subSequence(0, workingText.length()),
                textPaint, mWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The 2px stroke is centred on the circle's edge, so it reaches 1px beyond the radius.
        // Shifting the centre by 1px keeps that outer pixel at x and y 0 instead of at -1.
        canvas.drawCircle((mWidth/2)+1, (mWidth/2)+1, (mWidth/2), circlePaint);

        canvas.save();
        // The layout draws from its own top-left, so the canvas is moved to the centred top first.
        // save and restore keep this translation out of any later drawing on the same canvas.
        canvas.translate(0.5f, mTexttop+1);
        mTextLayout.draw(canvas);
        canvas.restore();
        
    }
}
