package net.pelvador.io;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pelvador.R;
import net.pelvador.obj.TomsActivity;
import net.pelvador.obj.TomsFragment;
import net.pelvador.obj.TomsObject;

/**
 * Runs the ffmpeg executable shipped as R.raw.ffmpeg. The constructor installs it as "ffmpeg" in
 * the app's private "bin" directory and makes it executable; executable tells whether it then
 * runs. trim, scale and getInfo run it on the calling thread, in the tmp directory (the cache
 * directory when tmp is null). Every line it prints (stdout and stderr) goes to
 * ShellCallback.shellOut, then its exit code to processComplete, both on that thread. A program
 * that cannot be started completes with -1.
 */
public class FfmpegController extends TomsObject {
	/** The longer side of a scaled video is at most this many pixels. */
	private static final int SCALE_SIZE = 640;

	public boolean executable = false;

	private File ffmpeg;
	private File workDir;

	public FfmpegController(Context context, File tmp) {
		workDir = (tmp != null) ? tmp : context.getCacheDir();
		ffmpeg = new File(context.getDir("bin", Context.MODE_PRIVATE), "ffmpeg");

		try {
			install(context);
			executable = ffmpeg.setExecutable(true, true) && run(Arrays.asList("-version"), null) == 0;
		} catch (Exception e) {
			log(".FfmpegController : ", e);
		}
		log(".FfmpegController : executable=" + executable);
	}

	/**
	 * Copies the raw resource beside the target and renames it over, so that a copy already running
	 * is not written to.
	 */
	private void install(Context context) throws IOException {
		File temp = new File(ffmpeg.getParentFile(), "ffmpeg.tmp");
		InputStream in = context.getResources().openRawResource(R.raw.ffmpeg);
		OutputStream out = new FileOutputStream(temp);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		} finally {
			out.close();
			in.close();
		}
		if (!temp.renameTo(ffmpeg))
			throw new IOException("Can't install " + ffmpeg);
	}

	/**
	 * Keeps the first clip.duration seconds (all of it when the duration is 0) without re-encoding,
	 * so out should have the source's extension. withSound false drops the audio.
	 */
	public void trim(Clip clip, boolean withSound, String out, ShellUtils.ShellCallback callback) {
		List<String> args = new ArrayList<String>(Arrays.asList("-y", "-i", clip.path));
		if (clip.duration > 0)
			args.addAll(Arrays.asList("-t", String.valueOf(clip.duration)));
		args.addAll(Arrays.asList("-c", "copy"));
		if (!withSound)
			args.add("-an");
		args.add(out);
		run(args, callback);
	}

	/**
	 * Writes out as an H.264/AAC mp4 whose longer side is at most SCALE_SIZE. The frames are turned
	 * upright by the rotation stored in the file, the one clip.rotate reports, and the size limit
	 * applies to the turned frames. The rotation is applied once: ffmpeg turns the frames and drops
	 * the rotation from the output.
	 */
	public void scale(Clip clip, String out, ShellUtils.ShellCallback callback) {
		log(".scale : " + clip.path + " " + clip.width + "x" + clip.height + " rotate=" + clip.rotate);
		String size = "scale=w='if(gte(iw,ih),min(" + SCALE_SIZE + ",trunc(iw/2)*2),-2)'"
				+ ":h='if(gte(iw,ih),-2,min(" + SCALE_SIZE + ",trunc(ih/2)*2))'";
		run(Arrays.asList("-y", "-i", clip.path, "-vf", size,
				"-c:v", "libx264", "-preset", "veryfast", "-crf", "28", "-pix_fmt", "yuv420p",
				"-c:a", "aac", "-b:a", "96k", "-movflags", "+faststart", "-f", "mp4", out), callback);
	}

	/**
	 * Fills clip from what ffmpeg prints about clip.path: format, duration (seconds), the video
	 * size, rotation (clockwise degrees) and the stream bitrates (bits per second).
	 */
	public void getInfo(final Clip clip) {
		final Pattern input = Pattern.compile("^Input #\\d+, (.+), from ");
		final Pattern duration = Pattern.compile("Duration: (\\d+):(\\d{2}):(\\d{2}(?:\\.\\d+)?)");
		final Pattern size = Pattern.compile(" (\\d+)x(\\d+)[,\\s]");
		final Pattern bitrate = Pattern.compile("(\\d+) kb/s");
		final Pattern rotate = Pattern.compile("rotate\\s+:\\s+(-?\\d+)");
		final Pattern displayMatrix = Pattern.compile("rotation of (-?[\\d.]+) degrees");

		run(Arrays.asList("-i", clip.path), new ShellUtils.ShellCallback() {
			@Override
			public void shellOut(String line) {
				Matcher m;
				if ((m = input.matcher(line)).find()) {
					clip.format = m.group(1);
				} else if ((m = duration.matcher(line)).find()) {
					clip.duration = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
				} else if (line.contains("Stream") && line.contains("Video:")) {
					if ((m = size.matcher(line)).find()) {
						clip.width = Integer.parseInt(m.group(1));
						clip.height = Integer.parseInt(m.group(2));
					}
					if ((m = bitrate.matcher(line)).find())
						clip.videoBitrate = Integer.parseInt(m.group(1)) * 1000;
				} else if (line.contains("Stream") && line.contains("Audio:")) {
					if ((m = bitrate.matcher(line)).find())
						clip.audioBitrate = Integer.parseInt(m.group(1)) * 1000;
				} else if ((m = rotate.matcher(line)).find()) {
					clip.rotate = (Integer.parseInt(m.group(1)) % 360 + 360) % 360;
				} else if ((m = displayMatrix.matcher(line)).find()) {
					// The matrix gives counter-clockwise degrees.
					clip.rotate = ((int) -Math.round(Double.parseDouble(m.group(1))) % 360 + 360) % 360;
				}
			}

			@Override
			public void processComplete(int exitCode) {
				// Without an output file ffmpeg always ends with an error; the lines are what count.
			}
		});
	}

	/** Returns the exit code, or -1 when the program could not be run. */
	private int run(List<String> args, ShellUtils.ShellCallback callback) {
		int exitCode = -1;
		try {
			List<String> command = new ArrayList<String>();
			command.add(ffmpeg.getCanonicalPath());
			command.addAll(args);
			log(".run : " + command);

			Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
			process.getOutputStream().close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			try {
				// readLine also ends a line at '\r', which ffmpeg puts between its progress reports.
				String line;
				while ((line = reader.readLine()) != null) {
					if (callback != null)
						callback.shellOut(line);
				}
			} finally {
				reader.close();
			}
			exitCode = process.waitFor();
		} catch (IOException | InterruptedException e) {
			log(".run : ", e);
		}
		if (callback != null)
			callback.processComplete(exitCode);
		return exitCode;
	}

	/**
	 * Opens the camera to record a video. The result comes back to the fragment with request code
	 * TomsActivity.REQUEST_VIDEO; the passcode lock is off so that coming back does not ask for it.
	 */
	public static void recordVideo(TomsFragment fragment) {
		((TomsActivity) fragment.getActivity()).setPasscodeLock(false);
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		fragment.startActivityForResult(intent, TomsActivity.REQUEST_VIDEO);
	}
}
