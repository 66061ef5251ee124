package com.welderen.mjkd.weidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welderen.yhh.R;

/**
 * ImageView that draws its picture center-cropped into a circle, with an optional ring around
 * it (attrs border_width and border_color).
 */
public class CircleImageView extends ImageView {

	private Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mBorderWidth;

	// The drawable and size the shader was built for; a change of either rebuilds it.
	private Drawable mShaderDrawable;
	private int mShaderWidth;
	private int mShaderHeight;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, 0, 0);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		mBorderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK));
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		int w = getWidth();
		int h = getHeight();
		if (d == null || w == 0 || h == 0) {
			return;
		}
		if (d != mShaderDrawable || w != mShaderWidth || h != mShaderHeight) {
			buildShader(d, w, h);
		}
		float cx = w / 2f;
		float cy = h / 2f;
		float radius = Math.min(cx, cy);
		canvas.drawCircle(cx, cy, radius - mBorderWidth, mBitmapPaint);
		if (mBorderWidth > 0) {
			canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
		}
	}

	private void buildShader(Drawable d, int w, int h) {
		mShaderDrawable = d;
		mShaderWidth = w;
		mShaderHeight = h;
		Bitmap bitmap;
		if (d instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) d).getBitmap();
		} else {
			// Other drawables are drawn once at their own size, or the view's if they have none.
			int bw = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : w;
			int bh = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : h;
			bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			d.setBounds(0, 0, bw, bh);
			d.draw(c);
		}
		// Center crop: scale to cover the view, then center.
		float scale = Math.max((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((w - bitmap.getWidth() * scale) / 2f, (h - bitmap.getHeight() * scale) / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		mBitmapPaint.setShader(shader);
	}
}
