/*
 * Shared static offset; LedServiceTest expects Info.position to equal 80 plus it.
 */
package com.sollerel.iled.demo;

public class ConstantsInfo {

	// 文字滚动的位置
	public static int POSITION;
}
