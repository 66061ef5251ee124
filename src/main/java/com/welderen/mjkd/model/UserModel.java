/*
 * Holds a name and, once createPinyin has been called, its pinyin spelling and key.
 */
package com.welderen.mjkd.model;

import com.welderen.frame.utils.PinYinUtil;

/**
 * Desc 用户相关
 */
public class UserModel {

	public String name;
	public String pinyin;
	public String pinyinKey;
	
	public UserModel(String name) {
		this.name = name;
	}
	
	public void createPinyin() {
		// Chinese names are spelled out in pinyin; other names are used unchanged before the key
		// is derived.
		if (PinYinUtil.isChinese(name)) {
			pinyin = PinYinUtil.chineneToSpell(name);
		} else {
			pinyin = name;
		}
		pinyinKey = PinYinUtil.getPinYinKey(pinyin);
	}
	
}
