/*
 * Draws a full-screen loading screen: image tiles from drawable resources, scaled into a grid
 * fitted to the display's shape, with a white loading caption whose trailing dots grow and reset
 * each second. The constructor builds the paint and the parallel bitmap and rectangle lists once.
 * onDraw walks those lists by index, and a self-reposting handler task changes the caption string
 * that each draw reads. onDetachedFromWindow ends that task.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.trans.WOW.R;

import java.util.ArrayList;
import java.util.List;

public class SplashView extends View {

	private Context mContext;

	private Paint mBitPaint;
	private int mTotalWidth;
	private int mTotalHeight;
	private Resources mResources;
	/**
	 * Parallel to mRectList: the bitmap at index i is drawn into the rectangle at index i, so both
	 * lists must always grow together and in the same order.
	 */
	private List<Bitmap> mBitmapList;
	private List<Rect> mRectList;
	/**
	 * Holds zero to three dots appended to the loading caption; only the runnable changes it.
	 */
	private String splashString = "";

	private boolean mCanShow = true;

	Handler handler = new Handler();
	// Cycles the trailing dots of the loading text once per second
	Runnable runnable = new Runnable() {
		// Counts the dots added since the last reset; at 3 the string is emptied, so the caption
		// shows one, two, three dots, then none, one step per second.
		private int count = 0;
		@Override
		public void run() {
			if(count < 3){
				splashString += ".";
				count++;
			}else {
				count = 0;
				splashString = "";
			}
			handler.postDelayed(this, 1000);
		}
	};

	public SplashView(Context context) {
		super(context);
		this.setWillNotDraw(false);
		mContext = context;
		mBitmapList = new ArrayList<Bitmap>();
		mRectList = new ArrayList<Rect>();
		initPaint();
		initBitmap();
		// Starts the dot cycle one second after construction; from then on the runnable reposts
		// itself on every run, until the view is detached.
		handler.postDelayed(runnable, 1000);
	}

	private void initPaint() {
		mBitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBitPaint.setFilterBitmap(true);
		mBitPaint.setDither(true);
	}

	private void initBitmap() {
		WindowManager manager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();

		mTotalWidth = display.getWidth();
		mTotalHeight = display.getHeight();
		// Height of the top and bottom bands in the tall layout: on a 1920-pixel-high display,
		// 1920 * 0.1246 = 239.2, truncated to 239.
		int  header = (int) (mTotalHeight * 0.1246);

		// A height-to-width ratio of at most 1.5 picks the four-tile layout: 1536x2048 gives 1.33
		// and four quadrants, while 1080x1920 gives 1.78 and the six-tile layout.
		boolean isPad = (float) mTotalHeight / mTotalWidth <= 1.5;
		if (isPad) {
			mBitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.loading2));
			mRectList.add(new Rect(0, 0, mTotalWidth / 2, mTotalHeight / 2));

			mBitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.loading3));
			mRectList.add(new Rect(mTotalWidth / 2, 0, mTotalWidth, mTotalHeight / 2));

			mBitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.loading4));
			mRectList.add(new Rect(0, mTotalHeight / 2, mTotalWidth / 2, mTotalHeight));

			mBitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.loading5));
			mRectList.add(new Rect(mTotalWidth / 2, mTotalHeight / 2, mTotalWidth, mTotalHeight));
		} else {
			// Tall layout: a full-width top band, a two-by-two grid that splits the middle at half
			// height, and a full-width bottom band; at 1080x1920 the rows span 0-239, 239-960,
			// 960-1681 and 1681-1920.
			mBitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.loading1));
			mRectList.add(new Rect(0, 0, mTotalWidth, header));

			mBitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.loading2));
			mRectList.add(new Rect(0, header, mTotalWidth  / 2, mTotalHeight / 2));

			mBitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.loading3));
			mRectList.add(new Rect(mTotalWidth / 2, header, mTotalWidth, mTotalHeight / 2));

			mBitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.loading4));
			mRectList.add(new Rect(0, mTotalHeight / 2, mTotalWidth  / 2, mTotalHeight - header));

			mBitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.loading5));
			mRectList.add(new Rect(mTotalWidth / 2, mTotalHeight / 2, mTotalWidth, mTotalHeight - header));



			mBitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.loading6));
			mRectList.add(new Rect(0, mTotalHeight - header, mTotalWidth, mTotalHeight));
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// a detached splash is done: the cycle stops, so the handler no longer holds the view
		handler.removeCallbacks(runnable);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// The caption position follows these view sizes, while the tile rectangles keep the
		// display size read at construction.
		mTotalWidth = width;
		mTotalHeight = height;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        if(mCanShow){
            for (int i = 0; i < mBitmapList.size(); i++) {
                // The source rectangle is the whole bitmap, so each image is stretched to fill its
                // tile whatever its aspect ratio.
                canvas.drawBitmap(mBitmapList.get(i), new Rect(0, 0, mBitmapList.get(i).getWidth(), mBitmapList.get(i).getHeight()), mRectList.get(i), mBitPaint);
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(50);
            // Centered horizontally at four fifths of the height, e.g. (540, 1536) for a 1080x1920
            // view; the text size of 50 is in pixels.
            canvas.drawText(mContext.getString(R.string.splash_loading)+splashString, mTotalWidth / 2, mTotalHeight * 4 / 5, paint);
        }
		// Requests another draw on every frame, so the dot changes the runnable makes appear on
		// screen without it invalidating the view itself.
		invalidate();
	}
}
