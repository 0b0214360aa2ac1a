/*
 * Tests a download command plug-in end to end, against a local HttpServer and a Server loaded from
 * plugin.yml that dispatches typed command lines with senders that record every message. The HTTP
 * handler serves one fixed 2048-byte payload and shapes each response by its path: not found, no
 * length sent, cut short, or held halfway. Tests share static state: the release latch gates held
 * and unsized responses, and Status fields are read and set directly. Tests that hold responses
 * replace release before dispatching, then count it down and wait until Status.runningThreads() is
 * 0, so later tests start with no running downloads.
 */
package com.bellatro.downloadonserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the plug-in as the stand-in server loads it from plugin.yml, against files served on 127.0.0.1. */
class DownloadOnServerTest {
	/**
	 * Filled once from seed 1, so every served body and every saved file is compared against the
	 * same bytes.
	 */
	static final byte[] DATA = new byte[2048];
	/**
	 * Counts every exchange, 404s included, so refusedCommandsFetchNothing can prove that no
	 * refused command reached the server.
	 */
	static final AtomicInteger requests = new AtomicInteger();
	/**
	 * Starts at count 0, so await returns at once for tests that never replace it. It is volatile
	 * because handler threads read it while the test thread swaps it.
	 */
	static volatile CountDownLatch release = new CountDownLatch(0);
	static HttpServer http;
	static Server server;
	static String base;

	/**
	 * Messages are synchronized because the plug-in may report from download threads while the
	 * test thread reads all().
	 */
	static class Sender implements CommandSender {
		final List<String> messages = new ArrayList<>();
		final boolean permitted;

		Sender(boolean permitted) {
			this.permitted = permitted;
		}

		@Override
		public synchronized void sendMessage(String message) {
			messages.add(message);
		}

		@Override
		public boolean hasPermission(String name) {
			return permitted;
		}

		synchronized String all() {
			return String.join("\n", messages);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		new Random(1).nextBytes(DATA);
		// Port 0 lets the system pick a free port, which is read back when base is built.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Held responses block their handler thread on release, so each exchange needs its own
		// thread. The limit test holds ten at once.
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", exchange -> {
			requests.incrementAndGet();
			String name = exchange.getRequestURI().getPath();
			if (name.equals("/missing.bin")) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			boolean unsized = name.equals("/unsized.bin");
			// For HttpExchange, a length of 0 means a chunked body with no Content-Length, and -1
			// means no body.
			exchange.sendResponseHeaders(200, unsized ? 0 : DATA.length);
			try (OutputStream body = exchange.getResponseBody()) {
				if (unsized) {
					// The whole file with no length sent, then wait.
					body.write(DATA);
					body.flush();
					// Keeps the response open, so the plug-in has every byte but cannot see the
					// end or the size.
					release.await();
				} else if (name.equals("/cut.bin")) {
					// Half the length sent; closing short of it drops the connection.
					body.write(DATA, 0, DATA.length / 2);
				} else if (name.startsWith("/held/")) {
					// Half the file, then wait until the test lets the rest go.
					body.write(DATA, 0, DATA.length / 2);
					body.flush();
					release.await();
					body.write(DATA, DATA.length / 2, DATA.length / 2);
				} else {
					body.write(DATA);
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		server = new Server(new Sender(true));
		server.enable();
	}

	@AfterAll
	static void stop() {
		server.disable();
		http.stop(0);
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about 10 s), then asserts once more, so a timeout fails
	 * as an assertion.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Dispatch returns once the command is handled. Download work may still run afterwards.
	 */
	static Sender run(Sender sender, String line) {
		server.dispatch(sender, line);
		return sender;
	}

	@Test
	void downloadSavesUnderPathWithTheLinksExtension() throws Exception {
		Files.createDirectories(Path.of("plugins"));
		Sender admin = run(new Sender(true), "/download " + base + "data.bin /plugins pack");
		await(() -> admin.all().contains("Downloaded!"));
		assertArrayEquals(DATA, Files.readAllBytes(Path.of("plugins", "pack.bin")));
		// 2048 bytes are reported as 2.00KB, that is, divided by 1024.
		assertTrue(admin.all().contains("§eDownload started! (2.00KB)"), admin.all());
		assertTrue(admin.all().endsWith("§aFile (pack.bin) Downloaded!"), admin.all());
	}

	@Test
	void statusShowsEachRunningDownload() throws Exception {
		release = new CountDownLatch(1);
		run(new Sender(true), "download " + base + "held/half.bin");
		// The held response stops at 1024 of 2048 bytes, which is exactly 50.00%.
		await(() -> Status.getStatus().contains("50.00%"));
		run(new Sender(true), "download " + base + "unsized.bin");
		// At most 1024 of the 2048 bytes read wait in the output buffer.
		await(() -> new File("unsized.bin").length() >= 1024);
		String status = run(new Sender(true), "downloadstatus").all();
		assertTrue(status.startsWith("§6Downloading 2 file(s):\n§rhalf.bin :\n[§l§2█§r"), status);
		// With no length known, the bar stays at 20 empty cells and 0.00% however much has
		// arrived.
		assertTrue(status.endsWith("unsized.bin :\n[" + "§r░".repeat(20) + "]0.00%\n"), status);
		release.countDown();
		await(() -> Status.runningThreads() == 0);
		assertTrue(run(new Sender(true), "downloadstatus").all().endsWith("There are no downloads in progress"));
	}

	@Test
	void refusedCommandsFetchNothing() {
		int before = requests.get();
		assertEquals("§4Usage: /download link (path) (filename.ext) ", run(new Sender(true), "download").all());
		assertEquals("§4Usage: /download link (path) (filename.ext) ", run(new Sender(true), "download a b c d").all());
		assertEquals("§4Not a valid URL! Download cancelled...", run(new Sender(true), "download notaurl").all());
		assertEquals("§4Invalid path entered. Try with a different path. Download cancelled...",
				run(new Sender(true), "download " + base + "data.bin ../x").all());
		assertEquals("§cYou do not have permission to download files on the server",
				run(new Sender(false), "download " + base + "data.bin").all());
		assertEquals("§cYou do not have permission to execute this command", run(new Sender(false), "downloadstatus").all());
		// Equal counts show that usage, URL, path and permission checks all fail before any
		// request is made.
		assertEquals(before, requests.get());
		assertEquals(0, Status.runningThreads());
	}

	@Test
	void failedDownloadReportsAndFreesItsSlot() throws Exception {
		Sender admin = run(new Sender(true), "download " + base + "missing.bin");
		await(() -> admin.all().contains("An error occured"));
		assertEquals(0, Status.runningThreads());
		assertTrue(!new File("missing.bin").exists());
		Sender cut = run(new Sender(true), "download " + base + "cut.bin");
		await(() -> Status.runningThreads() == 0);
		assertTrue(cut.all().contains("An error occured"), cut.all());
	}

	@Test
	void eleventhDownloadIsRefusedAtTheLimit() throws Exception {
		release = new CountDownLatch(1);
		for (int i = 0; i < Status.MAX; i++) {
			run(new Sender(true), "download " + base + "held/" + i + ".bin");
		}
		String refused = run(new Sender(true), "download " + base + "data.bin").all();
		// Released before asserting, so the ten held downloads can finish even when the assertion
		// fails.
		release.countDown();
		assertTrue(refused.endsWith("§4You can download up to 10 files at the same time. Download cancelled..."), refused);
		await(() -> Status.runningThreads() == 0);
	}

	@Test
	void statusBarHasHalfCellForARemainderOfThree() {
		// The Download is only built, never run, so its status line comes from the fields set
		// here.
		Download download = new Download("http://127.0.0.1/a.bin", new File("a.bin"), null);
		download.percentage = 48D;
		Status.threadList[0] = download;
		try {
			// With 20 cells of 5% each, 48 gives 9 full cells and a remainder of 3, which shows
			// one half cell, leaving 10 empty.
			assertEquals("a.bin :\n[" + "§l§2█§r".repeat(9) + "§l§2▒§r" + "§r░".repeat(10) + "]48.00%", Status.getStatusOf(0));
		} finally {
			// Clears the slot even on failure, so other tests counting running downloads do not
			// see it.
			Status.threadList[0] = null;
		}
	}
}
