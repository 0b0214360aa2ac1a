/*
 * Handles the download command for senders with the download.use permission. It takes a link, an
 * optional folder and an optional file name, and makes the folder relative using the platform's
 * separator. It rejects targets that resolve outside the server's working directory, then starts a
 * Download on a new thread. Errors are reported to the sender.
 */
package com.bellatro.downloadonserver.commands;

import com.bellatro.downloadonserver.Download;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class DownloadOnServerCommands implements CommandExecutor {
	
	/**
	 * Both paths are made canonical so '..' segments are resolved before comparing;
	 * Path.startsWith matches whole name elements, so /srv/mc2 is not inside /srv/mc.
	 */
	private static boolean isInsideServerFolder(File file) throws IOException {
		Path base = new File("").getCanonicalFile().toPath();
		return file.getCanonicalFile().toPath().startsWith(base);
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label,
			String[] args) {

		// /download [URL] [filepath] [filename.ext]
		if (cmd.getName().equalsIgnoreCase("download")) {

			if (sender.hasPermission("download.use")) {
				if (args.length < 1 || args.length > 3) {
					sender.sendMessage(ChatColor.DARK_RED
							+ "Usage: /download link (path) (filename.ext) ");
				} else {
					String link = args[0];
					String path = "";
					try {
					// From here, any RuntimeException or IOException is sent to the sender instead
					// of propagating.
					String filename = Download.getFileName(link);

					if (args.length >= 2) {
						path = args[1];
						if (System.getProperty("os.name").toLowerCase()
								.contains("win")) {
							path = path.replace('/', '\\');
							int i = 0;
							// strip all leading separators so the path stays relative
							while ((i < path.length()) 
									&& (path.charAt(i) == '\\')) {
								path = path.substring(1);
							}

							// Ensures path + filename names a child, e.g. 'plugins' becomes
							// 'plugins/'; an empty path stays empty, so the file lands in the
							// working directory.
							if (!path.isEmpty() && path.charAt(path.length() - 1) != '\\') {
								path = path + "\\";
							}
						} else {
							path = path.replace('\\', '/');
							int i = 0;
							// strip all leading separators so the path stays relative
							while ((i < path.length()) 
									&& (path.charAt(i) == '/')) {
								path = path.substring(1);
							}

							if (!path.isEmpty() && path.charAt(path.length() - 1) != '/') {
								path = path + "/";
							}
						}

						// Example: link name 'map.zip' with argument 'world' gives 'world.zip';
						// 'world.tar' is kept as given.
						if (args.length >= 3) {
							if (args[2].contains(".")) {
								filename = args[2];
							} else if(filename.contains(".")) {
								filename = args[2] + filename.substring(filename.lastIndexOf('.'));
							} else {
								filename = args[2];
							}
						}
					}
					
						File out = new File(path + filename);
						// Checked before any message or thread, so a rejected path starts nothing.
						if (!isInsideServerFolder(out)) {
							sender.sendMessage(ChatColor.DARK_RED
									+ "The file must be saved inside the server folder. Download cancelled...");
							return true;
						}
						sender.sendMessage(ChatColor.YELLOW + "Trying to download file from " + link);
						// Runs on its own thread so the command returns without waiting for the
						// transfer.
						Thread downloader = new Thread(new Download(link,out,sender));
						downloader.start();
					} catch (RuntimeException e) {
						sender.sendMessage(ChatColor.DARK_RED + e.getMessage() + "Download cancelled...");
					} catch (IOException e) {
						sender.sendMessage(ChatColor.DARK_RED + e.getMessage() + "Download cancelled...");
					} 
				}

			} else {
				sender.sendMessage(ChatColor.RED
						+ "You do not have permission to download files on the server");
			}

		}
		// Returning true in every case keeps Bukkit from printing the command's usage text.
		return true;

	}

}
