package com.ellevio.lib.rfid;

public class LogLevel {

	private static int level = 0;
	
	/**
	 * 로그가 설정된 수준에 해당하는지 여부를 확인 
	 * 
	 * @param l 확인할 로그 수준
	 * @return 설정된 수준 이하이면 true
	 */
	public static boolean isEnabled(int l) {
		// Passes when l is at or below level; with level 0, l = 1 fails.
		return l <= level;
	}
}
