/*
 * Renders text as vector glyphs: each character code is mapped to one of five glyph classes (basic
 * punctuation and digits, Latin upper, Latin lower, Cyrillic upper, Cyrillic lower) and an index
 * in that class, then drawn as line segments from stroke tables and advanced by a per-glyph width
 * table. getFont stores the resource name in a static field and then builds a font whose
 * constructor picks the width and stroke tables for that name. drawString measures with
 * stringWidth for horizontal alignment, then calls drawChar for each character, which leaves the
 * glyph's width in the shared advance field that drawString reads right after. A few private-use
 * codes draw icon images from MainCanvas instead of glyphs, and stringWidth repeats drawChar's
 * code mapping so it can measure without drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances come only from getFont, since the constructor is private.
 */
public final class BitmapFont 
{
	// --- fields ---
	private int  styleFlags;
	private int  lineHeight;
	/**
	 * Cell height in pixels, taken from the per-font height constant; drawString uses it for
	 * BOTTOM and VCENTER anchors and the image path in drawChar splits the cell at height / 2.
	 */
	public int   height;
	/**
	 * Width of one cell in a horizontally stacked glyph image; the image path multiplies it by the
	 * column to slide the wanted cell under the clip.
	 */
	private int  glyphWidth;		// in pixels
	private Image sourceImage;
	/**
	 * One image per glyph class, indexed like glyphWidths; drawChar copies the class's entry into
	 * currentGlyphImage.
	 */
	private Image glyphImages[] = null;
	/**
	 * Colors are 0xRRGGBB values as taken by Graphics.setColor.
	 */
	public static int COLOR_BLACK       = 0x000000;
	public static int COLOR_WHITE       = 0xffffff;
	public static int COLOR_GREEN   = 0x339900;
	public static int COLOR_RED  = 0xc52020;
	public static int COLOR_MID_GRAY    = 0x5e5e5e;
	public static int COLOR_DARK_GREEN        = 0x286b43;
	/**
	 * Set from getFont's defaultColor; drawString applies it and restores the Graphics color
	 * afterwards.
	 */
	public  int color      = COLOR_BLACK;
	private int paletteBlack  = 0x000000;
	private int paletteWhite  = 0xffffff;
	private int paletteDarkGreen   = 0x286b43;
	private int paletteRed   = 0xc52020;
	private int paletteSilver = 0xa6a6a6;
	private int paletteColors[] = null;
	private Image cachedImages[][]     = null;
	/**
	 * Row 0 holds codes 33..63 at indices 0..30, the space at 31, © at 33 and @ at 34; rows 1 and
	 * 2 hold A..Z and a..z; rows 3 and 4 hold 33 Cyrillic letters with Ё or ё at index 6.
	 */
	private byte glyphWidths[][]       = null;		// [number of images][number of glyphs]
	private int  glyphSizes[][]        = null;
	private Image currentGlyphImage;
	/**
	 * Fonts built by getFont for defaultFont 0 and 1; getFont clears both on every call.
	 */
	private static BitmapFont plainFont = null;
	private static BitmapFont alternateFont = null;
	
	private int letterSpacing = 0;		// space between glyphs
	private int spaceExtra    = 0;		// extra width added to a space
	/**
	 * When true, every code above 63 other than © measures and advances as a space without being
	 * drawn, including Cyrillic and icon codes.
	 */
	private boolean latinOnly = false;
	
	/**
	 * Shared by all instances and read by the constructor, so it must be set before construction,
	 * which getFont does; a later getFont call overwrites it without touching fonts already built.
	 */
	private static String resourceName = null; 


	/**
	 * Stroke tables per glyph class, indexed by the same column as glyphWidths; each row holds
	 * groups of four byte offsets x1, y1, x2, y2 relative to the glyph's drawing position.
	 */
	private byte[][] strokesBasic; 
	private byte[][] strokesLatinUpper;   
	private byte[][] strokesLatinLower;  
	private byte[][] strokesCyrillicUpper;  
	private byte[][] strokesCyrillicLower;  

	/**
	 * Pixel advance of the glyph last handled by drawChar; it is scratch state passed to
	 * drawString between the two calls and means nothing elsewhere.
	 */
	private int advance;

 //--------------------------------------------------------------------
 //-- font data

 public static int arial11Height = 14;
 /**
  * These initial heights are replaced by 12, 14 and 14 in the static block below, which runs after
  * the field initializers because static initializers run in textual order.
  */
 public static int arial12Height = 15;
 public static int arial12BoldHeight = 15;
  
 /**
  * One-element initial rows, replaced in the static block by the shared width tables.
  */
 public static byte[] arial11Row0 = { 1 };  
 public static byte[] arial11Row1 = { 1 }; 
 public static byte[] arial11Row2 = { 1 };  
 public static byte[] arial11Row3 = { 1 }; 
 public static byte[] arial11Row4 = { 1 };  

 public static byte[] arial12Row0 = { 1 }; 
 public static byte[] arial12Row1 = { 1 }; 
 public static byte[] arial12Row2 = { 1 };  
 public static byte[] arial12Row3 = { 1 }; 
 public static byte[] arial12Row4 = { 1 }; 

 public static byte[] arial12BoldRow0 = { 1 }; 
 public static byte[] arial12BoldRow1 = { 1 }; 
 public static byte[] arial12BoldRow2 = { 1 };  
 public static byte[] arial12BoldRow3 = { 1 }; 
 public static byte[] arial12BoldRow4 = { 1 }; 
 
  static { 
	// font metrics (font internals)
	arial11Height = 12;
	arial12Height = 14;
	arial12BoldHeight = 14;

	// line widths 11pt Arial
	arial11Row0 = ByteLookupTables.arial11Widths0; 
	arial11Row1 = ByteLookupTables.arial11Widths1;
	arial11Row2 = ByteLookupTables.arial11Widths2; 
	arial11Row3 = ByteLookupTables.arial11Widths3;
	arial11Row4 = ByteLookupTables.arial11Widths4; 

	// line widths 12pt Arial
	arial12Row0 = ByteLookupTables.arial12Widths0;
	arial12Row1 = ByteLookupTables.arial12Widths1;
	arial12Row2 = ByteLookupTables.arial12Widths2;
	arial12Row3 = ByteLookupTables.arial12Widths3;
	arial12Row4 = ByteLookupTables.arial12Widths4;

	// line widths 12pt Arial bold
	arial12BoldRow0 = ByteLookupTables.arial12BoldWidths0; 
	arial12BoldRow1 = ByteLookupTables.arial12BoldWidths1;
	arial12BoldRow2 = ByteLookupTables.arial12BoldWidths2;
	arial12BoldRow3 = ByteLookupTables.arial12BoldWidths3;
	arial12BoldRow4 = ByteLookupTables.arial12BoldWidths4;
 }


    /**
     * getFont passes a null image and the font number as styleFlags; the width rows and stroke
     * tables are chosen by the static resourceName, not by any argument.
     */
    private BitmapFont(Image image, int defaultStylesIn, int defaultColorIn)
        {
            sourceImage = image;
            styleFlags = defaultStylesIn;
            color = defaultColorIn;
            // Any Throwable during setup, including a NullPointerException when resourceName is
            // null, is printed and rethrown as IllegalArgumentException.
            try
            {
                
                
                // Row lengths match the class sizes described at glyphWidths; for a recognised
                // name the rows are then replaced by references to the shared static tables.
                glyphImages     = new Image[5];
                glyphWidths     = new byte[5][];
                glyphSizes      = new int[5][];
                glyphWidths[0]  = new byte[35];
                glyphWidths[1]  = new byte[26];
                glyphWidths[2]  = new byte[26];
                glyphWidths[3]  = new byte[33];
                glyphWidths[4]  = new byte[33];
                glyphSizes[0]   = new int[35];
                glyphSizes[1]   = new int[26];
                glyphSizes[2]   = new int[26];
                glyphSizes[3]   = new int[33];
                glyphSizes[4]   = new int[33];
                // Default height before the name checks; a name that matches none of the three
                // keeps arial12Height.
                height          = arial12Height;
                
                // With an unrecognised name the width rows stay zero-filled and the stroke tables
                // stay null, so drawStrokes throws NullPointerException on the first drawn glyph.
                if (resourceName.equals("/Arial_11")) {
                	height = arial11Height;
                	glyphWidths[0]  = arial11Row0;
                	glyphWidths[1]  = arial11Row1;
                	glyphWidths[2]  = arial11Row2;
                	glyphWidths[3]  = arial11Row3;
                	glyphWidths[4]  = arial11Row4;
                	strokesBasic = PointTables.arial11Strokes0;
                	strokesLatinUpper = PointTables.arial11Strokes1;
                	strokesLatinLower = PointTables.arial11Strokes2;
                	strokesCyrillicUpper = PointTables.arial11Strokes3;
                	strokesCyrillicLower = PointTables.arial11Strokes4;
                } else
                    if (resourceName.equals("/Arial_12")) {
                	height = arial12Height;
                	glyphWidths[0]  = arial12Row0;
                	glyphWidths[1]  = arial12Row1;
                	glyphWidths[2]  = arial12Row2;
                	glyphWidths[3]  = arial12Row3;
                	glyphWidths[4]  = arial12Row4;
                	strokesBasic = OutlinePointTables.arial12Strokes0;
                	strokesLatinUpper = OutlinePointTables.arial12Strokes1;
                	strokesLatinLower = OutlinePointTables.arial12Strokes2;
                	strokesCyrillicUpper = OutlinePointTables.arial12Strokes3;
                	strokesCyrillicLower = OutlinePointTables.arial12Strokes4;
                } else if (resourceName.equals("/Arial_12_bold")) {
                	height = arial12BoldHeight; 
                	glyphWidths[0]  = arial12BoldRow0;
                	glyphWidths[1]  = arial12BoldRow1;
                	glyphWidths[2]  = arial12BoldRow2;
                	glyphWidths[3]  = arial12BoldRow3;
                	glyphWidths[4]  = arial12BoldRow4;
                	strokesBasic = ByteLookupTables.arial12BoldStrokes0;
                	strokesLatinUpper = ByteLookupTables.arial12BoldStrokes1;
                	strokesLatinLower = ByteLookupTables.arial12BoldStrokes2;
                	strokesCyrillicUpper = GlyphPathData.arial12BoldStrokes3;
                	strokesCyrillicLower = GlyphPathData.arial12BoldStrokes4;
                }
                
                
                // Read only by the underline in drawChar; computeLineHeight gives 10 for every
                // font.
                lineHeight = computeLineHeight();
                cachedImages = new Image[5][5];
                
            	// Palette order 0..4 is black, white, dark green, red, silver, taken from the
            	// private palette fields.
            	paletteColors = new int[5];
            	paletteColors[0] = paletteBlack;
            	paletteColors[1] = paletteWhite;
            	paletteColors[2] = paletteDarkGreen;
            	paletteColors[3] = paletteRed;
            	paletteColors[4] = paletteSilver;
                System.gc();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                throw new IllegalArgumentException("Specified font is invalid: " + t);
            }
        }

  

  

  
    /**
     * Each call reloads from the given resource and discards both cached fonts, so fonts are never
     * shared across calls; defaultColor becomes the font's color.
     */
    public static final BitmapFont getFont(String resource, int defaultFont, int defaultColor)
    {  
		// The constructor reads resourceName, so it is assigned before any construction.
		resourceName = resource;
		
		// Clearing both fonts makes the null check below always pass, so each call builds a new
		// font.
		plainFont = null;
		alternateFont = null;
		
		if (plainFont==null || alternateFont==null) {
			
	    	// Values of defaultFont other than 0 and 1 build nothing and return null.
	    	if (defaultFont == 0) {
	    		plainFont = new BitmapFont(null, defaultFont, defaultColor);
	    	} else
	        	if (defaultFont == 1) { 
	        		alternateFont = new BitmapFont(null, defaultFont, defaultColor);
	    	}
		}
		
		if (defaultFont == 0)
	    	return plainFont;
		else
	    	return (defaultFont == 1) ? alternateFont : null;
    }
    


    /**
     * Returns 10 regardless of font or size, so the underline sits at y + 12 for every font.
     */
    private int computeLineHeight() {
    	return (10);
    }


    /**
     * The width of the numChars characters from begin, the same ones drawString draws.
     */
    public final int stringWidth(char[] chars, int begin, int numChars)
    {
        // Widths are looked up by the same code ranges drawChar uses, so a string is measured
        // without drawing; chars must hold at least begin + numChars elements.
        int width = 0;
        
        for (int n=begin; n < begin + numChars; n++) 
        {
        	int c = chars[n];
        	
			// An out-of-range index inside the lookup is caught per character: the error and the
			// last trace go to MainCanvas.lastError and the character counts as the width at row
			// 0, index 12.
			try {
				// Codes below 32 (tab, newline) advance one space, as in drawChar.
				if (c <= 32) {
	            	width += glyphWidths[0][31] + spaceExtra;
	            } else
	            	if (c == 169) {
	            		width += glyphWidths[0][33]; 
	            	} else
		            	if (c == 64) {
		            		width += glyphWidths[0][34]; 
		            	} else
			            	if ((c >= 33) && (c <= 63)) {
			            		// Example: '!' (33) reads index 0 and '?' (63) reads index 30,
			            		// just below the space at 31.
			            		c -= 33;
			            		width += glyphWidths[0][c];
			        		 } else {
			        			 if (latinOnly) {
			        				 width += (glyphWidths[0][31] + spaceExtra);
			        			 } else {
						            	if ((c >= 65) && (c <= 90)) {
						            		c -= 65;
						            		width += glyphWidths[1][c];
						            	} else
						                	if ((c >= 97) && (c <= 122)) {
						                		c -= 97;
						                		width += glyphWidths[2][c];
						                	} else		 
						                	
						    					if ((c == 1025)) {
						    						// Ё is stored at index 6
						    						width += glyphWidths[3][6];
						    					} else //
						    						if ((c >= 1040) && (c <= 1071)) {
						    							// Example: 'Ж' (1046) gives 1046 - 1040 = 6, which
						    							// moves to 7 past Ё's slot; 'А' (1040) stays 0 and
						    							// 'Я' (1071) becomes 32, the last of row 3's 33
						    							// entries.
						    							c -= 1040;

						    							if (c > 5) { c++; } // skip index 6, which holds Ё
						    							
						    							width += glyphWidths[3][c];
						    						} else
										            	if ((c >= 1072) && (c <= 1103)) {
										            		c -= 1072;

										             		if (c > 5) { c++; } // skip index 6, which holds ё
										            		
										            
								// The trace is stored before and after the lookup, so if the
								// lookup overruns, the catch block reports row 4's length, the
								// index and the position.
								MainCanvas.lastDebugTrace = "1 "+String.valueOf(glyphWidths[4].length)+" "+String.valueOf(c)+" "+String.valueOf(n);
										            		
										            		width += glyphWidths[4][c];
										            		
											MainCanvas.lastDebugTrace = "2 "+String.valueOf(glyphWidths[4].length)+" "+String.valueOf(c)+" "+String.valueOf(n);
										            		
										            	} else	           
										                	//-- ё --
										                	if ((c == 1105)) {
										                		width += glyphWidths[4][6];
										                	} else
										                	if ((c == 65531)) {
										                		// Codes 65523..65531 are inline icons whose width
										                		// comes from the image, so these lines depend on the
										                		// MainCanvas images being loaded.
										                		width += MainCanvas.specialIconWidth;	
										                	} else
																if ((c == 65530)) {
											                		width += MainCanvas.iconA.getWidth();	
											                	} else
																	if ((c == 65529)) {
												                		width += MainCanvas.iconB.getWidth();	
												                	} else
																		if ((c == 65528)) {
													                		width += MainCanvas.iconC.getWidth();	
													                	} else
																			if ((c == 65527)) {
														                		width += MainCanvas.iconD.getWidth();	
														                	} else
																				if ((c == 65526)) {
															                		width += MainCanvas.iconE.getWidth();	
															                	} else
																					if ((c == 65525)) {
																		                		width += MainCanvas.iconF.getWidth();	
																		                	} else
																						if ((c == 65524)) {
																			                		width += MainCanvas.iconG.getWidth();	
																			                	} else
																								if ((c == 65523)) {
																					                		width += MainCanvas.iconH.getWidth();	
																					                	} else
																						if ((c != 65535) && (c != 65533)&& (c != 65532)) {
												width += glyphWidths[0][12];
										                	}
			        			 }
			        		 }
			} catch (java.lang.ArrayIndexOutOfBoundsException e) {
				MainCanvas.lastError = e.toString() + " " + MainCanvas.lastDebugTrace + " ";
				width += glyphWidths[0][12];
			}
        }
        
        // letterSpacing is added once per measured character, including zero-width codes, the same
        // way drawString adds it after every character.
        return (width + numChars * letterSpacing);
    }
    

    /**
     * Draws numChars characters from begin at x, y adjusted by anchor: RIGHT and HCENTER shift
     * left by the measured width or half of it, BOTTOM and VCENTER shift up by height or half of
     * it. Example: HCENTER at x = 100 with a 60-pixel string starts drawing at 70.
     */
    public final void drawString(Graphics g, char[] chars, int begin, int numChars, 
      			   int x, int y, int anchor)
  {
		// save color
		int saveColor = g.getColor();
		// set font color
		g.setColor(color);
		// process alignment flags
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(chars, begin, numChars);
		} else {
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= stringWidth(chars, begin, numChars) / 2;
			}
		}

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		} else  {
			if ((anchor & Graphics.VCENTER) != 0) {
				y -= height / 2;
			}
		}

		// get the "real" (clip) parameters
		int saveClipX = g.getClipX();
		int saveClipY = g.getClipY();
		int saveClipWidth = g.getClipWidth();
		int saveClipHeight = g.getClipHeight();

		// adaptive-width
		for (int i = 0; i < numChars; i++) {
			
			// drawChar must run before advance is read, because it overwrites advance with this
			// character's width; the clip saved above is restored after the loop because the image
			// path in drawChar narrows it per glyph.
			drawChar(g,chars[begin + i], x, y, Graphics.TOP | Graphics.LEFT);
			
			// letterSpacing follows every character, matching the numChars * letterSpacing term in
			// stringWidth.
			x += advance + letterSpacing; // save new x-pos
		}

		// reset color
		g.setColor(saveColor);
		// reset clip
		g.setClip(saveClipX, saveClipY, saveClipWidth, saveClipHeight);
	}

    
    
   /**
    * Maps c to a glyph class (line) and index (column), sets advance to its width and draws it;
    * icon codes draw a MainCanvas image and return early, and codes below 33 or those blocked by
    * latinOnly only advance.
    */
   private void drawChar(Graphics g, char c, int x, int y, int anchor) {
  	 
     int row=0;
     int column=0;
     int line=0;
     // advance starts as the space width, so the early returns for codes below 33 and for
     // latinOnly still leave a space-sized advance.
     advance = glyphWidths[0][31] + spaceExtra;
     
     // space in basic line
     if ((int)c == 32) {
       advance = glyphWidths[0][31] + spaceExtra;
       return;
     } else {
 		if ((int)c < 33) {
 			return;
 		} else {
 			 if ((int)c == 169) {
 	     		 line = 0;
 	     		 column = 33;
 	     		 currentGlyphImage = glyphImages[line];
 	     		 advance = glyphWidths[line][column];	
 			 } else
	 	     if ((int)c == 64) {
	 	    	 line = 0;
	 	    	 column = 34;
	 	    	 currentGlyphImage = glyphImages[line];
	 	    	 advance = glyphWidths[line][column];	
			} else
 				if (((int)c >= 33) && ((int)c <= 63)) {
 					line = 0; // class 0, basic
 					column = (int)c - 33;
 					currentGlyphImage = glyphImages[line];
 					advance = glyphWidths[line][column];
 				} else 	if (latinOnly) { return; } else {
					if (((int)c >= 65) && ((int)c <= 90)) {
						line = 1;
						column = (int)c - 65;
						currentGlyphImage = glyphImages[line];
						advance = glyphWidths[line][column];
					} else
						if (((int)c >= 97) && ((int)c <= 122)) {
							line = 2;
							column = (int)c - 97;
							currentGlyphImage = glyphImages[line];
							advance = glyphWidths[line][column];
						} else
							if (((int)c == 1025)) {
								// Ё is stored at index 6
								line = 3;
								column = 6;
								currentGlyphImage = glyphImages[line];
								advance = glyphWidths[line][column];
							} else 

							//-- А Я --
							if (((int)c >= 1040) && ((int)c <= 1071)) {
								line = 3;
								// The same skip as in stringWidth: indices above 5 move up one to
								// leave index 6 for Ё.
								column = (int)c - 1040;

								if (column > 5) {
									column++;
								} // skip index 6, which holds Ё

								currentGlyphImage = glyphImages[line];
								advance = glyphWidths[line][column];
							} else
								//-- а я --
								if (((int)c >= 1072) && ((int)c <= 1103)) {
									line = 4;
									column = (int)c - 1072;

									if (column > 5) {
										column++;
									} // skip index 6, which holds ё

									currentGlyphImage = glyphImages[line];
									advance = glyphWidths[line][column];
								} else	           
								//-- ё --
								if (((int)c == 1105)) {
									line = 4;
									column = 6;
									currentGlyphImage = glyphImages[line];
									advance = glyphWidths[line][column];
								} else {
									if ((int)c == 65531) {
										advance = MainCanvas.specialIconWidth;
										// Icons draw at x with a per-icon vertical offset (1 here,
										// 3 for iconA, 0 for the rest) and return before the style
										// and underline code runs.
										g.drawImage(MainCanvas.specialIcon, x , y + 1, Graphics.TOP | Graphics.LEFT);
										return;
									} else	
										if ((int)c == 65530) {
											advance = MainCanvas.iconA.getWidth();
											g.drawImage(MainCanvas.iconA,
													x , y + 3, Graphics.TOP | Graphics.LEFT);
											return;
										} else
											if ((int)c == 65529) {
												advance = MainCanvas.iconB.getWidth();
												g.drawImage(MainCanvas.iconB, x , y, Graphics.TOP | Graphics.LEFT);
												return;
											} else
												if ((int)c == 65528) {
													advance = MainCanvas.iconC.getWidth();
													g.drawImage(MainCanvas.iconC, x , y, Graphics.TOP | Graphics.LEFT);
													return;
												} else
													if ((int)c == 65527) {
														advance = MainCanvas.iconD.getWidth();
														g.drawImage(MainCanvas.iconD, x , y, Graphics.TOP | Graphics.LEFT);
														return;
													} else
														if ((int)c == 65526) {
															advance = MainCanvas.iconE.getWidth();
															g.drawImage(MainCanvas.iconE, x , y, Graphics.TOP | Graphics.LEFT);
															return;
														} else
															if ((int)c == 65525) {
																advance = MainCanvas.iconF.getWidth();
																g.drawImage(MainCanvas.iconF, x , y, Graphics.TOP | Graphics.LEFT);
																return;
															} else
																if ((int)c == 65524) {
																	advance = MainCanvas.iconG.getWidth();
																	g.drawImage(MainCanvas.iconG, x , y, Graphics.TOP | Graphics.LEFT);
																	return;
																} else
																	if ((int)c == 65523) {
																		advance = MainCanvas.iconH.getWidth();
																		g.drawImage(MainCanvas.iconH, x , y, Graphics.TOP | Graphics.LEFT);
																		return;
																	} else
																		if ((int)c == 65535) {
																	    	 // These three codes draw nothing and take no room,
																	    	 // as in stringWidth.
																	    	 advance = 0;
																	    	 return;	 
																		} else
																			if ((int)c == 65533) {
																				advance = 0;
																			    return;	 
																			} else	
  																				if ((int)c == 65532) {
  																				advance = 0;
  																			    return;	 
  																			} else	
																				    { 
																			    	 // Any other code draws and advances as the glyph at
																			    	 // row 0, index 12.
																			    	 line = 0; // class 0, basic
																					 column = 12;
																					 currentGlyphImage = glyphImages[line];
																					 advance = glyphWidths[line][column];
																			    } 
								}
 							 			}
 			
 		}
     }
    

    // Style bit 2 draws from the glyph image in two clipped halves, the top half one pixel right
    // of the bottom; subtracting glyphWidth * column slides the column-th cell under the clip.
    // Example: column 3 with glyphWidth 8 draws the image at x - 24.
    if ((styleFlags & 2) != 0) {

      g.setClip(x + 1, y , glyphWidth, height / 2);
      g.drawImage(currentGlyphImage, x - glyphWidth * column + 1, y,
                    anchor);
                                         
      g.setClip(x , y + height / 2, glyphWidth, height / 2);
      g.drawImage(currentGlyphImage, x- glyphWidth * column, y, 
                anchor);
      
      // Bit 1 adds a pass one pixel further right for each half, doubling the glyph horizontally;
      // without bit 2 it has no effect, so getFont's style values 0 and 1 both take the stroke
      // path.
      if ((styleFlags & 1) != 0) {  
        g.setClip(x , y , glyphWidth, height / 2);
        g.drawImage(currentGlyphImage,
        		x - glyphWidth * column + 2, y, anchor);

        g.setClip(x , y + height / 2, glyphWidth, height / 2);
        g.drawImage(currentGlyphImage, x - glyphWidth *column + 1, y, anchor);
      }
    } else {
    	// Passing line and column lets drawStrokes pick the same class and index that gave the
    	// advance.
    	drawStrokes(g, x, y, column, line, 0);
    }

    // Style bit 4 underlines the glyph's advance two pixels below lineHeight, which
    // computeLineHeight fixes at 10.
    if ((styleFlags & 4) != 0) {
      // The underline spans advance only, so it does not cover the letterSpacing gap.
      g.drawLine(x, y + lineHeight + 2, x + advance, y + lineHeight + 2);
    }
  }
   
   
   // each glyph is a list of line segments stored as x1, y1, x2, y2 offsets
   public final void drawStrokes(Graphics g, int x, int y, int column, int line, int anchor) {
	  
	  // Line values outside 0..4 keep strokesBasic.
	  byte[][] strokes;
	  strokes = strokesBasic;
	  if (line == 0) {
		  strokes = strokesBasic;
	  } else
		  if (line == 1) {
			  strokes = strokesLatinUpper;
		  } else
			  if (line == 2) {
				  strokes = strokesLatinLower;
			  } else
				  if (line == 3) {
				  	  strokes = strokesCyrillicUpper;
				  } else
					  if (line == 4) {
						  strokes = strokesCyrillicLower; 
					  }
	  	  
	  // A column beyond the table draws nothing, although drawChar has already set advance from
	  // the width table.
	  if (column >= strokes.length) { return; }
	  int max = strokes[column].length;
	  
      // Each pass consumes four bytes, three from the inner increments and one from the loop's
      // own, so a row's length must be a multiple of four. Example: row {0, 0, 3, 9} at x = 10, y
      // = 20 draws a line from (10, 20) to (13, 29).
      for (int i = 0; i < max; i++) {
  	    int _x1 = 0,
		_x2 = 0,
		_y2 = 0,
		_y1 = 0;
  	    
  	    _x1 = x + strokes[column][i]; 
  	    i++;
  	    _y1 = y + strokes[column][i];
  	    i++;
  	    _x2 = x + strokes[column][i];
  	    i++;
  	    _y2 = y + strokes[column][i];
  	    
  	    g.drawLine(_x1, _y1, _x2, _y2);
      }
}

 
}
