package com.raldedor.athome.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class HtmlUtils {

	/**
	 * Reads the page at the address. Android refuses network calls on the main thread, so the
	 * request runs on a worker thread that this call waits for; "" on any failure.
	 */
	public static String getPageByUrl(final String url) {
		final String[] page = {""};
		Thread worker = new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0; )
						out.write(buf, 0, n);
					in.close();
					page[0] = out.toString("UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		worker.start();
		try {
			worker.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return page[0];
	}
}
