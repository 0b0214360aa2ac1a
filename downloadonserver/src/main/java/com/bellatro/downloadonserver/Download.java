/*
 * Downloads a URL to a local file on its own thread, telling a command sender when it starts,
 * finishes or fails, and exposing its progress to other threads. run opens an HTTP connection,
 * copies the body to the output file in 1024-byte chunks and updates percentage as bytes arrive.
 * hasFinished is set to true on both the success path and the error path. Both fields are
 * volatile, so a thread polling them sees the writes made by the download thread.
 */
package com.bellatro.downloadonserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class Download implements Runnable{
	volatile Boolean hasFinished = false;
	String link;
	File out;
	CommandSender sender;
	volatile Double percentage = 0D;
	
	public Download(String link, File out, CommandSender sender) {
		this.link = link;
		this.out = out;
		this.sender = sender;
	}
	
	/**
	 * Output defaults to a file named "downloaded", relative to the working directory.
	 */
	public Download(String link) {
		this.link = link;
		this.out = new File("downloaded");		
	}
	
	public void setOut(File out) {
		this.out = out;
	}
	
	public void setOut(String filename) {
		this.out = new File(filename);
	}
	
	public static String getFileName(String urllink) {
		try {
		    URL url = new URL(urllink);
		    String filename = url.getFile();
		    filename = filename.substring(filename.lastIndexOf('/') + 1);
		    return filename;
		} catch (MalformedURLException e) {
		    e.printStackTrace();
		    throw new RuntimeException("Not a valid URL! ");
		}catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("File not found! ");
		}
	}
	
	/**
	 * Uses the largest binary unit the value reaches, with two decimals; for example 1572864 gives
	 * "1.50MB". Below 1024 the raw double is printed, so 500 gives "500.0B" and an unknown length
	 * of -1 gives "-1.0B".
	 */
	private String fileSize(double bytes) {
		String unitOfMeasuring;
		if (bytes >= 1073741824) {	// 1 GB
			unitOfMeasuring = "GB";
			bytes /= 1073741824;
		} else if (bytes >= 1048576) { // 1MB
			unitOfMeasuring = "MB";
			bytes /= 1048576;
		} else if (bytes >= 1024) { // 1KB
			unitOfMeasuring = "KB";
			bytes /= 1024;
		} else { // bytes
			return bytes + "B";
		}
		return String.format("%.2f", bytes) + unitOfMeasuring;
	}
	
	@Override
	public void run() {
        try {
            URL url = new URL(link);
            HttpURLConnection http = (HttpURLConnection)url.openConnection();
            http.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.89 Safari/537.36");
            // getContentLength is -1 when the server sends no length. Holding it as a double makes
            // the percentage division floating-point.
            double fileSize = http.getContentLength();
            BufferedInputStream in;
            try	{
            	in = new BufferedInputStream(http.getInputStream());
            } catch (IOException e) {
            	e.printStackTrace();
            	throw new RuntimeException("Error downloading the file. Try with a different download link...");
            }
            FileOutputStream fos;
            try {
            	fos = new FileOutputStream(this.out);
            } catch(IOException e) {
            	// The input stream is closed here because the finally block below is not reached
            	// yet.
            	in.close();
            	e.printStackTrace();
            	throw new RuntimeException("Invalid path entered. Try with a different path");
            }
            BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
            byte[] buffer = new byte[1024];
            double downloaded = 0;
            int read = 0;
            percentage = 0D;
            sender.sendMessage(ChatColor.YELLOW + "Download started! (" + this.fileSize(fileSize) + ")");
            try {
                // read returns -1 only at end of stream, so the loop ends only then.
                while ((read = in.read(buffer, 0, 1024)) >= 0) {
                    bout.write(buffer, 0, read);
                    downloaded += read;
                    // Percentage runs 0 to 100 when the length is known, e.g. 512 of 2048 bytes gives
                    // 25.0, and stays 0 when it is not. Status reads it from another thread.
                    if (fileSize > 0) {
                        percentage = (downloaded*100)/fileSize;
                    }
                }
            } finally {
                // Closing the buffered stream flushes the last partial chunk to disk. Both streams
                // close even if a write throws.
                bout.close();
                in.close();
            }
            // A stream that ends short of the length sent means the connection was lost.
            if (downloaded < fileSize) {
                throw new RuntimeException("Error downloading the file. Try with a different download link...");
            }
            sender.sendMessage(ChatColor.GREEN + "File (" + out.getName() + ") Downloaded!");
            // Status treats a finished download's slot as free, so this flag must be set on every
            // exit path.
            hasFinished = true;
        }catch (Exception e) {
        	e.printStackTrace();
            sender.sendMessage(ChatColor.DARK_RED + "An error occured: " + e.getMessage());
            hasFinished = true;
        }
	}

}
