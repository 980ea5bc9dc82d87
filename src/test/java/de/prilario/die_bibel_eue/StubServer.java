package de.prilario.die_bibel_eue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Runs the server's stand-in, stubs/server.py, on a free port of this machine. */
class StubServer implements AutoCloseable {
	final Process process;
	final String url;
	final File log;

	/** actions: the JSON list of actions that its operator adds to calling home */
	StubServer(String actions) throws IOException {
		File data = File.createTempFile("server", ".json");
		Files.write(data.toPath(), ("{\"actions\": " + actions + "}").getBytes(StandardCharsets.UTF_8));
		log = File.createTempFile("server", ".log");
		process = new ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--data", data.getPath()).redirectError(log).start();
		url = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine().replace("listening on ", "");
	}

	/** The requests it has answered so far. */
	String requests() throws IOException {
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}

	@Override
	public void close() {
		process.destroy();
	}
}
