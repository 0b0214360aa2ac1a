/*
 * Plugin entry point: on enable it registers the event listener, routes the download command to
 * the command handler and logs to the console; on disable it only logs that it stopped.
 */
package com.bellatro.downloadonserver;

import com.bellatro.downloadonserver.commands.DownloadOnServerCommands;
import com.bellatro.downloadonserver.events.DownloadOnServerEvents;

import org.bukkit.plugin.java.JavaPlugin;

public class DownloadOnServer extends JavaPlugin {

	public void onEnable() {
		DownloadOnServerCommands commandManager = new DownloadOnServerCommands();
		getServer().getPluginManager().registerEvents(new DownloadOnServerEvents(), this);
		getCommand("download").setExecutor(commandManager);
		getServer().getConsoleSender()
				.sendMessage("[DownloadOnServer] Enabled");
	}

	public void onDisable() {
		getServer().getConsoleSender()
				.sendMessage("[DownloadOnServer] Disabled");
	}
}
