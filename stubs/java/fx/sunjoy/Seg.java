/*
 * Stand-in for fx.sunjoy.Seg, an outside Chinese word segmenter that no registry here serves.
 * It offers the members GCTokenizer calls and hands the segmentation to the served jieba
 * segmenter (com.huaban:jieba-analysis), which carries its own dictionary.
 */
package fx.sunjoy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.huaban.analysis.jieba.JiebaSegmenter;

public class Seg {

	private JiebaSegmenter segmenter = null;

	/**
	 * Uses the dictionary bundled with the segmenter.
	 */
	public void useDefaultDict() {
		segmenter = new JiebaSegmenter();
	}

	/**
	 * Splits a text into words and returns them in reverse text order (GCTokenizer reads the list
	 * from its end). Blank parts are left out.
	 */
	public List<String> cut(String text) {
		if (segmenter == null) {
			useDefaultDict();
		}
		List<String> words = new ArrayList<String>();
		for (String word : segmenter.sentenceProcess(text)) {
			if (!word.trim().isEmpty()) {
				words.add(word);
			}
		}
		Collections.reverse(words);
		return words;
	}
}
