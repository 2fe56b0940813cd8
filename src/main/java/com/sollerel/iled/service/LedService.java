/*
 * Runs an Android service that, when created, starts a thread listening on TCP port 2345 and keeps
 * the latest accepted client socket in a static field. SendInfo serializes an Info object to that
 * client on a new thread per call. onDestroy sets the shared stop flag and closes the server
 * socket, so a blocked accept throws and the listener loop ends.
 */
package com.sollerel.iled.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.sollerel.iled.bean.Info;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class LedService extends Service {

	/**
	 * Shared stop flag read by the listener loop; reset in onCreate so a recreated service listens
	 * again.
	 */
	private static boolean mIsServiceDestoryed = false;
	static ServerSocket serverSocket = null;

	public LedService() {

	}

	@Override
	public void onCreate() {
		mIsServiceDestoryed = false;
		new Thread(new TcpServer()).start();
		super.onCreate();
		Log.e("LEDServeice", "________create");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		mIsServiceDestoryed = true;
		super.onDestroy();
		Log.e("LEDServeice", "_________onDestroy");
		try {
			if (serverSocket != null) {
				serverSocket.close();//关闭服务开启的ServerSocket
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static class TcpServer implements Runnable {

		private static Socket client;

		public static Socket getClient() {
			return client;
		}

		@Override
		public void run() {

			try {
				serverSocket = new ServerSocket(2345);
				serverSocket.setReuseAddress(true);//设置可复用
				while (!mIsServiceDestoryed) {
					// 接收客户端连接
					Log.e("Server", "1111等待链接");
					// Each accepted connection replaces the previous one, so SendInfo writes only
					// to the most recent client.
					client = serverSocket.accept();
					client.setKeepAlive(true);
					Log.e("LED Service", "与客户端连接成功！");
					Log.e("Server", "2222已链接");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	public static void SendInfo(final Info info) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				// Sends nothing when no client has connected yet.
				if (TcpServer.getClient() != null && TcpServer.getClient().isBound()) {
					try {
						// A new ObjectOutputStream per call writes a fresh stream header before
						// each object.
						ObjectOutputStream os = new ObjectOutputStream(TcpServer. getClient().getOutputStream());
						Log.e("position from Service:", info.position + "");
						os.writeObject(info);
						os.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		}.start();

	}

}
