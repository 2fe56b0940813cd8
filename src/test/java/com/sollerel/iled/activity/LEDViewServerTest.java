/*
 * Robolectric tests that render the LEDViewServer activity on a 960x540dp landscape screen with
 * native graphics and inspect its pixels. start launches the activity and returns its content
 * view, frame snapshots that view, and lastRed and brightest scan a snapshot. Animation tests
 * discard one frame, then compare two consecutive ones, because each draw shows the frame prepared
 * by the draw before. The remaining tests cover the lifecycle and the two bitmap helpers.
 */
package com.sollerel.iled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class LEDViewServerTest {

	// HELLO, 红色点(theme 1), 小字体(dot 2): 80 x 40 个点
	private static View start(Intent intent) {
		// Extras are added to the caller's intent, so keys such as dir or blink set by a test are
		// kept alongside these.
		intent.putExtra("text", "HELLO").putExtra("theme", 1).putExtra("dot", 2);
		LEDViewServer activity = Robolectric
				.buildActivity(LEDViewServer.class, intent).setup().get();
		return ((ViewGroup) activity.findViewById(android.R.id.content))
				.getChildAt(0);
	}

	// 每画一次, 显示的是上一次准备好的帧
	private static Bitmap frame(View board) {
		return LEDViewServer.loadBitmapFromView(board);
	}

	// 红色亮点的最右列和最下行
	private static int[] lastRed(Bitmap frame) {
		// A value of -1 means no red pixel was found. Because x is the outer loop, last[0] ends at
		// the rightmost red column, while last[1] keeps the lowest red row across all columns.
		int[] last = { -1, -1 };
		for (int x = 0; x < frame.getWidth(); x++)
			for (int y = 0; y < frame.getHeight(); y++)
				if (frame.getPixel(x, y) == Color.RED) {
					last[0] = x;
					last[1] = Math.max(last[1], y);
				}
		return last;
	}

	// 最亮像素的亮度
	private static int brightest(Bitmap frame) {
		int max = 0;
		for (int x = 0; x < frame.getWidth(); x++)
			for (int y = 0; y < frame.getHeight(); y++) {
				int c = frame.getPixel(x, y);
				// Brightness is alpha times the largest channel over 255: opaque red gives 255,
				// red at alpha 128 gives 128 * 255 / 255 = 128.
				max = Math.max(max, Color.alpha(c)
						* Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c))) / 255);
			}
		return max;
	}

	@Test
	public void textScrollsLeftAsRedDots() {
		View board = start(new Intent());
		// Throwaway draw, so the next two snapshots are two consecutive real steps.
		frame(board);
		int[] before = lastRed(frame(board));
		int[] after = lastRed(frame(board));
		assertTrue(before[0] > 0);
		// One dot column is width / 80 pixels; a 960-pixel-wide board would move 12 pixels left
		// per frame while the bottom row stays put.
		assertEquals(before[0] - board.getWidth() / 80, after[0]);
		assertEquals(before[1], after[1]);
	}

	@Test
	public void upwardTextMovesOneDotUp() {
		View board = start(new Intent().putExtra("dir", 2));
		frame(board);
		int[] before = lastRed(frame(board));
		int[] after = lastRed(frame(board));
		assertTrue(before[1] > 0);
		assertEquals(before[0], after[0]);
		// One dot row is height / 40 pixels, and the rightmost column must not move.
		assertEquals(before[1] - board.getHeight() / 40, after[1]);
	}

	@Test
	public void blinkAlternatesFullAndHalfBrightness() {
		View board = start(new Intent().putExtra("blink", true));
		frame(board);
		int first = brightest(frame(board));
		int second = brightest(frame(board));
		// The bounds leave room around full (255) and half (about 128) brightness, in either
		// order.
		assertTrue(Math.max(first, second) > 200);
		assertTrue(Math.min(first, second) < 130);
	}

	@Test
	public void returningKeepsScreenOnAndDestroyEndsSending() throws Exception {
		ActivityController<LEDViewServer> screen = Robolectric.buildActivity(
				LEDViewServer.class, new Intent().putExtra("text", "HELLO")).setup();
		View board = ((ViewGroup) screen.get().findViewById(android.R.id.content))
				.getChildAt(0);
		// A full pause-to-resume cycle stands for leaving the screen and coming back.
		screen.pause().stop().restart().start().resume();
		assertTrue(board.getKeepScreenOn());
		screen.pause().stop().destroy();
		// t is the activity's sending thread; it is given up to five seconds to finish after
		// destroy.
		screen.get().t.join(5000);
		assertFalse(screen.get().t.isAlive());
	}

	@Test
	public void viewsTurnIntoBitmaps() {
		View view = new View(RuntimeEnvironment.getApplication());
		view.setBackgroundColor(Color.GREEN);
		view.layout(0, 0, 30, 20);
		Bitmap shot = LEDViewServer.loadBitmapFromView(view);
		assertEquals(30, shot.getWidth());
		assertEquals(20, shot.getHeight());
		assertEquals(Color.GREEN, shot.getPixel(29, 19));
		// A null view yields null rather than an exception.
		assertNull(LEDViewServer.loadBitmapFromView(null));

		TextView text = new TextView(RuntimeEnvironment.getApplication());
		text.setText("iLED");
		Bitmap cache = LEDViewServer.convertViewToBitmap(text);
		// convertViewToBitmap must measure the unlaid-out TextView itself, since its size comes
		// from the measured size.
		assertTrue(text.getMeasuredWidth() > 0);
		assertEquals(text.getMeasuredWidth(), cache.getWidth());
		assertEquals(text.getMeasuredHeight(), cache.getHeight());
		// Comparing against a blank bitmap of the same size proves the text was actually drawn.
		assertFalse(cache.sameAs(Bitmap.createBitmap(cache.getWidth(),
				cache.getHeight(), cache.getConfig())));
	}
}
