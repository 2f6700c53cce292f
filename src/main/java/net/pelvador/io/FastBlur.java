package net.pelvador.io;

import android.graphics.Bitmap;

/**
 * Stack blur: each pixel becomes the weighted mean of the pixels within radius of it, the weight
 * falling linearly from radius+1 at the centre to 1 at the ends (a tent, close to a Gaussian).
 * The weights add up to (radius+1)^2. Rows are blurred, then columns, each with running sums, so
 * the cost does not grow with the radius. Pixels beyond the edge repeat the edge pixel.
 */
public class FastBlur {

	/**
	 * Blurs the four channels of bitmap. canReuse lets the (mutable) bitmap itself hold the result;
	 * otherwise a copy is blurred and returned. A radius below 1 leaves the pixels as they are.
	 */
	public static Bitmap doBlur(Bitmap bitmap, int radius, boolean canReuse) {
		Bitmap output = canReuse ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1)
			return output;

		int width = output.getWidth();
		int height = output.getHeight();
		int[] pixels = new int[width * height];
		int[] turned = new int[width * height];
		output.getPixels(pixels, 0, width, 0, 0, width, height);

		// Each pass writes its result turned by a quarter, so the second pass blurs the columns
		// as rows and turns them back.
		blurRows(pixels, turned, width, height, radius);
		blurRows(turned, pixels, height, width, radius);

		output.setPixels(pixels, 0, width, 0, 0, width, height);
		return output;
	}

	/**
	 * Blurs every row of in (width x height) and writes pixel (x, y) to out[x * height + y]. For
	 * the window around x, total is the weighted sum, incoming the plain sum of the radius+1
	 * pixels right of x and outgoing that of x and the radius pixels left of it. One step right
	 * adds incoming and takes outgoing from total.
	 */
	private static void blurRows(int[] in, int[] out, int width, int height, int radius) {
		int divisor = (radius + 1) * (radius + 1);
		int[] total = new int[4];
		int[] incoming = new int[4];
		int[] outgoing = new int[4];

		for (int y = 0; y < height; y++) {
			int row = y * width;
			for (int c = 0; c < 4; c++) {
				total[c] = 0;
				incoming[c] = 0;
				outgoing[c] = 0;
			}

			for (int k = -radius; k <= radius + 1; k++) {
				int pixel = in[row + clamp(k, width)];
				for (int c = 0; c < 4; c++) {
					int value = channel(pixel, c);
					if (k <= radius)
						total[c] += (radius + 1 - Math.abs(k)) * value;
					if (k <= 0)
						outgoing[c] += value;
					else
						incoming[c] += value;
				}
			}

			for (int x = 0; x < width; x++) {
				int result = 0;
				for (int c = 0; c < 4; c++)
					result |= (total[c] / divisor) << (c * 8);
				out[x * height + y] = result;

				int enter = in[row + clamp(x + radius + 2, width)];
				int middle = in[row + clamp(x + 1, width)];
				int leave = in[row + clamp(x - radius, width)];
				for (int c = 0; c < 4; c++) {
					total[c] += incoming[c] - outgoing[c];
					incoming[c] += channel(enter, c) - channel(middle, c);
					outgoing[c] += channel(middle, c) - channel(leave, c);
				}
			}
		}
	}

	private static int channel(int pixel, int c) {
		return (pixel >>> (c * 8)) & 0xff;
	}

	private static int clamp(int index, int length) {
		return index < 0 ? 0 : (index >= length ? length - 1 : index);
	}
}
