// Stand-in for the Bukkit API's ChatColor: only the colours the plug-in uses.
package org.bukkit;

public enum ChatColor {
	YELLOW('e'), GREEN('a'), RED('c'), DARK_RED('4');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	/** The colour code that a client shows as this colour, e.g. "§e". */
	@Override
	public String toString() {
		return "§" + code;
	}
}
