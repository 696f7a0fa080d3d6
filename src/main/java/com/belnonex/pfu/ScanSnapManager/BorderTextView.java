/*
 * A TextView that draws a one-pixel white rectangle around its own edges after the normal text
 * drawing.
 */
package com.belnonex.pfu.ScanSnapManager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class BorderTextView extends TextView {

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		// The far edges use width-1 and height-1 so the right and bottom lines fall on the last
		// pixel inside the view rather than one pixel past it.
		canvas.drawLine(0, 0, this.getWidth()-1, 0, p);
		canvas.drawLine(0, 0, 0, this.getHeight()-1, p);
		canvas.drawLine(this.getWidth()-1, 0, this.getWidth()-1, this.getHeight()-1, p);
		canvas.drawLine(0, this.getHeight()-1, this.getWidth()-1, this.getHeight()-1, p);
	}
	public BorderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
