// Stand-in for the Bukkit API's JavaPlugin: only the members the plug-in calls.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;

public abstract class JavaPlugin {
	private Server server;

	/** Called by the stand-in server before onEnable. */
	public final void setServer(Server server) {
		this.server = server;
	}

	public Server getServer() {
		return server;
	}

	/** The command of that name declared in plugin.yml, or null. */
	public PluginCommand getCommand(String name) {
		return server.getPluginCommand(name);
	}

	public void onEnable() {
	}

	public void onDisable() {
	}
}
