/*
 * Runs the LED screen for a set time rather than checking it. Given system properties become
 * intent extras, the activity is set up, and the service it asked Android to start is created by
 * hand. The board is then redrawn in a loop at the chosen speed, and the last frame is saved as a
 * PNG.
 */
package com.sollerel.iled.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.sollerel.iled.service.LedService;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * 启动LED屏幕, Robolectric 作为 Android 主机:
 * mvn -B -q test -Dtest=LEDViewStart -Dseconds=10 -Dtext=HELLO -Dtheme=1
 * 不以 Test 结尾, 普通的 mvn -B test 不运行它.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class LEDViewStart {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent();
		if (System.getProperty("text") != null)
			intent.putExtra("text", System.getProperty("text"));
		for (String key : new String[] { "blink", "bgblink" })
			if (System.getProperty(key) != null)
				intent.putExtra(key, Boolean.getBoolean(key));
		for (String key : new String[] { "speed", "back", "theme", "dot", "dir", "font" })
			if (System.getProperty(key) != null)
				intent.putExtra(key, (int) Integer.getInteger(key));
		Activity screen = Robolectric.buildActivity(LEDViewServer.class, intent)
				.setup().get();
		// Android 创建屏幕请求的服务
		ServiceController<LedService> service = Robolectric.buildService(
				LedService.class,
				shadowOf(screen.getApplication()).getNextStartedService())
				.create();

		View board = ((ViewGroup) screen.findViewById(android.R.id.content))
				.getChildAt(0);
		// Higher speed means a shorter pause: the default 50 gives 50 ms, and speed 80 gives 20 ms
		// per frame.
		int speed = 100 - Integer.getInteger("speed", 50);
		long end = System.currentTimeMillis() + 1000L
				* Integer.getInteger("seconds", 10);
		Bitmap frame;
		// do-while draws at least one frame even when seconds is 0, so frame is never null below.
		do {
			frame = LEDViewServer.loadBitmapFromView(board);
			Thread.sleep(speed);
		} while (System.currentTimeMillis() < end);
		service.destroy();

		// Copies the Android ARGB pixels row by row into an AWT image, which ImageIO can write as
		// PNG.
		int w = frame.getWidth(), h = frame.getHeight();
		int[] pixels = new int[w * h];
		frame.getPixels(pixels, 0, w, 0, 0, w, h);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, w, h, pixels, 0, w);
		File png = new File("target/iled-frame.png").getAbsoluteFile();
		ImageIO.write(image, "png", png);
		System.out.println("LED frame: " + png);
	}
}
