package mobi.mivino.vega.util;

/** Told which item of an ActionMenu was picked: the item's tag. */
public interface ActionMenuListener {
    void onActionSelected(ActionMenu menu, Object item);
}
