package com.ixvovex.pro.job.runner.process.local;

import com.ixvovex.pro.common.HostUtils;
import com.ixvovex.pro.common.utils.LibUtils;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.job.runner.entities.IxvovexSessionAttributes;
import com.ixvovex.pro.job.runner.entities.ListenUri;
import com.ixvovex.pro.job.runner.entities.StartSessionRequest;
import com.ixvovex.pro.service.config.DirectoryStructureService;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a start request into the command line of the session program of the request's IXVOVEX
 * version: Publishing/IXVOVEX/&lt;service name&gt;/Bin/IxvovexPROSession, found through the id in the
 * version's Manifest.json. REST and data sessions also get "--listenPort" with a free port.
 */
public class ProcessDecoratorLocal {

	private static final String BIN_FOLDER = "Bin";

	@Inject
	private DirectoryStructureService directoryStructureService;

	/**
	 * listenUri is null for sessions that do not listen.
	 */
	public record LocalCommand(List<String> command, File workingDirectory, ListenUri listenUri) {
	}

	public LocalCommand decorate(StartSessionRequest request) throws IOException {
		SessionType sessionType = request.getSessionType();
		// Only SOLVER, REST, VERIFY and WEBUI pass, and a null type is rejected too.
		if (sessionType != SessionType.SOLVER && sessionType != SessionType.REST && sessionType != SessionType.VERIFY
				&& sessionType != SessionType.WEBUI) {
			throw new IllegalArgumentException("Sessions of type " + sessionType + " do not run on premises");
		}
		// A null attributes map throws NullPointerException here.
		File bin = new File(findVersionFolder(request.getAttributes().get(IxvovexSessionAttributes.IXVOVEX_VERSION.name())),
				BIN_FOLDER);

		// Publishing extracts the version's archive without file modes, so the program is made
		// executable here.
		File program = new File(bin, LibUtils.getIxvovexSessionProg());
		program.setExecutable(true);
		List<String> command = new ArrayList<>();
		command.add(program.getPath());
		// The parameters follow the program path in request order.
		command.addAll(request.getParameters());

		ListenUri listenUri = null;
		// Only REST and WEBUI sessions get a listen port.
		if (sessionType == SessionType.REST || sessionType == SessionType.WEBUI) {
			// The port is free when probed. The probing socket is closed again before the program
			// opens the port.
			listenUri = new ListenUri(HostUtils.getThisHostName(), freePort());
			command.add("--listenPort");
			command.add(String.valueOf(listenUri.getPort()));
		}
		// The Bin folder is also the program's working directory.
		return new LocalCommand(command, bin, listenUri);
	}

	/**
	 * The names are trimmed at the first '-' in the request, so "25.2.1" also finds "25.2.1-rc".
	 */
	private File findVersionFolder(String version) throws FileNotFoundException {
		if (version == null) {
			throw new IllegalArgumentException("The request names no IXVOVEX version");
		}
		// listFiles returns null when the folder is missing or unreadable, and that ends in
		// FileNotFoundException.
		File[] folders = new File(directoryStructureService.getPublishingFolder(), "IXVOVEX").listFiles(File::isDirectory);
		if (folders != null) {
			for (File folder : folders) {
				// A missing or unreadable manifest gives an empty id, so that folder never
				// matches.
				String id = readManifestId(new File(folder, "Manifest.json"));
				// Version "25.2" matches ids "25.2" and "25.2-rc" but not "25.2.1". The first
				// match in listFiles order wins, and that order is not defined.
				if (version.equals(id) || id.startsWith(version + "-")) {
					return folder;
				}
			}
		}
		throw new FileNotFoundException("IXVOVEX version " + version + " is not published on this server");
	}

	private static String readManifestId(File manifest) {
		try (Reader reader = Files.newBufferedReader(manifest.toPath())) {
			// Any read or parse failure, including content that is not an object, falls to the
			// catch below, so one broken folder does not stop the search.
			JsonElement id = JsonParser.parseReader(reader).getAsJsonObject().get("id");
			return id == null ? "" : id.getAsString();
		} catch (IOException | RuntimeException e) {
			return "";
		}
	}

	private static int freePort() throws IOException {
		// Port 0 lets the operating system pick a free port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
