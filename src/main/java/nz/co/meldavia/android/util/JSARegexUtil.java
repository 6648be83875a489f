/*
 * Builds one regex matching any given word as a whole word: each word becomes a capturing group,
 * joined by | inside a non-capturing group bounded by \b, so {"cat", "dog"} gives
 * \b(?:(cat)|(dog))\b.
 */
package nz.co.meldavia.android.util;

import java.util.List;
import java.util.regex.Pattern;

@Deprecated
public class JSARegexUtil {

    public static Pattern compileMatchWordsPattern(String[] words) {
        return compileMatchWordsPattern(JSAArrayUtil.toArrayList(words));
    }

    public static Pattern compileMatchWordsPattern(List<String> words) {
        return Pattern.compile(
            "\\b(?:"
                + JSAArrayUtil.join(
                    JSAArrayUtil.map(words, new JSAArrayUtil.MapFunction<String, String>() {
                        @Override
                        public String map(String input) {
                            return "(" + input + ")";
                        }
                    }),
                    "|"
                )
                + ")\\b"
        );
    }

}
