package cn.seldanix.base;

import java.io.File;
import java.io.IOException;

import fi.iki.elonen.SimpleWebServer;

/**
 * Serves the files under a root folder over HTTP on the given port, on every interface, from
 * construction until stop().
 */
public class NanoHttpServer extends SimpleWebServer {

	public NanoHttpServer(int port, File root) throws IOException {
		super(null, port, root, true);
		start();
	}

}
