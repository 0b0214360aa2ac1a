package com.bellatro.downloadonserver.commands;

import com.bellatro.downloadonserver.Download;

import java.io.File;
import java.io.IOException;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class DownloadOnServerCommands implements CommandExecutor {

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label,
			String[] args) {
		if (cmd.getName().equalsIgnoreCase("download")) {
			if (sender.hasPermission("download.use")) {
				if (args.length >= 1 && args.length <= 2) {
					String link = args[0];
					String path = "";
					if (args.length == 2) {
						path = args[1];
						// Both kinds of slash become the platform's separator so the stripping and
						// appending below only check one separator.
						path = path.replace('/', '\\').replace('\\', File.separatorChar);
						// strip leading separators and make sure the path ends with one
						while (!path.isEmpty() && path.charAt(0) == File.separatorChar) {
							path = path.substring(1);
						}
						if (!path.isEmpty() && path.charAt(path.length() - 1) != File.separatorChar) {
							path += File.separator;
						}
					}
					try {
						String filename = Download.getFileName(link);
						File out = new File(path + filename);
						if (!isInsideWorkingDirectory(out)) {
							throw new IllegalArgumentException("Invalid path. ");
						}
						sender.sendMessage(ChatColor.YELLOW
								+ "Trying to download file from " + link);
						// Runs the download on its own thread so the command returns at once.
						Thread downloader = new Thread(new Download(link, out,
								sender));
						downloader.start();
					} catch (RuntimeException e) {
						sender.sendMessage(ChatColor.DARK_RED + e.getMessage()
								+ "Download cancelled...");
					}
				} else {
					sender.sendMessage(ChatColor.DARK_RED
							+ "Usage: /download link (path) ");
				}
			} else {
				sender.sendMessage(ChatColor.RED
						+ "You do not have permission to download files on the server");
			}
		}
		// Always true, so Bukkit never shows its usage text.
		return true;
	}

	private static boolean isInsideWorkingDirectory(File file) {
		try {
			File base = new File("").getCanonicalFile();
			// Only ancestors of the canonical file are compared, so ".." segments are resolved
			// first and the base itself never matches.
			for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f
					.getParentFile()) {
				if (f.equals(base)) {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			// A path that cannot be canonicalized is treated as outside.
			return false;
		}
	}

}
