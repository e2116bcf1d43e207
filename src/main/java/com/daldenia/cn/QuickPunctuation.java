package com.daldenia.cn;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The composer's quick punctuation keys, used until a chat stores its own list. */
final class QuickPunctuation {
    static final List<String> DEFAULTS = Collections.unmodifiableList(Arrays.asList(
            "，", "。", "？", "！", "…", "～", "、", "：", "“”", "（）"));

    private QuickPunctuation() {
    }
}
