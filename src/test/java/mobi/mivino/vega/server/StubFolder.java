package mobi.mivino.vega.server;

import android.content.Context;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import mobi.mivino.vega.VegaSession;

import vegastub.StubMediaServer;

/**
 * A media folder for the stand-in server: Movies (a video, a 2 s WAV, a subfolder), Music (two
 * WAVs) and Pictures (two PNGs); and the stand-in started on it as the session's server.
 */
public class StubFolder {
	public static File create() throws Exception {
		File root = Files.createTempDirectory("vega").toFile();
		File movies = new File(root, "Movies");
		new File(movies, "Series").mkdirs();
		FileOutputStream out = new FileOutputStream(new File(movies, "film.mp4"));
		out.write(new byte[5000]);
		out.close();
		wav(new File(movies, "sound.wav"), 2);
		new File(root, "Music").mkdir();
		wav(new File(root, "Music/a_song.wav"), 1);
		wav(new File(root, "Music/b_song.wav"), 3);
		new File(root, "Pictures").mkdir();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(root, "Pictures/one.png"));
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", new File(root, "Pictures/two.png"));
		return root;
	}

	public static void wav(File file, int seconds) throws Exception {
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		byte[] data = new byte[8000 * seconds];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length), AudioFileFormat.Type.WAVE, file);
	}

	/** Starts the stand-in (public) on root and gives the session its connection, logged in with context (or none). */
	public static StubMediaServer connect(File root, Context context) throws Exception {
		StubMediaServer server = new StubMediaServer(root, 0, "Den", "123456789012", "-", "-", 14);
		server.start();
		login(VegaServerRegistry.getServer("static", "127.0.0.1:" + server.getPort()), context);
		return server;
	}

	/** Says hello, logs in with no user and makes conn the session's connection. */
	public static void login(VegaServerConnection conn, Context context) throws Exception {
		conn.hello();
		conn.login(context, "", "", "free");
		VegaSession.getInstance().setConnection(conn);
	}

	/** Closes the session's connection and stops server, if any. */
	public static void stop(StubMediaServer server) {
		VegaSession.getInstance().closeConnection();
		if (server != null)
			server.stop();
	}
}
