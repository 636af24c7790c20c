package app.listener;

/** Something a layer switches on and off; a cleared layer switches its listeners off. */
public interface ClearListener {
    void setActive(boolean active);
}
