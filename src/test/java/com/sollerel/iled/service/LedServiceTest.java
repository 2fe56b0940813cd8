/*
 * Tests the LED service through its TCP port 2345 on localhost. The first test sets up the
 * activity, takes the service start request it issued, creates the service from it and reads
 * serialized Info objects from the port; the second checks that destroying the service ends new
 * connections. The service field lets tearDown destroy whatever a test left running, so the port
 * is not still bound for the next test.
 */
package com.sollerel.iled.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sollerel.iled.activity.LEDViewServer;
import com.sollerel.iled.bean.Info;
import com.sollerel.iled.demo.ConstantsInfo;

import java.io.ObjectInputStream;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// 默认(LEGACY)图形模式: 与 LEDViewServerTest 分属不同的 Robolectric sandbox,
// 那里的屏幕线程不会向这里的客户端发送 Info
@RunWith(RobolectricTestRunner.class)
public class LedServiceTest {

	private ServiceController<LedService> service;

	@After
	public void tearDown() {
		// destroyClosesThePort sets the field to null after its own destroy, so the service is not
		// destroyed twice.
		if (service != null)
			service.destroy();
	}

	// 等待TcpServer开始监听
	private static Socket connect() throws Exception {
		// Retries every 100 ms; at i == 50 the refusal is rethrown, giving 51 tries over about
		// five seconds.
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", 2345);
			} catch (ConnectException e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void remoteClientReadsBoardSettings() throws Exception {
		Intent intent = new Intent().putExtra("text", "HELLO").putExtra("blink", true);
		Robolectric.buildActivity(LEDViewServer.class, intent).setup();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Confirms the activity asked to start LedService before the service is built from that
		// same intent.
		assertEquals(LedService.class.getName(), started.getComponent().getClassName());

		service = Robolectric.buildService(LedService.class, started).create();
		try (Socket client = connect()) {
			// A silent server then fails the read after five seconds instead of hanging the test.
			client.setSoTimeout(5000);
			Info info = (Info) new ObjectInputStream(client.getInputStream()).readObject();
			assertEquals("HELLO", info.getText());
			assertTrue(info.getBlink());
			// font 0: 320 * 3 / 4 / 3 = 80 dot columns
			assertEquals(80 + ConstantsInfo.POSITION, info.position);
			// 连接保持打开, 下一次发送是一个新的对象流
			info = (Info) new ObjectInputStream(client.getInputStream()).readObject();
			assertEquals("HELLO", info.getText());
		}
	}

	@Test
	public void destroyClosesThePort() throws Exception {
		service = Robolectric.buildService(LedService.class).create();
		connect().close();
		service.destroy();
		service = null;
		// Passes only if a connection is refused within 50 tries; if every connect succeeds, the
		// loop ends normally and assertThrows fails.
		assertThrows(ConnectException.class, () -> {
			// accept 中的线程醒来后端口才真正关闭
			for (int i = 0; i < 50; i++) {
				new Socket("127.0.0.1", 2345).close();
				Thread.sleep(100);
			}
		});
	}
}
