/*
 * Cuts text into consecutive chunks no longer than the platform's speech input limit, keeping
 * their order. Empty text gives an empty list.
 */
package com.evdarix.lib.pdfreader.speech

import android.os.Build
import android.speech.tts.TextToSpeech

import androidx.annotation.RequiresApi

class TtsTextSplitter {

	companion object {
		// some text are longer than TextToSpeech.getMaxSpeechInputLength()
		@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		fun splitTextForSpeech(textToPlay: String): List<String> {

			var start = 0
			val list = mutableListOf<String>()
			while (start < textToPlay.length) {
				// Only the last chunk is cut short at the text's end: with a limit of 4000, 9000
				// characters give 4000, 4000 and 1000.
				val ending = (start + TextToSpeech.getMaxSpeechInputLength()).coerceAtMost(textToPlay.length)
				list.add(textToPlay.substring(start, ending))

				start += TextToSpeech.getMaxSpeechInputLength()

			}

			return list
		}
	}
}
