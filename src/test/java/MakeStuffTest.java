import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that every conversion rests on, run through MakeStuff as a conversion runs them.
 */
class MakeStuffTest
{
	@TempDir
	Path dir;
	MakeStuff ms = new MakeStuff();

	/** Converts one file of dir as a conversion does and reads the page that comes out. */
	BufferedImage convert(String name, int trimLevel, int height) throws IOException
	{
		ms.setTrimLevel(trimLevel);
		ms.convertImage(dir + File.separator, name, dir + File.separator, "out", height);
		return ImageIO.read(dir.resolve("out.png").toFile());
	}

	String size(BufferedImage page)
	{
		return page.getWidth() + "x" + page.getHeight();
	}

	@Test
	void trimCutsMoreBorderAtEachLevel() throws IOException
	{
		// 400x400 page with rings 4 lines wide around a mid-gray centre. A line counts by its
		// average, the sides' outer rings included: 255, 251, 10, 232, 213, then 188 inside.
		int[] rings = { 255, 245, 0, 215, 175 };
		BufferedImage page = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 400; x++)
		{
			for (int y = 0; y < 400; y++)
			{
				int ring = Math.min(Math.min(x, y), Math.min(399 - x, 399 - y)) / 4;
				page.setRGB(x, y, (ring < rings.length ? rings[ring] : 128) * 0x010101);
			}
		}
		ImageIO.write(page, "png", dir.resolve("page.png").toFile());
		// The levels of the Trim Level box: None, Low, Medium, High, Max. The bottom's white bound
		// is 10 lower, so it loses one ring more at Low and High.
		int[] levels = { 0, 2, 10, 20, 50 };
		String[] sizes = { "400x400", "392x388", "376x376", "376x372", "360x360" };
		for (int i = 0; i < levels.length; i++)
		{
			assertEquals(sizes[i], size(convert("page.png", levels[i], -1)), "trim level " + levels[i]);
		}
	}

	@Test
	void scalingToAHeightKeepsTheProportion() throws IOException
	{
		ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("page.png").toFile());
		assertEquals("40x30", size(convert("page.png", 0, 30)));
	}

	@Test
	void picturesOnlyInNormalOrNaturalOrder() throws IOException
	{
		for (String name : new String[] { "p10.png", "p2.JPG", "p1.jpg", "notes.txt", "p3.jpeg", "p4.PNG" })
		{
			Files.createFile(dir.resolve(name));
		}
		assertEquals(Arrays.asList("p1.jpg", "p10.png", "p2.JPG", "p4.PNG"), ms.getFileNames(dir + File.separator));
		ms.naturalFileSort = true;
		assertEquals(Arrays.asList("p1.jpg", "p2.JPG", "p4.PNG", "p10.png"), ms.getFileNames(dir + File.separator));
	}

	@Test
	void fileNoReaderKnowsBecomesABlankPage() throws IOException
	{
		Files.write(dir.resolve("broken.png"), "no picture".getBytes());
		BufferedImage page = convert("broken.png", 0, -1);
		assertEquals("10x10", size(page));
		for (int sample : page.getRaster().getPixels(0, 0, 10, 10, (int[]) null))
		{
			assertEquals(0, sample);
		}
	}
}
