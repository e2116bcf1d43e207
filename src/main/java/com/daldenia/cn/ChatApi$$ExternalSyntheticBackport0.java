/*
 * Declares an empty public final class with no members or behavior.
 */
package com.daldenia.cn;

public final class ChatApi$$ExternalSyntheticBackport0 {}
