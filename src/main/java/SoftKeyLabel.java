/*
 * Draws one softkey caption on the main canvas, either as a frame from a sprite sheet or as a
 * filled button with text. The constructor picks the mode. With an image, it slices the image into
 * frames half its width and a sixth of its height. Without one, it uses text, with the shared
 * renderer's line height as the button height. The caption setters store the text and, in sprite
 * mode, choose the frame for that action. paint places the label using the canvas's screenHeight
 * and menuX, with anchor and horizontalAlign choosing the edge.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Displays softkey label panel, either as a sprite or as a text box
 *
 */
public final class SoftKeyLabel {
	private int width;
	private int height;
	private MainCanvas screen;
	/** Reference to sprite for drawing sprite mode softkeys */
	private Sprite sprite = null;
	
	/** Softkey is visible? */
	public boolean visible = true;
	
	/** Horizontal alignment (0 - left, 1 - right) */
	public int horizontalAlign = 0;
	
	/** Text renderer instance */
	private static TextRenderer renderer = null;
	
	/**
	 * Display mode:
	 * 0 - solid color aligned to btm corner
	 * 1 - sprite mode
	 */
	private int mode = 0;
	
	/** Softkey show caption */
	private String caption = " ";
	
	/** Drawing anchor (100 - ltm, 101 - bottom) */
	private int anchor = 101;
	
	/** Gap from the right edge in anchor 100 mode */
	private int gap = 2;
	
	/** Fill color */
	public int fillColor = 2978633;
	/** Border color */
	public int borderColor = 2978633;
	
	/** Text Y offset */
	private int textY = 0;
	/**
	 * Initialize softkey label
	 * @param canvas	Main canvas reference
	 * @param image	Softkey image
	 */
	public SoftKeyLabel(MainCanvas canvas, Image image) {
		screen = canvas;
		if (image == null) {
			mode = 0;
		} else {
			mode = 1;
			// The sheet is two frames wide and six high; frame 2 is the one the generic caption
			// uses.
			width = image.getWidth() / 2;
			height = image.getHeight() / 6;
			sprite = new Sprite(image, width, height);
			sprite.setFrame(2);
		}
		renderer = TextRenderer.getInstance();
		// The renderer is a shared instance, so the font and style set here also apply to every
		// other user of it.
		if (TextUtils.fontScale == 5) {
			renderer.setFont(8);
		}
		renderer.style = 0;
		
		if (mode == 0) {
			height = renderer.getLineHeight();
		}
	}
	/**
	 * Set normal softkey text
	 * @param new_text
	 */
	public final void setCaption(String new_text) {
		// Captions over 9 characters are cut to 9 and "..." is appended, so a 12-character text
		// becomes 9 characters plus the ellipsis. In sprite mode only the frame changes and the
		// caption itself is never drawn.
		if (new_text.length() <=9) {
			caption = new_text;
		} else {
			caption = new StringBuffer().append(new_text.substring(0, 9)).append("...").toString();
		}
		if (mode == 0) {
			// In text mode paint recomputes the width on every call, so the value set here does
			// not last.
			width = 3 + renderer.stringWidth(caption);
		} else if (mode == 1) {
			sprite.setFrame(2);
		}
	}
	/**
	 * The fixed captions map to sprite frames: 0 for back; 1 for exit, turn and cancel; 2 for ok,
	 * register and the generic caption; 5 for no, menu, yes and save.
	 */
	public final void setOk() {
		caption = "ок";
		if (mode == 0) {
			width = 3 + renderer.stringWidth(caption);
		} else if (mode == 1) {
			sprite.setFrame(2);
		}		
	}
	public final void setRegister() {
		caption = "регистрация";
		if (mode == 0) {
			width = 3 + renderer.stringWidth(caption);
		} else if (mode == 1) {
			sprite.setFrame(2);
		}
	}
	public final void setBack() {
		caption = "назад";
		if (mode == 0) {
			width = 3 + renderer.stringWidth(caption);
		} else if (mode == 1) {
			sprite.setFrame(0);
		}
	}
	public final void setExit() {
		caption = "выход";
		if (mode == 0) {
			width = 3 + renderer.stringWidth(caption);
		} else if (mode == 1) {
			sprite.setFrame(1);
		}
	}
	public final void setTurn() {
		caption = "свернуть";
		if (mode == 0) {
			width = 3 + renderer.stringWidth(caption);
		} else if (mode == 1) {
			sprite.setFrame(1);
		}
	}
	public final void setNo() {
		caption = "нет";
		if (mode == 0) {
			width = 3 + renderer.stringWidth(caption);
		} else if (mode == 1) {
			sprite.setFrame(5);
		}
	}
	public final void setCancel() {
		caption = "отмена";
		if (mode == 0) {
			width = 3 + renderer.stringWidth(caption);
		} else if (mode == 1) {
			sprite.setFrame(1);
		}
	}
	public final void setMenu() {
		caption = "меню";
		if (mode == 0) {
			width = 3 + renderer.stringWidth(caption);
		} else if (mode == 1) {
			sprite.setFrame(5);
		}
	}
	public final void setYes() {
		caption = "да";
		if (mode == 0) {
			width = 3 + renderer.stringWidth(caption);
		} else if (mode == 1) {
			sprite.setFrame(5);
		}
	}
	public final void setSave() {
		caption = "сохранить";
		if (mode == 0) {
			width = 3 + renderer.stringWidth(caption);
		} else if (mode == 1) {
			sprite.setFrame(5);
		}
	}
	
	/**
	 * Drawing routine
	 * @param g
	 */
	public final void paint(Graphics g) {
		// The graphics colour is saved here and restored at the end, except when an invisible
		// label returns early without drawing.
		int color = g.getColor();
		int x = 0;
		int y = 0;
		if (mode == 1) {
			if (!visible) {
				return;
			}
			// Anchor 101 sits on the bottom edge, at the left corner or ending at menuX. Anchor
			// 100 ends at menuX, at the bottom or the top.
			if (anchor == 101) {
				y = screen.screenHeight - height;
				if (horizontalAlign == 0) {
					x = 0;
				} else if (horizontalAlign == 1) {
					x = screen.menuX - width;
				} else {
					x = 0;
				}
			} else if (anchor == 100) {
				x = screen.menuX - width;
				if (horizontalAlign == 0) {
					y = screen.screenHeight - height;
				} else if (horizontalAlign == 1) {
					y = 0;
				} else {
					x = 0;
				}
			}
			sprite.setPosition(x, y);
			sprite.paint(g);
		} else if (mode == 0) {
			if (!visible) {
				return;
			}
			// Text mode uses at least 50 pixels. A caption narrower than 47 pixels is centred in
			// 50, while a 60-pixel caption widens the button to 74, leaving 7 pixels on each side.
			width = 50;
			int caption_width = renderer.stringWidth(caption);
			if (caption_width >= width - 3) {
				width = caption_width + 14;
			}
			int caption_x = (width - caption_width) / 2;
			int caption_x_shift = 0;
			int caption_y_shift = 0;
			int orientation = 0;
			if (anchor == 101) {
				y = screen.screenHeight - height;
				if (horizontalAlign == 0) {
					x = 0;
					// Orientation tells drawButton which corner shape to use for a left or right
					// softkey.
					orientation = 2;
				} else if (horizontalAlign == 1) {
					x = screen.menuX - width;
					orientation = 1;
				} else {
					x = 0;
				}
			} else if (anchor == 100) {
				// gap keeps the side-anchored button 2 pixels clear of menuX by default.
				x = screen.menuX - width - gap;
				if (horizontalAlign == 0) {
					y = screen.screenHeight - height;
				} else if (horizontalAlign == 1) {
					y = 0;
				} else {
					x = 0;
				}
			}
			int rend_color = renderer.getColor();
			// The button is drawn 2 pixels lower and 2 pixels shorter than height. orientation
			// picks the corner shape, and it stays 0 when the label is anchored at the side.
			ShapeDraw.drawButton(g, fillColor, borderColor, x, y + 2 , width, height - 2, 0, orientation);
			// The caption is drawn in the selected-text colour, and the renderer's earlier colour
			// is then put back for its other users.
			renderer.setColor(Colors.selectedText);
			renderer.drawString(g, caption, x + caption_x + caption_x_shift, y + textY + caption_y_shift, Graphics.LEFT | Graphics.TOP);
			renderer.setColor(rend_color);
		}
		g.setColor(color);
	}
}
