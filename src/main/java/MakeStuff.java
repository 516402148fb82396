/*
 * Turns folders of pictures into numbered grayscale PNG files, optionally trimming near-white or
 * near-black borders and scaling to a fixed height, and can pack a folder's pictures into a zip.
 * convertMultipleFolders hands each folder to convertFolder, which lists picture files in sorted
 * order and calls convertImage per file. convertImage loads, crops through autoCropImage and
 * cutImage, scales through getScaledInstance and saves. trimLevel and the two sort flags are
 * instance fields read during conversion, so set them before starting.
 */
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class MakeStuff {

	public String filname;

	// Simple comparator for file name sorting, strips out every non-digit
	// character
	public static class naturalComparator implements Comparator<String> {

		@Override
		public int compare(String name1, String name2) {
			// Only the digits are kept, so "img12a3.png" becomes "123"; with both sides numeric,
			// "p2" sorts before "p10", unlike plain string order.
			String s1 = name1.replaceAll("[^0-9]", "");
			String s2 = name2.replaceAll("[^0-9]", "");
			// A name with no digits sorts before every name with digits.
			if (!s1.equals("") && !s2.equals("")) {
				double d1 = Double.valueOf(s1);
				double d2 = Double.valueOf(s2);
				if (d1 < d2) {
					return -1;
				} else {
					if (d1 == d2) {
						return 0;
					} else {
						if (d1 > d2) {
							return 1;
						}
					}
				}
			} else {
				// Reached when either side has no digits: "" against "12" gives 0-2=-2, and two
				// digitless names compare as equal.
				return s1.length() - s2.length();
			}
			return 0;
		}

	}

	// Return a grayscale copy of an image
	BufferedImage getGrayScale(BufferedImage inputImage) {
		// Drawing into a TYPE_BYTE_GRAY image makes Java2D convert each color to a gray level,
		// leaving the input untouched.
		BufferedImage img = new BufferedImage(inputImage.getWidth(),
				inputImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		Graphics g = img.getGraphics();
		g.drawImage(inputImage, 0, 0, null);
		g.dispose();
		return img;

	}

	BufferedImage loadImage2(String path) throws IOException {
		// Reads from the classpath relative to this class, not from the file system.
		return getGrayScale(ImageIO.read(getClass().getResourceAsStream(path)));
	}

	// Load an image, return in it grayscale mode
	BufferedImage loadImage(String path) throws IOException {
		BufferedImage buffer = ImageIO.read(new File(path));

		// ImageIO.read gives null when no installed reader recognizes the file; a 10x10
		// zero-filled (black) image is returned so conversion carries on.
		if (buffer == null) {
			return new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_GRAY);
		} else {
			return getGrayScale(buffer);
		}
	}

	// Cut an image, return in it grayscale mode
	BufferedImage cutImage(int top, int right, int bottom, int left,
			BufferedImage in) {
		// Margins are subtracted from the size: 100 wide with left 3 and right 5 gives 92; margins
		// must leave a positive size or the BufferedImage constructor throws.
		int width = in.getWidth() - (left + right);
		int height = in.getHeight() - (top + bottom);
		BufferedImage out = new BufferedImage(width, height,
				BufferedImage.TYPE_BYTE_GRAY);
		for (int i = left; i < (left + width); i++) {
			for (int j = top; j < (top + height); j++) {
				out.setRGB(i - left, j - top, in.getRGB(i, j));
			}
		}

		return out;
	}

	public void setTrimLevel(int in) {
		trimLevel = in;
	}

	/**
	 * Border tolerance; zero or less turns cropping off in convertImage.
	 */
	int trimLevel = 10;

	// Quick and dirty - check the pictures' edges for an average white color
	BufferedImage autoCropImage(BufferedImage in) {
		// Every side starts at -1 so that its outermost line is tested first.
		int avg, top = -1, bottom = -1, right = -1, left = -1;
		avg = 255;
		// With the default 10, a line counts as border while its average is above 245 (near white)
		// or below 15 (near black).
		int minVal = 255 - trimLevel;
		int maxVal = trimLevel + 5;

		// The side's count ends as the index of the first non-border line; for height 100 it stops
		// at 49, so at least two rows remain.
		while ((avg > minVal || avg < maxVal)
				&& (top < in.getHeight() / 2 - 1)) {
			top++;
			avg = 0;
			for (int i = 0; i < in.getWidth(); i++) {
				// Masking with 0xFF takes the blue channel of the packed ARGB value, which in a
				// gray image equals the gray level.
				avg += in.getRGB(i, top) & 0xFF;
			}
			avg /= in.getWidth();
		}

		avg = 255;
		// The bottom edge uses minVal - 10, so by default rows above 235 are still trimmed here.
		while ((avg > minVal - 10 || avg < maxVal)
				&& (bottom < in.getHeight() / 2 - 1)) {
			bottom++;
			avg = 0;
			for (int i = 0; i < in.getWidth(); i++) {
				// bottom counts from the last row, so bottom 0 reads row height-1.
				avg += in.getRGB(i, (in.getHeight() - 1 - bottom)) & 0xFF;
			}
			avg /= in.getWidth();
		}

		avg = 255;
		while ((avg > minVal || avg < maxVal)
				&& (left < in.getWidth() / 2 - 1)) {
			left++;
			avg = 0;
			for (int i = 0; i < in.getHeight(); i++) {
				avg += in.getRGB(left, i) & 0xFF;
			}
			avg /= in.getHeight();
		}

		avg = 255;
		while ((avg > minVal || avg < maxVal)
				&& (right < in.getWidth() / 2 - 1)) {
			right++;
			avg = 0;
			for (int i = 0; i < in.getHeight(); i++) {
				avg += in.getRGB(in.getWidth() - 1 - right, i) & 0xFF;
			}
			avg /= in.getHeight();
		}

		return cutImage(top, right, bottom, left, in);
	}

	// Scale an image while maintaining the aspect ratio
	BufferedImage scaleImage(int height, BufferedImage in) {
		// Keeps the aspect ratio: 1000 tall scaled to 500 gives factor 2.0, so 800 wide becomes
		// 400.
		double factor = (double) in.getHeight() / height;
		return bufferImage(
				in.getScaledInstance((int) (in.getWidth() / factor), height,
						Image.SCALE_AREA_AVERAGING), BufferedImage.TYPE_BYTE_GRAY);
	}

	// Converts an image object to a buffered one
	public BufferedImage bufferImage(Image image, int type) {
		BufferedImage bufferedImage = new BufferedImage(image.getWidth(null),
				image.getHeight(null), type);
		Graphics2D g = bufferedImage.createGraphics();
		g.drawImage(image, null, null);
		return bufferedImage;
	}

	void saveImage(String path, String name, BufferedImage in)
			throws IOException {
		// path is joined without a separator, so it must end with one; ".png" is appended to name.
		File f = new File(path + name + ".png");

		ImageIO.write(in, "PNG", f);
	}

	boolean createFolder(String name) {
		File f = new File(name);
		// mkdir returns false if the folder exists or its parent is missing; convertFolder ignores
		// this, so an existing output folder is reused.
		return f.mkdir();
	}


	// Get the names of all files in a directory
	Vector<String> getFileNames(String path) {
		Vector<String> out = new Vector<String>();
		File f = new File(path);
		// path must name a directory: File.list returns null otherwise, and names.length would
		// then throw.
		String[] names = f.list();
		for (int i = 0; i < names.length; i++) {
			if (isPicture(names[i])) {
				out.add(names[i]);
			}
		}

		// Plain string order puts "10.jpg" before "2.jpg"; the natural comparator reverses that.
		if (naturalFileSort) {
			Collections.sort(out, new naturalComparator());
		} else {
			Collections.sort(out);
		}

		return out;
	}

	boolean naturalFileSort = false;
	boolean naturalFolderSort = false;

	Vector<String> getFolders(final String path) {
		Vector<String> out = new Vector<String>();
		File f = new File(path);
		String[] names = f.list(new FilenameFilter() {
			@Override
			public boolean accept(File current, String name) {
				return new File(current, name).isDirectory();
			}
		});

		for (int i = 0; i < names.length; i++) {
			// The trailing separator lets callers append file names directly.
			out.add(path + names[i] + File.separator);
		}

		if (naturalFolderSort) {
			Collections.sort(out, new naturalComparator());
		} else {
			Collections.sort(out);
		}

		return out;
	}

	boolean isPicture(String name) {
		// Case-sensitive suffix match without a dot: "a.Jpg" and "a.jpeg" are rejected, while
		// "xpng" is accepted.
		String[] valid = { "jpg", "png", "JPG", "PNG" };
		for (int i = 0; i < valid.length; i++) {
			if (name.endsWith(valid[i])) {
				return true;
			}
		}

		return false;
	}


	public BufferedImage getScaledInstance(BufferedImage img, int targetWidth,
			int targetHeight, Object hint, boolean higherQuality) {
		// Every intermediate image is TYPE_BYTE_GRAY.
		int type = (img.getTransparency() == Transparency.OPAQUE) ? BufferedImage.TYPE_BYTE_GRAY
				: BufferedImage.TYPE_BYTE_GRAY;
		BufferedImage ret = img;
		int w, h;
		if (higherQuality) {
			// Use multi-step technique: start with original size, then
			// scale down in multiple passes with drawImage()
			// until the target size is reached
			w = img.getWidth();
			h = img.getHeight();
		} else {
			// Use one-step technique: scale directly from original
			// size to target size with a single drawImage() call
			w = targetWidth;
			h = targetHeight;
		}

		// Quality path, 1000 tall to 300: halves to 500, then 250 is raised to 300 and the loop
		// ends; a target larger than the source is reached in one pass by that same raise.
		do {
			if (higherQuality || w > targetWidth) {
				w /= 2;
				if (w < targetWidth) {
					w = targetWidth;
				}
			}

			if (higherQuality || h > targetHeight) {
				h /= 2;
				if (h < targetHeight) {
					h = targetHeight;
				}
			}

			BufferedImage tmp = new BufferedImage(w, h, type);
			Graphics2D g2 = tmp.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
			g2.drawImage(ret, 0, 0, w, h, null);
			g2.dispose();

			ret = tmp;
		} while (w != targetWidth || h != targetHeight);

		return ret;
	}



	// Scales/trims/grayscales one image
	void convertImage(String inPath, String inName, String outPath,
			String outName, int height) throws IOException {
		// Prints each source path as a progress trace.
		System.out.println(inPath + inName);
		BufferedImage tmp = loadImage(inPath + inName);
		if (trimLevel > 0) {
			
			tmp = autoCropImage(tmp);
		}

		// height 0 or 1 keeps the size; 1200x900 (height x width) to 600 gives factor 2.0 and
		// width 450.
		if (height > 1) {
			double factor = (double) tmp.getHeight() / height;
			int width = (int) (tmp.getWidth() / factor);
			tmp = getScaledInstance(tmp, width, height,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);
		}
		saveImage(outPath, outName, tmp);
	}

	void deleteFolder(String path) {
		File dir = new File(path);
		if (dir.isDirectory()) {
			String[] children = dir.list();
			// Only direct children are removed; a subfolder that still has contents stays, and
			// then dir itself cannot be deleted either.
			for (int i = 0; i < children.length; i++) {
				File tmp = new File(dir, children[i]);
				tmp.delete();
			}

			dir.delete();
		}
	}

	// Copies all images from one folder to another, increasing the outNumber
	int convertFolder(String path, String outPath, int startNumber, int height)
			throws IOException {
		createFolder(outPath);

		Vector<String> files = getFileNames(path);
		int counter = 0;
		for (int i = 0; i < files.size(); i++) {
			// Incremented before use, so a call with startNumber 0 names its first file 0001;
			// after 12 files the next folder continues from 0013.
			startNumber++;
			counter++;
			convertImage(path, files.get(i), outPath,
					String.format("%04d", startNumber), height);
		}

		return counter;
	}

	void createZip(String inPath, String outPath) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outPath));
		FileInputStream in;
		Vector<String> files = getFileNames(inPath);
		for (int i = 0; i < files.size(); i++) {
			in = new FileInputStream(inPath + files.get(i));
			// Entries are numbered from 0000 in getFileNames order.
			out.putNextEntry(new ZipEntry(String.format("%04d", i) + ".jpg"));

			byte[] b = new byte[1024];
			int count;

			// read returns -1 at end of stream, which ends the copy.
			while ((count = in.read(b)) > 0) {
				out.write(b, 0, count);
			}

			in.close();

		}
		out.close();
	}

	// Converts all images from one folder to another, keeping the outNumber
	void convertMultipleFolders(Vector<String> inputFolders,
			String outputFolder, int height) throws IOException {
		int counter = 0;
		// The bar's maximum is the folder count and it advances before each folder is processed.
		main.pgProgress.setMaximum(inputFolders.size());
		for (int i = 0; i < inputFolders.size(); i++) {
			main.pgProgress.setValue(i+1);
			// Passing the running counter continues numbering across folders, all written into the
			// same outputFolder.
			counter += convertFolder(inputFolders.get(i), outputFolder, counter,
					height);
		}
	}

}
