/*
 * Holds text replacement rules, keyed by the text to replace, plus a permission string.
 */
package net.drasavel.core.service.message;

import java.util.HashMap;
import java.util.Map;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class Style {

	private Map<String, String> replaces = new HashMap<>();
	private String needPerm;
	
	/**
	 * Keeps the given map itself, so addRule and removeRule also change the caller's map.
	 */
	public Style(Map<String, String> replaces, String needPerm) {
		this.replaces = replaces;
		this.needPerm = needPerm;
	}
	
	public void addRule(String replace, String newValue) {
		replaces.put(replace, newValue);
	}
	
	public void removeRule(String replace) {
		replaces.remove(replace);
	}
	
	public Map<String, String> getReplaces() {
		return this.replaces;
	}
	
	public String getNeedPerm() {
		return this.needPerm;
	}

}
