package net.pelvador.io;

/**
 * A video file and what is known of it. duration is in seconds; width and height are the stored
 * frame size, and rotate the clockwise degrees the frames are turned when shown.
 */
public class Clip {
	public String path;
	public double duration = 0;
	public int width = 0;
	public int height = 0;
	public int rotate = 0;
	public int videoBitrate = 0;
	public int audioBitrate = 0;
	public String format;
}
