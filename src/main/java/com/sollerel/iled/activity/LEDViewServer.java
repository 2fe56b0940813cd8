/*
 * Shows scrolling text as a full-screen LED dot matrix and keeps sending the current display
 * settings to LedService. initView copies the launching Intent's extras into fields, most of them
 * static, which both the view and a background thread read. The view draws the text into a small
 * bitmap with one pixel per LED, then stamps a dot image into a full-size bitmap for every opaque
 * pixel, and the next onDraw shows that bitmap. A background thread packs the settings and the
 * shared scroll position into an Info and passes it to LedService.SendInfo until onDestroy clears
 * its loop flag. Static helpers turn views into bitmaps, create bitmaps with retries and decode
 * drawable resources.
 */
package com.sollerel.iled.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import com.sollerel.iled.R;
import com.sollerel.iled.bean.Info;
import com.sollerel.iled.demo.ConstantsInfo;
import com.sollerel.iled.service.LedService;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.Random;

/**
 * Runs the sending loop in run() on its own thread while the UI thread redraws LEDViewC.
 */
public class LEDViewServer extends Activity implements Runnable {

	// 要显示的文字
	private static String ledText = "Hello";
	// 发送给LedService的显示信息
	private Info info;

	// 整个屏幕内容先绘制到这张Bitmap上
	private static Bitmap mBitmap;
	// 文字滚动的位置
	private static int position = 0;

	private LEDViewC lvc;
	// 速度，字体，方向
	private static int speed, font, direction;
	// 是否闪烁的变量
	private static boolean blink;
	// 获取字体和背影的图片资源
	private int doteP, backP;
	// 字体的大小
	private int fontSize;
	// 用ObjectAnimator设置动画的变量
	private ObjectAnimator animator;
	// 是否使用属性动画
	private boolean isAnimator = false;

	// 背影是否闪烁
	private static boolean bgblink;

	private static int textSize;
	private static float transHeight;

	// 组成屏幕的点数
	private int num_h, num_w;
	/**
	 * Volatile so that clearing it on the UI thread in onDestroy is seen by the sending thread,
	 * which stops after its current sleep.
	 */
	private volatile boolean isTimeToSend = true;

	/**
	 * The "theme" and "back" extras index this array, so they must be from 0 to 5.
	 */
	private int[] colorS = { R.drawable.blue_s, R.drawable.red_s,
			R.drawable.green_s, R.drawable.orange_s, R.drawable.wighte_s,
			R.drawable.yellow_s };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 纵向拉伸窗口，视图再反向缩放
		double mScale = 1;
		// The window is stretched 1.8 times vertically and the LED view is later scaled by 1/1.8,
		// so the view's net vertical scale is 1.8 × (1/1.8) = 1.
		getWindow().getDecorView().setScaleY((float) (1.8 * mScale));
		getWindow().getDecorView().setScaleX((float) mScale);

		initView();
		startService(new Intent(this, LedService.class));

		// 初始化Info
		info = new Info(ledText, backP, fontSize, doteP, speed, blink, bgblink,
				direction,position,font);

		// The thread starts before the view exists, and num_w is only set when the view's
		// constructor calls DesSetting.
		t = new Thread(this);
		t.start();

		lvc = new LEDViewC(this);
		lvc.setScaleY((float) (mScale / 1.8));
		lvc.setScaleX((float) mScale);
		setContentView(lvc);

		if (isAnimator)
			startAnimator();
	}

	private void startAnimator() {
		int width = getWidth();
		// 设置动画，x从屏幕右侧移动到左侧
		animator = ObjectAnimator.ofFloat(lvc, "x", width, -width);
		// 线性移动
		animator.setInterpolator(new LinearInterpolator());
		// 重复次数，-1代表无限个
		animator.setRepeatCount(ObjectAnimator.INFINITE);
		// 重复模式
		animator.setRepeatMode(-1);
		// 动画时间
		animator.setDuration(10000);
		// 启动动画
		animator.start();
	}

	private int getWidth() {
		WindowManager wm = this.getWindowManager();
		return wm.getDefaultDisplay().getWidth();
	}

	private void initView() {
		ledText = getIntent().getStringExtra("text");
		// A higher "speed" extra gives a shorter delay: the default 50 gives 50, so frames come
		// every 50 ms and sends every 500 ms.
		speed = 100 - getIntent().getIntExtra("speed", 50);
		blink = getIntent().getBooleanExtra("blink", false);
		bgblink = getIntent().getBooleanExtra("bgblink", false);
		backP = getIntent().getIntExtra("back", 0);
		doteP = getIntent().getIntExtra("theme", 0);
		// 点阵值越大，字体越小
		fontSize = (4 - getIntent().getIntExtra("dot", 0)) * 5;
		direction = getIntent().getIntExtra("dir", 0);
		font = getIntent().getIntExtra("font", 0);
	}

	public void onResume() {
		super.onResume();
		lvc.setKeepScreenOn(true);
		// 友盟数据统计的开始时间
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		// 友盟数据统计的结束时间
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		lvc.setKeepScreenOn(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isTimeToSend = false;

	}

	Thread t = null;

	@Override
	public void run() {
		try {
			while (isTimeToSend) {
				// The sent position is offset by the grid width, e.g. num_w 80 and position -5
				// give 75.
				info.position = num_w + position;
				ConstantsInfo.POSITION = position;
				LedService.SendInfo(info);
				Log.e("Infos", "Text: " + info.getText() + "/isBlink :"
						+ info.getBlink());
				Log.e("position from Server:", info.position + "");
				Thread.sleep(speed * 10);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the frame in mBitmap, which is created in onSizeChanged, so drawing needs
	 * onSizeChanged to have run first.
	 */
	class LEDViewC extends View {

		// 每个点的宽高
		public int height;
		private int width;

		// 图片的资源，背影与字样的显示
		private Bitmap back, dote, tmpBitmap, wordBitmap, backgroundCacheBitmap;
		// 画板和画笔
		private Canvas mCanvas;
		private Paint mPaint;
		// 点图的密度
		private int fontDes;
		// 第一次绘背景
		private boolean isFirstDraw = true;

		public LEDViewC(Context context) {
			super(context);

			// 使它持有屏幕，不会被系统锁屏
			setKeepScreenOn(true);
			if (!isInEditMode())
				setLayerType(View.LAYER_TYPE_HARDWARE, null);
			init();
		}

		private void init() {
			DesSetting();
			dote = readBitMap(LEDViewServer.this, colorS[doteP]);
			back = readBitMap(LEDViewServer.this, colorS[backP]);
			dote.setDensity(fontDes);
			back.setDensity(fontDes);
		}

		private void DesSetting() {
			// 判读字体的显示的大小
			if (font >= 1) {
				// font ≥ 1 gives fontDes 160 and a 53×26 grid; otherwise fontDes is 240 and the
				// grid is 80×40.
				fontDes = (240 * 2) / 3;
				num_h = fontDes / 6;
				num_w = fontDes / 3;
				if (fontSize == 10) {
					transHeight = 19;
					textSize = 16;
				}
				if (fontSize == 15) {
					transHeight = 20;
					textSize = 20;
				}
				if (fontSize == 20) {
					transHeight = 21;
					textSize = 24;
				}
			} else {
				fontDes = (320 * 3) / 4;
				num_h = fontDes / 6;
				num_w = fontDes / 3;
				if (fontSize == 10) {
					transHeight = 28;
					textSize = 20;
				}
				if (fontSize == 15) {
					transHeight = 29;
					textSize = 25;
				}
				if (fontSize == 20) {
					transHeight = 32;
					textSize = 35;
				}
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			// Size in pixels of one LED cell, e.g. a width of 1920 with 80 columns gives 24-pixel
			// cells.
			height = h / num_h;
			width = w / num_w;

			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);

			mBitmap.eraseColor(Color.TRANSPARENT);
			mCanvas = new Canvas(mBitmap);
			mPaint = new Paint();

			// One pixel per LED; makeWord renders the text here at grid resolution.
			tmpBitmap = createBitmapSafely(num_w, num_h,
					Bitmap.Config.ARGB_4444, 10);
			backgroundCacheBitmap = createBitmapSafely(w, h,
					Bitmap.Config.ARGB_8888, 10);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Shows what the previous call drew into mBitmap, so the screen runs one frame behind
			// the drawing below.
			canvas.drawBitmap(mBitmap, 0, 0, mPaint);
			// 非动画模式下清空画布
			if (!isAnimator)
				mCanvas.drawColor(Color.BLACK);

			blink();

			drawText();

			// Keeps the frame loop going; each frame also moves the text one pixel in makeWord.
			if (!isAnimator)
				postInvalidateDelayed(speed);
		}

		private void blink() {
			// 闪烁
			if (bgblink) {
				// Seeded with the current time, so each frame gets a new random background color.
				Random r = new Random(System.currentTimeMillis());
				mCanvas.drawColor(Color.rgb(r.nextInt(255), r.nextInt(255),
						r.nextInt(255)));
			}
			if (blink) {
				// position changes by one on every frame, so frames alternate between full
				// brightness with a random dot color and half brightness.
				if (position % 2 == 0) {
					mPaint.setAlpha(255);
					Random r = new Random();
					dote = readBitMap(LEDViewServer.this,
							colorS[r.nextInt(colorS.length)]);
					dote.setDensity(fontDes);
				} else {
					mPaint.setAlpha(125);
				}
			}
		}

		private void drawText() {
			wordBitmap = makeWord(num_w, num_h);

			// Both loops stop before index 0, so row 0 and column 0 of the grid never get a dot.
			for (int i = num_h - 1; i > 0; i--) {
				for (int j = num_w - 1; j > 0; j--) {
					if (wordBitmap.getPixel(j, i) != Color.TRANSPARENT)
						mCanvas.drawBitmap(dote, width * j, height * i, mPaint);
				}
			}

		}

		/**
		 * Stamps the dim background dots at alpha 40 only the first time, and only when not
		 * animating and not blinking the background.
		 */
		private void drawBackground() {
			// 只在第一次绘制背景点阵
			if (isFirstDraw) {
				for (int i = num_h - 1; i > 0; i--) {
					for (int j = num_w - 1; j > 0; j--) {
						if (!isAnimator && !bgblink) {
							mPaint.setAlpha(40);
							mCanvas.drawBitmap(back, width * j, height * i,
									mPaint);
							mPaint.setAlpha(255);
						}
					}
				}
				isFirstDraw = false;
				mCanvas.drawBitmap(backgroundCacheBitmap, width, height, mPaint);
			} else
				mCanvas.drawBitmap(backgroundCacheBitmap, width, height, mPaint);
		}

		/**
		 * The parameters are the grid size (num_w, num_h) and hide the cell-size fields of the
		 * same names.
		 */
		private Bitmap makeWord(int width, int height) {
			tmpBitmap.eraseColor(Color.TRANSPARENT);
			Canvas localCanvas = new Canvas(tmpBitmap);

			mPaint.setTypeface(Typeface.MONOSPACE);

			mPaint.setTextSize(textSize);

			// Moves the text baseline down, since drawText places y at the baseline.
			localCanvas.translate(0, transHeight);

			switch (direction) {
			case 0:
				position -= 1;
				// Leftward scroll: with a grid 80 wide and text 60 wide, the text leaves at
				// position -61 and starts again at 80.
				if (-position > mPaint.measureText(ledText))
					position = width;
				localCanvas.drawText(ledText, position, 0, mPaint);
				break;
			case 1:
				position += 1;
				if (position > width)
					position = -(int) mPaint.measureText(ledText);
				localCanvas.drawText(ledText, position, 0, mPaint);
				break;
			case 2:
				position -= 1;
				// Directions 2 and 3 move the baseline vertically, wrapping between -height and
				// height.
				if (-position > height)
					position = height;
				localCanvas.drawText(ledText, 0, position, mPaint);
				break;
			case 3:
				position += 1;
				if (position > height)
					position = -height;
				localCanvas.drawText(ledText, 0, position, mPaint);
				break;
			default:
				break;
			}
			return tmpBitmap;
		}
	}

	// 将View绘制到Bitmap上
	public static Bitmap loadBitmapFromView(View v) {
		if (v == null) {
			return null;
		}
		Bitmap screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(screenshot);
		// Shifts by the view's scroll offset so that the visible content lands at the bitmap's
		// origin.
		c.translate(-v.getScrollX(), -v.getScrollY());
		v.draw(c);
		return screenshot;
	}

	// 由View  ---> Bitmap
	public static Bitmap convertViewToBitmap(View view) {
		// UNSPECIFIED specs let the view take its natural size before it is laid out and cached.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	// 内存不足时回收后重试创建Bitmap
	public static Bitmap createBitmapSafely(int width, int height,
			Bitmap.Config config, int retryCount) {
		try {
			return Bitmap.createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// With a retryCount of 10 it tries up to 11 times, asking for garbage collection
			// before each retry, and returns null if all of them fail.
			if (retryCount > 0) {
				System.gc();
				return createBitmapSafely(width, height, config,
						retryCount - 1);
			}
			return null;
		}
	}

	/**
	 * 以最省内存的方式读取本地资源的图片
	 * 
	 * @param context
	 * @param resId
	 * @return
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// 采用RGB_565节约内存
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}
}
