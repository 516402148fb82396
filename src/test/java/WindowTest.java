import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Starts the program's window once and does its jobs as a user would: the real buttons and boxes
 * are pressed, and its folder choosers and popups are answered from here.
 */
@Timeout(120)
class WindowTest
{
	// No digits in this folder's name: natural folder sorting compares every digit of a path.
	static File base = new File(System.getProperty("java.io.tmpdir"), "cbz-window-test");
	static File in = new File(base, "in"), out = new File(base, "out"), framed = new File(base, "framed");
	static File broken = new File(base, "broken");
	static String sep = File.separator;
	static JFrame frame;
	static JList<?> list;
	static JCheckBox scale;
	// folder sorting, file sorting, trim level
	static List<JComboBox> boxes;
	// output folder, file name, folders per file, height
	static List<JTextField> fields;

	@BeforeAll
	static void start() throws Exception
	{
		deleteTree(base);
		// A page's width names it: ch1 holds pages 21 and 22, ch2 31 to 33, ch10 41.
		page(new File(in, "ch1"), "p1.png", 21, 20, 0);
		page(new File(in, "ch1"), "p2.jpg", 22, 20, 0);
		page(new File(in, "ch2"), "p1.PNG", 31, 20, 0);
		page(new File(in, "ch2"), "p10.png", 33, 20, 0);
		page(new File(in, "ch2"), "p2.JPG", 32, 20, 0);
		page(new File(in, "ch10"), "p1.png", 41, 20, 0);
		new File(in, "ch1" + sep + "notes.txt").createNewFile();
		page(framed, "page.png", 60, 40, 10);
		// A good page, then one whose end is cut off.
		page(broken, "p1.png", 40, 40, 0);
		byte[] png = Files.readAllBytes(new File(broken, "p1.png").toPath());
		Files.write(new File(broken, "p2.png").toPath(), Arrays.copyOf(png, png.length / 2));
		out.mkdirs();
		main.main(new String[0]);
		frame = waitFor(() -> {
			for (Frame f : Frame.getFrames())
			{
				if (f instanceof JFrame && f.isShowing())
				{
					return (JFrame) f;
				}
			}
			return null;
		});
		list = find(frame, JList.class).get(0);
		scale = find(frame, JCheckBox.class).get(0);
		boxes = find(frame, JComboBox.class);
		fields = find(frame, JTextField.class);
	}

	@BeforeEach
	void reset() throws Exception
	{
		edt(() -> {
			button("Clear").doClick();
			boxes.forEach(box -> box.setSelectedIndex(0));
			if (scale.isSelected())
			{
				scale.doClick();
			}
			fields.get(1).setText("Title");
			fields.get(2).setText("5");
		});
	}

	@Test
	void startShowsEveryControlWithCreateOff() throws Exception
	{
		for (String text : new String[] { "Add New Input Directory", "Add All Directories", "Clear",
				"Choose Output Directory", "Create Single File", "Create Multiple Files", "Contact" })
		{
			assertTrue(button(text).isShowing(), text);
		}
		assertEquals(Arrays.asList(3, 4), Arrays.asList(boxes.size(), fields.size()));
		assertFalse(button("Create Single File").isEnabled());
		assertFalse(button("Create Multiple Files").isEnabled());
	}

	@Test
	void addOneFolderRemoveItAndClear() throws Exception
	{
		choose("Add New Input Directory", new File(in, "ch1"));
		assertEquals(folders("ch1"), listed());
		assertEquals(in + sep + "ch1" + sep, fields.get(0).getText());
		// The next chooser opens in the parent of the last added folder.
		assertEquals(in, choose("Add New Input Directory", new File(in, "ch2")));
		assertEquals(folders("ch1", "ch2"), listed());
		edt(() -> list.setSelectedIndex(0));
		assertEquals(folders("ch2"), listed());
		edt(() -> button("Clear").doClick());
		assertEquals(folders(), listed());
	}

	@Test
	void addAllFoldersInTheChosenSorting() throws Exception
	{
		edt(() -> boxes.get(0).setSelectedIndex(1));
		choose("Add All Directories", in);
		assertEquals(folders("ch1", "ch2", "ch10"), listed());
		assertEquals(in + sep, fields.get(0).getText());
		// The list on screen is redrawn in the new order.
		RepaintManager repaint = RepaintManager.currentManager(list);
		Rectangle[] redrawn = new Rectangle[1];
		edt(() -> {
			repaint.paintDirtyRegions();
			boxes.get(0).setSelectedIndex(0);
			redrawn[0] = repaint.getDirtyRegion(list);
		});
		assertFalse(redrawn[0].isEmpty());
		assertEquals(folders("ch1", "ch10", "ch2"), listed());
	}

	@Test
	void createSingleFileInTheOutputFolder() throws Exception
	{
		edt(() -> boxes.get(0).setSelectedIndex(1));
		choose("Add All Directories", in);
		choose("Choose Output Directory", out);
		assertEquals(out + sep, fields.get(0).getText());
		edt(() -> fields.get(1).setText("Single"));
		create("Create Single File");
		assertEquals(Arrays.asList(21, 22, 31, 33, 32, 41), widths(new File(out, "Single.cbz")));
		assertFalse(new File(out, "tmp").exists());
		// A damaged page ends in an error popup, and the pages made so far are removed.
		choose("Add New Input Directory", broken);
		assertNotEquals("Done", createEnd("Create Single File"));
		assertFalse(new File(broken, "tmp").exists());
	}

	@Test
	void naturalFileSortingOrdersThePages() throws Exception
	{
		choose("Add New Input Directory", new File(in, "ch2"));
		choose("Choose Output Directory", out);
		edt(() -> {
			fields.get(1).setText("Natural");
			boxes.get(1).setSelectedIndex(1);
		});
		create("Create Single File");
		assertEquals(Arrays.asList(31, 32, 33), widths(new File(out, "Natural.cbz")));
	}

	@Test
	void createMultipleFilesInGroups() throws Exception
	{
		edt(() -> boxes.get(0).setSelectedIndex(1));
		choose("Add All Directories", in);
		choose("Choose Output Directory", out);
		edt(() -> {
			fields.get(1).setText("Group");
			fields.get(2).setText("2");
		});
		create("Create Multiple Files");
		assertEquals(Arrays.asList(21, 22, 31, 33, 32), widths(new File(out, "Group_0.cbz")));
		assertEquals(Arrays.asList(41), widths(new File(out, "Group_1.cbz")));
		assertFalse(new File(out, "Group_2.cbz").exists());
		assertFalse(new File(out, "tmp").exists());
		// A damaged page in the last group: an error popup, not "Done".
		choose("Add New Input Directory", broken);
		assertNotEquals("Done", createEnd("Create Multiple Files"));
		assertFalse(new File(broken, "tmp").exists());
	}

	@Test
	void createButtonsFollowFolderCountNumberAndName() throws Exception
	{
		JButton single = button("Create Single File"), multiple = button("Create Multiple Files");
		Supplier<String> on = () -> single.isEnabled() + " " + multiple.isEnabled();
		edt(() -> fields.get(2).setText("3"));
		choose("Add All Directories", in);
		assertEquals("true false", on.get());
		edt(() -> fields.get(2).setText("2"));
		assertEquals("false true", on.get());
		edt(() -> fields.get(2).setText("0"));
		assertEquals("false false", on.get());
		edt(() -> {
			fields.get(2).setText("2");
			fields.get(1).setText("");
		});
		assertEquals("false false", on.get());
	}

	@Test
	void trimLevelAndHeight() throws Exception
	{
		// 60x40 page: a white border 10 wide around a 40x20 picture.
		choose("Add New Input Directory", framed);
		edt(() -> fields.get(1).setText("Framed"));
		File cbz = new File(framed, "Framed.cbz");
		create("Create Single File");
		assertEquals("60x40", size(cbz));
		edt(() -> boxes.get(2).setSelectedIndex(2));
		create("Create Single File");
		assertEquals("40x20", size(cbz));
		edt(() -> {
			fields.get(3).setText("10");
			scale.doClick();
		});
		assertTrue(fields.get(3).isEditable());
		create("Create Single File");
		assertEquals("20x10", size(cbz));
		edt(() -> scale.doClick());
		assertFalse(fields.get(3).isEditable());
		create("Create Single File");
		assertEquals("40x20", size(cbz));
		// Ticked with an empty height: no scaling, and the buttons still work.
		edt(() -> {
			fields.get(3).setText("");
			scale.doClick();
		});
		create("Create Single File");
		assertEquals("40x20", size(cbz));
	}

	@Test
	void contactShowsTheAddress() throws Exception
	{
		press("Contact");
		assertEquals("contact@mail.example", answer());
	}

	static void page(File folder, String name, int width, int height, int border) throws Exception
	{
		folder.mkdirs();
		BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = page.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.RED);
		g.fillRect(border, border, width - 2 * border, height - 2 * border);
		ImageIO.write(page, name.substring(name.length() - 3), new File(folder, name));
	}

	static void deleteTree(File file)
	{
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			deleteTree(children[i]);
		}
		file.delete();
	}

	static <T> List<T> find(Container container, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component child : container.getComponents())
		{
			if (type.isInstance(child))
			{
				found.add(type.cast(child));
			}
			if (child instanceof Container)
			{
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	static JButton button(String text)
	{
		return find(frame, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	static void edt(Runnable action) throws Exception
	{
		SwingUtilities.invokeAndWait(action);
	}

	/** Polls on the event thread until the answer is neither null nor false. */
	@SuppressWarnings("unchecked")
	static <T> T waitFor(Supplier<T> check) throws Exception
	{
		Object[] answer = new Object[1];
		while (true)
		{
			edt(() -> answer[0] = check.get());
			if (answer[0] != null && !Boolean.FALSE.equals(answer[0]))
			{
				return (T) answer[0];
			}
			Thread.sleep(50);
		}
	}

	/** Presses a button later, as it may open a popup that holds the event thread. */
	static void press(String text)
	{
		SwingUtilities.invokeLater(() -> button(text).doClick());
	}

	/** Waits for a showing popup that holds a component of this type. */
	static <T> T popup(Class<T> type) throws Exception
	{
		return waitFor(() -> {
			for (Window w : Window.getWindows())
			{
				if (w instanceof JDialog && w.isShowing() && !find(w, type).isEmpty())
				{
					return find(w, type).get(0);
				}
			}
			return null;
		});
	}

	/** Picks the folder in the chooser that the button opens; returns where the chooser opened. */
	static File choose(String text, File folder) throws Exception
	{
		press(text);
		JFileChooser chooser = popup(JFileChooser.class);
		File opened = chooser.getCurrentDirectory();
		edt(() -> {
			chooser.setSelectedFile(folder);
			chooser.approveSelection();
		});
		edt(() -> {});
		return opened;
	}

	/** Answers the next message popup with OK and returns its text. */
	static String answer() throws Exception
	{
		JOptionPane pane = popup(JOptionPane.class);
		edt(() -> pane.setValue(JOptionPane.OK_OPTION));
		return pane.getMessage().toString();
	}

	static void create(String text) throws Exception
	{
		assertEquals("Done", createEnd(text));
	}

	/** Presses a Create button, answers its warning and returns the text of the popup that ends it. */
	static String createEnd(String text) throws Exception
	{
		press(text);
		assertTrue(answer().contains("Click OK to start"));
		return answer();
	}

	static List<Object> listed() throws Exception
	{
		return waitFor(() -> {
			List<Object> shown = new ArrayList<Object>();
			for (int i = 0; i < list.getModel().getSize(); i++)
			{
				shown.add(list.getModel().getElementAt(i));
			}
			return shown;
		});
	}

	static List<Object> folders(String... names)
	{
		List<Object> paths = new ArrayList<Object>();
		for (String name : names)
		{
			paths.add(in + sep + name + sep);
		}
		return paths;
	}

	/** Reads every page of a .cbz: named 0000.jpg, 0001.jpg, ... in entry order, and grayscale. */
	static List<BufferedImage> pages(File cbz) throws Exception
	{
		List<BufferedImage> pages = new ArrayList<BufferedImage>();
		try (ZipFile zip = new ZipFile(cbz))
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				assertEquals(String.format("%04d.jpg", pages.size()), entry.getName());
				BufferedImage page = ImageIO.read(zip.getInputStream(entry));
				assertEquals(1, page.getColorModel().getNumComponents(), "grayscale");
				pages.add(page);
			}
		}
		return pages;
	}

	static List<Integer> widths(File cbz) throws Exception
	{
		List<Integer> widths = new ArrayList<Integer>();
		for (BufferedImage page : pages(cbz))
		{
			widths.add(page.getWidth());
		}
		return widths;
	}

	static String size(File cbz) throws Exception
	{
		BufferedImage page = pages(cbz).get(0);
		return page.getWidth() + "x" + page.getHeight();
	}
}
