/*
 * Handles the download and downloadstatus commands after checking permissions. For a download, it
 * builds a relative output path from the arguments and rejects any path that resolves outside the
 * working directory. It then starts a Download on a new thread and records it in Status. Any
 * RuntimeException along the way is reported to the sender with "Download cancelled...".
 */
package com.bellatro.downloadonserver.commands;

import com.bellatro.downloadonserver.Download;
import com.bellatro.downloadonserver.Status;

import java.io.File;
import java.io.IOException;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class DownloadOnServerCommands implements CommandExecutor{
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if(cmd.getName().equalsIgnoreCase("downloadstatus")) {
			if(sender.hasPermission("download.status") || sender.hasPermission("download.*")) {
	            sender.sendMessage("§6Downloading " + Status.runningThreads() + " file(s):\n§r" + Status.getStatus());
	        }
	        else {
	            sender.sendMessage(ChatColor.RED + "You do not have permission to execute this command");
	        }
		}
		if(cmd.getName().equalsIgnoreCase("download")) {
		        if(sender.hasPermission("download.use") || sender.hasPermission("download.*")) {
					// Accepts a link, an optional folder and an optional file name.
					if(args.length < 1 || args.length > 3) {
						sender.sendMessage(ChatColor.DARK_RED + "Usage: /download link (path) (filename.ext) ");
						return true;
					}
					String link = args[0];
					String path = "";
					try {
					// The name comes from the link first. A malformed link is rejected here,
					// before any path handling.
					String filename = Download.getFileName(link);
					if(args.length >= 2) {
						path = args[1];
						// Both separator styles are turned into the platform's own separator, and
						// a trailing one is added so the file name can be appended directly.
						if(System.getProperty("os.name").toLowerCase().contains("win")) {
							path = path.replace('/', '\\');
							// strip leading separators so the path stays relative
							while(!path.isEmpty() && path.charAt(0) == '\\') {
								path = path.substring(1);
							}
							if(!path.isEmpty() && path.charAt(path.length()-1) != '\\') {
		            			path += "\\";
		            		}
		            	}else {
		            		path = path.replace('\\', '/');
		            		while(!path.isEmpty() && path.charAt(0) == '/') {
								path = path.substring(1);
							}
		            		if(!path.isEmpty() && path.charAt(path.length()-1) != '/') {
		            			path += "/";
		            		}
		            	}
						// A third argument without a dot keeps the URL's extension; for example
						// "backup" with "world.zip" gives "backup.zip".
						if(args.length >= 3) {
							if(args[2].contains(".")) {
								filename = args[2];
							}else {
								if(filename.contains(".")) {
									filename = args[2] + filename.substring(filename.lastIndexOf('.'));
								}
								else {
									filename = args[2];
								}
							}
						}
					}
						File out = new File(path + filename);
						// isInside compares canonical paths, so ".." segments and symbolic links
						// are resolved first. For example, "../x" resolves above the working
						// directory and is rejected.
						if(!isInside(new File("").getAbsoluteFile(), out)) {
							throw new RuntimeException("Invalid path entered. Try with a different path. ");
						}
						sender.sendMessage(ChatColor.YELLOW + "Trying to download file from " + link);
						// The limit counts only unfinished downloads.
						if(Status.isFull()) {
							throw new RuntimeException("You can download up to 10 files at the same time. ");
						}
						Download downloader = new Download(link, out, sender);
						new Thread(downloader).start();
						Status.addThread(downloader);
					}catch (RuntimeException e) {
						sender.sendMessage(ChatColor.DARK_RED + e.getMessage() + "Download cancelled...");
					}
		        }
		        else {
		            sender.sendMessage(ChatColor.RED + "You do not have permission to download files on the server");
		        }
		}
        return true;
	}

	/**
	 * The appended separator stops a sibling such as "/srv/server2" from matching a base of
	 * "/srv/server". The base directory itself also fails the test, since its canonical path lacks
	 * the trailing separator.
	 */
	private static boolean isInside(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if(!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

}
