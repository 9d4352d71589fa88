import java.util.Date;

/**
 * Holds either a Date or a raw text value, never both, as set by the constructors.
 */
public final class DateValue {
	public Date date;
	private String text;

	public DateValue() {
		this.date = new Date();
		this.text = null;
	}
	
	public DateValue(Date date) {
		this.date = date;
		this.text = null;
	}
	
	public DateValue(long millis){
		this.date = new Date(millis);
		this.text = null;
	}
	
	public DateValue(String text) {
		this.text = text;
		this.date = null;
	}
	
	public final String toString(){
		if (this.date != null)
			return date.toString();
		else
			return text;
	}
	
	/**
	 * Without a Date, the value comes from TextUtils.parseDateToMillis on the text (Date.toString()
	 * form), so text and Date values compare on one scale.
	 */
	public final long getMillis(){
		if (this.date != null)
			return date.getTime();
		else
			return TextUtils.parseDateToMillis(text);
	}
	
	/**
	 * Has no effect on text-based values.
	 */
	public final void setMillis(long millis){
		if (this.date != null)
			date.setTime(millis);
	}
}
