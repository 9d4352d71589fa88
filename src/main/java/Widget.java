/**
 * A panel of list elements drawn on the main canvas (ItemListPanel)
 */
public interface Widget {
}
