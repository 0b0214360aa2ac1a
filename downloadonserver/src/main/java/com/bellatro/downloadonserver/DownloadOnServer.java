/*
 * On enable, registers an event listener and routes both download commands to one shared executor,
 * then reports to the console. On disable, it only reports.
 */
package com.bellatro.downloadonserver;

import com.bellatro.downloadonserver.commands.DownloadOnServerCommands;
import com.bellatro.downloadonserver.events.DownloadOnServerEvents;

import org.bukkit.plugin.java.JavaPlugin;

public class DownloadOnServer extends JavaPlugin{
	@Override
    public void onEnable() {
		// One executor serves both commands. Both names must be declared in plugin.yml, or
		// getCommand returns null.
		DownloadOnServerCommands commands = new DownloadOnServerCommands();
		// Registering with this plugin lets Bukkit drop the listener when the plugin is disabled.
		getServer().getPluginManager().registerEvents(new DownloadOnServerEvents(), this);
		getCommand("download").setExecutor(commands);
		getCommand("downloadstatus").setExecutor(commands);
		getServer().getConsoleSender().sendMessage("[DownloadOnServer] Enabled");
	}
	
	@Override
    public void onDisable() {
		getServer().getConsoleSender().sendMessage("[DownloadOnServer] Disabled");
	}
}
