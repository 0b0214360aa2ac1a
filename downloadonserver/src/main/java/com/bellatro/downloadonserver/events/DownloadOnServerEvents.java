/*
 * Listener registered at enable; it declares no event handlers.
 */
package com.bellatro.downloadonserver.events;

import org.bukkit.event.Listener;

public class DownloadOnServerEvents implements Listener {
}
