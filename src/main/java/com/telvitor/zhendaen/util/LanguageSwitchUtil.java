/*
 * An empty public class with no fields or methods.
 */
package com.telvitor.zhendaen.util;

public class LanguageSwitchUtil {
}
