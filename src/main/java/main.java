/*
 * A Swing window collects a list of input folders, an output folder, a file name, a group size, an
 * optional page height, and trim and sort choices, then passes them to the shared MakeStuff
 * instance ms. That instance builds pages in a tmp folder under the output path, zips them into a
 * .cbz file, and deletes tmp. All buttons and combo boxes share one HandlerClass, which picks a
 * branch by action command text and updates the static state: inputDirectories, outputPath and
 * height. After every change, checkButton decides which of the two Create buttons is enabled.
 */
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class main extends JFrame
{

	/**
	 * The controls are static so that main, HandlerClass and checkButton all reach the same
	 * widgets without passing them around.
	 */
	private static JButton bConvert, bChoosePath, bChoosePathOut, bClear, bAddAll, bConvertGroups;
	private static JTextField tfInputPath, tfOutputPath, tfFileName, tfGroupSize, tfHeight;
	private static JCheckBox cbScale;
	private static JList lDirectoryList;
	private static JComboBox cbTrim, cbFolderSorting, cbFileSorting;
	public static JProgressBar pgProgress;
	/**
	 * The frame holds this label but keeps it hidden, and every handled action hides it again at
	 * the end.
	 */
	public static JLabel lFreeze = new JLabel("Pogramm freezes until the 'Done' popup apears");
	
	/**
	 * Folder this program runs from, used as the first chooser start. "%20" is turned back into
	 * spaces, and a trailing separator is added so file names can be appended directly.
	 */
	static String path = new File(main.class.getProtectionDomain().getCodeSource().getLocation().getPath()).toString().replaceAll("%20", " ") + File.separator;
	/**
	 * outputPath is overwritten whenever an input folder is chosen, so by default it is the folder
	 * picked last.
	 */
	private static String inputPath, outputPath;
	
	public static void main(String[] args) throws IOException
	{
		//make the main Window
		int width = 860, height = 210;
		JFrame f = new JFrame("Manga To Kindle");
		f.setSize(width, height);
		f.setResizable(false);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		FlowLayout fl = new FlowLayout();
		fl.setAlignment( FlowLayout.LEFT);
		f.setLayout(fl);
		
		//make buttons
		bConvert = new JButton("Create Single File");
		bChoosePath = new JButton("Add New Input Directory");
		bChoosePathOut = new JButton("Choose Output Directory");
		bClear = new JButton("Clear");
		bAddAll = new JButton("Add All Directories");
		bConvertGroups = new JButton("Create Multiple Files");
		JButton bContact = new JButton("Contact");
		
		//make texfields
		tfInputPath = new JTextField(40);
		tfOutputPath = new JTextField(53);
		tfFileName = new JTextField(10);
		tfGroupSize = new JTextField(2);
		tfHeight = new JTextField(4);
		
		tfInputPath.setEditable(false);
		tfOutputPath.setEditable(false);
		tfFileName.setText("Title");
		tfGroupSize.setText("5");
		tfHeight.setText("800");
		// The height field is editable only while cbScale is checked; the cbScale branch of the
		// handler toggles it.
		tfHeight.setEditable(false);
		
		//make scale checkbox
		cbScale = new JCheckBox();
		cbScale.setSelected(false);
        cbScale.setName("cbScale");
        
        //make trim level comboBox
        cbTrim = new JComboBox();
        cbTrim.addItem("None");
        cbTrim.addItem("Low");
        cbTrim.addItem("Medium");
        cbTrim.addItem("High");
        cbTrim.addItem("Max");
        // Medium is selected before the handler is attached at the listener setup below, so ms
        // gets no trim level from this default; one is sent only when the user changes the box.
        cbTrim.setSelectedIndex(2);
        
      //make sorting parameter comboBox
        cbFolderSorting = new JComboBox();
        cbFolderSorting.addItem("Normal");
        cbFolderSorting.addItem("Natural(bta)");
        cbFileSorting = new JComboBox();
        cbFileSorting.addItem("Normal");
        cbFileSorting.addItem("Natural(bta)");
        
        //make pSorting layout
        JPanel pSorting = new JPanel();
        GridLayout glSorting = new GridLayout(0,2);
        pSorting.setLayout(glSorting);
        pSorting.add(new JLabel("FolderSorting"));
        pSorting.add(cbFolderSorting);
        pSorting.add(new JLabel("FileSorting"));
        pSorting.add(cbFileSorting);
		
        //add list that represents the selected chapters
		lDirectoryList = new JList(inputDirectories);
		JScrollPane sp = new JScrollPane(lDirectoryList);
		sp.setPreferredSize(new Dimension(400, 70));
		
		//proressbar 
		pgProgress = new JProgressBar();
		
		//make Layout to select input directories
		JPanel inputSelecter = new JPanel();
		inputSelecter.setLayout(new GridLayout(0,1));
		inputSelecter.add(bChoosePath);
		inputSelecter.add(bAddAll);
		
		//make layout for create buttons
		JPanel createFiles = new JPanel();
		GridLayout gl = new GridLayout(1,0);
		gl.setHgap(30);
		createFiles.setLayout(gl);
		createFiles.add(bConvert);
		createFiles.add(bConvertGroups);
		createFiles.add(bContact);
		
		//add stuff to frame
		f.add(inputSelecter);
		f.add(sp);
		f.add(bClear);
		f.add(pSorting);
		f.add(bChoosePathOut);
		
		f.add(tfOutputPath);
		f.add(new JLabel("Output File Name"));
		f.add(tfFileName);
		f.add(new JLabel("Max. Folders Per File"));
		f.add(tfGroupSize);
		f.add(cbScale);
		f.add(new JLabel("Height In Pixel"));
		f.add(tfHeight);
		f.add(new JLabel("Trim Level"));
		f.add(cbTrim);
		
		f.add(createFiles);
        lFreeze.setVisible(false);
        f.add(lFreeze);

        // add listener
        HandlerClass handler = new HandlerClass();
        bConvert.addActionListener(handler);
        bChoosePath.addActionListener(handler);
        bChoosePathOut.addActionListener(handler);
        bClear.addActionListener(handler);
        bAddAll.addActionListener(handler);
        bConvertGroups.addActionListener(handler);
        tfInputPath.addActionListener(handler);
        tfOutputPath.addActionListener(handler);
        // Each keystroke in the group size field re-runs checkButton, so the Create buttons follow
        // the typed value.
        tfGroupSize.getDocument().addDocumentListener(new DocumentListener()
        {

            public void changedUpdate(DocumentEvent event) {
            }
            public void insertUpdate(DocumentEvent event) {
            	checkButton(tfGroupSize.getText());
            }
            public void removeUpdate(DocumentEvent event) {
            	checkButton(tfGroupSize.getText());
            }
         });

        // checkButton reads tfFileName itself, so this listener passes the group size text like
        // every other caller does.
        tfFileName.getDocument().addDocumentListener(new DocumentListener()
        {

            public void changedUpdate(DocumentEvent event) {
            }
            public void insertUpdate(DocumentEvent event) {
            	checkButton(tfGroupSize.getText());
            }
            public void removeUpdate(DocumentEvent event) {
				checkButton(tfGroupSize.getText());
            }
         });
        cbScale.addActionListener(handler);
        cbTrim.addActionListener(handler );
        cbFolderSorting.addActionListener(handler);
        cbFileSorting.addActionListener(handler);
        lDirectoryList.addListSelectionListener(new ListSelectionListener()
        {

			// Clicking an entry removes it from the list. The refresh clears the selection and
			// fires again with index -1, which the index guard ignores. The adjusting check keeps
			// one click from removing twice.
			public void valueChanged(ListSelectionEvent event) {
				if (!event.getValueIsAdjusting() && lDirectoryList.getSelectedIndex() >= 0)
				{
					System.out.println(lDirectoryList.getSelectedIndex());
					inputDirectories.remove(lDirectoryList.getSelectedIndex());
					lDirectoryList.setListData(inputDirectories);
					checkButton(tfGroupSize.getText());
				}
			}
        });

        // collect stuff and make gui visible
        checkButton(tfGroupSize.getText());
        
        //contact popup
        bContact.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(null,  "contact@mail.example");
			} 
		});
        
        f.setVisible(true);
	}

	
	/**
	 * ms lives as long as the program, so its file name, trim level and sort flags carry over from
	 * one conversion to the next.
	 */
	public static MakeStuff ms = new MakeStuff();
	private static Vector<String> inputDirectories = new Vector<String>();
	/**
	 * -1 means no scaling; it is replaced only while cbScale is checked and tfHeight holds an
	 * integer.
	 */
	private static int height = -1;
	
	static class HandlerClass implements ActionListener
	{

		public void actionPerformed( ActionEvent event )
		{
			// The chooser opens in the parent of the last input folder. For "C:\m\ch1\",
			// getLastSlash returns 4 and startPath becomes "C:\m\".
			String startPath = path;
			if (inputDirectories.size() > 0)
			{
				startPath =  inputDirectories.get(inputDirectories.size()-1);
				startPath = startPath.substring(0, getLastSlash(startPath) + 1);
			}
			// Height is reread on every action because edits to tfHeight have no listener of their
			// own. An empty or non-numeric height scales nothing.
			if (cbScale.isSelected())
			{
				try {
					height = Integer.valueOf(tfHeight.getText());
				} catch (NumberFormatException e) {
					height = -1;
				}
			}
			JFileChooser chooser = new JFileChooser(startPath);
			// Buttons send their label as the action command, so these string checks must match
			// the labels set in main exactly.
			if (event.getActionCommand().equals("Add New Input Directory"))
			{
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY );
				int returnVal = chooser.showOpenDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION)
				{
					inputPath = chooser.getSelectedFile().getPath() + File.separator;
					tfInputPath.setText(inputPath);
					inputDirectories.add(inputPath);
					lDirectoryList.setListData(inputDirectories);
					outputPath = chooser.getSelectedFile().getPath() + File.separator;
					tfOutputPath.setText(outputPath);
				}
			}
			else if (event.getActionCommand().equals("Add All Directories"))
			{
				
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY );
				int returnVal = chooser.showOpenDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION)
				{
					// Every folder that getFolders returns is appended after the existing entries,
					// and the chosen parent becomes the output folder.
					Vector<String> directories = ms.getFolders(chooser.getSelectedFile().getPath() + File.separator);
					inputDirectories.addAll(directories);
					lDirectoryList.setListData(inputDirectories);
					outputPath = chooser.getSelectedFile().getPath() + File.separator;
					tfOutputPath.setText(outputPath);
				}
			}
			else if (event.getActionCommand().equals("Choose Output Directory"))
			{
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY );
				int returnVal = chooser.showOpenDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION)
				{
					outputPath = chooser.getSelectedFile().getPath() + File.separator;
					tfOutputPath.setText(outputPath);
				}
			}
			else if (event.getActionCommand().equals("Create Single File"))
			{
				// The conversion runs on the event thread, so the window stops repainting until it
				// finishes; this dialog warns before starting.
				JOptionPane.showMessageDialog(null, "Pogramm freezes until the 'Done' popup apears. \n Click OK to start");
				try {
					ms.filname = tfFileName.getText();
					// Pages are built in tmp under the output folder, zipped to a .cbz, and tmp is
					// removed afterwards.
					ms.convertMultipleFolders(inputDirectories, outputPath + "tmp" + File.separator, height);
					ms.createZip(outputPath + "tmp" + File.separator,outputPath + tfFileName.getText() + ".cbz");
					ms.deleteFolder(outputPath + "tmp" + File.separator);
					JOptionPane.showMessageDialog(null, "Done");
				} catch (IOException e) {
					e.printStackTrace();
					// The pages made so far are removed, so they can't mix into the next conversion.
					ms.deleteFolder(outputPath + "tmp" + File.separator);
					JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
			else if (event.getActionCommand().equals("Clear"))
			{
				inputDirectories.removeAllElements();
				lDirectoryList.setListData(inputDirectories);
			}
			else if (event.getActionCommand().equals("Create Multiple Files"))
			{
				JOptionPane.showMessageDialog(null, "Pogramm freezes until the 'Done' popup apears. \n Click OK to start");
				// This branch is reachable only when the button is enabled, which checkButton
				// allows only for a group size that parses to more than 0.
				int groupSize =  Integer.valueOf(tfGroupSize.getText());
				Queue<String> folders = new LinkedList<String>();
				folders.addAll(inputDirectories);
				int counter = 0;
								
				// Folders are split in list order. For example, 12 folders with group size 5 give
				// groups of 5, 5 and 2, written as Title_0.cbz, Title_1.cbz and Title_2.cbz.
				while (!folders.isEmpty())
				{
					Vector<String> group = new Vector<String>();
					//fill the Group
					for (int i = 0; i < groupSize; i++)
					{
						// Once the queue runs out, the last group stays smaller than groupSize.
						if (!folders.isEmpty())
						{
							group.add(folders.poll());
						}
					}
					try {
						ms.filname = tfFileName.getText();
						ms.convertMultipleFolders(group, outputPath + "tmp" + File.separator, height);
						ms.createZip(outputPath + "tmp" + File.separator,outputPath + tfFileName.getText()+ "_" + counter + ".cbz");
						ms.deleteFolder(outputPath + "tmp" + File.separator);
						System.out.println("Group number " + counter + " created");
					} catch (IOException e) {
						e.printStackTrace();
						// Stops at the failed group, without its pages and without "Done".
						ms.deleteFolder(outputPath + "tmp" + File.separator);
						JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					counter ++;
				}
				JOptionPane.showMessageDialog(null, "Done");
			}
			else if(event.getActionCommand().equals("comboBoxChanged"))
			{
				//trim level
				if (event.getSource() == cbTrim)
				{
					
			        // 15 remains only if the selected text matches none of the five items added in
			        // main.
			        int trimLevel = 15;
					String text = cbTrim.getSelectedItem().toString();
					if (text.equals("Low"))
					{
						trimLevel = 2;
					}
					else if (text.equals("Medium"))
					{
						trimLevel = 10;
					}
					else if (text.equals("High"))
					{
						trimLevel = 20;
					}
					else if (text.equals("None"))
					{
						trimLevel = 0;
					}
					else if (text.equals("Max"))
					{
						trimLevel = 50;
					}
					ms.setTrimLevel(trimLevel);
				}
				//sort folders
				if (event.getSource() == cbFolderSorting)
				{
					// == compares references here. It matches because the selected item is the
					// same interned literal object that was added to the box.
					if (cbFolderSorting.getSelectedItem() == "Normal")
					{
						ms.naturalFolderSort = false;
					}
					else if (cbFolderSorting.getSelectedItem() == "Natural(bta)")
					{
						ms.naturalFolderSort = true;
					}
					// Changing the folder sort reorders the current list right away. The file sort
					// below only sets a flag that ms uses in later conversions.
					sortFolders();
					lDirectoryList.setListData(inputDirectories);
				}
				//sort files in folders
				if (event.getSource() == cbFileSorting)
				{
					if (cbFileSorting.getSelectedItem() == "Normal")
					{
						ms.naturalFileSort = false;
					}
					else if (cbFileSorting.getSelectedItem() == "Natural(bta)")
					{
						ms.naturalFileSort = true;
					}
				}
			}
			// scale
			if (event.getSource() == cbScale)
			{
				// Checking the box reads the height at once, so an existing value in tfHeight
				// applies without another edit.
				if (cbScale.isSelected())
				{
					tfHeight.setEditable(true);
					try {
						height = Integer.valueOf(tfHeight.getText());
					} catch (NumberFormatException e) {
						height = -1;
					}
				}
				else
				{
					tfHeight.setEditable(false);
					height = -1;
				}
			}
			//random updates
			checkButton(tfGroupSize.getText());
			lFreeze.setVisible(false);

		}
		
		/**
		 * returns the last slash location
		 */
		int getLastSlash(String in)
		{
			// Scanning stops before the last character, so a trailing separator is skipped and the
			// separator before the folder name is found.
			int last = in.length();
			for (int i = 0; i < in.length() - 1; i++)
			{
				if(in.charAt(i) == File.separatorChar)
				{
					last = i;
				}
			}
			return last;
		}
		
		/**
		 * sort folders with the choosen sorting method
		 */
		void sortFolders()
		{
			// Sorting changes inputDirectories in place, so the list and later conversions both
			// see the new order.
			if (ms.naturalFolderSort)
			{
				Collections.sort(inputDirectories, new MakeStuff.naturalComparator());
			}
			else
			{
				Collections.sort(inputDirectories);
			}
		}
	}
	
	/**
	 * checks if button needs to be enabled
	 */
	private static void checkButton(String in)
	{
		// num falls back to 0 for empty or non-numeric text, which the last check treats as
		// invalid.
		int num = 0;//don't null pointer as integer
		if (!in.equals(""))
		{
			try {
				num = Integer.valueOf(in);
			} catch (NumberFormatException e) {
				// Not a number counts as 0, so both Create buttons are off.
			}
		}
			
		// If the group size covers every folder, one file is enough. For example, 3 folders with
		// size 5 enable only Create Single File, while 12 folders with size 5 enable only Create
		// Multiple Files.
		if (num >= inputDirectories.size())
		{
			bConvert.setEnabled(true);
			bConvertGroups.setEnabled(false);
		}
		else
		{
			bConvert.setEnabled(false);
			bConvertGroups.setEnabled(true);
			
		}
		// This check overrides the choice above: a size of 0 or less, an empty list or an empty
		// file name disables both buttons.
		if (num <= 0 || inputDirectories.size() <= 0 || tfFileName.getText().equals(""))
		{
			bConvert.setEnabled(false);
			bConvertGroups.setEnabled(false);
			
		}
	}
	
    /**
     * creates zip file
     */
    public static void createSingleFile()
    {
    	// Runs the same steps as the Create Single File branch, without the warning dialog.
    	try {
				ms.filname = tfFileName.getText();
				ms.convertMultipleFolders(inputDirectories, outputPath + "tmp" + File.separator, height);
				ms.createZip(outputPath + "tmp" + File.separator,outputPath + tfFileName.getText() + ".cbz");
				ms.deleteFolder(outputPath + "tmp" + File.separator);
				JOptionPane.showMessageDialog(null, "Done");
			
		} catch (IOException e) {
			
			e.printStackTrace();
			ms.deleteFolder(outputPath + "tmp" + File.separator);
			JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
