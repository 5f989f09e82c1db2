import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.NewImage;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

//--------------------------------------------------------------------------------------------------------------
//-------------------------------------------------PhaseQuant---------------------------------------------------
//--------------------------------------------------------------------------------------------------------------

public class PhaseQuant_ implements PlugInFilter {

	//ALL THE FRAMES USED BY THE PLUGIN==================================================================================
	JFrame errorFrame, groundTruthFrame, caliFrame, mainFrame;
	
	// TEXTAREA THAT IS USED TO DISPLAY THE ERROR VALUE FROM THE GROUND TRUTH COMPARISON
	JTextArea errorDisplay;
	
	//PHASE EXTRACTION ITEMS===========================================
    String extractionMethods[] = {
    		"Kmeans clustering",
    		"Parzen windows (TS required)", 
    		"Windowing-NN ", 
    		"Bayesian decision (TS required)", 
    		"Windowing-NN (TS required)",
    		"Reduce border", "Convert to mask", 
    		"Combine mask", 
    		"Cluster Analysis" };
    /**
     * MUST EQUAL THE LENGTH OF EXTRACTIONMETHODS. THE PANEL LAYOUT TREATS THE LAST THREE ENTRIES
     * SPECIALLY.
     */
    int extractionNumber = 9;
    ButtonGroup extractionGroup, extractionTrainingGroup;
    JRadioButton extractionRadio[];
    JFrame extractionFrame;
    JCheckBox extractionLogCheck;
    JButton extractionProcess, extractionCancel;
    JComboBox extractionList, extractionTrainingCombo1, 
    extractionTrainingCombo2, extractionCombList1, 
    extractionCombList2;
    JRadioButton trainingRadioButton1, trainingRadioButton2;
  //===================================================================
    
    JTextField gtData[], caliData[], maskData[], sliceData, 
    phaseData, sizeData, repData, borderData;

    /**
     * TOTALCALIFIELDS MUST STAY EVEN, SINCE THE CALIBRATION GRID PAIRS FIELDS TWO PER ROW.
     */
    int totalGTfields = 7, totalCaliFields = 18;
    JComboBox groundCombo, maskCombo;
    // IMAGE IDS OFFERED IN THE GROUND TRUTH COMBO BOXES
    int gtList[];
    /**
     * THESE THREE VECTORS ARE PARALLEL. INDEX I IN EACH REFERS TO THE SAME VALID ROW OF THE
     * MAPPING TABLE.
     */
    Vector<Integer> gtDataSto = new Vector<Integer>(), maskDataSto = new Vector<Integer>(),
    errorSto = new Vector<Integer>();

	//-----------------------------------------------------------------------------------------------------------------
	//-----------------------------------------------LISTENERS----------------------------------------------------------
	//-----------------------------------------------------------------------------------------------------------------
	class ClearCaliListener implements MouseListener {

		public void mouseReleased(MouseEvent event) {}

		/**
		 * RUNS ONLY ON A FULL CLICK. A PRESS DRAGGED OFF THE BUTTON CLEARS NOTHING.
		 */
		public void mouseClicked(MouseEvent event) {
			for(int i = 0; i < totalCaliFields; i++){
				caliData[i].setText("");
			}
		}

		public void mouseExited(MouseEvent event) {}

		public void mousePressed(MouseEvent event) {}

		public void mouseEntered(MouseEvent event) {}

		public void mouseMoved(MouseEvent event) {}
	}

	class ClearGTListener implements MouseListener {

		public void mouseReleased(MouseEvent event) {}

		public void mouseClicked(MouseEvent event) {
			for(int i = 0; i < totalGTfields; i++){
				gtData[i].setText("");
				maskData[i].setText("");
			}
		}

		public void mouseExited(MouseEvent event) {}

		public void mousePressed(MouseEvent event) {}

		public void mouseEntered(MouseEvent event) {}

		public void mouseMoved(MouseEvent event) {}
	}

	class ExtractionCancelListener implements MouseListener {

		public void mouseReleased(MouseEvent event) {}

		public void mouseClicked(MouseEvent event) {
			extractionFrame.setVisible(false);
		}

		public void mouseExited(MouseEvent event) {}

		public void mousePressed(MouseEvent event) {}

		public void mouseEntered(MouseEvent event) {}

		public void mouseMoved(MouseEvent event) {}
	}

	// COMPARES THE MASK SLICE WITH THE GROUND TRUTH IMAGE USING THE MAPPING TABLE
	class ProcessGTListener implements MouseListener {

		/**
		 * HOLDS THE LAST SLICE NUMBER THAT PARSED. IT IS KEPT IF A LATER ENTRY FAILS TO PARSE.
		 */
		int sliceNo;

		public void mouseReleased(MouseEvent event) {}

		public void mouseClicked(MouseEvent event) {

			// CLEARED ON EACH CLICK SO REPEATED RUNS DO NOT ADD TO THE PREVIOUS TABLE OR COUNTS.
			gtDataSto.removeAllElements();
			maskDataSto.removeAllElements();
			errorSto.removeAllElements();

			//READ THE MAPPING TABLE, ROWS THAT ARE NOT NUMBERS ARE SKIPPED
			for(int i = 0; i < totalGTfields; i++){
				if(gtData[i].getText() != "" && maskData[i].getText() != ""){
					try{
						// BOTH VALUES ARE PARSED BEFORE EITHER IS ADDED, SO A ROW WITH ONE BAD
						// NUMBER ADDS NOTHING AND THE TWO LISTS STAY THE SAME LENGTH.
						int gtValue = Integer.parseInt(gtData[i].getText());
						int maskValue = Integer.parseInt(maskData[i].getText());
						gtDataSto.add(Integer.valueOf(gtValue));
						maskDataSto.add(Integer.valueOf(maskValue));
					}catch(NumberFormatException e){}
				}
			}

			try{
				sliceNo = Integer.parseInt(sliceData.getText());
			}catch(NumberFormatException e){
				JOptionPane.showMessageDialog(mainFrame, "The slice number must be an integer", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// CHECKED ONLY AFTER THE SLICE NUMBER PARSES, SO A BAD SLICE NUMBER IS REPORTED FIRST.
			if(gtDataSto.size() == 0){
				JOptionPane.showMessageDialog(mainFrame, "The mapping table is empty", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// BOTH COMBO BOXES INDEX INTO THE SAME ID ARRAY, SO THEIR ENTRIES MUST BE IN GTLIST
			// ORDER.
			ImagePlus groundImage = WindowManager.getImage(gtList[groundCombo.getSelectedIndex()]);
			ImagePlus maskImage = WindowManager.getImage(gtList[maskCombo.getSelectedIndex()]);

			// ONLY WIDTH AND HEIGHT ARE COMPARED. THE IMAGES' BIT DEPTHS MAY DIFFER.
			if(groundImage.getHeight() == maskImage.getHeight() && groundImage.getWidth() == maskImage.getWidth()){

				// ONE ERROR COUNTER PER MAPPING ROW, SO AN INDEX TAKEN FROM EITHER LIST IS VALID
				// IN ERRORSTO.
				for(int i = 0; i < gtDataSto.size(); i++){
					errorSto.add(Integer.valueOf(0));
				}

				// STACK SLICES ARE NUMBERED FROM 1 IN IMAGEJ. THE GROUND TRUTH USES ITS CURRENT
				// SLICE, WHILE THE MASK USES THE TYPED SLICE NUMBER.
				ImageProcessor maskProcessor = maskImage.getStack().getProcessor(sliceNo);
				ImageProcessor gtProcessor = groundImage.getProcessor();
				ImagePlus errorImage = NewImage.createRGBImage("Error image", maskProcessor.getWidth(), maskProcessor.getHeight(), 1, 1);

				for(int x = 0; x < maskProcessor.getWidth(); x++){
					for(int y = 0; y < maskProcessor.getHeight(); y++){
						int gtPixel = gtProcessor.getPixel(x, y);
						int maskPixel = maskProcessor.getPixel(x, y);

						if(gtDataSto.contains(gtPixel) && maskDataSto.contains(maskPixel)){
							// A PIXEL MATCHES ONLY WHEN ITS GROUND TRUTH VALUE AND MASK VALUE SIT
							// ON THE SAME ROW OF THE MAPPING TABLE. ROWS ARE COUNTED AMONG VALID
							// ROWS ONLY, AND INDEXOF GIVES THE FIRST ROW, SO A VALUE ENTERED TWICE
							// ALWAYS RESOLVES TO ITS FIRST ROW.
							if(gtDataSto.indexOf(Integer.valueOf(gtPixel)) == maskDataSto.indexOf(Integer.valueOf(maskPixel))){
								//MATCHING PIXEL IS SHOWN IN GREY
								errorImage.getProcessor().putPixel(x, y,
										((maskPixel & 0xff) << 16) + ((maskPixel & 0xff) << 8) + (maskPixel & 0xff));
							}else{
								// ON A MISMATCH BETWEEN TWO MAPPED VALUES, THE ERROR IS CHARGED TO
								// THE ROW OF THE MASK VALUE, NOT THE GROUND TRUTH VALUE.
								int index = maskDataSto.indexOf(Integer.valueOf(maskPixel));
								errorSto.set(index, errorSto.get(index).intValue() + 1);
								// ALL THREE KINDS OF ERROR PAINT THIS SAME COLOUR, SO THE IMAGE
								// DOES NOT TELL THEM APART.
								errorImage.getProcessor().putPixel(x, y, 16744228);
							}
						}else{
							// A MASK VALUE WITH NO GROUND TRUTH COUNTERPART IS CHARGED TO THE MASK
							// ROW. A GROUND TRUTH VALUE THE MASK MISSED IS CHARGED TO THE GROUND
							// TRUTH ROW. PIXELS WHERE NEITHER VALUE IS MAPPED ARE NOT COUNTED AND
							// NOT PAINTED.
							if(!gtDataSto.contains(gtPixel) && maskDataSto.contains(maskPixel)){
								int index = maskDataSto.indexOf(Integer.valueOf(maskPixel));
								errorSto.set(index, errorSto.get(index).intValue() + 1);
								errorImage.getProcessor().putPixel(x, y, 16744228);
							}
							if(gtDataSto.contains(gtPixel) && !maskDataSto.contains(maskPixel)){
								int index = gtDataSto.indexOf(Integer.valueOf(gtPixel));
								errorSto.set(index, errorSto.get(index).intValue() + 1);
								errorImage.getProcessor().putPixel(x, y, 16744228);
							}
						}
					}
				}

				// THE REPORT IS REBUILT FROM SCRATCH EACH TIME AND THE FRAME SHOWN AGAIN NEXT TO
				// THE MAIN FRAME.
				errorFrame.setVisible(false);
				errorDisplay.setText(" ");
				for(int i = 0; i < errorSto.size(); i++){
					// ERROR IS THE SHARE OF ALL SLICE PIXELS, NOT OF THE PHASE'S OWN PIXELS. THE
					// DOUBLE CAST AVOIDS INTEGER DIVISION. E.G. 2621 ERRORS ON A 512 X 512 SLICE
					// GIVE 2621 / 262144 = 0.01, SHOWN AS 1.0 %.
					double error = errorSto.get(i).intValue() / ((double) maskProcessor.getHeight() * maskProcessor.getWidth());
					errorDisplay.append("The error val of phase '" + maskDataSto.get(i) + "'=" + error * 100.0 + " %");
					errorDisplay.append("\n");
				}
				errorFrame.setLocationRelativeTo(mainFrame);
				errorFrame.setVisible(true);
				errorImage.updateAndDraw();
				errorImage.show();
				// THE GROUND TRUTH WINDOW CLOSES ONLY AFTER A SUCCESSFUL COMPARISON, SO IT STAYS
				// OPEN ON ERRORS FOR CORRECTION.
				groundTruthFrame.setVisible(false);
				return;
			}

			// REACHED ONLY WHEN THE IMAGE SIZES DIFFER. THE SUCCESS PATH RETURNS EARLY.
			JOptionPane.showMessageDialog(mainFrame, "The slice dimensions donot match", "Error", JOptionPane.ERROR_MESSAGE);
		}

		public void mouseExited(MouseEvent event) {}

		public void mousePressed(MouseEvent event) {}

		public void mouseEntered(MouseEvent event) {}

		public void mouseMoved(MouseEvent event) {}
	}

	//-----------------------------------------------------------------------------------------------------------------
	//-----------------------------------------------GROUND TRUTH PANEL--------------------------------------------------
	//-----------------------------------------------------------------------------------------------------------------		
	class GroundTruthPanel{

		GroundTruthPanel(){

			groundTruthFrame = new JFrame("Ground Truth");
			groundCombo = new JComboBox();
			maskCombo = new JComboBox();

			gtData = new JTextField[totalGTfields];
			maskData = new JTextField[totalGTfields];
			sliceData = new JTextField();

			JLabel groundLabel = new JLabel("Ground Truth Image                            ");            
			JLabel maskLabel= new JLabel("Mask Image");

			JButton processGT = new JButton("Process");
			JButton clearGT = new JButton("Clear");
			JButton register = new JButton("Register");

			processGT.addMouseListener(new ProcessGTListener());
			clearGT.addMouseListener(new ClearGTListener());
			register.addMouseListener(new RegisterGTListener());

			JPanel topPanel= new JPanel(new BorderLayout());
			topPanel.add(new JLabel("Slice no:   "), BorderLayout.WEST);
			topPanel.add(sliceData, BorderLayout.CENTER);
			JPanel bottomPanel= new JPanel(new GridLayout(2, 1));
			bottomPanel.add(topPanel);
			bottomPanel.add(register);

			JPanel groundImageBox = new JPanel(new BorderLayout());
			JPanel maskImageBox = new JPanel(new BorderLayout());

			groundImageBox.add(groundLabel, BorderLayout.NORTH);
			groundImageBox.add(groundCombo, BorderLayout.CENTER);

			maskImageBox.add(maskLabel, BorderLayout.NORTH);
			maskImageBox.add(maskCombo, BorderLayout.CENTER);

			JPanel initialPanel = new JPanel(new GridLayout(3, 1));
			// ONE EXTRA ROW HOLDS THE COLUMN HEADERS.
			JPanel mappingPanel = new JPanel(new GridLayout(totalGTfields + 1, 2));

			initialPanel.add(groundImageBox);
			initialPanel.add(maskImageBox);
			initialPanel.add(bottomPanel);
			initialPanel.setBorder(BorderFactory.createLoweredBevelBorder());
			mappingPanel.setBorder(BorderFactory.createLoweredBevelBorder());

			mappingPanel.add(new JLabel("GT Data"));
			mappingPanel.add(new JLabel("Mask Data"));

			// FIELDS ARE ADDED ALTERNATELY SO THAT ROW I PAIRS GTDATA[I] WITH MASKDATA[I].
			for(int i = 0; i < totalGTfields; i++){
				gtData[i] = new JTextField();
				mappingPanel.add(gtData[i]);
				maskData[i] = new JTextField();
				mappingPanel.add(maskData[i]);
			}

			JPanel gamePanel = new JPanel(new BorderLayout());
			gamePanel.add(initialPanel, BorderLayout.NORTH);
			gamePanel.add(mappingPanel, BorderLayout.CENTER);

			JPanel executionPanel = new JPanel(new GridLayout(1, 2));
			executionPanel.add(processGT);
			executionPanel.add(clearGT);
			gamePanel.add(executionPanel, BorderLayout.SOUTH);

			groundTruthFrame.setContentPane(gamePanel);
			groundTruthFrame.pack();
			groundTruthFrame.setAlwaysOnTop(true);
		}
	}//end of GroundTruthPanel


	//-----------------------------------------------------------------------------------------------------------------
	//------------------------------------------------CALIBRATION PANEL--------------------------------------------------------
	//-----------------------------------------------------------------------------------------------------------------
	class CaliPanel {

		CaliPanel(){

			caliFrame = new JFrame("Density Calibration");

			caliData = new JTextField[totalCaliFields];

			JButton clearCali = new JButton("Clear");
			JButton processCali = new JButton("Apply to current slice");
			JButton applyMask = new JButton("Apply to all");
			applyMask.addMouseListener(new ProcessCaliListener(2));
			processCali.addMouseListener(new ProcessCaliListener(1));
			clearCali.addMouseListener(new ClearCaliListener());

			JPanel caligame = new JPanel(new BorderLayout());

			// HALF THE FIELDS PER COLUMN PLUS A HEADER ROW: 18 FIELDS GIVE 10 ROWS. THE GRID FILLS
			// ROW BY ROW, SO EVEN INDICES ARE REFERENCE DATA AND ODD INDICES ARE CURRENT DATA.
			JPanel caliPanel = new JPanel(new GridLayout(totalCaliFields / 2 + 1, 2));
			JPanel caliEnd= new JPanel(new GridLayout(3, 1));
			caliPanel.add(new JLabel("      Reference data      "));
			caliPanel.add(new JLabel("      Current data      "));

			for(int i = 0; i < totalCaliFields; i++){
				caliData[i] = new JTextField();
				caliPanel.add(caliData[i]);
			}

			caliEnd.add(clearCali);
			caliEnd.add(processCali);
			caliEnd.add(applyMask);
			caligame.add(caliPanel, BorderLayout.CENTER);
			caligame.add(caliEnd, BorderLayout.SOUTH);

			caliFrame.setContentPane(caligame);
			caliFrame.pack();
			caliFrame.setVisible(false);
		}
	}
	//-----------------------------------------------------------------------------------------------------------------
	//-----------------------------------------------PHASE SEGMENTATION PANEL-----------------------------------------------------
	//-----------------------------------------------------------------------------------------------------------------
	class SegmentationPanel{

		SegmentationPanel(){

			//=================Stuffs for the phase Extraction frame===============

			extractionGroup = new ButtonGroup();
			extractionTrainingGroup = new ButtonGroup();

			extractionFrame = new JFrame("Phase Extraction");
			phaseData = new JTextField();
			sizeData = new JTextField();
			repData = new JTextField();
			borderData = new JTextField();
			JPanel downEdge = new JPanel(new BorderLayout());
			downEdge.add(new JLabel("No of Layers: "), BorderLayout.WEST);
			downEdge.add(borderData, BorderLayout.CENTER);

			JPanel sigProjSiz = new JPanel(new GridLayout(1, 3));
			JPanel seg = new JPanel(new BorderLayout());
			JPanel vol = new JPanel(new BorderLayout());
			JPanel dat = new JPanel(new BorderLayout());
			seg.add(new JLabel("Seg:"), BorderLayout.WEST);
			seg.add(phaseData, BorderLayout.CENTER);
			vol.add(new JLabel("Vol:"), BorderLayout.WEST);
			vol.add(sizeData, BorderLayout.CENTER);
			dat.add(new JLabel("Dat:"), BorderLayout.WEST);
			dat.add(repData, BorderLayout.CENTER);
			sigProjSiz.add(seg);
			sigProjSiz.add(vol);
			sigProjSiz.add(dat);

			JPanel trainingDataPanel = new JPanel(new BorderLayout());
			JPanel trainingRatioPanel = new JPanel(new GridLayout(2, 1));
			JPanel trainingCombo = new JPanel(new GridLayout(2, 1));
			extractionTrainingCombo1 = new JComboBox();
			extractionTrainingCombo2 = new JComboBox();
			trainingRadioButton1 = new JRadioButton("Don't Use Training Data ");
			trainingRadioButton1.setSelected(true);
			trainingRadioButton2 = new JRadioButton("Use Training Data");
			extractionTrainingGroup.add(trainingRadioButton1);
			extractionTrainingGroup.add(trainingRadioButton2);
			trainingRatioPanel.add(trainingRadioButton1);
			trainingRatioPanel.add(trainingRadioButton2);

			JPanel trainingCombo1 = new JPanel(new BorderLayout());
			JPanel trainingCombo2 = new JPanel(new BorderLayout());
			trainingCombo1.add(new JLabel("Training Data for Phase 1"), BorderLayout.NORTH);
			trainingCombo1.add(extractionTrainingCombo1, BorderLayout.CENTER);
			trainingCombo2.add(new JLabel("Training Data for Phase 2"), BorderLayout.NORTH);
			trainingCombo2.add(extractionTrainingCombo2, BorderLayout.CENTER);
			trainingCombo.add(trainingCombo1);
			trainingCombo.add(trainingCombo2);

			trainingDataPanel.add(trainingRatioPanel, BorderLayout.NORTH);
			trainingDataPanel.add(trainingCombo, BorderLayout.CENTER);

			extractionFrame.setAlwaysOnTop(true);

			extractionProcess = new JButton("Process");
			extractionProcess.addMouseListener(new ExtractionProcessListener());

			extractionCancel = new JButton("Cancel");
			extractionCancel.addMouseListener(new ExtractionCancelListener());

			extractionLogCheck = new JCheckBox("Add Results to the Log File      ");
			JLabel comboLabel = new JLabel("Select Phase                                                    ");
			extractionList = new JComboBox();
			extractionCombList1 = new JComboBox();
			extractionCombList2 = new JComboBox();

			// ONE ROW FOR EACH OF THE NINE METHODS PLUS SIX EXTRA ROWS: LAYER FIELD, TWO COMBINE
			// LISTS, SEG/VOL/DAT FIELDS, PREVIEW AND LOG CHECKBOX. 9 + 6 = 15.
			JPanel backEdge = new JPanel(new GridLayout(extractionNumber + 6, 1));
			JPanel sigProjSizPanel = new JPanel(new BorderLayout());
			JPanel gamePanel = new JPanel(new BorderLayout());
			JPanel floor = new JPanel(new GridLayout(2, 1));
			floor.setBorder(BorderFactory.createLoweredBevelBorder());
			backEdge.setBorder(BorderFactory.createLoweredBevelBorder());
			trainingDataPanel.setBorder(BorderFactory.createLoweredBevelBorder());
			JPanel localGamePanel = new JPanel(new GridLayout(1, 2));
			localGamePanel.setBorder(BorderFactory.createLoweredBevelBorder());

			extractionRadio = new JRadioButton[extractionNumber];
			// THE FIRST SIX METHODS END WITH "REDUCE BORDER", SO THE LAYER FIELD ADDED NEXT SITS
			// RIGHT UNDER IT. GRID POSITION FOLLOWS ADD ORDER.
			for(int i = 0; i < extractionNumber - 3; i++){
				extractionRadio[i] = new JRadioButton(extractionMethods[i]); 
				backEdge.add(extractionRadio[i]);
				extractionGroup.add(extractionRadio[i]);
			}

			backEdge.add(downEdge);

			extractionRadio[extractionNumber - 3] = new JRadioButton(extractionMethods[extractionNumber - 3]); 
			backEdge.add(extractionRadio[extractionNumber - 3]);
			extractionGroup.add(extractionRadio[extractionNumber - 3]);

			// "COMBINE MASK" IS FOLLOWED BY ITS TWO IMAGE LISTS AND "CLUSTER ANALYSIS" BY THE
			// SEG/VOL/DAT FIELDS. REORDERING THE METHOD ARRAY MOVES THESE FIELDS AWAY FROM THEIR
			// METHOD.
			extractionRadio[extractionNumber - 2] = new JRadioButton(extractionMethods[extractionNumber - 2]); 
			backEdge.add(extractionRadio[extractionNumber - 2]);
			extractionGroup.add(extractionRadio[extractionNumber - 2]);

			backEdge.add(extractionCombList1);
			backEdge.add(extractionCombList2);

			extractionRadio[extractionNumber - 1] = new JRadioButton(extractionMethods[extractionNumber - 1]); 
			backEdge.add(extractionRadio[extractionNumber - 1]);
			extractionGroup.add(extractionRadio[extractionNumber - 1]);

			backEdge.add(sigProjSiz);
			JButton preview = new JButton("Preview");
			backEdge.add(preview);
			preview.addMouseListener(new ClusterMouseListener(1, extractionList.getSelectedIndex()));
			backEdge.add(extractionLogCheck);

			floor.add(comboLabel);
			floor.add(extractionList);

			localGamePanel.add(extractionProcess);
			localGamePanel.add(extractionCancel);

			sigProjSizPanel.add(floor, BorderLayout.NORTH);
			gamePanel.add(backEdge, BorderLayout.CENTER);
			gamePanel.add(trainingDataPanel, BorderLayout.SOUTH);
			sigProjSizPanel.add(gamePanel, BorderLayout.CENTER);
			sigProjSizPanel.add(localGamePanel, BorderLayout.SOUTH);

			extractionFrame.getContentPane().add(sigProjSizPanel);
			extractionFrame.pack();

			extractionFrame.setVisible(false);
			extractionFrame.setLocationRelativeTo(mainFrame);
		}
	}
}
