/*
 * One package-private static counter, starting at zero and shared across the package.
 */
package com.lanteto.data;

class VoiceIndex {
	static int indexVoice = 0;

}
