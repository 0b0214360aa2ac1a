/*
 * Downloads the resource at a URL into a local file and reports progress to a Bukkit command
 * sender in chat. A caller builds it with a link, a target file and a sender, can change the
 * target with setOut, and then calls run. run opens an HTTP connection and streams the body
 * through 1 KB buffers into the file. It sends a start message with a readable size, then a finish
 * or an error message. Failures inside run become RuntimeExceptions with user-facing text, which
 * are caught at the end and relayed to the sender.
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
    String link;
    File out;
    CommandSender sender;

    public Download(String link, File out , CommandSender sender) {
        this.link = link;
        this.out = out;
        this.sender = sender;
    }

    /**
     * Targets a file named "downloaded" in the working directory.
     */
    public Download(String link){
        this.link = link;
        out = new File("downloaded");
    }

    public void setOut(File out){
        this.out = out;
    }

    public void setOut(String filename){
        out = new File(filename);
    }


    public static String getFileName(String urllink){
        try {
            URL url = new URL(urllink);
            String filename = url.getFile();
            filename = filename.substring(filename.lastIndexOf('/') + 1);
            return filename;
        }catch (MalformedURLException e){
            e.printStackTrace();
            throw new RuntimeException("Not a valid URL! ");
        }catch (Exception e){
            e.printStackTrace();
            throw new RuntimeException("File not found! ");
        }
    }

    /***
     * Convert byte to KB, MB or GB
     * @param sizeinbytes like 1255245 bytes
     * @return either 1.25GB or 1.25MB or 1.25KB or 1.0B
     */
    private String fileSize(double sizeinbytes){
        String unitofmeasuring;
        double size = sizeinbytes;
        // Thresholds are powers of 1024: for example, 1572864 bytes fails the GB test, passes the
        // MB test and prints "1.50MB".
        if(size >= 1073741824){
            unitofmeasuring = "GB";
            size = size/ 1073741824;
        }
        else if(size >= 1048576){
            unitofmeasuring = "MB";
            size = size/1048576;
        }
        else if(size >= 1024){
            unitofmeasuring = "KB";
            size = size/1024;
        }else{
            // Plain bytes skip the two-decimal format, so 512 prints as "512.0B".
            unitofmeasuring = "B";
            return size+unitofmeasuring;
        }
        return String.format("%.2f", size) + unitofmeasuring;
    }

    @Override
    public void run() {
        try {
            URL url = new URL(link);

            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.89 Safari/537.36");
            // The advertised length drives both the start message and the completeness check after
            // the loop.
            double fileSize = (double) http.getContentLength();

            BufferedInputStream in;
            try {
                in = new BufferedInputStream(http.getInputStream());
            }catch (IOException e){
                e.printStackTrace();
                throw new RuntimeException("Error downloading the file. Try with a different download link...");
            }

            FileOutputStream fos;
            try {
                fos = new FileOutputStream(out);
            }catch (IOException e){
                // Closes the input that is already open before failing, so the connection stream
                // is not left open.
                in.close();
                e.printStackTrace();
                throw new RuntimeException("Invalid path entered. Try with a different path");
            }

            BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
            byte [] buffer = new byte[1024];
            double downloaded = 0;
            int read = 0;
            double percentDownloaded = 0;
            sender.sendMessage(ChatColor.YELLOW + "Download started! (" + fileSize(fileSize) + ")");


            try {
                // read returns -1 at end of stream, and writing only the read count keeps a short
                // final chunk from adding stale buffer bytes.
                while((read = in.read(buffer, 0, 1024)) >= 0){
                    bout.write(buffer, 0, read);

                    downloaded += read;
                    percentDownloaded  = (downloaded*100)/(fileSize);
                    String percent = String.format("%.4f", percentDownloaded);

                }


            } finally {
                // Flushes buffered output and closes both streams even when a read or write
                // throws.
                bout.close();
                in.close();
            }
            // A stream that ends short of the length sent means the connection was lost.
            if (downloaded < fileSize) {
                throw new RuntimeException("Error downloading the file. Try with a different download link...");
            }



            sender.sendMessage(ChatColor.GREEN + "File (" + out.getName() + ") Downloaded!");
        }catch (Exception e){
            e.printStackTrace();
            sender.sendMessage(ChatColor.DARK_RED + "An error occured: " + e.getMessage());
        }
    }
}
