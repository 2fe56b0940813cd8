/*
 * Serializable value object carrying a text and its display settings for an LED client. The
 * constructor stores all ten values; only the text, the blink flag and the public, writable
 * position can be read back, and LedServiceTest reads those three after the object crosses a
 * socket.
 */
package com.sollerel.iled.bean;

import java.io.Serializable;

// 发送给LED客户端的显示信息
public class Info implements Serializable {

	private String text;
	private int backP, fontSize, doteP, speed;
	private boolean blink, bgblink;
	private int direction;
	// 文字滚动的位置
	public int position;
	private int font;

	public Info(String text, int backP, int fontSize, int doteP, int speed,
			boolean blink, boolean bgblink, int direction, int position,
			int font) {
		this.text = text;
		this.backP = backP;
		this.fontSize = fontSize;
		this.doteP = doteP;
		this.speed = speed;
		this.blink = blink;
		this.bgblink = bgblink;
		this.direction = direction;
		this.position = position;
		this.font = font;
	}

	public String getText() {
		return text;
	}

	public boolean getBlink() {
		return blink;
	}
}
