/*
 * Collects text and date input for the main canvas's profile, password, phone and message fields,
 * using one TextBox or one date Form, each built lazily from the public flags. A caller sets
 * screenType and the option fields, then calls show(). commandAction then validates the entry for
 * that screenType, passes it to the matching MainCanvas setter, and returns to the main screen.
 * The box, the form and the commands are created once and cached. Their size, constraints, labels
 * and command set therefore follow the flags as they stood at the first show(); changing a flag
 * later does not rebuild them.
 */
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Manages all input screens
 */
public final class InputScreenController implements CommandListener {
	/**
	 * Parent application for API access
	 */
	private AppStart app;
	/**
	 * When set, text from screen type 11 goes to sendPacket instead of onTextEntered, for OK, back
	 * and cancel alike.
	 */
	public boolean altMode = false;
	/**
	 * Textbox screen type (determines its length)
	 */
	public int screenType = 0;
	/**
	 * Relaxes the minimum-length checks in commandAction: nickname, first name, last name and city
	 * accept any length, and the phone may be left empty.
	 */
	public boolean allowShortInput = false;
	/**
	 * Use phone number input mode on screen 3?
	 */
	public boolean usePhoneNumberInput = false;
	/**
	 * Read once, when the text box is first built, to add the clear command.
	 */
	public boolean allowClear = false;
	
	/** 
	 * Allow transliteration translation handling
	 */
	public boolean allowTranslit = true;
	/**
	 * Allow cancellation
	 */
	public boolean allowCancel = true;

	/**
	 * Created on first use and reused afterwards; the form holds only the date field.
	 */
	private Form form;
	public TextBox textBox;
	private DateField dateField;

	/**
	 * These two are added only in extendedMenu mode.
	 */
	private Command cancelCommand = null;
	public Command clearCommand;
	public Command backCommand;
	public Command translitCommand;
	public Command okCommand;
	private Command smileCommand = null;
	/**
	 * Swaps the OK/translit/back set for smileys, OK and cancel, and turns the back command into a
	 * SCREEN command.
	 */
	public boolean extendedMenu = false;
	// Label of the OK command on the message screen
	public String sendLabel = "Отправить";
	/**
	 * Maximum text length to input
	 */
	public int maxLength = -1;
	/**
	 * For screen type 3 only, overrides the 12-character phone limit unless it is -1.
	 */
	public int customLength = -1;
	/**
	 * Initial contents of the text box; the transliterated text is also stored here.
	 */
	public String text = null;
	/** User changable title */
	public String title= "Ник";
	/**
	 * Capacity used by screen types that set no limit of their own, such as 0, 1, 2, 5 and 6.
	 */
	private int maxChars = 15;
	/**
	 * Construct screens
	 * 
	 * @param application parent application
	 */
	public InputScreenController(AppStart application) {
		app = application;
		// Resets a static MainCanvas field every time a controller is constructed.
		MainCanvas.smsMode = 0;
	}
	/**
	 * Check length correctness
	 * 
	 * @return true if we have enough length for the purpose
	 */
	public static final boolean isValidLength(String str) {
		boolean result = false;
		// A 9-character string fails and a 10-character one passes; a null argument throws
		// NullPointerException from length().
		if (str.length() >= 10) {
			result = true;
		}
		return result;
	}
	/**
	 * Form commands
	 */
	public final void commandAction(Command c, Displayable d) {
		boolean result = false;
		if (d == form) {
			if (c == okCommand) {
				// A null date leaves the form showing. Any other command on the form returns to
				// the main screen without storing anything.
				Date date = dateField.getDate();
				if (date == null) {
					return;
				}
				app.getMainScreen().setBirthDate(new DateValue(date));
			}
			app.getCurrentDisplay().setCurrent(app.getMainScreen());
		} else if (d == textBox) {
			if (c == okCommand) {
				// Acceptance is assumed, and each case below clears it when validation fails.
				// Screen types with no case, such as 4 or 100, return to the main screen without
				// storing anything.
				result = true;
				switch (screenType) {
					case 0: {
						String nickname = textBox.getString();
						// With allowShortInput even an empty nickname is accepted; otherwise at
						// least 2 characters are needed.
						if (allowShortInput) {
							app.getMainScreen().setNickname(nickname);
						} else if (nickname.length() >= 2) {
							app.getMainScreen().setNickname(nickname);
						} else {
							result = false;
						}
					}
					break;
					case 1: {
						String password = textBox.getString();
						if (password.length() >= 4) {
							// Both password screens need at least 4 characters; they differ only
							// in the label and the number passed to setPassword (3 here, 4 for the
							// repeat).
							app.getMainScreen().setPassword(password, "Пароль (4-15) *", 3);
						} else {
							result = false;
						}
					}
					break;
					case 2: {
						String password = textBox.getString();
						if (password.length() >= 4) {
							app.getMainScreen().setPassword(password, "Повторите пароль (4-15) *", 4);
						} else {
							result = false;
						}
					}
					break;
					case 3: {
						String phone = textBox.getString();
						if (allowShortInput) {
							// With allowShortInput the phone may be empty or 10 or more characters
							// long, so a length from 1 to 9 is rejected. Without the flag,
							// isValidLength demands 10 or more.
							if (phone.length() != 0 && phone.length() < 10) {
								result = false;
							} else {
								app.getMainScreen().setPhone(phone);
							}
						} else if (isValidLength(phone)) {
							app.getMainScreen().setPhone(phone);
						} else {
							result = false;
						}
					}
					break;
					case 5: {
						String firstName = textBox.getString();
						if (allowShortInput) {
							app.getMainScreen().setFirstName(firstName);
						} else if (firstName.length() >= 2) {
							app.getMainScreen().setFirstName(firstName);
						} else {
							result = false;
						}
					}
					break;
					case 6: {
						String lastName = textBox.getString();
						if (allowShortInput) {
							app.getMainScreen().setLastName(lastName);
						} else if (lastName.length() >= 2) {
							app.getMainScreen().setLastName(lastName);
						} else {
							result = false;
						}
					}
					break;
					case 7: {
						int day = -1;
						try {
							// Unparsable text leaves day at -1 and so fails the 1..31 range. For
							// example, "32" and "ab" both clear the box and keep it on screen. The
							// original string, not the parsed number, is passed on, so "07" stays
							// "07".
							day = Integer.parseInt(textBox.getString());
						} catch (NumberFormatException e) {
						}
						if (0 < day && day < 32) {
							app.getMainScreen().setBirthDay(textBox.getString());
						} else {
							textBox.setString(null);
							result = false;
						}
					}
					break;
					case 8: {
						int month = -1;
						try {
							month = Integer.parseInt(textBox.getString());
						} catch (NumberFormatException e) {
						}
						if (0 < month && month < 13) {
							app.getMainScreen().setBirthMonth(textBox.getString());
						} else {
							textBox.setString(null);
							result = false;
						}
					}
					break;
					case 9: {
						String yearText = textBox.getString();
						int year = -1;
						try {
							year = Integer.parseInt(yearText);
						} catch (NumberFormatException e) {
						}
						// A year must be exactly four characters and parse to 1888 or later.
						// "1887" and "990" are both rejected, and the box is cleared.
						if (yearText.length() == 4
							&& year >= 1888) {
							app.getMainScreen().setBirthYear(textBox.getString());
						} else {
							textBox.setString(null);
							result = false;
						}
					}
					break;
					case 10: {
						// Screen types 10 and 11 pass the text on without any check, so OK on them
						// always returns to the main screen.
						app.getMainScreen().handleFriendText(textBox.getString());
					}
					break;
					case 11: {
						if (altMode) {
							app.getMainScreen().sendPacket(textBox.getString());
						} else {
							app.getMainScreen().onTextEntered(textBox.getString());
						}
					}
					break;
					case 12: {
						String city = textBox.getString();
						if (allowShortInput) {
							app.getMainScreen().setCity(city);
						} else if (city.length() > 0) {
							app.getMainScreen().setCity(city);
						} else {
							result = false;
						}
					}
					break;
				}
				// On failed validation the text box stays showing so the user can correct the
				// entry.
				if (result) {
					app.getCurrentDisplay().setCurrent(app.getMainScreen());
				}
			} else if (c == translitCommand) {
				text = TextUtils.transliterate(textBox.getString());
				// Cut to the box's limit, as the Latin text can be longer than the Cyrillic one.
				if (text.length() > textBox.getMaxSize()) {
					text = text.substring(0, textBox.getMaxSize());
				}
				// TextBox.setString throws IllegalArgumentException when the text exceeds the
				// box's maximum size, which is why the cut above must come first.
				textBox.setString(text);
			} else if (c == clearCommand) {
				textBox.setString(null);
			} else if (c == backCommand) {
				// Back on the message screen reports null, while cancel below reports an empty
				// string, so the receiver can tell the two apart.
				if (screenType == 11) {
					if (altMode) {
						app.getMainScreen().sendPacket(null);
					} else {
						app.getMainScreen().onTextEntered(null);
					}
				}
				app.getCurrentDisplay().setCurrent(app.getMainScreen());
			} else if (c == smileCommand) {
				if (screenType == 11) {
					// Hands the current draft to the smiley picker and returns to the main screen.
					app.getMainScreen().openSmileys(textBox.getString());
				}
				app.getCurrentDisplay().setCurrent(app.getMainScreen());
			} else if (c == cancelCommand) {
				if (screenType == 11) {
					if (altMode) {
						app.getMainScreen().sendPacket("");
					} else {
						app.getMainScreen().onTextEntered("");
					}
				}
				app.getCurrentDisplay().setCurrent(app.getMainScreen());
			}
		}	
	}
	/**
	 * Create textbox back command according to flags
	 * @return
	 */
	private Command getBackCommand() {
		if (backCommand == null) {
			int commandType = Command.BACK;
			// In extended mode the cancel command already takes the BACK type, so this one is made
			// a SCREEN command.
			if (extendedMenu) {
				commandType = Command.SCREEN;
			}
			backCommand = new Command("Отмена", commandType, 1);
		}
		return backCommand;
	}
	
	private Command getClearCommand() {
		if (clearCommand == null) {
			clearCommand = new Command("Очистить", Command.SCREEN, 4);
		}
		return clearCommand;	
	}
	private Command getCancelCommand() {
		if (cancelCommand == null) {
			cancelCommand = new Command("Отмена", Command.BACK, 1);
		}
		return cancelCommand;		
	}
	private Command getOkCommand() {
		if (okCommand == null) {
			// The label is fixed on first creation: sendLabel for message screen 11 and "ок"
			// otherwise. Changing screenType or sendLabel later does not relabel it.
			if (screenType == 11) {
				okCommand = new Command(sendLabel, Command.OK, 1);				
			} else {
				okCommand = new Command("ок", Command.OK, 1);				
			}
		}
		return okCommand;
	}
	private Command getSmileCommand() {
		if (smileCommand == null) {
			smileCommand = new Command("Cмайлики", Command.CANCEL, 1);
		}
		return smileCommand;		
	}
	/**
	 * Create date input element
	 * @return
	 */
	private Form getForm() {
		if (form == null) {
			// The title is read only once, when the form is first built.
			form = new Form(title);
			form.append(getDateField());
			// Set commands
			form.addCommand(getOkCommand());
			form.addCommand(getBackCommand());
			form.setCommandListener(this);
		}
		return form;
	}
	/**
	 * Get date editing component
	 * @return
	 */
	private DateField getDateField() {
		if (dateField == null) {
			dateField = new DateField(null, DateField.DATE);
		}
		return dateField;
	}
	/**
	 * Set date in editing component, it will be used during next show
	 * @param date
	 */
	public final void setDate(Date date) {
		DateField input = getDateField();
		// The date field is created even when the date is null, and a null date leaves its current
		// value unchanged.
		if (date == null) {
			return;
		}
		input.setDate(date);
	}
	/**
	 * Get text input field
	 * @return
	 */
	private TextBox getTextBox() {
		if (textBox == null) {
			// Default for screens without their own branch below: any text, with sentence
			// capitalisation.
			int constraints = TextField.ANY | TextField.INITIAL_CAPS_SENTENCE;
			if (screenType == 12) {
					maxChars = 25;
			} else if (screenType == 11) {
				// -1 means no limit was given, which yields 3000 characters; a maxLength of 500
				// gives a 500-character box.
				if (-1 == maxLength) {
					maxChars = 3000;
				} else {
					maxChars = maxLength;
				}
			} else if (screenType == 10) {
				maxChars = 140;
			} else if (screenType == 3) {
				maxChars = 12;			
				// NUMERIC replaces the default constraints entirely, and PHONENUMBER replaces them
				// again when usePhoneNumberInput is set.
				constraints = TextField.NUMERIC;
				// Use phone number mode for input
				if (usePhoneNumberInput) {
					constraints = TextField.PHONENUMBER;
				}
				// Show custom length input
				if (customLength != -1) {
					maxChars = customLength;
				}
			} else if (screenType == 4) {
				maxChars = 8;			
				constraints = TextField.DECIMAL | TextField.INITIAL_CAPS_SENTENCE;			
			} else if (screenType == 7) {
				maxChars = 2;			
				constraints = TextField.DECIMAL | TextField.INITIAL_CAPS_SENTENCE;							
			} else if (screenType == 8) {
				maxChars = 2;
				constraints = TextField.DECIMAL | TextField.INITIAL_CAPS_SENTENCE;							
			} else if (screenType == 9) {
				maxChars = 4;
				constraints = TextField.DECIMAL | TextField.INITIAL_CAPS_SENTENCE;							
			} else if (screenType == 1 || screenType == 2) {
				constraints = TextField.NUMERIC | TextField.PASSWORD;
				// The TextBox constructor throws IllegalArgumentException when the initial text
				// breaks the constraints, so preset text that is not numeric is dropped first.
				if (!TextUtils.isNumeric(text)) {
					text = null;
				}
			} else if (screenType == 100) {
				maxChars = 500;
			}
			// The initial text must fit within maxChars and the constraints, or this constructor
			// throws IllegalArgumentException.
			textBox = new TextBox(title, text, maxChars, constraints);

			// Set commands
			switch (screenType) {
				case 5: {
					textBox.addCommand(getBackCommand());	
				} break;
				case 6: {
					textBox.addCommand(getBackCommand());	
				}
				break;
				case 7: {
					textBox.addCommand(getBackCommand());	
				}
				break;
				case 8: {
					textBox.addCommand(getBackCommand());		
				}
				break;
				case 9: {
					textBox.addCommand(getBackCommand());		
				}
				break;
				case 11: {
					if (!extendedMenu) {
						textBox.addCommand(getBackCommand());
					}
				}
				break;
				case 12: {
					textBox.addCommand(getBackCommand());
				}
				break;
			} 
			if (allowClear) {
				textBox.addCommand(getClearCommand());
			}
			// Extended mode adds smileys, OK and cancel with no translit. Otherwise OK is added,
			// then translit and back as the flags allow.
			if (extendedMenu) {
				textBox.addCommand(getSmileCommand());
				textBox.addCommand(getOkCommand());
				textBox.addCommand(getCancelCommand());
			} else {
				textBox.addCommand(getOkCommand());
				if (allowTranslit) {
					textBox.addCommand(getTranslitCommand());
				}
				if (allowCancel) {
					textBox.addCommand(getBackCommand());
				}
			}
			textBox.setCommandListener(this);
		}
		return textBox;
	}
	/**
	 * Get translit command
	 * @return
	 */
	private Command getTranslitCommand() {
		if (translitCommand == null) {
			translitCommand = new Command("Translit", Command.SCREEN, 1);
		}
		return translitCommand;
	}
	/**
	 * Show textbox on display according to current text field selection and type
	 */
	public final void show() {
		// Screen type 7 shows the date form rather than a text box.
		if (screenType == 7) {
			app.getCurrentDisplay().setCurrent(getForm());
		} else {
			app.getCurrentDisplay().setCurrent(getTextBox());
		}
	}
}
